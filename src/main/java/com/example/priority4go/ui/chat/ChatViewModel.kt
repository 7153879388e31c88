/*
 * Drives the chat screens through four state flows: the conversation list, the group editor, the
 * broadcast composer and a broadcast-access flag. start() loads the roster once, then calls
 * refresh() in a loop until stop() cancels the job. Each mutating action calls the client inside
 * viewModelScope and then refresh(), so the list follows the server. Group saving and broadcast
 * sending both snapshot their state, mark it busy, then either reset it or store the failure
 * message.
 */
package com.example.priority4go.ui.chat

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.priority4go.core.model.ChatUser
import com.example.priority4go.core.network.P4Client
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Owns everything on the chat screens: the conversation list (polled on a timer), search and
 * filters, favourites, hide/restore, group CRUD, and broadcasts.
 *
 * Polling republishes the user list only when something meaningful changed (membership/order),
 * so an idle inbox doesn't recompose the whole list every tick. Relative times still need to tick
 * eventually, so the list is republished at most once a minute even when only timestamps moved.
 */
class ChatViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * All network calls in this class go through this client.
     */
    private val client = P4Client.get(application)

    private val _state = MutableStateFlow(ChatListUiState())
    val state: StateFlow<ChatListUiState> = _state.asStateFlow()

    private val _groupEditor = MutableStateFlow(GroupEditorUiState())
    val groupEditor: StateFlow<GroupEditorUiState> = _groupEditor.asStateFlow()

    private val _broadcast = MutableStateFlow(BroadcastUiState())
    val broadcast: StateFlow<BroadcastUiState> = _broadcast.asStateFlow()

    private val _canBroadcast = MutableStateFlow(false)
    val canBroadcast: StateFlow<Boolean> = _canBroadcast.asStateFlow()

    private var pollJob: Job? = null
    /**
     * Epoch milliseconds of the last time refresh() published a new user list; starting at 0 makes
     * the first timestamp-only change eligible at once.
     */
    private var lastRelativeRefresh = 0L

    /** Loads permissions, then starts polling; does nothing if polling is already running. */
    fun start() {
        // A call made while the loop is running returns here, so only one polling loop exists at a
        // time.
        if (pollJob?.isActive == true) return
        pollJob = viewModelScope.launch {
            loadPermissions()
            // loadPermissions runs once before the first refresh; isActive ends the loop after
            // stop() cancels the job, and delay also stops on cancellation.
            while (isActive) {
                refresh()
                delay(POLL_INTERVAL_MS)
            }
        }
    }

    fun stop() {
        // Clearing the reference lets the next start() launch a fresh loop.
        pollJob?.cancel()
        pollJob = null
    }

    /** Re-checks broadcast access. */
    fun refreshBroadcastAccess() {
        viewModelScope.launch {
            // Any non-null station list, even an empty one, counts as access.
            _canBroadcast.value = client.fetchBroadcastAccess() != null
        }
    }

    private suspend fun loadPermissions() {
        // A thrown error or a null roster returns early and leaves canCreateGroups and the editor
        // roster as they were.
        val roster = runCatching { client.fetchChatRoster() }.getOrNull() ?: return
        _state.update { it.copy(canCreateGroups = roster.canCreateGroups) }
        _groupEditor.update { it.copy(roster = roster.members) }
    }

    // ── Conversation list ──

    suspend fun refresh() {
        val overview = runCatching { client.fetchChatOverview() }.getOrNull()
        // On a failed fetch the shown list stays; the error text is set only while no users have
        // loaded, so a failure after a good load keeps the old list and its previous error.
        if (overview == null) {
            _state.update {
                it.copy(
                    isLoaded = true,
                    error = if (it.users.isEmpty()) "Chat is unavailable right now." else it.error,
                )
            }
            return
        }

        // Newest conversation first; users with a null timestamp sort as 0 and land last.
        val sortedUsers = overview.users.sortedByDescending { it.lastTimestamp ?: 0L }
        val current = _state.value
        val now = System.currentTimeMillis()
        // Compares only the ordered stable keys, so a change in any other field does not count as
        // a membership change.
        val membershipChanged = stableKeys(sortedUsers) != stableKeys(current.users)
        val relativeTimeDue = now - lastRelativeRefresh > RELATIVE_REFRESH_MS
        // Example: keys unchanged, timestamps moved, last publish 30 s ago gives relativeTimeDue
        // false and the old list is kept; at 70 s it is true and the new list is published. A
        // membership change publishes regardless of time.
        val publishUsers = membershipChanged || (sortedUsers != current.users && relativeTimeDue)
        if (publishUsers) lastRelativeRefresh = now

        // Equal groups keep the existing instance; error is cleared on every successful fetch.
        _state.update {
            it.copy(
                isLoaded = true,
                users = if (publishUsers) sortedUsers else it.users,
                groups = if (overview.groups == it.groups) it.groups else overview.groups,
                error = null,
            )
        }
    }

    fun setSearchText(text: String) = _state.update { it.copy(searchText = text) }

    fun setFilter(filter: ChatFilter) = _state.update { it.copy(filter = filter) }

    /** Toggles the favourite on the server, then refreshes the list. */
    fun toggleFavorite(user: ChatUser) {
        viewModelScope.launch {
            // A failed toggle is ignored; refresh still runs so the list shows the server's
            // current state.
            runCatching { client.toggleChatFavorite(user.ffNo) }
            refresh()
        }
    }

    /** Hides or restores a user's chat. */
    fun setUserHidden(ffNo: String, hidden: Boolean) {
        viewModelScope.launch {
            runCatching { client.setChatHidden(ffNo = ffNo, hidden = hidden) }
            refresh()
        }
    }

    fun setGroupHidden(groupId: Int, hidden: Boolean) {
        viewModelScope.launch {
            runCatching { client.setChatHidden(groupId = groupId, hidden = hidden) }
            refresh()
        }
    }

    fun deleteGroup(groupId: Int) {
        viewModelScope.launch {
            // Unlike hide and favourite, a delete failure is shown as the list error, and the
            // following refresh clears it again if the overview fetch succeeds.
            runCatching { client.deleteChatGroup(groupId) }.onFailure { error ->
                _state.update { it.copy(error = error.message ?: "Couldn't delete the group.") }
            }
            refresh()
        }
    }

    // ── Group creation ──

    fun setGroupName(name: String) = _groupEditor.update { it.copy(name = name) }

    fun toggleGroupMember(ffNo: String) = _groupEditor.update {
        // Adds the member if absent, removes it if present.
        it.copy(selected = if (ffNo in it.selected) it.selected - ffNo else it.selected + ffNo)
    }

    fun resetGroupEditor() {
        // Keeps the roster loaded by loadPermissions and resets every other field to its default.
        _groupEditor.update { GroupEditorUiState(roster = it.roster) }
    }

    /** Saves the group; calls [onSaved] on success. */
    fun saveGroup(onSaved: () -> Unit) {
        // The snapshot is taken before launching, so edits made while saving don't change what is
        // sent.
        val editor = _groupEditor.value
        if (!editor.canSave) return
        // saving is set before the coroutine starts.
        _groupEditor.update { it.copy(saving = true, error = null) }
        viewModelScope.launch {
            runCatching {
                client.saveChatGroup(editor.name.trim(), editor.selected.toList())
            }.onSuccess {
                _groupEditor.update { it.copy(saving = false) }
                // refresh() finishes before onSaved runs, so the new group is already in state
                // when the caller reacts.
                refresh()
                onSaved()
            }.onFailure { error ->
                _groupEditor.update {
                    it.copy(saving = false, error = error.message ?: "Couldn't save the group.")
                }
            }
        }
    }

    // ── Broadcast ──

    /** Loads permitted stations and preselects the first. */
    fun loadBroadcast() {
        viewModelScope.launch {
            // A null response becomes an empty list, and then nothing is preselected because
            // firstOrNull is null.
            val stations = client.fetchBroadcastAccess() ?: emptyList()
            // Replaces the whole broadcast state, discarding any draft message.
            _broadcast.value = BroadcastUiState(
                allowedStations = stations,
                selectedStations = setOfNotNull(stations.firstOrNull()),
            )
        }
    }

    fun setBroadcastMessage(message: String) = _broadcast.update { it.copy(message = message) }

    fun toggleBroadcastStation(station: String) = _broadcast.update {
        it.copy(
            selectedStations = if (station in it.selectedStations) {
                it.selectedStations - station
            } else {
                it.selectedStations + station
            },
        )
    }

    fun sendBroadcast(onSent: () -> Unit) {
        val snapshot = _broadcast.value
        if (!snapshot.canSend) return
        _broadcast.update { it.copy(sending = true, error = null) }
        viewModelScope.launch {
            runCatching {
                client.sendBroadcast(
                    message = snapshot.message.trim(),
                    stations = if (snapshot.showsStationPicker) {
                        snapshot.selectedStations.sorted()
                    } else {
                        null
                    },
                )
            }.onSuccess {
                // Success replaces the state with a default one, clearing the message, stations
                // and sending flag.
                _broadcast.value = BroadcastUiState()
                onSent()
            }.onFailure { error ->
                _broadcast.update {
                    it.copy(sending = false, error = error.message ?: "Broadcast failed to send.")
                }
            }
        }
    }

    /**
     * POLL_INTERVAL_MS paces the loop in start(); RELATIVE_REFRESH_MS is the minimum gap between
     * timestamp-only republishes in refresh().
     */
    companion object {
        /** Conversation list poll interval. */
        private const val POLL_INTERVAL_MS = 6_000L

        /** Relative timestamps tick even when no membership change arrives. */
        private const val RELATIVE_REFRESH_MS = 60_000L

        /** Change fingerprint for the user list: the users' stable keys, in order. */
        internal fun stableKeys(list: List<ChatUser>): List<String> = list.map { it.stableKey }
    }
}
