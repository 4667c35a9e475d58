package com.obrotix.thrallvision.app.ui.watcher

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.obrotix.thrallvision.app.ApiOrigin
import com.obrotix.thrallvision.app.SignalRManager
import com.obrotix.thrallvision.app.SipClient
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class WatcherViewModel : ViewModel() {

    private val sipClient = SipClient(
        onLog = { println(it) },
        onCallStateChanged = { println("Call State: $it") }
    )

    private val _activeSeeErs = MutableStateFlow<List<SeeErMarker>>(emptyList())
    val activeSeeErs: StateFlow<List<SeeErMarker>> = _activeSeeErs.asStateFlow()

    private val _selectedSeeEr = MutableStateFlow<SeeErMarker?>(null)
    val selectedSeeEr: StateFlow<SeeErMarker?> = _selectedSeeEr.asStateFlow()

    /**
     * Asks SignalR for all active SeeErs and publishes them as map markers.
     * The bounds are currently not used to filter the result.
     */
    fun onMapBoundsChanged(
        minLatitude: Double,
        maxLatitude: Double,
        minLongitude: Double,
        maxLongitude: Double,
        signalRManager: SignalRManager?
    ) {
        signalRManager?.getAllActiveSeeErs { seeErs ->
            val markers = seeErs.map { dto ->
                SeeErMarker(dto.partyId.toString(), dto.latitude, dto.longitude, dto.isThrallCasting)
            }
            viewModelScope.launch {
                _activeSeeErs.value = markers
            }
        }
    }

    /**
     * Selects the active SeeEr with the given party id, or clears the selection if none matches.
     */
    fun selectSeeEr(partyId: String) {
        _selectedSeeEr.value = _activeSeeErs.value.find { it.partyId == partyId }
    }

    fun requestFeedForSelected(signalRManager: SignalRManager? = null) {
        val target = _selectedSeeEr.value ?: return
        // The hub asks the See'er to accept this watcher (ReceiveWatchRequest).
        target.partyId.toLongOrNull()?.let { signalRManager?.requestFeedAccess(it) }

        viewModelScope.launch {
            if (!sipClient.isConnected) {
                // Give the connection a moment before dialing
                sipClient.connect(ApiOrigin.vertoSignaling)
                delay(1000)
            }
            sipClient.callSeeErForNegotiation(target.partyId)
        }
    }

    fun requestTalkForSession(sessionId: String, signalRManager: SignalRManager?) {
        signalRManager?.requestTalkChannel(sessionId)
    }

    fun joinTalkConference(conferenceRoom: String, partyId: String) {
        viewModelScope.launch {
            if (!sipClient.isConnected) {
                sipClient.connect(ApiOrigin.vertoSignaling)
                delay(1000)
            }
            sipClient.joinConference(conferenceRoom, "Watcher_$partyId", partyId)
        }
    }

    fun endTalk(sessionId: String, talkSessionId: String, signalRManager: SignalRManager?) {
        sipClient.hangup()
        signalRManager?.endTalkChannel(sessionId, talkSessionId)
    }

    /** The screen is gone for good: its call is hung up and the signalling socket closed. */
    override fun onCleared() {
        sipClient.hangup()
        sipClient.disconnect()
    }
}
