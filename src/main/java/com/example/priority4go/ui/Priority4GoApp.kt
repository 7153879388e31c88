package com.example.priority4go.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.priority4go.core.model.UserRole
import com.example.priority4go.core.session.SessionState
import com.example.priority4go.ui.family.FamilyScreen
import com.example.priority4go.ui.firefighter.FirefighterHost
import com.example.priority4go.ui.login.LoginScreen
import com.example.priority4go.ui.theme.P4Colors
import com.example.priority4go.ui.theme.Priority4GoTheme
import com.example.priority4go.ui.theme.p4Backdrop

/** The app's root: the screen for the current session state, on the themed backdrop. */
@Composable
fun Priority4GoApp(session: SessionViewModel = viewModel()) {
    Priority4GoTheme {
        val state by session.state.collectAsStateWithLifecycle()
        Box(Modifier.fillMaxSize().p4Backdrop(), contentAlignment = Alignment.Center) {
            when (val s = state) {
                SessionState.Checking -> CircularProgressIndicator(color = P4Colors.brandRed)
                SessionState.SignedOut -> {
                    val isLoggingIn by session.isLoggingIn.collectAsStateWithLifecycle()
                    val error by session.loginError.collectAsStateWithLifecycle()
                    LoginScreen(isLoggingIn, error, session::login, session::clearLoginError)
                }
                is SessionState.SignedIn -> when (s.role) {
                    UserRole.FAMILY -> FamilyScreen(onSignOut = session::logout, onSessionLost = session::handleAuthFailure)
                    UserRole.FIREFIGHTER, UserRole.DASHBOARD, UserRole.APPARATUS -> FirefighterHost(onSignOut = session::logout)
                }
            }
        }
    }
}
