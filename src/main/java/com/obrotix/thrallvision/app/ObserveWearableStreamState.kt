/*
 * Stores each stream state in the shared MainActivity.latestStreamState, then logs it with a UTC
 * timestamp to both the activity log and Logcat.
 */
package com.obrotix.thrallvision.app

import android.util.Log
import com.meta.wearable.dat.camera.Stream
import java.time.Instant

suspend fun observeWearableStreamState(stream: Stream, activity: MainActivity) {
    stream.state.collect { state ->
        MainActivity.latestStreamState = state
        val stateUtc = Instant.now().toString()
        val stateLog = "[DAT STREAM STATE] state=${state.name} utc=$stateUtc"
        activity.log(stateLog)
        Log.i("NATIVE-PROOF", stateLog)
    }
}
