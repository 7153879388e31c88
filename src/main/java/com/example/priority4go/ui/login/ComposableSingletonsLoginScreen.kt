package com.example.priority4go.ui.login

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Suppress("unused")
object `ComposableSingletons$LoginScreenKt` {
    internal val `lambda$-719676278`: @Composable RowScope.() -> Unit = {
        Text(
            text = "Try the demo",
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }

    /**
     * LoginScreen with false, null and two no-op callbacks, so interactions do nothing.
     */
    internal val `lambda$1749485539`: @Composable () -> Unit = {
        LoginScreen(
            false,
            null,
            { },
            { }
        )
    }

    /**
     * Same as above but with a non-null message string second.
     */
    internal val `lambda$-1844434369`: @Composable () -> Unit = {
        LoginScreen(
            false,
            "Invalid access code.",
            { },
            { }
        )
    }
}
