/*
 * Checks a JSON receipt for an uploaded video against the expected mission, task, assignment,
 * party and file bytes, and returns the evidence ID only if all of them match.
 */
package com.obrotix.thrallvision.app.mission

import java.security.MessageDigest
import java.util.UUID
import org.json.JSONObject

internal object VideoSubmissionReceipt {
    fun requireValid(
        raw: String,
        missionId: String,
        taskId: Long,
        assignmentId: Long,
        partyId: Long,
        bytes: ByteArray,
    ): String {
        val json = JSONObject(raw)
        val evidence = json.getJSONObject("evidence")
        val evidenceId = evidence.getString("evidenceId")
        // The ID must parse as a UUID that prints back identically, ignoring case, so malformed or
        // non-canonical IDs are rejected.
        require(UUID.fromString(evidenceId).toString().equals(evidenceId, true)) { "Evidence ID was not confirmed" }
        // Lowercase hex SHA-256 of the exact uploaded bytes, compared case-insensitively with the
        // receipt's hash.
        val digest = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        val valid = json.getString("missionId").equals(missionId, true) &&
            json.getLong("taskId") == taskId &&
            json.getLong("assignmentId") == assignmentId &&
            json.getLong("fulfillerPartyId") == partyId &&
            json.getString("state") == "EVIDENCE_SUPPLIED" &&
            json.getString("requiredEvidenceType") == "VIDEO" &&
            evidence.getInt("version") == 1 &&
            evidence.getString("mimeType") == "video/mp4" &&
            evidence.getLong("byteSize") == bytes.size.toLong() &&
            evidence.getString("sha256").equals(digest, true) &&
            evidence.getDouble("durationSeconds") in 5.0..15.5
        // A missing or mistyped JSON field throws from its getter before this check is reached.
        require(valid) { "VIDEO submission receipt did not match this Mission and file. Reopen the Mission to inspect the saved result." }
        return evidenceId
    }
}
