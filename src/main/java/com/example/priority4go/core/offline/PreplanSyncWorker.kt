/*
 * Schedules and runs a periodic cache refresh through WorkManager, switched on or off by a boolean
 * kept in the offline store's shared preferences. setEnabled saves the flag and then either
 * schedules or cancels the unique job. enqueue checks the flag again, so calling it at startup
 * cannot bring back a disabled sync. Each run calls downloadAll on the shared store and then reads
 * its state.
 */
package com.example.priority4go.core.offline

import android.content.Context
import androidx.core.content.edit
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit

/**
 * Weekly background refresh of the offline cache. Runs only while connected and the battery is
 * not low, and can be switched off.
 */
class PreplanSyncWorker(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        val store = OfflineStore.get(applicationContext)
        return try {
            store.downloadAll()
            // downloadAll can report failure through state instead of throwing. A Failed state
            // therefore also asks WorkManager to retry later.
            if (store.state.value is SyncState.Failed) Result.retry() else Result.success()
        } catch (_: Exception) {
            Result.retry()
        }
    }

    companion object {
        private const val WORK_NAME = "p4.preplan.weekly-sync"
        private const val KEY_ENABLED = "p4.autosync.weekly"

        /**
         * Defaults to true, so the weekly sync stays on until it is turned off.
         */
        fun isEnabled(context: Context): Boolean =
            prefs(context).getBoolean(KEY_ENABLED, true)

        fun setEnabled(context: Context, enabled: Boolean) {
            prefs(context).edit { putBoolean(KEY_ENABLED, enabled) }
            if (enabled) enqueue(context) else cancel(context)
        }

        /** Unique work with KEEP: an already scheduled job is left in place. */
        fun enqueue(context: Context) {
            // When the flag is off, this cancels any job that is already scheduled and schedules
            // nothing.
            if (!isEnabled(context)) return cancel(context)
            val request = PeriodicWorkRequestBuilder<PreplanSyncWorker>(7, TimeUnit.DAYS)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .setRequiresBatteryNotLow(true)
                        .build()
                )
                .build()
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                WORK_NAME,
                ExistingPeriodicWorkPolicy.KEEP,
                request
            )
        }

        fun cancel(context: Context) {
            WorkManager.getInstance(context).cancelUniqueWork(WORK_NAME)
        }

        private fun prefs(context: Context) =
            context.applicationContext.getSharedPreferences(OfflineStore.PREFS_NAME, Context.MODE_PRIVATE)
    }
}
