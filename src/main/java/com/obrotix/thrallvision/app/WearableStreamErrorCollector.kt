/*
 * Collects stream errors: each one is stored in both MainActivity.latestStreamError and
 * terminalStreamError, replacing earlier values, then logged with a UTC timestamp to the activity
 * log and to Logcat.
 */
package com.obrotix.thrallvision.app

import android.util.Log
import com.meta.wearable.dat.camera.types.StreamError
import java.time.Instant
import kotlinx.coroutines.flow.FlowCollector

class WearableStreamErrorCollector(private val activity: MainActivity) : FlowCollector<StreamError> {
    override suspend fun emit(error: StreamError) {
        MainActivity.latestStreamError = error
        MainActivity.terminalStreamError = error
        val errorUtc = Instant.now().toString()
        val errorLog = "[DAT STREAM ERROR] error=${error.name} utc=$errorUtc"
        activity.log(errorLog)
        Log.e("NATIVE-PROOF", errorLog)
    }
}
