/*
 * Hosts the Compose UI in one activity, switching on edge-to-edge drawing before setting content.
 */
package com.example.priority4go

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import com.example.priority4go.ui.Priority4GoApp

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // This is the ui package's composable, not the Application class with the same name.
        setContent { Priority4GoApp() }
    }
}
