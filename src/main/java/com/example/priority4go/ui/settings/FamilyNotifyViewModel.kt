package com.example.priority4go.ui.settings

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import com.example.priority4go.core.family.FamilyCode
import com.example.priority4go.core.family.FamilyContact
import com.example.priority4go.core.network.P4Client
import com.example.priority4go.core.network.P4Exception

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Drives the "Family notifications" settings page: loads the current state,
 * and turns each button into a save call whose returned code is held in
 * [FamilyNotifyUiState.code].
 *
 * The client only ever sends an action and reads back what the server says.
 */
class FamilyNotifyViewModel(app: Application) : AndroidViewModel(app) {

    private val client = P4Client.get(app)

    private val _ui = MutableStateFlow(FamilyNotifyUiState())
    val ui: StateFlow<FamilyNotifyUiState> = _ui.asStateFlow()

    fun refresh() {
        viewModelScope.launch { fetchState() }
    }

    /** Turn the feature on and issue the owner's first contact code. */
    fun enable(label: String) = perform("enable", label = label.trim(), codeFor = label.trim().ifBlank { "Contact 1" })

    /** Issue a fresh code for an additional contact. */
    fun addContact(label: String) = perform("add_contact", label = label.trim(), codeFor = label.trim())

    /** Issue a fresh code for [contact]. */
    fun regenerate(contact: FamilyContact) =
        perform("regenerate", slot = contact.slot, codeFor = contact.displayName)

    /** Remove [contact]. */
    fun remove(contact: FamilyContact) = perform("remove_contact", slot = contact.slot)

    /** Turn the feature off for everyone. */
    fun disable() = perform("disable", clearCode = true)

    fun clearError() = _ui.update { it.copy(error = null) }

    /** Forget the in-memory state. */
    fun reset() {
        _ui.value = FamilyNotifyUiState()
    }

    private fun perform(
        action: String,
        label: String? = null,
        slot: Int? = null,
        codeFor: String? = null,
        clearCode: Boolean = false,
    ) {
        // Taps while a call is in flight are dropped, not queued, so only one save runs at a time.
        if (_ui.value.busy) return
        // Only disable clears the shown code; other actions keep the last code until a new one is
        // issued.
        _ui.update { it.copy(busy = true, error = null, code = if (clearCode) null else it.code) }
        viewModelScope.launch {
            try {
                val issued = client.saveFamilyNotify(action, label = label, slot = slot)
                if (issued != null) {
                    // A null result means the action issued no code; a blank label falls back to
                    // "Contact".
                    _ui.update { it.copy(code = FamilyCode(issued, codeFor?.takeIf(String::isNotBlank) ?: "Contact")) }
                }
            } catch (e: CancellationException) {
                // Rethrown so that cancelling the scope is never shown to the user as an error.
                throw e
            } catch (e: Exception) {
                _ui.update { it.copy(error = message(e)) }
            }
            // Re-derive state from the server rather than patching it locally.
            fetchState()
            // Busy clears only after the refetch, so the buttons re-enable once the new state has
            // arrived.
            _ui.update { it.copy(busy = false) }
        }
    }

    private suspend fun fetchState() {
        try {
            val fresh = client.fetchFamilyNotifyState()
            _ui.update { it.copy(state = fresh) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // A failed refetch overwrites any error left by the save that preceded it.
            _ui.update { it.copy(error = message(e)) }
        }
    }

    private fun message(e: Exception): String = when (e) {
        // The server's own message is shown verbatim.
        is P4Exception.Server -> e.message ?: ""
        is P4Exception.NotAuthenticated -> e.message ?: ""
        else -> "Couldn't reach the server. Check your connection and try again."
    }
}
