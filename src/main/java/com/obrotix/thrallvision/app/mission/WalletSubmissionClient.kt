/*
 * Reads and saves a nonfinancial payout preference for one bound mission task over HTTP, then
 * uploads JPEG evidence tied to that preference. Every call passes through request, which checks
 * isCurrent and a bearer token, and execute, which checks isCurrent again after the response and
 * rejects non-2xx codes. get validates terms and any receipt, save posts a versioned choice, and
 * submit re-reads state, uploads, then confirms the stored receipt with another get.
 */
package com.obrotix.thrallvision.app.mission

import com.google.gson.Gson
import java.io.IOException
import java.util.UUID
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class WalletSubmissionClient(
    http: OkHttpClient,
    origin: String,
    private val binding: WalletBinding,
    private val token: () -> String?,
    private val isCurrent: () -> Boolean,
) {
    private val root = origin.trimEnd('/')
    /**
     * OkHttp will not silently repeat an upload or follow redirects, so a 3xx reply fails in
     * execute as unsuccessful.
     */
    private val transport = http.newBuilder()
        .retryOnConnectionFailure(false)
        .followRedirects(false)
        .followSslRedirects(false)
        .build()
    /**
     * UUID.fromString throws at construction when mission is not a UUID.
     */
    private val path = "$root/api/v1/mission-fulfillment/${UUID.fromString(binding.mission)}" +
        "/tasks/${binding.task}"
    private val gson = Gson()

    /**
     * A zero or negative id fails construction with IllegalArgumentException.
     */
    init {
        require(
            binding.party > 0 &&
                binding.assignment > 0 &&
                binding.task > 0,
        )
    }

    private fun request(url: String): Request.Builder {
        if (!isCurrent()) throw IllegalStateException("Session or Mission changed. Refresh before continuing.")
        val t = token()
        if (t.isNullOrBlank()) throw IllegalStateException("Registered session required")
        return Request.Builder().url(url).header("Authorization", "Bearer $t")
    }

    private fun execute(builder: Request.Builder): String =
        transport.newCall(builder.build()).execute().use { response ->
            val s = response.body?.string().orEmpty()
            // A reply that arrives after the session or mission changed is dropped even when
            // successful.
            if (!isCurrent()) throw IllegalStateException("Session or Mission changed; response discarded")
            if (!response.isSuccessful) {
                throw IOException("Preference/submission unavailable (HTTP ${response.code}). Check saved receipt before retrying.")
            }
            s
        }

    /**
     * Throws on any mismatch or malformed UUID and otherwise returns the same instance; mission
     * ids compare case-insensitively.
     */
    fun checkReceipt(r: WalletReceipt): WalletReceipt {
        check(
            r.missionId.equals(binding.mission, ignoreCase = true) &&
                r.assignmentId == binding.assignment &&
                r.taskId == binding.task,
        )
        UUID.fromString(r.intentId)
        check(r.version > 0 && r.preference in listOf("IMMEDIATE", "ACCUMULATE") && r.selectedAtUtc.isNotBlank())
        check(!r.earningsEligible && !r.payoutRequested) { "Nonfinancial receipt required" }
        // A receiptId marks a committed submission, so completion, commit time and evidence must
        // all be present.
        if (r.receiptId != null) {
            UUID.fromString(r.receiptId)
            check(r.completionId != null && r.committedAtUtc != null && r.evidenceId != null)
        }
        return r
    }

    fun get(): WalletView {
        val v = gson.fromJson(execute(request("$path/payout-preference").get()), WalletView::class.java)
        val t = v.terms
        check(t.assignmentId == binding.assignment && t.taskId == binding.task && t.currency == "USD")
        check(t.baseMinor >= 0 && t.bonusMaximumMinor >= 0)
        // The hash must be exactly 64 hex digits.
        check(t.sha256.matches(Regex("[A-Fa-f0-9]{64}")))
        v.intent?.let(::checkReceipt)
        return v
    }

    /**
     * Saves ACCUMULATE only when there is no intent and no legacy evidence; otherwise the view is
     * returned unchanged.
     */
    fun withUncheckedDefault(view: WalletView): WalletView {
        if (view.intent != null || view.legacyEvidenceSubmitted) return view
        return view.copy(intent = save("ACCUMULATE", view))
    }

    fun save(choice: String, view: WalletView): WalletReceipt {
        require(choice in listOf("IMMEDIATE", "ACCUMULATE"))
        // Once a receipt or legacy evidence exists, the preference can no longer change.
        if (view.legacyEvidenceSubmitted || view.intent?.receiptId != null) throw IllegalStateException("Check failed.")
        // expectedVersion is the current intent's version, or 0 when there is none; version 3
        // sends 3.
        val json = gson.toJson(
            mapOf(
                "preference" to choice,
                "expectedVersion" to (view.intent?.version ?: 0),
                "assignmentId" to binding.assignment,
                "termsSha256" to view.terms.sha256,
            ),
        )
        val r = checkReceipt(
            gson.fromJson(
                execute(request("$path/payout-preference").post(json.toRequestBody("application/json".toMediaType()))),
                WalletReceipt::class.java,
            ),
        )
        // The server must echo the chosen preference.
        check(r.preference == choice)
        return r
    }

    fun submit(
        bytes: ByteArray,
        source: String,
        selected: WalletReceipt,
        clientCaptureAt: String? = null,
    ): WalletReceipt {
        val fresh = get()
        if (fresh.legacyEvidenceSubmitted) throw IllegalStateException("Existing legacy evidence cannot be relabelled")
        val r = fresh.intent ?: throw IllegalStateException("Select and confirm a payout preference first")
        // An already committed receipt is returned without uploading again.
        if (r.receiptId != null) return r
        // The caller's receipt must match the fresh one on id, version and preference.
        check(r.intentId == selected.intentId && r.version == selected.version && r.preference == selected.preference) {
            "Preference changed in another client. Refresh."
        }
        // HttpUrl encodes clientCaptureAt, which is added only when non-null.
        val url = "$path/evidence".toHttpUrl().newBuilder().apply {
            clientCaptureAt?.let { addQueryParameter("clientCaptureAt", it) }
        }.build().toString()
        val req = request(url)
            .header("X-TV-Submission-Intent", r.intentId)
            .header("X-TV-Preference-Version", r.version.toString())
            .header("X-TV-Payout-Preference", r.preference)
            .header("X-Acquisition-Source", source)
            .post(bytes.toRequestBody("image/jpeg".toMediaType()))
        try {
            execute(req)
        } catch (e: IOException) {
            // The upload may have been committed even though the response failed; trust a stored receipt if present.
            get().intent?.takeIf { it.receiptId != null }?.let { return it }
            throw e
        }
        // A successful response alone is not trusted; a receipt must be visible on a fresh read.
        return get().intent?.takeIf { it.receiptId != null }
            ?: throw IllegalStateException("Submission receipt not confirmed. Reconnect and refresh.")
    }
}
