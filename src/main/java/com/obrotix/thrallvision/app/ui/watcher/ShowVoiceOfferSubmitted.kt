package com.obrotix.thrallvision.app.ui.watcher

/**
 * Names only the offered rate.
 */
fun WatcherMapFragment.showVoiceOfferSubmitted(centsPerMinute: Int) {
    android.widget.Toast.makeText(requireContext(), "Voice offer submitted ($centsPerMinute¢/min)", android.widget.Toast.LENGTH_SHORT).show()
}
