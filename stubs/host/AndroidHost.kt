/*
 * Stand-in for the Android host (stubs/host): under Robolectric it does the part a phone and its
 * user do for the app. It plays media, grants the permission dialogs the app raises, has the
 * bonded Bluetooth devices a phone has (the stand-in glasses and a headset), answers the glasses
 * companion app's consent screen (GlassesStandIn), starts the app's services with an intent, lets
 * time pass on the main looper, reads the texts on screen, taps a view by its text and draws the
 * window to a PNG. The tests and the start command (AppStart) both drive MainActivity through it.
 */
package com.obrotix.thrallvision.stubs

import android.app.Activity
import android.app.Dialog
import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Spinner
import android.widget.TextView
import com.obrotix.thrallvision.app.MainActivity
import java.io.File
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.android.controller.ServiceController
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.util.ReflectionHelpers

object AndroidHost {
    private var printedLogs = 0
    private val answeredRequests = mutableSetOf<Any>()
    private val services = mutableMapOf<Class<*>, ServiceController<*>>()
    private val bonded = mutableMapOf<String, BluetoothDevice>()

    /**
     * Starts MainActivity the way the launcher does, with the host's services and the backend
     * stand-in in place. A [fresh] launch also clears the stand-in's state; a relaunch in the same
     * test (fresh = false) keeps it, as the app's own storage is kept.
     */
    fun launch(fresh: Boolean = true): MainActivity {
        AndroidKeyStoreProvider.install()
        Backend.start()
        if (fresh) Backend.reset()
        // Media plays for a second; every data source is playable.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        if (fresh) {
            GlassesStandIn.reset()
            bonded.clear()
            bondBluetoothDevice(GlassesStandIn.id.identifier, GlassesStandIn.NAME)
            bondBluetoothDevice("5C:F3:70:8A:14:C2", "Pixel Buds Pro")
        }
        printedLogs = 0
        answeredRequests.clear()
        services.clear()
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /** Lets [millis] pass on the main looper, answering permission dialogs as the user would (granting them). */
    fun idle(activity: Activity, millis: Long) {
        var left = millis
        do {
            val step = minOf(left, 100L)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step))
            grantPendingPermissions(activity)
            GlassesStandIn.answerConsent(activity)
            left -= step
        } while (left > 0)
    }

    private fun grantPendingPermissions(activity: Activity) {
        val request = shadowOf(activity).lastRequestedPermission ?: return
        if (!answeredRequests.add(request)) return
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*request.requestedPermissions)
        // As the system's answer does, this ends the request, so the app may ask again.
        ReflectionHelpers.setField(activity, "mHasCurrentPermissionsRequest", false)
        activity.onRequestPermissionsResult(
            request.requestCode,
            request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED }
        )
    }

    /** Pairs a Bluetooth device with the phone, as its settings would. */
    fun bondBluetoothDevice(address: String, name: String) {
        bonded[address] = ShadowBluetoothDevice.newInstance(address).also { shadowOf(it).setName(name) }
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(bonded.values.toSet())
    }

    /** Starts [service] with [action], as `am startservice -a` would; the service is created once. */
    fun startService(service: Class<out Service>, action: String) {
        val controller = services.getOrPut(service) { Robolectric.buildService(service).create() }
        controller.withIntent(Intent(action)).startCommand(0, services.size)
    }

    /** The windows on screen, bottom to top: the activity, then the dialogs that are showing. */
    private fun windows(activity: Activity): List<View> =
        listOf(activity.window.decorView) + ShadowDialog.getShownDialogs().filter(Dialog::isShowing).map { it.window!!.decorView }

    private fun shown(view: View): Boolean {
        var current: View? = view
        while (current != null) {
            if (current.visibility != View.VISIBLE || current.alpha == 0f) return false
            current = current.parent as? View
        }
        return true
    }

    private fun textViews(root: View): List<TextView> = when (root) {
        is TextView -> listOf(root)
        is ViewGroup -> (0 until root.childCount).flatMap { textViews(root.getChildAt(it)) }
        else -> emptyList()
    }

    /** Texts of the visible text views, top window last. */
    fun visibleTexts(activity: Activity): List<String> =
        windows(activity).flatMap(::textViews).filter(::shown).map { it.text.toString() }.filter { it.isNotBlank() }

    /**
     * Clicks the top-most visible view whose text is [text] (or its nearest clickable ancestor; a
     * list row is clicked through its list, a spinner's shown item opens the spinner). Returns false when no such view is on screen.
     */
    fun tap(activity: Activity, text: String): Boolean {
        val match = windows(activity).reversed().asSequence()
            .flatMap { textViews(it).reversed() }
            .firstOrNull { shown(it) && it.text.toString().trim() == text.trim() }
            ?: windows(activity).reversed().asSequence()
                .flatMap { textViews(it).reversed() }
                .firstOrNull { shown(it) && it.text.toString().contains(text) }
            ?: return false
        var view: View = match
        while (true) {
            val parent = view.parent
            if (parent is AdapterView<*> && parent !is Spinner) {
                val position = parent.getPositionForView(view)
                return parent.performItemClick(view, position, parent.getItemIdAtPosition(position))
            }
            if (view.isClickable || parent !is View) return view.performClick()
            view = parent
        }
    }

    /** The log lines written since the last call. */
    fun newLogLines(): List<String> {
        val logs = ShadowLog.getLogs()
        val lines = logs.drop(printedLogs).map { "${it.tag}: ${it.msg}" }
        printedLogs = logs.size
        return lines
    }

    /** Draws the activity's window and the dialogs over it into a PNG file. */
    fun writePng(activity: Activity, file: File) {
        val decor = activity.window.decorView
        val width = decor.width.takeIf { it > 0 } ?: 1080
        val height = decor.height.takeIf { it > 0 } ?: 1920
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.BLACK)
        windows(activity).forEach { window ->
            if (window.width == 0) {
                window.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST))
                window.layout(0, 0, window.measuredWidth, window.measuredHeight)
            }
            canvas.save()
            if (window !== decor) canvas.translate((width - window.width) / 2f, (height - window.height) / 2f)
            window.draw(canvas)
            canvas.restore()
        }
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
