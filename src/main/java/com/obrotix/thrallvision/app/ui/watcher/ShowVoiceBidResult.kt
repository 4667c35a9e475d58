package com.obrotix.thrallvision.app.ui.watcher

fun WatcherMapFragment.showVoiceBidResult(code: Int, centsPerMinute: Int) {
    // Only 200 and 201 count as sent; other codes say the offer was not sent.
    if (code == 200 || code == 201) {
        android.widget.Toast.makeText(requireContext(), "Voice Assistance offer ($centsPerMinute¢/min) sent to See'er!", android.widget.Toast.LENGTH_LONG).show()
    } else {
        android.widget.Toast.makeText(requireContext(), "Voice Assistance offer ($centsPerMinute¢/min) not sent (HTTP $code)", android.widget.Toast.LENGTH_SHORT).show()
    }
}
