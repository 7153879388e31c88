package com.example.priority4go.ui.family

import android.app.Application

import androidx.lifecycle.AndroidViewModel

import com.example.priority4go.core.network.P4Client
import com.example.priority4go.core.network.P4Exception

import java.util.concurrent.CancellationException

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Drives the family app: polls [P4Client.fetchFamilyStatus] every [POLL_MILLIS] and exposes the
 * latest status as a [StateFlow]. Only a [P4Exception.NotAuthenticated] ends polling, which
 * [poll] reports through its `onSignedOut` callback; any other failure is retried.
 */
class FamilyViewModel(app: Application) : AndroidViewModel(app) {

    private val client = P4Client.get(app)
    private val _state = MutableStateFlow(FamilyUiState())
    val state: StateFlow<FamilyUiState> = _state.asStateFlow()

    /** Runs the poll loop until de-auth, invoking [onSignedOut] then returning. */
    suspend fun poll(onSignedOut: () -> Unit) {
        while (true) {
            // Catch order matters: cancellation and NotAuthenticated must be caught before the
            // generic Exception, or that catch would swallow them and keep polling.
            try {
                val status = client.fetchFamilyStatus()
                // Success sets loaded and clears unreachable; loaded stays false until the first
                // successful fetch.
                _state.value = FamilyUiState(status = status, loaded = true, unreachable = false)
            } catch (ce: CancellationException) {
                throw ce // let the composition scope cancel the loop cleanly
            } catch (_: P4Exception.NotAuthenticated) {
                onSignedOut() // de-auth: signal sign-out and stop polling
                return
            } catch (_: Exception) {
                // Any other failure: flag it, keep the last-known status, retry.
                _state.value = _state.value.copy(unreachable = true)
            }
            // The delay follows both a success and a retried failure, so even a failing server is
            // fetched at most once every 6 seconds.
            delay(POLL_MILLIS)
        }
    }

    companion object {
        const val POLL_MILLIS = 6_000L
    }
}
