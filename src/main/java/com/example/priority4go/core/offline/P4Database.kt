/*
 * Keeps one process-wide Room database, built lazily from the application context so it never
 * holds on to a shorter-lived context.
 */
package com.example.priority4go.core.offline

import android.content.Context
import androidx.room.Room
import androidx.room.RoomDatabase

/**
 * The offline store's Room database — a single-file SQLite cache (`p4-offline.db`).
 */
abstract class P4Database : RoomDatabase() {
    abstract fun offlineDao(): OfflineDao

    companion object {
        private const val DATABASE_NAME = "p4-offline.db"

        @Volatile
        private var instance: P4Database? = null

        /**
         * The volatile read skips the lock once the database is built, and the second check inside
         * synchronized stops two threads from each building one.
         */
        fun getInstance(context: Context): P4Database =
            instance ?: synchronized(this) {
                instance ?: Room.databaseBuilder(
                    context.applicationContext,
                    P4Database::class.java,
                    DATABASE_NAME,
                ).build().also { instance = it }
            }
    }
}
