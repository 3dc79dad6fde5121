/*
 * Loads two room lists through RoomRepository on an IO coroutine and publishes them as LiveData.
 * The joined-rooms list is fetched the first time its LiveData is read, and again on each call to
 * refreshMyJoinedRooms. The all-rooms list is wrapped in a NetworkState whose first field is 0
 * when rows arrived, 1 when the page came back empty and 2 on failure. Paging calls append to the
 * list already held.
 */
package com.velnetec.buwanshouji.mvvm.viewmodel

import androidx.lifecycle.MutableLiveData
import com.velnetec.buwanshouji.mvvm.model.net.NetworkHelper
import com.velnetec.buwanshouji.mvvm.model.net.api.AllRoom
import com.velnetec.buwanshouji.mvvm.model.net.api.MyJoinedRoom
import com.velnetec.buwanshouji.mvvm.model.net.api.NetworkState
import com.velnetec.buwanshouji.mvvm.model.repository.RoomRepository

class RoomViewModel(private val roomRepository: RoomRepository) : BaseViewModel() {

    private val TAG = "RoomViewModel"

    private val _myJoinedRoomsLiveData = MutableLiveData<List<MyJoinedRoom>>()
    /**
     * Reading this property for the first time starts a fetch, so observers get data without
     * calling refresh themselves.
     */
    val myJoinedRoomsLiveData: MutableLiveData<List<MyJoinedRoom>> by lazy {
        refreshMyJoinedRooms()
        _myJoinedRoomsLiveData
    }

    private val _allRoomsLiveData = MutableLiveData<NetworkState<List<AllRoom>>>()

    val allRoomsLiveData: MutableLiveData<NetworkState<List<AllRoom>>> = _allRoomsLiveData

    /**
     * A newOrAdd of 0 replaces the list, and any other value appends to the current data: 20 held
     * rows plus 10 fetched gives 30. lastRoomId and lastLevelCount are passed to the repository as
     * the paging point.
     */
    fun refreshAllRooms(type: Int, newOrAdd: Int, lastRoomId: Long, lastLevelCount: Long) {
        launchOnIO({

            val response = roomRepository.getAllRooms(type, lastRoomId, lastLevelCount)
            NetworkHelper.handleResult(NetworkHelper.parseResponse(response),
                success = { output ->

                    if (newOrAdd == 0) {//新的数据
                        if (output.isEmpty()) {
                            _allRoomsLiveData.postValue(NetworkState(1, output))
                        } else {
                            _allRoomsLiveData.postValue(NetworkState(0, output))
                        }
                    } else {//在之前的数据源后追加数据
                        if (output.isEmpty()) {
                            // Append mode reads the current value, so it needs an earlier load to
                            // have set one.
                            _allRoomsLiveData.postValue(NetworkState(1, _allRoomsLiveData.value!!.data))
                        } else {
                            // Builds a fresh list, so the list object posted before is left
                            // unchanged.
                            val roomsList = ArrayList<AllRoom>()
                            roomsList.addAll(_allRoomsLiveData.value!!.data!!)
                            roomsList.addAll(output)
                            _allRoomsLiveData.postValue(NetworkState(0, roomsList))
                        }
                    }
                },
                fail = {
                    _allRoomsLiveData.postValue(NetworkState(2, _allRoomsLiveData.value!!.data))
                    NetworkHelper.handleApiException(it)
                }
            )


        }, {
            // An exception clears the list instead of keeping the old rows, unlike the fail
            // branch.
            _allRoomsLiveData.postValue(NetworkState(2, ArrayList()))
            NetworkHelper.handleThrowable(it)
        }
        )

    }


    fun refreshMyJoinedRooms() {
        launchOnIO({

            val response = roomRepository.getMyJoinedRooms()
            NetworkHelper.handleResult(NetworkHelper.parseResponse(response),
                success = { output ->
                    _myJoinedRoomsLiveData.postValue(output)
                },
                fail = {
                    _myJoinedRoomsLiveData.postValue(ArrayList())
                    NetworkHelper.handleApiException(it)
                }
            )


        }, {
            // Failures publish an empty list, so observers still get a value.
            _myJoinedRoomsLiveData.postValue(ArrayList())
            NetworkHelper.handleThrowable(it)
        }
        )
    }

}
