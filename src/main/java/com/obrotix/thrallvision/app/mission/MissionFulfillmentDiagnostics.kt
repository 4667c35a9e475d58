/*
 * Records mission-fulfillment events in an in-memory history of at most 200 entries and writes
 * each one to the Android log as a key=value line. The stored DiagnosticEvent keeps the raw
 * nullable fields, and placeholders appear only in the text line. Reads, clears and appends all
 * lock the synchronized list, so snapshots and trimming never interleave.
 */
package com.obrotix.thrallvision.app.mission

import android.util.Log
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object MissionFulfillmentDiagnostics {
    private const val TAG = "TV-MISSION-DIAG"
    private val eventHistory = Collections.synchronizedList(mutableListOf<DiagnosticEvent>())

    fun getRecentEvents(): List<DiagnosticEvent> {
        synchronized(eventHistory) {
            // Copies the list under the lock so callers get a stable snapshot to iterate.
            return eventHistory.toList()
        }
    }

    fun clearRecentEvents() {
        synchronized(eventHistory) {
            eventHistory.clear()
        }
    }

    fun log(
        event: String,
        missionId: String?,
        taskId: Long?,
        assignmentId: Long?,
        generationId: Long?,
        httpStatusCode: Int? = null,
        notes: String? = null
    ): DiagnosticEvent {
        // A new formatter is built on each call because SimpleDateFormat is not thread-safe; the
        // output is UTC to the millisecond, with a literal Z.
        val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        format.timeZone = TimeZone.getTimeZone("UTC")
        val timestamp = format.format(Date())

        val mId = missionId ?: "NONE"
        val tId = taskId?.toString() ?: "NONE"
        val aId = assignmentId?.toString() ?: "NONE"
        // A missing generation prints as 0, not NONE.
        val gen = generationId?.toString() ?: "0"
        val status = httpStatusCode?.toString() ?: "NONE"
        val err = notes ?: "NONE"

        val entry = DiagnosticEvent(
            timestamp,
            event,
            missionId,
            taskId,
            assignmentId,
            generationId,
            httpStatusCode,
            notes
        )

        synchronized(eventHistory) {
            eventHistory.add(entry)
            // Each add grows the list by one, so one removal is enough: the 201st event evicts the
            // oldest.
            if (eventHistory.size > 200) {
                eventHistory.removeAt(0) // keep only the most recent 200 events
            }
        }

        val logOutput = "[$TAG] timestamp=$timestamp event=$event mission=$mId task=$tId assignment=$aId gen=$gen status=$status error=$err"
        try {
            Log.i(TAG, logOutput)
        } catch (e: Throwable) {
            // Fall back to stdout when android.util.Log fails
            println(logOutput)
        }
        return entry
    }
}
