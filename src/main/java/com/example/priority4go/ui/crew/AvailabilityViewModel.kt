/*
 * Holds two separate screen states as StateFlows: a crew roster for the current call, and the
 * user's own availability blocks. Roster fetches go through refreshRoster, which numbers each
 * request so that an older, slower response cannot overwrite a newer one. Saving or deleting a
 * block reloads the whole schedule once the server call succeeds.
 */
package com.example.priority4go.ui.crew

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.priority4go.core.network.P4Client
import java.util.Date
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Crew availability: roster/status viewer + [setFilter], and the
 * My Schedule (availability blocks CRUD).
 */
class AvailabilityViewModel(application: Application) : AndroidViewModel(application) {
    private val client = P4Client.get(application)

    private val _roster = MutableStateFlow(AvailabilityUiState())
    val roster: StateFlow<AvailabilityUiState> = _roster.asStateFlow()

    private val _schedule = MutableStateFlow(MyScheduleUiState())
    val schedule: StateFlow<MyScheduleUiState> = _schedule.asStateFlow()

    /**
     * Set by load and reused by every later refresh, so setShowNow queries the same call.
     */
    private var callId: Int? = null

    /** Counts roster refreshes, so only the newest one's result is shown. */
    private var rosterRefreshes = 0

    fun load(callId: Int?) {
        this.callId = callId
        refreshRoster()
    }

    /**
     * The flag is stored first because refreshRoster reads it from the state it snapshots.
     */
    fun setShowNow(showNow: Boolean) {
        _roster.value = _roster.value.copy(showNow = showNow)
        refreshRoster()
    }

    /**
     * Triggers no fetch, so the crew list already loaded is kept as it is.
     */
    fun setFilter(filter: AvailabilityFilter) {
        _roster.value = _roster.value.copy(filter = filter)
    }

    private fun refreshRoster() {
        // Snapshot taken before launching, so the request uses showNow as it was at call time.
        val state = _roster.value
        // Each call gets a number: two quick calls get 1 and 2, and if 1 finishes last its result
        // is dropped because rosterRefreshes is then 2.
        val refresh = ++rosterRefreshes
        viewModelScope.launch {
            runCatching {
                // Without a call id the second argument is always true, whatever showNow holds.
                client.fetchAvailabilityRoster(callId, state.showNow || callId == null)
            }.also {
                // A newer refresh started meanwhile, and its result is the one to show.
                if (refresh != rosterRefreshes) return@launch
            }.onSuccess { payload ->
                _roster.value = _roster.value.copy(
                    loaded = true,
                    crew = payload.crew,
                    atLabel = payload.atLabel,
                    error = null,
                )
            }.onFailure { err ->
                _roster.value = _roster.value.copy(
                    loaded = true,
                    error = err.message ?: "Couldn't load crew availability.",
                )
            }
        }
    }

    /** My-schedule tab: my availability blocks. */
    fun loadMySchedule() {
        // Replaces the whole state, so a failure empties blocks, and a success clears any earlier
        // error and saving flag.
        viewModelScope.launch {
            runCatching { client.fetchMyAvailabilityBlocks() }
                .onSuccess { blocks ->
                    _schedule.value = MyScheduleUiState(loaded = true, blocks = blocks)
                }
                .onFailure { err ->
                    _schedule.value = MyScheduleUiState(
                        loaded = true,
                        error = err.message ?: "Couldn't load your schedule.",
                    )
                }
        }
    }

    /** Create a block, then reload the schedule and call [onDone]. */
    fun saveBlock(
        status: String,
        ruleType: String,
        weekdayMask: Int,
        startTime: String,
        endTime: String,
        startDate: Date,
        endDate: Date,
        label: String,
        onDone: () -> Unit,
    ) {
        // Clearing error hides a message left by an earlier failed save or delete.
        _schedule.value = _schedule.value.copy(error = null, saving = true)
        viewModelScope.launch {
            runCatching {
                client.saveAvailabilityBlock(
                    status,
                    ruleType,
                    weekdayMask,
                    startTime,
                    endTime,
                    startDate,
                    endDate,
                    label,
                )
            }.onSuccess {
                _schedule.value = _schedule.value.copy(saving = false)
                // loadMySchedule only launches a coroutine, so onDone runs before the reloaded
                // blocks arrive.
                loadMySchedule()
                onDone()
            }.onFailure { err ->
                _schedule.value = _schedule.value.copy(
                    saving = false,
                    error = err.message ?: "Couldn't save the schedule block.",
                )
            }
        }
    }

    /**
     * Sets no saving flag; on failure the current blocks stay and only error is set.
     */
    fun deleteBlock(id: Int) {
        viewModelScope.launch {
            runCatching { client.deleteAvailabilityBlock(id) }
                .onSuccess {
                    loadMySchedule()
                }
                .onFailure { err ->
                    _schedule.value = _schedule.value.copy(
                        error = err.message ?: "Couldn't remove the schedule block.",
                    )
                }
        }
    }
}
