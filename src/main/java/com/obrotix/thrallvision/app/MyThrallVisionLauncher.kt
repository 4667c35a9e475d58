/*
 * Opens a launch URL from the server in a Custom Tab, after two network checks of the current
 * session. open() runs one coroutine on the activity's lifecycle scope. It reads a fresh token and
 * party id from the activity, then sends the "me" check and the issue request one after the other
 * on the IO dispatcher. Before launching, it checks again that the session is unchanged. Each
 * failure type is mapped to its own toast, and an atomic flag drops repeat calls until the current
 * attempt ends.
 */
package com.obrotix.thrallvision.app

import android.content.ActivityNotFoundException
import android.net.Uri
import android.widget.Toast
import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsIntent
import androidx.lifecycle.lifecycleScope
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import org.json.JSONObject

class MyThrallVisionLauncher(private val activity: MainActivity) {
    /**
     * Thrown when the token or party id is missing, on a 401 or 403, or when the account is not
     * marked authenticated; its handler also sends the user to sign in.
     */
    private class SessionExpired : Exception()

    /**
     * Thrown only when the issue request returns 404 or 503.
     */
    private class NotEnabled : Exception()

    /**
     * Set by the compareAndSet in open() and cleared in its finally block, so at most one attempt
     * runs at a time.
     */
    private val opening = AtomicBoolean(false)

    /**
     * With redirects off, a 3xx reply is not successful and ends in the generic failure toast;
     * each call is capped at 15 seconds in total.
     */
    private val client = OkHttpClient.Builder()
        .followRedirects(false)
        .followSslRedirects(false)
        .retryOnConnectionFailure(false)
        .callTimeout(15, TimeUnit.SECONDS)
        .build()

    fun open() {
        /**
         * A second tap while an attempt is in flight returns here without doing anything.
         */
        if (!opening.compareAndSet(false, true)) return

        activity.lifecycleScope.launch {
            try {
                val token = activity.ensureFreshToken()
                    ?: throw SessionExpired()
                val expectedPartyId = activity.authenticatedPartyIdOrNull()
                    ?: throw SessionExpired()

                val clientInstanceId = activity.secureSessionStore.getOrCreateClientInstanceId()
                // The issue request is sent only if the "me" check passed; the block's value is
                // the URL returned by the last call.
                val launchUrl = withContext(Dispatchers.IO) {
                    client.newCall(
                        NativeAuthContract.request(
                            operation = "me",
                            client = clientInstanceId,
                            token = token,
                        ),
                    ).execute().use { response ->
                        if (response.code in listOf(401, 403)) throw SessionExpired()
                        if (!response.isSuccessful) error("Check failed.")
                        val account = JSONObject(response.body!!.string())
                        if (!account.optBoolean("authenticated")) throw SessionExpired()
                        // Its return value is ignored; the block goes on only if this returns
                        // normally.
                        MyThrallVisionContract.verifyAccount(account, expectedPartyId)
                    }

                    client.newCall(
                        MyThrallVisionContract.issueRequest(
                            token = token,
                            client = clientInstanceId,
                            party = expectedPartyId,
                        ),
                    ).execute().use { response ->
                        if (response.code in listOf(401, 403)) throw SessionExpired()
                        // These two codes report the feature as not enabled rather than as a
                        // failure.
                        if (response.code in listOf(404, 503)) throw NotEnabled()
                        if (!response.isSuccessful) error("Check failed.")
                        // The current time in milliseconds is passed along with the response and
                        // the party id.
                        MyThrallVisionContract.launchUrl(
                            JSONObject(response.body!!.string()),
                            expectedPartyId,
                            System.currentTimeMillis(),
                        )
                    }
                }

                // The session must not have changed while the launch URL was being fetched.
                if (
                    activity.authenticatedPartyIdOrNull() != expectedPartyId ||
                    activity.authenticatedTokenOrNull() != token
                ) error("Check failed.")
                // A null package means no Custom Tabs provider exists; throwing here reuses the
                // same toast as a failed launch.
                val customTabsPackage = CustomTabsClient.getPackageName(activity, null)
                    ?: throw ActivityNotFoundException()
                CustomTabsIntent.Builder()
                    .setShowTitle(true)
                    .setShareState(CustomTabsIntent.SHARE_STATE_OFF)
                    .setInstantAppsEnabled(false)
                    .build()
                    .also { customTab ->
                        customTab.intent.setPackage(customTabsPackage)
                        customTab.launchUrl(activity, Uri.parse(launchUrl))
                    }
            } catch (e: CancellationException) {
                // Rethrown so that cancelling the scope is not reported as an error.
                throw e
            } catch (_: SessionExpired) {
                Toast.makeText(
                    activity,
                    "Your Vantage session has expired. Please sign in again.",
                    Toast.LENGTH_LONG,
                ).show()
                activity.onAuthenticationRequired()
            } catch (_: NotEnabled) {
                Toast.makeText(
                    activity,
                    "My ThrallVISION is not enabled on this server yet.",
                    Toast.LENGTH_LONG,
                ).show()
            } catch (_: ActivityNotFoundException) {
                Toast.makeText(
                    activity,
                    "A browser supporting Android Custom Tabs is required.",
                    Toast.LENGTH_LONG,
                ).show()
            } catch (_: Exception) {
                // Catches error("Check failed.") from a bad status or a changed session, as well
                // as JSON and parse failures.
                Toast.makeText(
                    activity,
                    "Your dashboard could not be opened safely. Please try again.",
                    Toast.LENGTH_LONG,
                ).show()
            } finally {
                // Runs on every outcome, including cancellation, so a later tap can start again.
                opening.set(false)
            }
        }
    }
}
