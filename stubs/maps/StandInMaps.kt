/*
 * Stand-in for Google Maps' renderer (stubs/maps, test scope), which Play services would provide and
 * which isn't here: under Robolectric SupportMapFragment.getMapAsync never answers. The shadow below
 * answers it on the main looper with a real GoogleMap built over an in-memory delegate: it keeps the
 * markers and their options, the camera (moved by the CameraUpdateFactory updates), the UI settings,
 * reports camera idle after each camera move, and lets a test tap a marker. Listed in
 * robolectric.properties `shadows=`.
 */
package com.obrotix.thrallvision.stubs.maps

import android.os.Handler
import android.os.Looper
import com.google.android.gms.dynamic.ObjectWrapper
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate
import com.google.android.gms.maps.internal.IGoogleMapDelegate
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.VisibleRegion
import java.lang.reflect.Method
import java.lang.reflect.Proxy
import kotlin.math.pow
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** Answers getMapAsync the way Play services does once a map is ready: later, on the main thread. */
@Implements(value = SupportMapFragment::class, isInAndroidSdk = false)
class ShadowSupportMapFragment {
    @Implementation
    fun getMapAsync(callback: OnMapReadyCallback) {
        Handler(Looper.getMainLooper()).post { callback.onMapReady(StandInMap().also { StandInMap.current = it }.googleMap) }
    }
}

/** One map: its markers, camera and listeners. */
class StandInMap {
    /** One marker as the app added it. */
    class Marker(val options: MarkerOptions) {
        var tag: Any? = null
        val title: String get() = options.title.orEmpty()
        /** The default-marker hue of its icon. */
        val hue: Float? get() = options.icon?.let { ObjectWrapper.unwrap(it.zza()) as? Float }
        internal lateinit var delegate: Any
    }

    val markers = mutableListOf<Marker>()
    var camera = CameraPosition(LatLng(0.0, 0.0), 2f, 0f, 0f)
        private set
    val settings = mutableMapOf<String, Any?>()
    private var cameraIdleListener: Any? = null
    private var markerClickListener: Any? = null
    private val main = Handler(Looper.getMainLooper())

    val googleMap: GoogleMap = GoogleMap(proxy(IGoogleMapDelegate::class.java, ::onMapCall))

    /** Taps the first marker whose title contains [title]; returns the click listener's answer. */
    fun tapMarker(title: String): Boolean {
        val marker = markers.first { title in it.title }
        return markerClickListener?.let { fire(it, marker.delegate) } as? Boolean ?: false
    }

    /** The region a camera at [camera] shows: 360° of longitude at zoom 0, halved at each level. */
    fun visibleRegion(): VisibleRegion {
        val lngSpan = 360.0 / 2.0.pow(camera.zoom.toDouble())
        val latSpan = lngSpan / 2
        val southWest = LatLng((camera.target.latitude - latSpan / 2).coerceAtLeast(-85.0), camera.target.longitude - lngSpan / 2)
        val northEast = LatLng((camera.target.latitude + latSpan / 2).coerceAtMost(85.0), camera.target.longitude + lngSpan / 2)
        return VisibleRegion(LatLng(southWest.latitude, southWest.longitude), LatLng(southWest.latitude, northEast.longitude),
            LatLng(northEast.latitude, southWest.longitude), northEast, LatLngBounds(southWest, northEast))
    }

    private fun onMapCall(method: Method, args: Array<Any?>): Any? = when (method.name) {
        "addMarker" -> Marker(args[0] as MarkerOptions).also { marker ->
            markers += marker
            marker.delegate = proxy(method.returnType) { m, a -> onMarkerCall(marker, m, a) }
        }.delegate
        "clear" -> markers.clear()
        "moveCamera", "animateCamera", "animateCameraWithCallback", "animateCameraWithDurationAndCallback" -> {
            @Suppress("UNCHECKED_CAST")
            camera = (ObjectWrapper.unwrap(args[0] as com.google.android.gms.dynamic.IObjectWrapper) as (CameraPosition) -> CameraPosition)(camera)
            main.post { cameraIdleListener?.let { fire(it) } }
        }
        "getCameraPosition" -> camera
        "getProjection" -> proxy(method.returnType) { m, _ -> if (m.name == "getVisibleRegion") visibleRegion() else defaultOf(m) }
        "getUiSettings" -> proxy(method.returnType) { m, a -> property(m, a) }
        "setOnCameraIdleListener" -> { cameraIdleListener = args[0]; null }
        "setOnMarkerClickListener" -> { markerClickListener = args[0]; null }
        else -> property(method, args)
    }

    /** The marker delegate's calls Marker makes (play-services-maps 19.2.0 names): tag, position, title, snippet, equality. */
    private fun onMarkerCall(marker: Marker, method: Method, args: Array<Any?>): Any? = when (method.name) {
        "zzz" -> { marker.tag = ObjectWrapper.unwrap(args[0] as com.google.android.gms.dynamic.IObjectWrapper); null }
        "zzi" -> marker.tag?.let { ObjectWrapper.wrap(it) }
        "zzj" -> marker.options.position
        "zzm" -> marker.title
        "zzl" -> marker.options.snippet
        "zzg" -> System.identityHashCode(marker)
        "zzE" -> args[0] === marker.delegate
        "zzo" -> markers.remove(marker)
        else -> defaultOf(method)
    }

    /** setX(v) keeps v, getX()/isX() reads it back. */
    private fun property(method: Method, args: Array<Any?>): Any? {
        val name = method.name.removePrefix("set").removePrefix("get").removePrefix("is")
        if (method.name.startsWith("set") && args.size == 1) settings[name] = args[0] else return settings[name] ?: defaultOf(method)
        return null
    }

    companion object {
        /** The map handed out last. */
        var current: StandInMap? = null

        init {
            // Camera updates carry a function of the current camera; icons carry their hue.
            CameraUpdateFactory.zza(proxy(ICameraUpdateFactoryDelegate::class.java) { m, a ->
                val update: (CameraPosition) -> CameraPosition = when (m.name) {
                    "newCameraPosition" -> { _ -> a[0] as CameraPosition }
                    "newLatLngZoom" -> { _ -> CameraPosition(a[0] as LatLng, a[1] as Float, 0f, 0f) }
                    "newLatLng" -> { c -> CameraPosition(a[0] as LatLng, c.zoom, c.tilt, c.bearing) }
                    "zoomTo" -> { c -> CameraPosition(c.target, a[0] as Float, c.tilt, c.bearing) }
                    else -> { c -> c }
                }
                ObjectWrapper.wrap(update)
            })
            val iconFactory = BitmapDescriptorFactory::class.java.declaredMethods.first { it.name == "zza" && it.parameterCount == 1 }
            iconFactory.invoke(null, proxy(iconFactory.parameterTypes[0]) { _, a -> ObjectWrapper.wrap(a.singleOrNull() ?: BitmapDescriptorFactory.HUE_RED) })
        }

        private fun <T> proxy(type: Class<T>, handler: (Method, Array<Any?>) -> Any?): T =
            type.cast(Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { self, method, args ->
                when (method.name) {
                    "asBinder" -> null
                    "hashCode" -> System.identityHashCode(self)
                    "equals" -> self === args?.get(0)
                    "toString" -> "StandIn ${type.simpleName}"
                    else -> handler(method, args ?: emptyArray())
                }
            })

        /** Calls a listener delegate's one method (its interface's own method). */
        private fun fire(listener: Any, vararg args: Any?): Any? =
            generateSequence<Class<*>>(listener.javaClass) { it.superclass }.flatMap { it.interfaces.asSequence() }.flatMap { it.declaredMethods.asSequence() }.first { it.name != "asBinder" && it.parameterCount == args.size }
                .apply { isAccessible = true }.invoke(listener, *args)

        private fun defaultOf(method: Method): Any? = when (method.returnType) {
            java.lang.Boolean.TYPE -> false
            Integer.TYPE -> 0
            java.lang.Float.TYPE -> 0f
            java.lang.Double.TYPE -> 0.0
            java.lang.Long.TYPE -> 0L
            else -> null
        }
    }
}
