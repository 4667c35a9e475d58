/*
 * Shows a checkbox and status text that let the signed-in fulfiller record, per mission assignment
 * and task, whether eligible earnings are paid immediately or accumulated, and keeps that choice
 * in step with the server. bindMissionId or bind sets a WalletBinding and calls reload, which
 * fetches the server view on a worker thread. Toggling the box calls save, which first stores a
 * pending choice locally so a later reload can retry or drop it. Worker results are applied on the
 * UI thread only if the generation counter has not moved since the work started, and successes
 * also need the same signed-in party and token. render syncs the box and then calls changed so the
 * host can re-read ready and receipt.
 */
package com.obrotix.thrallvision.app.mission

import android.content.Context
import android.graphics.Color
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView

import com.google.gson.Gson
import com.obrotix.thrallvision.app.ApiOrigin
import com.obrotix.thrallvision.app.MainActivity

import okhttp3.Request

import org.json.JSONArray

class EvidencePayoutPreference(
    private val activity: MainActivity,
    private val changed: () -> Unit
) : LinearLayout(activity) {
    private val immediate = CheckBox(activity)
    private val status = TextView(activity)
    /**
     * Pending choices, one per key(); erased by clear() and when bind sees the party or token
     * change.
     */
    private val drafts = activity.getSharedPreferences("wallet-choice-retry-v1", Context.MODE_PRIVATE)
    private val gson = Gson()
    /**
     * Read by the check passed to each WalletSubmissionClient, and those clients are built and
     * used on worker threads.
     */
    @Volatile private var binding: WalletBinding? = null
    private var view: WalletView? = null
    private var busy = false
    @Volatile private var authToken: String? = null
    /**
     * Raised whenever async work starts and by clear, release and an unbindable context. A
     * callback whose captured value differs is stale and is ignored.
     */
    private var generation = 0
    /**
     * True while render sets isChecked itself, so the listener does not treat that as a user
     * change and call save.
     */
    private var rendering = false

    init {
        orientation = VERTICAL
        setPadding(18, 18, 18, 18)
        setBackgroundColor(Color.parseColor("#102239"))
        immediate.text = "Request immediate payout"
        immediate.isChecked = false
        immediate.textSize = 16f
        immediate.setTextColor(Color.WHITE)
        immediate.minHeight = (48 * resources.displayMetrics.density).toInt()
        immediate.setPadding(8, 12, 8, 12)
        addView(immediate)
        addView(
            text(
                "Unchecked: accumulate eligible earnings for later payout. Checked: request payout only after evidence acceptance, verified commissioner payment capture and authorized payout eligibility. No money moves when selecting this or submitting evidence. No debit card is required to submit evidence."
            )
        )
        status.textSize = 16f
        status.setTextColor(Color.parseColor("#A5F3FC"))
        addView(status)
        immediate.setOnCheckedChangeListener { _, checked ->
            if (!rendering) save(EvidencePayoutChoice.preference(checked))
        }
    }

    /**
     * Cancels in-flight work, forgets the binding and erases every stored pending choice for all
     * bindings, then re-renders so the box is disabled.
     */
    fun clear() {
        generation += 1
        binding = null
        authToken = null
        view = null
        busy = false
        drafts.edit().clear().apply()
        render()
    }

    /**
     * Same invalidation as clear, but pending choices stay stored and nothing is rendered, so a
     * later reload for the same binding can still resolve them.
     */
    fun release() {
        generation += 1
        binding = null
        authToken = null
        view = null
        busy = false
    }

    /**
     * Looks up this mission's fulfillment row and binds it only if the row names a task, an
     * assignment and the party signed in now. Returns without doing anything when nobody is signed
     * in.
     */
    fun bindMissionId(missionId: String) {
        val expectedParty = activity.authenticatedPartyIdOrNull() ?: return
        val token = activity.authenticatedTokenOrNull() ?: return
        val pending = ++generation
        busy = true
        status.text = "Checking Mission preference..."
        render()
        Thread {
            try {
                val active = activity.httpClient.newCall(
                    Request.Builder().url("${ApiOrigin.forPreference(activity.getSharedPreferences("ThrallPrefs", Context.MODE_PRIVATE).getString("server_url", ApiOrigin.configured)).trimEnd('/')}/api/v1/mission-fulfillment")
                        .header("Authorization", "Bearer $token").build()
                ).execute().use { response ->
                    if (!response.isSuccessful) {
                        error("Check failed.")
                    }
                    val rows = JSONArray(response.body!!.string())
                    // first throws when no row's missionId matches, ignoring case, so a missing
                    // mission takes the catch path and shows the failure text.
                    val row = (0 until rows.length())
                        .map { rows.getJSONObject(it) }
                        .first { it.optString("missionId").equals(missionId, ignoreCase = true) }
                    ActiveMissionContext.fromObservationStatus(row)
                }
                // Throws when the row belongs to another party or lacks a task or assignment,
                // which also leads to the failure text.
                check(active.taskId != null && active.assignmentId != null && active.fulfillerPartyId == expectedParty)
                activity.runOnUiThread {
                    // Sign-in is checked again because the account may have changed while the
                    // request ran.
                    if (pending != generation || activity.authenticatedPartyIdOrNull() != expectedParty || activity.authenticatedTokenOrNull() != token) {
                        return@runOnUiThread
                    }
                    busy = false
                    bind(active)
                }
            } catch (e: Exception) {
                activity.runOnUiThread {
                    if (pending == generation) {
                        busy = false
                        status.text = "Mission preference could not be confirmed. Reopen this evidence review after reconnecting."
                        render()
                    }
                }
            }
        }.start()
    }

    /**
     * Binds only PHOTO-evidence contexts that have a signed-in party, a task and an assignment.
     * Anything else hides the view and invalidates pending work.
     */
    fun bind(context: ActiveMissionContext) {
        val party = activity.authenticatedPartyIdOrNull()
        val task = context.taskId
        val assignment = context.assignmentId
        if (party == null || task == null || assignment == null || context.requiredEvidenceType != "PHOTO") {
            generation += 1
            binding = null
            view = null
            visibility = GONE
            render()
            return
        }
        val next = WalletBinding(party, context.missionId, assignment, task)
        val nextToken = activity.authenticatedTokenOrNull()
        visibility = VISIBLE
        // Same binding and token: keep the current view, and fetch only if nothing is loaded and
        // nothing is in flight.
        if (binding == next && authToken == nextToken) {
            if (view == null && !busy) reload()
            return
        }
        // Pending choices belong to the previous session; drop them when party or token changes.
        if (binding?.party != null && (binding?.party != party || authToken != nextToken)) drafts.edit().clear().apply()
        binding = next
        authToken = nextToken
        view = null
        reload()
    }

    /**
     * The last lambda is true only while expected is still the bound value and current() holds, so
     * a client kept by a worker stops matching once the binding or sign-in changes.
     */
    private fun client(expected: WalletBinding) = WalletSubmissionClient(
        activity.httpClient,
        ApiOrigin.forPreference(activity.getSharedPreferences("ThrallPrefs", Context.MODE_PRIVATE).getString("server_url", ApiOrigin.configured)),
        expected,
        { activity.authenticatedTokenOrNull() },
        { binding == expected && current() },
    )

    /**
     * Throws IllegalStateException when there is no binding or the sign-in no longer matches it.
     */
    fun submissionClient(): WalletSubmissionClient {
        if (!current()) {
            error("Check failed.")
        }
        return client(binding!!)
    }

    /**
     * Fetches the server view, then settles any pending choice left by an interrupted save before
     * showing the result.
     */
    fun reload() {
        val expected = binding ?: return
        val pending = ++generation
        busy = true
        status.text = "Checking authoritative preference and receipt..."
        render()
        Thread {
            try {
                val loaded = client(expected).get()
                // A stored draft that fails to parse is treated as absent.
                val unresolved = drafts.getString(key(expected), null)?.let {
                    runCatching { gson.fromJson(it, WalletPendingChoice::class.java) }.getOrNull()
                }
                val server = if (unresolved == null) loaded else {
                    // action picks one of three outcomes from the loaded server state and the
                    // current time.
                    when (unresolved.action(loaded, System.currentTimeMillis())) {
                        WalletPendingAction.FORGET -> loaded.also { drafts.edit().remove(key(expected)).apply() }
                        WalletPendingAction.RETRY_CHOICE_ONLY -> {
                            // Resends only the choice against the freshly loaded state, then drops
                            // the draft.
                            val saved = client(expected).save(unresolved.choice, loaded)
                            loaded.copy(intent = saved).also { drafts.edit().remove(key(expected)).apply() }
                        }
                        WalletPendingAction.CONFLICT -> {
                            // The draft is removed before throwing, so the conflict message shows
                            // once and the next reload uses the server value.
                            drafts.edit().remove(key(expected)).apply()
                            throw ConcurrentModificationException("Another client or changed terms conflict with the pending choice. Review the saved preference.")
                        }
                    }
                }
                val resolved = client(expected).withUncheckedDefault(server)
                activity.runOnUiThread {
                    if (pending != generation || !current()) {
                        return@runOnUiThread
                    }
                    view = resolved
                    busy = false
                    showStatus()
                    render()
                }
            } catch (e: Exception) {
                activity.runOnUiThread {
                    if (pending == generation) {
                        view = null
                        busy = false
                        // Only a conflict shows its own message. Any other error, including a
                        // failed retry, shows the generic text and leaves view null so the box
                        // stays disabled.
                        status.text = if (e is ConcurrentModificationException) e.message else "Preference or receipt could not be confirmed. Reconnect and check before submitting; no automatic upload or payout."
                        render()
                    }
                }
            }
        }.start()
    }

    /**
     * Does nothing while busy, after the sign-in changed, or once a receipt exists. These match
     * the states in which render disables the box.
     */
    private fun save(choice: String) {
        val expected = binding ?: return
        val loaded = view ?: return
        if (busy || !current() || loaded.intent?.receiptId != null) {
            return
        }
        // Raising generation also makes any reload still in flight discard its result.
        val pending = ++generation
        busy = true
        // The pending choice stays retryable for 15 minutes.
        val draft = WalletPendingChoice(
            choice,
            loaded.intent?.version ?: 0,
            loaded.terms.sha256,
            System.currentTimeMillis() + 15 * 60 * 1000,
        )
        // The draft records the intent version seen (0 when none exists yet) and the terms hash.
        // commit writes it before the network call, so if the process dies mid-save the next
        // reload finds it.
        drafts.edit().putString(key(expected), gson.toJson(draft)).commit()
        status.text = "Saving preference..."
        render()
        Thread {
            try {
                val saved = client(expected).save(choice, loaded)
                activity.runOnUiThread {
                    if (pending != generation || !current()) {
                        return@runOnUiThread
                    }
                    drafts.edit().remove(key(expected)).apply()
                    // Keeps the loaded terms and other fields and replaces only the intent with
                    // the server's answer.
                    view = loaded.copy(intent = saved)
                    busy = false
                    showStatus()
                    render()
                }
            } catch (e: Exception) {
                activity.runOnUiThread {
                    if (pending == generation) {
                        // The draft is not removed on failure, so the next reload decides whether
                        // to retry it.
                        view = null
                        busy = false
                        status.text = "Selection is not confirmed. Reconnect and check saved preference. No payout was sent."
                        render()
                    }
                }
            }
        }.start()
    }

    /**
     * True only while a binding exists and the signed-in party and token equal those captured at
     * bind time, so a token change alone makes it false.
     */
    private fun current(): Boolean {
        return binding != null && activity.authenticatedPartyIdOrNull() == binding?.party && activity.authenticatedTokenOrNull() == authToken
    }

    /**
     * For example, party p1, mission m1, assignment a1 and task t1 give p1:m1:a1:t1, so drafts for
     * different tasks never overwrite each other.
     */
    private fun key(expected: WalletBinding): String {
        return "${expected.party}:${expected.mission}:${expected.assignment}:${expected.task}"
    }

    val receipt: WalletReceipt?
        get() = view?.intent

    /**
     * True only when a preference is recorded but no receipt is issued, nothing is in flight, and
     * evidence was not already submitted without a preference.
     */
    val ready: Boolean
        get() = !busy && current() && view != null && view?.legacyEvidenceSubmitted != true && receipt != null && receipt?.receiptId == null

    /**
     * Puts a receipt obtained elsewhere into the view; throws if the sign-in changed. When view is
     * null it stays null.
     */
    fun confirm(r: WalletReceipt) {
        if (!current()) {
            error("Check failed.")
        }
        view = view?.copy(intent = r)
        showStatus()
        render()
    }

    private fun showStatus() {
        val saved = receipt
        // The legacy case is checked first, so it overrides any receipt text.
        status.text = when {
            view?.legacyEvidenceSubmitted == true -> "Evidence already submitted without a preference. It cannot be relabelled by retrying."
            saved?.receiptId != null -> buildString {
                append("Evidence submitted successfully.\n")
                append(if (saved.acceptanceStatus == "AWAITING_REVIEW") "Commissioner review pending." else "Commissioner review recorded.")
                append("\nRecorded preference: ")
                // Any preference other than IMMEDIATE reads as accumulate.
                append(if (saved.preference == "IMMEDIATE") "Immediate payout when eligible" else "Accumulate for later payout")
                append("\nReceipt: ").append(saved.receiptId).append('\n').append(saved.committedAtUtc)
                append("\nThis submission did not send a payout. Earned compensation requires verified acceptance, successful capture and financial finalization; delivery requires separate authorization and readiness.")
            }
            saved != null -> "Preference recorded: ${if (saved.preference == "IMMEDIATE") "Immediate payout when eligible" else "Accumulate for later payout"}. No payout has occurred."
            else -> "Unchecked means accumulate for later payout. No payout occurs now."
        }
    }

    private fun render() {
        rendering = true
        immediate.isChecked = EvidencePayoutChoice.checked(receipt?.preference)
        // Unlike ready, this does not require a recorded preference, so a first choice can be made
        // before one exists.
        immediate.isEnabled = !busy && current() && view != null && receipt?.receiptId == null && view?.legacyEvidenceSubmitted != true
        rendering = false
        changed()
    }

    private fun text(value: String) = TextView(activity).apply {
        setText(value)
        textSize = 16f
        setTextColor(Color.WHITE)
        setPadding(0, 12, 0, 12)
    }
}
