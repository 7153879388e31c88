package com.example.priority4go

import android.app.Application
import com.example.priority4go.core.push.P4Push

/** One-time P4Push setup. */
class Priority4GoApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // Runs once per process, before any activity is created.
        P4Push.initialize(this)
    }
}
