/*
 * Room database over seven entities at schema version 1 with no exported schema, giving one DAO
 * for the lock data, one for app limits and one for the day limit. getInstance builds it on first
 * use with double-checked locking, so the process holds a single instance.
 */
package com.velnetec.buwanshouji.mvvm.model.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.velnetec.buwanshouji.AppLimit
import com.velnetec.buwanshouji.AppLimitDao
import com.velnetec.buwanshouji.DayLimit
import com.velnetec.buwanshouji.DayLimitDao
import com.velnetec.buwanshouji.LockHistory

/** The app's one database, in the file buwanshouji.db, built on first use. */
@Database(
    entities = [Fast::class, Tomato::class, Schedule::class, WhiteApp::class, LockHistory::class,
        AppLimit::class, DayLimit::class],
    version = 1,
    exportSchema = false
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun lockDao(): LockDao
    abstract fun appLimitDao(): AppLimitDao
    abstract fun dayLimitDao(): DayLimitDao

    companion object {
        /**
         * Volatile makes an instance written by one thread visible to the unlocked read in other
         * threads.
         */
        @Volatile
        private var instance: AppDatabase? = null

        fun getInstance(context: Context): AppDatabase {
            // The second null check inside the lock stops two threads that both saw null from
            // building two databases.
            return instance ?: synchronized(this) {
                // applicationContext keeps no activity alive; with no migrations or destructive
                // fallback set, a changed entity makes Room fail at open until the version is
                // raised and a migration is added.
                instance ?: Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    "buwanshouji.db"
                ).build().also { instance = it }
            }
        }
    }
}
