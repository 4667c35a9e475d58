/*
 * Stand-in for the Android host (stubs/host): under Robolectric it does the part a phone and its
 * user do for the app. It plays media, answers the permission dialogs the app raises (granting them
 * unless -Dhost.refusePermissionRequests=N refuses the first N), has the
 * bonded Bluetooth devices a phone has (the stand-in glasses and a headset), answers the glasses
 * companion app's consent screen (GlassesStandIn), runs the services the app starts (or starts one
 * with an intent), has a speech recognizer and a microphone (quiet unless the user speaks into it,
 * delivered at its real rate), lets time pass on the main looper, answers the camera app's requests
 * (a photo: stubs/host/test-photo.jpg; a video: an MP4 of videoSeconds), reads the texts on screen,
 * taps a view by its text, types into a field by its hint and draws the window to a PNG. It has a
 * browser that serves Custom Tabs. The tests and the start command (AppStart) both drive
 * MainActivity through it.
 */
package com.obrotix.thrallvision.stubs

import android.app.Activity
import android.app.Dialog
import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Picture
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.speech.RecognitionService
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.core.content.FileProvider
import com.obrotix.thrallvision.app.MainActivity
import java.io.File
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.util.ReflectionHelpers

object AndroidHost {
    private var printedLogs = 0
    private val answeredRequests = mutableSetOf<Any>()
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
        installBrowser()
        installSpeechAndMicrophone()
        services.clear()
        printedLogs = 0
        answeredRequests.clear()
        videoSeconds = 8.0
        // FileProvider keeps the app's directories for the life of the process; each launch has new ones.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        return Robolectric.buildActivity(MainActivity::class.java).setup().also { launched = it }.get()
    }

    private var launched: ActivityController<MainActivity>? = null

    /**
     * Closes the app as the system does at the end of a run: the activity and the services it
     * started are destroyed, so nothing they started (calls, audio loops) runs on into the next test.
     */
    fun close() {
        launched?.pause()?.stop()?.destroy()
        launched = null
        services.values.forEach { it.destroy() }
        services.clear()
    }

    /** A browser package: an activity viewing http(s) links and a Custom Tabs service. */
    private fun installBrowser() {
        val packages = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        val viewer = ComponentName("org.example.browser", "org.example.browser.BrowserActivity")
        packages.addActivityIfNotPresent(viewer)
        packages.addIntentFilterForActivity(viewer, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addCategory(Intent.CATEGORY_BROWSABLE)
            addDataScheme("http")
            addDataScheme("https")
        })
        val tabs = ComponentName("org.example.browser", "org.example.browser.CustomTabsService")
        packages.addServiceIfNotPresent(tabs)
        packages.addIntentFilterForService(tabs, IntentFilter("android.support.customtabs.action.CustomTabsService"))
    }

    /**
     * Idles the main looper in steps while real time passes for the app's background work, until
     * [condition] holds or [timeoutMs] of real time have gone; returns whether it held.
     */
    fun idleUntil(activity: Activity, timeoutMs: Long = 20_000, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            idle(activity, 100)
            if (condition()) return true
            Thread.sleep(20)
        }
        return false
    }

    /** Types [text] into the visible field whose hint is [hint]; false when there is none. */
    fun type(activity: Activity, hint: String, text: String): Boolean {
        val field = windows(activity).flatMap(::textViews).filterIsInstance<EditText>()
            .firstOrNull { shown(it) && it.hint?.toString() == hint } ?: return false
        field.setText(text)
        return true
    }

    /** Lets [millis] pass on the main looper, answering permission dialogs as the user would. */
    fun idle(activity: Activity, millis: Long) {
        var left = millis
        do {
            val step = minOf(left, 100L)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step))
            drawFrame(activity)
            grantPendingPermissions(activity)
            answerCamera(activity)
            runStartedServices()
            GlassesStandIn.answerConsent(activity)
            left -= step
        } while (left > 0)
    }

    /** Draws the window as the display does each frame, so what moves while drawn (a drawer sliding open) moves. */
    private fun drawFrame(activity: Activity) {
        val decor = activity.window.decorView
        if (decor.width > 0) Picture().run { decor.draw(beginRecording(decor.width, decor.height)); endRecording() }
    }

    /** Length of the video the camera app records. */
    var videoSeconds = 8.0

    /** The camera app: writes the photo or video asked for into the request's output Uri. */
    private fun answerCamera(activity: Activity) {
        val shadow = shadowOf(activity)
        val request = shadow.peekNextStartedActivityForResult()?.intent ?: return
        val media = when (request.action) {
            MediaStore.ACTION_IMAGE_CAPTURE -> File("stubs/host/test-photo.jpg").readBytes()
            MediaStore.ACTION_VIDEO_CAPTURE -> MissionApi.mp4(videoSeconds, ByteArray(4096) { (it * 31).toByte() })
            else -> return
        }
        shadow.nextStartedActivityForResult
        val output = request.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        activity.contentResolver.openOutputStream(output)!!.use { it.write(media) }
        shadow.receiveResult(request, Activity.RESULT_OK, Intent())
    }

    /** The user refuses the first host.refusePermissionRequests permission dialogs (0 unless set) and grants the rest. */
    private fun grantPendingPermissions(activity: Activity) {
        val request = shadowOf(activity).lastRequestedPermission ?: return
        if (!answeredRequests.add(request)) return
        val refused = answeredRequests.size <= Integer.getInteger("host.refusePermissionRequests", 0)
        if (!refused) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*request.requestedPermissions)
        // As the system's answer does, this ends the request, so the app may ask again.
        ReflectionHelpers.setField(activity, "mHasCurrentPermissionsRequest", false)
        activity.onRequestPermissionsResult(
            request.requestCode,
            request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { if (refused) PackageManager.PERMISSION_DENIED else PackageManager.PERMISSION_GRANTED }
        )
    }

    /** Pairs a Bluetooth device with the phone, as its settings would. */
    fun bondBluetoothDevice(address: String, name: String) {
        bonded[address] = ShadowBluetoothDevice.newInstance(address).also { shadowOf(it).setName(name) }
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(bonded.values.toSet())
    }

    /** Starts [service] with [action], as `am startservice -a` would; the service is created once. */
    fun startService(service: Class<out Service>, action: String) {
        services.getOrPut(service.name) { Robolectric.buildService(service).create() }.withIntent(Intent(action)).startCommand(0, ++lastStartId)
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

    // ---- Services, speech recognizer and microphone ----------------------------------------

    private val services = mutableMapOf<String, ServiceController<out Service>>()
    private var lastStartId = 0

    /** Runs the services the app started, as the system does, and destroys those that stopped themselves. */
    private fun runStartedServices() {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        while (true) {
            val intent = app.nextStartedService ?: break
            val name = intent.component?.className ?: continue
            @Suppress("UNCHECKED_CAST")
            services.getOrPut(name) { Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create() }
                .withIntent(intent).startCommand(0, ++lastStartId)
        }
        services.values.removeIf { controller -> shadowOf(controller.get()).isStoppedBySelf.also { if (it) controller.destroy() } }
    }

    /** Until this time (wall clock) the user speaks into the microphone. */
    @Volatile private var speakingUntilMs = 0L

    /** The user speaks into the phone's microphone for [millis] from now, then is quiet. */
    fun speakIntoMic(millis: Long) {
        speakingUntilMs = System.currentTimeMillis() + millis
    }

    private fun installSpeechAndMicrophone() {
        val recognizer = ResolveInfo().apply { serviceInfo = ServiceInfo().apply { packageName = "com.example.speech"; name = "RecognitionService" } }
        shadowOf(RuntimeEnvironment.getApplication().packageManager).addResolveInfoForIntent(Intent(RecognitionService.SERVICE_INTERFACE), recognizer)
        speakingUntilMs = 0L
        // 16 kHz mono PCM16 arrives at 32 bytes a millisecond: a 440 Hz voice while speaking, else silence.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
                Thread.sleep(sizeInBytes / 32L)
                val speaking = System.currentTimeMillis() < speakingUntilMs
                for (i in 0 until sizeInBytes / 2) {
                    val sample = if (speaking) (4000 * kotlin.math.sin(i * 2 * Math.PI * 440 / 16_000)).toInt() else 0
                    audioData[offsetInBytes + 2 * i] = sample.toByte()
                    audioData[offsetInBytes + 2 * i + 1] = (sample shr 8).toByte()
                }
                return sizeInBytes
            }
        })
    }
}
