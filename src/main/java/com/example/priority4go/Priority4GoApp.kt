package com.example.priority4go

import android.app.Application
import androidx.work.Configuration
import com.example.priority4go.core.offline.PreplanSyncWorker
import com.example.priority4go.core.push.P4Push

/**
 * One-time P4Push setup. WorkManager (the weekly preplan sync) initialises on demand from
 * [workManagerConfiguration]: this build merges no androidx.startup initializer.
 */
class Priority4GoApp : Application(), Configuration.Provider {
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        // Runs once per process, before any activity is created.
        P4Push.initialize(this)
        // Schedules the weekly preplan sync unless it is switched off (KEEP leaves a scheduled one).
        PreplanSyncWorker.enqueue(this)
    }
}
