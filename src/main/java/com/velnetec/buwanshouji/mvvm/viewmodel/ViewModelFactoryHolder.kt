/*
 * Provides a ViewModelProvider.Factory that maps each supported view model class to a constructor
 * call. Each call uses repositories fetched through their getInstance methods. A class must match
 * exactly: a subclass or an unlisted class throws IllegalArgumentException.
 */
package com.velnetec.buwanshouji.mvvm.viewmodel

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.velnetec.buwanshouji.mvvm.model.db.AppDatabase
import com.velnetec.buwanshouji.mvvm.model.repository.AccountRepository
import com.velnetec.buwanshouji.mvvm.model.repository.AppLimitRepository
import com.velnetec.buwanshouji.mvvm.model.repository.DayLimitRepository
import com.velnetec.buwanshouji.mvvm.model.repository.LockRepository
import com.velnetec.buwanshouji.mvvm.model.repository.LoginRepository
import com.velnetec.buwanshouji.mvvm.model.repository.OffTimeRepository
import com.velnetec.buwanshouji.mvvm.model.repository.PaymentRepository
import com.velnetec.buwanshouji.mvvm.model.repository.RoomRepository
import com.velnetec.buwanshouji.mvvm.model.repository.UsageRepository

/** Builds each view model with its repositories. */
object ViewModelFactoryHolder {

    fun factory(context: Context): ViewModelProvider.Factory {
        // Only the application context reaches the repositories' getInstance calls, so passing an
        // activity or fragment here does not keep it alive through them.
        val appContext = context.applicationContext
        return object : ViewModelProvider.Factory {
            /**
             * The when yields a ViewModel, and the unchecked cast to T holds because each branch
             * builds exactly the class it matched.
             */
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T = when (modelClass) {
                LockViewModel::class.java -> LockViewModel(LockRepository.getInstance(appContext))
                LoginViewModel::class.java -> LoginViewModel(LoginRepository.getInstance(appContext))
                AccountViewModel::class.java -> AccountViewModel(AccountRepository.getInstance(appContext))
                AnalyzeViewModel::class.java -> AnalyzeViewModel(
                    UsageRepository.getInstance(appContext),
                    OffTimeRepository.getInstance(appContext)
                )
                // The two limit repositories take their DAOs from the shared database instance,
                // while the usage repository takes the context.
                MonitorViewModel::class.java -> {
                    val db = AppDatabase.getInstance(appContext)
                    MonitorViewModel(
                        DayLimitRepository.getInstance(db.dayLimitDao(), appContext),
                        AppLimitRepository.getInstance(db.appLimitDao()),
                        UsageRepository.getInstance(appContext)
                    )
                }
                RoomViewModel::class.java -> RoomViewModel(RoomRepository.getInstance(appContext))
                VIPViewModel::class.java -> VIPViewModel(PaymentRepository.getInstance(appContext))
                else -> throw IllegalArgumentException("Unknown ViewModel: ${modelClass.name}")
            } as T
        }
    }
}
