/*
 * Drives a watcher screen made of a Google map of See'er markers, a spinner of watchable streams,
 * LiveLink talk controls and a voice-offer panel. Stream choices merge the externally set
 * activeSessionsList with mission sources fetched over HTTP on an IO coroutine, and choosing one
 * calls watchStream, which hands the video container and the join to MainActivity. LiveLink state
 * sits in three public flags; every handler changes them and then calls updateLiveLinkUI. SignalR
 * callbacks registered in onViewCreated act only for currentWatchingSessionId. Map markers redraw
 * from the shared view model's flow, and camera-idle bounds go back to it.
 */
package com.obrotix.thrallvision.app.ui.watcher

import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.obrotix.thrallvision.app.ApiOrigin
import com.obrotix.thrallvision.app.LiveLinkSipManager
import com.obrotix.thrallvision.app.MainActivity
import com.obrotix.thrallvision.app.R
import com.obrotix.thrallvision.app.SessionDto
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Implements OnMapReadyCallback so that getMapAsync(this) delivers the map to onMapReady. Until
 * then googleMap is null, and every map call is written null-safe for that reason.
 */
class WatcherMapFragment : Fragment(), OnMapReadyCallback {

    /**
     * Obtained with requireActivity() as owner, so every fragment of the same activity shares this
     * one instance and its See'er list.
     */
    private lateinit var viewModel: WatcherViewModel
    /**
     * Stays null when onMapReady finds no logged-in party, so later marker updates and listeners
     * do nothing in that case.
     */
    private var googleMap: GoogleMap? = null
    /**
     * Written from outside this class. It is read when the spinner is rebuilt and when a tapped
     * marker is matched to a session.
     */
    var activeSessionsList: List<SessionDto> = emptyList()
    /**
     * Appended after the SignalR sessions when updateStreamSpinner builds the combined list.
     */
    var activeMissionSourcesList: List<MissionPerceptionSourceDto> = emptyList()
    
    private lateinit var streamSelectorSpinner: Spinner
    private lateinit var refreshStreamsButton: Button
    private var watcherVideoView: ImageView? = null
    private lateinit var watcherStatusText: TextView
    
    /**
     * Index i here matches spinner row i + 1, because row 0 is the "Select a stream..." prompt.
     */
    private var combinedStreamSources: List<StreamSourceUiModel> = emptyList()
    /**
     * Set only by watchStream. Request and drop need it non-null, and the LiveLink callbacks
     * ignore any other session.
     */
    private var currentWatchingSessionId: String? = null

    private lateinit var btnLiveLinkRequest: Button
    private lateinit var btnLiveLinkToggleMute: Button
    private lateinit var btnLiveLinkDrop: Button

    // LiveLink state
    var isLiveLinkActive = false
    /**
     * Only mirrors the result of LiveLinkSipManager.toggleMute. It is reset to false on local
     * drop, approval and remote drop.
     */
    var isLiveLinkMuted = false
    /**
     * Set before the SignalR send, so a second tap is refused while the button shows as disabled.
     */
    var isLiveLinkRequestPending = false

    private var operatorToggle: Switch? = null
    /**
     * While true, the switch listener returns at once, so a programmatic change neither saves the
     * preference nor starts or stops the operator call.
     */
    private var isWatcherSwitchProgrammaticUpdate = false

    /**
     * Sets the flag, changes the switch and clears the flag. This works because setChecked runs
     * the change listener synchronously, so the listener sees the flag still true. It must run on
     * the main thread.
     */
    fun setWatcherOperatorSwitchCheckedProgrammatically(checked: Boolean) {
        isWatcherSwitchProgrammaticUpdate = true
        operatorToggle?.isChecked = checked
        isWatcherSwitchProgrammaticUpdate = false
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_watcher_ui, container, false)
        
        viewModel = ViewModelProvider(requireActivity()).get(WatcherViewModel::class.java)
        
        // Setup Map
        val mapFragment = childFragmentManager.findFragmentById(R.id.watcherMapContainer) as SupportMapFragment
        // onMapReady arrives later, after this view has been returned.
        mapFragment.getMapAsync(this)

        // Setup operator toggle for instant switching
        operatorToggle = view.findViewById(R.id.operatorToggleWatcher)
        val prefs = requireContext().getSharedPreferences("ThrallPrefs", Context.MODE_PRIVATE)
        // Defaults to true when the preference has never been written.
        val operatorEnabled = prefs.getBoolean("operator_pref_watcher", true)
        // The saved state is applied before the listener is attached, so restoring it does not
        // fire the listener.
        operatorToggle?.isChecked = operatorEnabled
        operatorToggle?.setOnCheckedChangeListener { _, isChecked ->
            if (isWatcherSwitchProgrammaticUpdate) return@setOnCheckedChangeListener
            // Saved under the same key read above, so the next onCreateView restores this choice.
            prefs.edit().putBoolean("operator_pref_watcher", isChecked).apply()
            val activity = activity as? MainActivity

            // If switching ON and the launch guide is not already active, trigger it now
            val greetingTriggered = activity?.activeOperatorConversationMode == MainActivity.OperatorConversationMode.LAUNCH_GUIDE
            // Switching on while the mode is already LAUNCH_GUIDE only saves the preference.
            // Switching off always stops speech and disconnects the A2A client.
            if (isChecked && !greetingTriggered) {
                activity?.triggerOperatorCall(mode = MainActivity.OperatorConversationMode.LAUNCH_GUIDE)
            } else if (!isChecked) {
                activity?.stopSpeechSafely()
                activity?.a2aClient?.disconnect()
            }
        }
        
        streamSelectorSpinner = view.findViewById(R.id.streamSelectorSpinner)
        refreshStreamsButton = view.findViewById(R.id.refreshStreamsButton)
        watcherVideoView = view.findViewById(R.id.watcherVideoView)
        watcherStatusText = view.findViewById(R.id.watcherStatusText)
        
        refreshStreamsButton.setOnClickListener {
            refreshStreams()
        }
        
        streamSelectorSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Row 0 is the prompt and is ignored. With two sources, rows 1 and 2 map to
                // indices 0 and 1, and the bounds check drops any row beyond the list.
                if (position > 0 && position - 1 < combinedStreamSources.size) {
                    val source = combinedStreamSources[position - 1]
                    watchStream(source.id)
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        }

        btnLiveLinkRequest = view.findViewById(R.id.btnLiveLinkRequest)
        btnLiveLinkToggleMute = view.findViewById(R.id.btnLiveLinkToggleMute)
        btnLiveLinkDrop = view.findViewById(R.id.btnLiveLinkDrop)

        btnLiveLinkRequest.setOnClickListener {
            // Acts only while a stream is being watched and no request or link is in progress.
            if (currentWatchingSessionId != null && !isLiveLinkRequestPending && !isLiveLinkActive) {
                isLiveLinkRequestPending = true
                updateLiveLinkUI()
                val activity = activity as? MainActivity
                // Comparing with != true also treats a missing activity or manager, which yields
                // null, as a failed send.
                if (activity?.signalRManager?.requestLiveLink(currentWatchingSessionId!!) != true) {
                    // Nothing went out, so the request button is offered again.
                    isLiveLinkRequestPending = false
                    updateLiveLinkUI()
                }
            }
        }

        btnLiveLinkToggleMute.setOnClickListener {
            // The local flag only drives the button label and colour. It follows the SIP call's
            // new mute state, which stays unmuted when no call is up.
            isLiveLinkMuted = LiveLinkSipManager.toggleMute()
            updateLiveLinkUI()
        }

        btnLiveLinkDrop.setOnClickListener {
            // Ends the link on both the signalling side and the SIP side, then clears all three
            // flags, so the request button comes back enabled.
            if (currentWatchingSessionId != null) {
                val activity = activity as? MainActivity
                activity?.signalRManager?.dropLiveLink(currentWatchingSessionId!!)
                LiveLinkSipManager.dropLiveLink()
                isLiveLinkActive = false
                isLiveLinkRequestPending = false
                isLiveLinkMuted = false
                updateLiveLinkUI()
            }
        }

        val btnVoiceOffer25 = view.findViewById<Button>(R.id.btnVoiceOffer25)
        val btnVoiceOffer50 = view.findViewById<Button>(R.id.btnVoiceOffer50)
        val btnCustomVoiceBid = view.findViewById<Button>(R.id.btnCustomVoiceBid)
        val btnEndVoiceCall = view.findViewById<Button>(R.id.btnEndVoiceCall)
        // These buttons are found by optional lookups, and the ?. calls below skip wiring for any
        // button that is absent from the layout.
        val btnPlayerFullscreen = view.findViewById<Button>(R.id.btnPlayerFullscreen)

        btnPlayerFullscreen?.setOnClickListener {
            (activity as? MainActivity)?.toggleFullscreenMode(true)
        }

        btnVoiceOffer25?.setOnClickListener { submitVoiceAssistanceBid(25) }
        btnVoiceOffer50?.setOnClickListener { submitVoiceAssistanceBid(50) }
        btnCustomVoiceBid?.setOnClickListener { showCustomBidDialog() }
        // In OFFER_SENT this same button is labelled "Cancel Offer". In both states it ends the
        // session through MainActivity and returns the panel to the offer buttons.
        btnEndVoiceCall?.setOnClickListener {
            (activity as? MainActivity)?.endWatcherSession()
            updateCoPresenceState(CoPresenceState.IDLE)
        }

        observeViewModel()
        
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (activity as? MainActivity)?.activeWatcherMapFragment = this

        // LiveLink approved for the watched stream
        (activity as? MainActivity)?.signalRManager?.liveLinkApprovedCallback = { sessionId ->
            if (sessionId == currentWatchingSessionId) {
                // The callback posts its UI work to the main thread, whatever thread delivers it.
                CoroutineScope(Dispatchers.Main).launch {
                    isLiveLinkMuted = false
                    startLiveLinkOnApproval(sessionId)
                }
            }
        }

        // LiveLink dropped by remote
        (activity as? MainActivity)?.signalRManager?.liveLinkDroppedCallback = { sessionId ->
            if (sessionId == currentWatchingSessionId) {
                CoroutineScope(Dispatchers.Main).launch {
                    isLiveLinkMuted = false
                    dropLiveLinkByOperator()
                }
            }
        }

        // Force-mute push from See'er
        (activity as? MainActivity)?.signalRManager?.forceMuteCallback = {
            CoroutineScope(Dispatchers.Main).launch {
                forceMuteLiveLinkByOperator()
            }
        }
    }

    /**
     * An active link shows the mute and drop buttons. Otherwise the request button shows, disabled
     * while a request is pending. It touches lateinit buttons, so it must run on the main thread
     * after onCreateView.
     */
    fun updateLiveLinkUI() {
        if (isLiveLinkActive) {
            btnLiveLinkRequest.visibility = View.GONE
            btnLiveLinkToggleMute.visibility = View.VISIBLE
            btnLiveLinkDrop.visibility = View.VISIBLE

            if (isLiveLinkMuted) {
                btnLiveLinkToggleMute.text = "Unmute Mic"
                btnLiveLinkToggleMute.setBackgroundColor(Color.parseColor("#D97706"))
            } else {
                btnLiveLinkToggleMute.text = "Mute Mic"
                btnLiveLinkToggleMute.setBackgroundColor(Color.parseColor("#16A34A"))
            }
        } else {
            btnLiveLinkRequest.visibility = View.VISIBLE
            btnLiveLinkToggleMute.visibility = View.GONE
            btnLiveLinkDrop.visibility = View.GONE

            if (isLiveLinkRequestPending) {
                btnLiveLinkRequest.text = "⏳ Requesting..."
                btnLiveLinkRequest.isEnabled = false
            } else {
                btnLiveLinkRequest.text = "🎙️ LiveLink Request"
                btnLiveLinkRequest.isEnabled = true
            }
        }
    }

    private fun refreshStreams() {
        val activity = activity as? MainActivity
        val partyId = activity?.authenticatedPartyIdOrNull()
        val token = activity?.authenticatedTokenOrNull()

        // Both a party id and a token are required. Without either, only the login hint is shown.
        if (partyId == null || token == null) {
            watcherStatusText.visibility = View.VISIBLE
            watcherStatusText.text = "Log in to use Watch'er mapping."
            return
        }

        val signalRManager = activity?.signalRManager
        watcherStatusText.visibility = View.VISIBLE
        watcherStatusText.text = "Loading active streams..."
        
        // Scoped to the view, so a load still running when the screen goes is cancelled.
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
            // Retrieve mission ID from SharedPreferences or fall back to mission 29
            val prefs = requireContext().getSharedPreferences("ThrallPrefs", Context.MODE_PRIVATE)
            val missionId = prefs.getString("active_accepted_mission_id", null) ?: "29"
            // Returns an empty or partial list on failure, so the refresh still goes ahead.
            val missionSources = fetchMissionSources(token, missionId)
            // Switches back to the main thread because refreshStreamSources works with views.
            withContext(Dispatchers.Main) {
                refreshStreamSources(missionSources, signalRManager)
            }
        }
    }

    /**
     * Sessions come first, then mission sources. For example, one session plus two mission sources
     * gives four spinner rows, and row 3 is the second mission source at index 2.
     */
    fun updateStreamSpinner() {
        val combined = mutableListOf<StreamSourceUiModel>()
        combined.addAll(activeSessionsList.map {
            StreamSourceUiModel(
                id = it.sessionId,
                displayName = "${it.operatorName} (${it.city.ifBlank { "Unknown Location" }}) [SignalR]",
                isMissionSource = false
            )
        })
        combined.addAll(activeMissionSourcesList.map {
            // Any sourceMode other than SIMULATED_LIVE, empty included, is labelled LIVE.
            val modeTag = if (it.sourceMode == "SIMULATED_LIVE") "SIMULATED" else "LIVE"
            StreamSourceUiModel(
                id = it.streamId,
                displayName = "${it.displayName} · ${it.form} [$modeTag]",
                isMissionSource = true
            )
        })

        combinedStreamSources = combined

        val displayList = mutableListOf<String>()
        displayList.add("Select a stream...")
        displayList.addAll(combinedStreamSources.map { it.displayName })

        val adapter = ArrayAdapter(requireContext(), android.R.layout.simple_spinner_dropdown_item, displayList)
        // A new adapter brings selection back to row 0, which the selection listener ignores, so
        // rebuilding the list does not start a stream.
        streamSelectorSpinner.adapter = adapter

        if (combinedStreamSources.isEmpty()) {
            watcherStatusText.text = "No active streams found."
        } else {
            watcherStatusText.text = "Select a stream to watch"
        }
    }

    /**
     * Does blocking network I/O, so it is called only from the IO coroutine in refreshStreams. The
     * server URL comes from the preference through ApiOrigin.forPreference, falling back to
     * ApiOrigin.configured when that returns null. A trailing slash is trimmed so the path joins
     * with a single slash.
     */
    private fun fetchMissionSources(token: String, missionId: String): List<MissionPerceptionSourceDto> {
        val prefs = requireContext().getSharedPreferences("ThrallPrefs", Context.MODE_PRIVATE)
        val defaultUrl = ApiOrigin.configured
        var serverUrl = ApiOrigin.forPreference(prefs.getString("server_url", defaultUrl)) ?: defaultUrl
        if (serverUrl.endsWith("/")) {
            serverUrl = serverUrl.dropLast(1)
        }
        
        val sources = mutableListOf<MissionPerceptionSourceDto>()
        try {
            val url = URL("$serverUrl/api/v1/missions/$missionId/sources")
            val conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "GET"
            conn.setRequestProperty("Authorization", "Bearer $token")
            conn.connectTimeout = 5000
            
            // Any status other than 200 returns an empty list and shows no error.
            if (conn.responseCode == 200) {
                val resText = conn.inputStream.bufferedReader().use { it.readText() }
                val root = JSONObject(resText)
                // A body without a "sources" array is treated as having no sources.
                val arr = root.optJSONArray("sources") ?: JSONArray()
                for (i in 0 until arr.length()) {
                    // The opt getters fill absent fields with defaults: 0 for numbers, an empty
                    // string for text and false for flags.
                    val obj = arr.getJSONObject(i)
                    sources.add(
                        MissionPerceptionSourceDto(
                            missionStreamId = obj.optLong("missionStreamId"),
                            partyId = obj.optLong("partyId"),
                            displayName = obj.optString("displayName"),
                            form = obj.optString("form"),
                            subtype = obj.optString("subtype"),
                            presence = obj.optString("presence"),
                            role = obj.optString("role"),
                            streamId = obj.optString("streamId"),
                            antApplication = obj.optString("antApplication"),
                            sourceMode = obj.optString("sourceMode"),
                            isLive = obj.optBoolean("isLive"),
                            isPlayable = obj.optBoolean("isPlayable")
                        )
                    )
                }
            }
        } catch (e: Exception) {
            // Every exception ends up here, including malformed JSON. Sources parsed before the
            // failure are still returned.
            e.printStackTrace()
        }
        return sources
    }

    /**
     * Selecting the stream already being watched does nothing. The id is recorded before the join,
     * so LiveLink callbacks for this session are accepted from then on.
     */
    fun watchStream(sessionId: String) {
        if (currentWatchingSessionId == sessionId) return
        
        // When the host is not MainActivity, nothing is recorded and nothing is joined.
        val activity = activity as? MainActivity ?: return
        currentWatchingSessionId = sessionId
        
        val container = view?.findViewById<ViewGroup>(R.id.watcherVideoContainer)
        if (container != null) {
            activity.attachRemoteVideoRenderer(container)
        }

        activity.performWatcherJoin(sessionId)
        watcherStatusText.visibility = View.GONE
    }

    private fun observeViewModel() {
        // collectLatest drops an unfinished redraw when a newer See'er list arrives. The collector
        // ends with this fragment's view.
        viewLifecycleOwner.lifecycleScope.launch {
            viewModel.activeSeeErs.collectLatest { seeErs ->
                updateMapMarkers(seeErs)
            }
        }
    }

    /**
     * Clears every marker and adds them all again on each emission. Each marker's tag holds the
     * raw partyId, without the P= prefix, for the click listener to read.
     */
    fun updateMapMarkers(seeErs: List<SeeErMarker>) {
        googleMap?.clear()
        for (seeEr in seeErs) {
            // The P= prefix is added for display only, ignoring case. "42" becomes "P=42", and
            // "p=42" is kept as it is.
            val pId = if (seeEr.partyId.startsWith("P=", ignoreCase = true)) {
                seeEr.partyId
            } else {
                "P=${seeEr.partyId}"
            }
            val statusText = if (seeEr.isThrallCasting) "🔴 LIVE ThrallCast" else "🟡 Available See'er"
            val markerColor = if (seeEr.isThrallCasting) BitmapDescriptorFactory.HUE_RED else BitmapDescriptorFactory.HUE_YELLOW
            
            val markerOptions = MarkerOptions()
                .position(LatLng(seeEr.latitude, seeEr.longitude))
                .title("$pId ($statusText)")
                .snippet(if (seeEr.isThrallCasting) "Tap to view live ThrallCast" else "Logged in & Available")
                .icon(BitmapDescriptorFactory.defaultMarker(markerColor))
            
            googleMap?.addMarker(markerOptions)?.tag = seeEr.partyId
        }
    }

    /**
     * Without a logged-in party the map is never stored, so it gets no camera set-up, no listeners
     * and no markers.
     */
    override fun onMapReady(map: GoogleMap) {
        val activity = activity as? MainActivity
        val partyId = activity?.authenticatedPartyIdOrNull()

        if (partyId == null) {
            watcherStatusText.visibility = View.VISIBLE
            watcherStatusText.text = "Log in to use Watch'er mapping."
            return
        }

        googleMap = map
        
        // Map display parameters & layer defaults
        map.mapType = GoogleMap.MAP_TYPE_HYBRID
        map.isBuildingsEnabled = true
        
        map.uiSettings.apply {
            isZoomControlsEnabled = true
            isCompassEnabled = true
            isZoomGesturesEnabled = true
            isScrollGesturesEnabled = true
            isTiltGesturesEnabled = true
            isRotateGesturesEnabled = true
        }
        
        // Start with a global camera view
        val initialSpaceLatLng = LatLng(25.0, -95.0)
        // Zoom 1 with no tilt or bearing shows roughly the whole world around the target.
        val spaceGlobePosition = CameraPosition.Builder()
            .target(initialSpaceLatLng)
            .zoom(1.0f) // Wide global camera view
            .tilt(0f)
            .bearing(0f)
            .build()
        googleMap?.moveCamera(CameraUpdateFactory.newCameraPosition(spaceGlobePosition))
        
        // Report camera bounds changes so markers update dynamically
        googleMap?.setOnCameraIdleListener {
            // Southwest and northeast corners are passed as they stand. When the view crosses the
            // 180th meridian, minLongitude is greater than maxLongitude.
            googleMap?.projection?.visibleRegion?.latLngBounds?.let { bounds ->
                viewModel.onMapBoundsChanged(
                    minLatitude = bounds.southwest.latitude,
                    maxLatitude = bounds.northeast.latitude,
                    minLongitude = bounds.southwest.longitude,
                    maxLongitude = bounds.northeast.longitude,
                    signalRManager = (this@WatcherMapFragment.activity as? MainActivity)?.signalRManager
                )
            }
        }
        
        googleMap?.setOnMarkerClickListener { marker ->
            val seeErId = marker.tag as? String
            if (seeErId != null) {
                viewModel.selectSeeEr(seeErId)
                // Tapping a See'er asks for their feed and, when they stream, a talk channel on it.
                val signalRManager = (this@WatcherMapFragment.activity as? MainActivity)?.signalRManager
                viewModel.requestFeedForSelected(signalRManager)
                // The tag is the raw partyId string. A session with seeerPartyId 42 matches tag
                // "42", but it would not match "P=42".
                activeSessionsList.firstOrNull { it.seeerPartyId.toString() == seeErId }
                    ?.let { viewModel.requestTalkForSession(it.sessionId, signalRManager) }
            }
            // Zoom into the tapped See'er marker
            googleMap?.animateCamera(CameraUpdateFactory.newLatLngZoom(marker.position, 16.5f))
            // Returning true consumes the tap, so the map's default info window and centering are
            // skipped. The animated zoom takes their place.
            true
        }
    }

    /**
     * Picks a target session, checks that it has a See'er identity, shows OFFER_SENT at once, then
     * POSTs the offer on an IO coroutine. Only a failure changes the panel back from here.
     */
    private fun submitVoiceAssistanceBid(centsPerMinute: Int) {
        val activity = activity as? MainActivity
        val partyId = activity?.authenticatedPartyIdOrNull()
        val token = activity?.authenticatedTokenOrNull()

        if (partyId == null || token == null) {
            Toast.makeText(requireContext(), "Please log in before using Director intercom.", Toast.LENGTH_SHORT).show()
            return
        }

        val sessions = activity?.getRetrievedSessionsList() ?: emptyList()
        // Prefers the stream being watched, otherwise the first session MainActivity has
        // retrieved.
        val targetSessionId = if (!currentWatchingSessionId.isNullOrEmpty()) {
            currentWatchingSessionId!!
        } else {
            sessions.firstOrNull()?.sessionId
        }

        if (targetSessionId.isNullOrEmpty()) {
            Toast.makeText(requireContext(), "Please select an active live stream first.", Toast.LENGTH_SHORT).show()
            return
        }

        val selectedSession = sessions.firstOrNull { it.sessionId == targetSessionId }
        // A seeerPartyId of 0 or below counts as missing, so a session reporting 0 gets the error
        // toast and no request is sent.
        val seeerPartyId = selectedSession?.seeerPartyId?.takeIf { it > 0L }
        if (seeerPartyId == null) {
            Toast.makeText(requireContext(), "The selected stream has no authenticated See'er identity.", Toast.LENGTH_SHORT).show()
            return
        }

        // Instantly report Action (show UI feedback immediately)
        updateCoPresenceState(CoPresenceState.OFFER_SENT, centsPerMinute)

        // The server URL is resolved and trimmed the same way as in fetchMissionSources.
        val prefs = requireContext().getSharedPreferences("ThrallPrefs", Context.MODE_PRIVATE)
        val defaultUrl = ApiOrigin.configured
        val rawServerUrl = ApiOrigin.forPreference(prefs.getString("server_url", defaultUrl)) ?: defaultUrl
        val serverUrl = if (rawServerUrl.endsWith("/")) {
            rawServerUrl.dropLast(1)
        } else {
            rawServerUrl
        }

        // A success leaves the panel in OFFER_SENT. The ACCEPTED state is set through
        // updateCoPresenceState from outside this method.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val conn = URL("$serverUrl/api/v1/sessions/$targetSessionId/voice-bids").openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.setRequestProperty("Authorization", "Bearer $token")
                conn.setRequestProperty("Content-Type", "application/json")
                conn.connectTimeout = 5000
                conn.doOutput = true
                val body = JSONObject()
                    .put("seeerPartyId", seeerPartyId)
                    .put("centsPerMinute", centsPerMinute)
                // For a 25 ¢/min offer to See'er 42, the body is
                // {"seeerPartyId":42,"centsPerMinute":25}.
                conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
                // Reading responseCode completes the exchange. A status outside 2xx means no bid.
                val code = conn.responseCode
                if (code !in 200..299) throw java.io.IOException("HTTP $code")
            } catch (e: Exception) {
                e.printStackTrace()
                // No offer is pending, so the panel returns to the offer buttons.
                updateCoPresenceState(CoPresenceState.IDLE)
                // Uses the activity captured before launch, and the toast is posted to the UI
                // thread.
                activity?.runOnUiThread {
                    Toast.makeText(activity, "Voice offer ($centsPerMinute¢/min) not sent: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    private fun showCustomBidDialog() {
        val builder = AlertDialog.Builder(requireContext())
        builder.setTitle("💎 Offer Custom Rate")

        val input = EditText(requireContext())
        input.hint = "Enter rate in ¢/min (e.g. 50, 100)"
        input.inputType = InputType.TYPE_CLASS_NUMBER
        builder.setView(input)

        builder.setPositiveButton("Submit Offer") { dialog, _ ->
            dialog.dismiss()
            // An empty entry, or digits too large for Int, gives null and falls back to 50. A
            // numeric input type keeps out letters and the minus sign, while "0" passes through as
            // 0.
            val customBid = input.text.toString().toIntOrNull() ?: 50
            submitVoiceAssistanceBid(customBid)
        }
        builder.setNegativeButton("Cancel", null)
        builder.show()
    }
    
    /**
     * States of the voice panel. IDLE shows the offer buttons, and the other two show the active
     * layout with different text and colours.
     */
    enum class CoPresenceState {
        IDLE, OFFER_SENT, ACCEPTED
    }

    /**
     * Looks the views up on every call, so when the view is gone they come back null and the ?.
     * calls do nothing. rateCents only appears in the status text, and callers passing IDLE leave
     * it at 25.
     */
    fun updateCoPresenceState(state: CoPresenceState, rateCents: Int = 25) {
        activity?.runOnUiThread {
            val layoutBidding = view?.findViewById<View>(R.id.voiceBiddingLayout)
            val layoutActive = view?.findViewById<View>(R.id.voiceActiveLayout)
            val statusText = view?.findViewById<TextView>(R.id.voiceActiveStatusText)
            val btnEndCall = view?.findViewById<Button>(R.id.btnEndVoiceCall)

            when (state) {
                CoPresenceState.IDLE -> {
                    layoutActive?.visibility = View.GONE
                    layoutBidding?.visibility = View.VISIBLE
                }
                CoPresenceState.OFFER_SENT -> {
                    layoutBidding?.visibility = View.GONE
                    layoutActive?.visibility = View.VISIBLE
                    layoutActive?.setBackgroundColor(Color.parseColor("#78350F")) // Dark amber
                    statusText?.text = "⏳ Offer sent to See'er ($rateCents¢/min)... Waiting for acceptance"
                    statusText?.setTextColor(Color.parseColor("#FBBF24")) // Amber text
                    btnEndCall?.text = "Cancel Offer"
                }
                CoPresenceState.ACCEPTED -> {
                    layoutBidding?.visibility = View.GONE
                    layoutActive?.visibility = View.VISIBLE
                    layoutActive?.setBackgroundColor(Color.parseColor("#064E3B")) // Dark green
                    statusText?.text = "🟢 Live Co-Presence Active ($rateCents¢/min)"
                    statusText?.setTextColor(Color.parseColor("#34D399")) // Light green text
                    btnEndCall?.text = "End Call"
                    
                    // Hide the status text once active
                    watcherStatusText.visibility = View.GONE
                    
                    // Attach Remote video renderer track once accepted!
                    val activity = activity as? MainActivity
                    val container = view?.findViewById<ViewGroup>(R.id.watcherVideoContainer)
                    if (container != null && activity != null) {
                        // The renderer is attached again here, so video shows once an offer is
                        // accepted even when no stream was chosen from the spinner.
                        activity.attachRemoteVideoRenderer(container)
                    }
                }
            }
        }
    }
    
    override fun onResume() {
        // Each time the page comes back to the foreground, MainActivity re-applies the operator
        // preference for the current page.
        super.onResume()
        (activity as? MainActivity)?.enforceCurrentPageOperatorPreference()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        val activity = activity as? MainActivity
        // Clears the reference only while it still points to this instance, so a newer fragment's
        // registration is not erased.
        if (activity?.activeWatcherMapFragment == this) {
            activity.activeWatcherMapFragment = null
        }
    }
}
