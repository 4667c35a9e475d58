/*
 * Builds the ongoing, low-importance notification shown while the Operator service is armed, and
 * creates its channel at the same time. Tapping it opens MainActivity.
 */
package com.obrotix.thrallvision.app.operator

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import com.obrotix.thrallvision.app.MainActivity

/** Builds the ongoing notification the armed Operator service runs under, and its channel. */
object OperatorNotificationFactory {
    /**
     * The channel id under which the notification is posted and its settings are kept.
     */
    const val CHANNEL_ID = "operator_armed"

    fun buildArmedNotification(context: Context): Notification {
        // minSdk 29, so the channel always exists before the notification is shown.
        context.getSystemService(NotificationManager::class.java)?.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Hands-Free Operator", NotificationManager.IMPORTANCE_LOW)
        )
        // FLAG_IMMUTABLE stops other apps from changing the intent. Request code 0 means every
        // build reuses the same PendingIntent slot.
        val openApp = PendingIntent.getActivity(
            context, 0, Intent(context, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE
        )
        // setOngoing keeps the notification from being swiped away while the service runs.
        return NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_btn_speak_now)
            .setContentTitle("Operator armed")
            .setContentText("Say \"Operator\" to talk to Joan.")
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setOngoing(true)
            .setContentIntent(openApp)
            .build()
    }
}
