package com.obrotix.thrallvision.app.ui.watcher

/**
 * Shown when the request throws; it names the offered rate and says why the offer was not sent.
 */
fun WatcherMapFragment.showVoiceOfferNotSent(centsPerMinute: Int, reason: String?) {
    android.widget.Toast.makeText(requireContext(), "Voice offer ($centsPerMinute¢/min) not sent: $reason", android.widget.Toast.LENGTH_SHORT).show()
}
