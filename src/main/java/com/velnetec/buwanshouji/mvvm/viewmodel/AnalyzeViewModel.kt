/*
 * Loads analysis data for one screen: trend, ranking and lock-length results come from
 * OffTimeRepository as network responses, while per-app usage and analysis lists come from
 * UsageRepository. Each public LiveData is a lazy wrapper that, on its first read, starts the
 * matching refresh and then returns the private backing field that the refresh later fills through
 * postValue. Network refreshes pass the response through NetworkHelper.parseResponse and
 * handleResult, posting the parsed value on success. Every failure branch posts a fallback before
 * handing the error to NetworkHelper. Calling a refresh again re-requests and overwrites the
 * stored value.
 */
package com.velnetec.buwanshouji.mvvm.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.velnetec.buwanshouji.AppAnalyze
import com.velnetec.buwanshouji.AppTime
import com.velnetec.buwanshouji.mvvm.model.net.NetworkHelper
import com.velnetec.buwanshouji.mvvm.model.net.api.MyTrend
import com.velnetec.buwanshouji.mvvm.model.net.api.OffTimeDetail
import com.velnetec.buwanshouji.mvvm.model.repository.OffTimeRepository
import com.velnetec.buwanshouji.mvvm.model.repository.UsageRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AnalyzeViewModel(
    private val usageRepository: UsageRepository,
    private val offTimeRepository: OffTimeRepository,
) : BaseViewModel() {
    private val TAG = "AnalyzeViewModel"

    /**
     * Each backing field is written only by its own refresh method and is read out through the
     * lazy public property of the same name without the underscore.
     */
    private val _yesterdayTopLiveData: MutableLiveData<List<OffTimeDetail>> = MutableLiveData()
    private val _todayTopLiveData: MutableLiveData<List<OffTimeDetail>> = MutableLiveData()
    private val _todayTrendLiveData: MutableLiveData<List<OffTimeDetail>> = MutableLiveData()
    private val _appUsageTimeTodayLiveData: MutableLiveData<List<AppTime>> = MutableLiveData()

    private val _appUsageTimeAnalyzeLiveData: MutableLiveData<List<AppAnalyze>> = MutableLiveData()

    private val _myTrendLiveData: MutableLiveData<MyTrend> = MutableLiveData()
    private val _myTrendYesterdayLiveData: MutableLiveData<MyTrend> = MutableLiveData()

    private val _myLockLengthLiveData: MutableLiveData<List<Int>> = MutableLiveData()

    /**
     * Kotlin lazy runs this block once, on the first read, so the request starts only when the
     * data is first used; later reads return the same object without fetching again.
     */
    val yesterdayTopLiveData: MutableLiveData<List<OffTimeDetail>> by lazy {
        refreshYesterdayTop()
        return@lazy _yesterdayTopLiveData
    }

    /**
     * Unlike the other lazy properties, this block starts no request, so the list stays unset
     * until refreshTodayTrend is called.
     */
    val todayTrendLiveData: MutableLiveData<List<OffTimeDetail>> by lazy {
        return@lazy _todayTrendLiveData
    }

    val todayTopLiveData: MutableLiveData<List<OffTimeDetail>> by lazy {
        refreshTodayTop()
        return@lazy _todayTopLiveData
    }

    val myTrendLiveData: MutableLiveData<MyTrend> by lazy {
        refreshMyTrend()
        return@lazy _myTrendLiveData
    }

    val myTrendYesterdayLiveData: MutableLiveData<MyTrend> by lazy {
        refreshMyTrendYesterday()
        return@lazy _myTrendYesterdayLiveData
    }

    fun refreshMyTrend() {
        launchOnIO({
            // The argument 0 here and -1 in refreshMyTrendYesterday is the only difference between
            // the two trend requests, and each writes to its own LiveData.
            NetworkHelper.handleResult(NetworkHelper.parseResponse(offTimeRepository.getMyTrend(0)), {
                _myTrendLiveData.postValue(it)
            }, {
                // On an API error, MyTrend(1000) is posted before the error goes to
                // handleApiException, so the observer is updated before the error is handled.
                _myTrendLiveData.postValue(MyTrend(1000))
                NetworkHelper.handleApiException(it)
            })
        }, {
            // The second lambda given to launchOnIO receives a Throwable and posts the same
            // fallback as the API-error path.
            _myTrendLiveData.postValue(MyTrend(1000))
            NetworkHelper.handleThrowable(it)
        })
    }

    fun refreshMyTrendYesterday() {
        launchOnIO({
            NetworkHelper.handleResult(NetworkHelper.parseResponse(offTimeRepository.getMyTrend(-1)), {
                _myTrendYesterdayLiveData.postValue(it)
            }, {
                _myTrendYesterdayLiveData.postValue(MyTrend(1000))
                NetworkHelper.handleApiException(it)
            })
        }, {
            _myTrendYesterdayLiveData.postValue(MyTrend(1000))
            NetworkHelper.handleThrowable(it)
        })
    }

    fun refreshTodayTop() {
        launchOnIO({
            NetworkHelper.handleResult(NetworkHelper.parseResponse(offTimeRepository.getTodayTopList()), {
                _todayTopLiveData.postValue(it)
            }, {
                // The empty list posted on failure looks the same to observers as an empty
                // successful result.
                _todayTopLiveData.postValue(arrayListOf())
                NetworkHelper.handleApiException(it)
            })
        }, {
            _todayTopLiveData.postValue(arrayListOf())
            NetworkHelper.handleThrowable(it)
        })
    }

    fun refreshTodayTrend() {
        launchOnIO({
            NetworkHelper.handleResult(
                NetworkHelper.parseResponse(offTimeRepository.getTodayTrendList()),
                {
                    _todayTrendLiveData.postValue(it)
                },
                {
                    _todayTrendLiveData.postValue(arrayListOf())
                    NetworkHelper.handleApiException(it)
                },
            )
        }, {
            _todayTrendLiveData.postValue(arrayListOf())
            NetworkHelper.handleThrowable(it)
        })
    }

    fun refreshYesterdayTop() {
        launchOnIO({
            NetworkHelper.handleResult(
                NetworkHelper.parseResponse(offTimeRepository.getYesterdayTopList()),
                {
                    _yesterdayTopLiveData.postValue(it)
                },
                {
                    _yesterdayTopLiveData.postValue(arrayListOf())
                    NetworkHelper.handleApiException(it)
                },
            )
        }, {
            _yesterdayTopLiveData.postValue(arrayListOf())
            NetworkHelper.handleThrowable(it)
        },)
    }


    val appUsageTimeTodayLiveData: MutableLiveData<List<AppTime>> by lazy {
        refreshAppUsageTimeToday()
        return@lazy _appUsageTimeTodayLiveData
    }

    fun refreshAppUsageTimeToday() {
        // Unlike the network refreshes, this has no failure branch: the list is posted only when
        // the repository call returns.
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                // postValue is used because this runs on Dispatchers.IO; LiveData hands the value
                // to observers on the main thread, and if several posts arrive before that, only
                // the latest is delivered.
                _appUsageTimeTodayLiveData.postValue(usageRepository.getTodayRankList())
            }
        }
    }

    /**
     * This property exposes _appUsageTimeAnalyzeLiveData, whose name differs from the property's,
     * and fills it from usageRepository.getAppAnalyze.
     */
    val appAnalyzeTodayLiveData: MutableLiveData<List<AppAnalyze>> by lazy {
        refreshAppAnalyzeToday()
        return@lazy _appUsageTimeAnalyzeLiveData
    }

    fun refreshAppAnalyzeToday() {
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                _appUsageTimeAnalyzeLiveData.postValue(usageRepository.getAppAnalyze())
            }
        }
    }


    val myLockLengthLiveData: MutableLiveData<List<Int>> by lazy {
        refreshLockLength()
        return@lazy _myLockLengthLiveData
    }

    fun refreshLockLength() {
        launchOnIO({
            NetworkHelper.handleResult(
                NetworkHelper.parseResponse(offTimeRepository.getLockLength()),
                {
                    // The server result is posted as a list of Int; both failure paths replace it
                    // with an empty list.
                    _myLockLengthLiveData.postValue(it)
                },
                {
                    _myLockLengthLiveData.postValue(arrayListOf())
                    NetworkHelper.handleApiException(it)
                },
            )
        }, {
            _myLockLengthLiveData.postValue(arrayListOf())
            NetworkHelper.handleThrowable(it)
        })
    }

}
