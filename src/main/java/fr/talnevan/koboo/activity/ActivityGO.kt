/*
 * Shows a trail on a map that follows the user's position and heading, and opens an event dialog
 * when the user comes near a stored event. onCreate loads the trail from Realm. Once the map is
 * ready, it draws the trail's KML and point markers, wires the touch and button listeners, and
 * starts location tracking when fine location permission is granted. Device orientation feeds
 * bearingEvents, which startLocationUpdates combines with location fixes to animate the camera
 * through a one-slot queue. Marker info windows are built by CustomInfoWindowAdapter, and
 * InfoWindowRefresher redraws a window once its image has loaded.
 */
package fr.talnevan.koboo.activity

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.hardware.GeomagneticField
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.commonsware.cwac.security.RuntimePermissionUtils
import com.github.pwittchen.reactivesensors.library.ReactiveSensorEvent
import com.github.pwittchen.reactivesensors.library.ReactiveSensorFilter
import com.github.pwittchen.reactivesensors.library.ReactiveSensors
import com.github.salomonbrys.kodein.instance
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.maps.CameraUpdate
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.maps.android.data.kml.KmlLayer
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import com.tbruyelle.rxpermissions2.RxPermissions

import fr.talnevan.koboo.R
import fr.talnevan.koboo.dialog.DialogEventInterstitial
import fr.talnevan.koboo.event.PublishEvent
import fr.talnevan.koboo.ext.toLatLng
import fr.talnevan.koboo.model.openexplore.Event
import fr.talnevan.koboo.model.openexplore.RelatedPointWithOrder
import fr.talnevan.koboo.model.openexplore.Trail
import fr.velnerel.kotlintools.ext.dip

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiFunction
import io.reactivex.schedulers.Schedulers
import io.realm.Realm
import io.realm.kotlin.where

import java.util.Hashtable
import java.util.concurrent.TimeUnit

import pl.charmas.android.reactivelocation2.ReactiveLocationProvider

import timber.log.Timber

class ActivityGO : AbstractActivity() {

    private var trail: Trail? = null
    private var map: GoogleMap? = null
    private val oxUrl: String by instance("openExploreUrl")
    /**
     * Uid and start time of the last event dialog shown. checkEvent skips that uid, and
     * startLocationUpdates waits five minutes after that time before checking again. A start value
     * of 0 lets the first accurate fix check at once.
     */
    private var lastEventId = 0
    private var lastEventTime = 0L

    protected var utils: RuntimePermissionUtils? = null

    /**
     * Bearings in degrees from the orientation sensors, which startLocationUpdates pairs with
     * location fixes.
     */
    private val bearingEvents = PublishEvent<Float>()
    /**
     * True while the camera follows the user. Touches on the overlay clear it, and the my-location
     * button sets it back.
     */
    private var centerOnUserLocation = true
    /**
     * Degrees a new azimuth must differ from the previous one before it is handed to
     * bearingEvents.
     */
    private var minBearingChange = 2f //MIN Bearing for camera update override

    /**
     * Set while animateCamera runs. New camera updates are queued instead of started, and camera
     * moves during it leave disableZoom alone.
     */
    private var isAnimating = false
    /**
     * Holds at most one pending update, because a new update replaces the queued one before being
     * added.
     */
    private val cameraUpdates = mutableListOf<CameraUpdate>()
    private var defaultZoom = 23f
    /**
     * While true, each camera update forces defaultZoom. Once the user zooms elsewhere it becomes
     * false, and the user's zoom is kept.
     */
    private var disableZoom = true

    /**
     * Has sixteen entries, which getRotationMatrixFromVector and getOrientation both accept as a
     * 4x4 matrix.
     */
    val rotationMatrix = FloatArray(16)
    private var orientation = FloatArray(3)
    private var newAzimuth = 0
    private var azimuth = 0
    private var declination = 0f

    override fun getLayoutId() = R.layout.activity_map
    override fun getShowHomeAsUp() = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        utils = RuntimePermissionUtils(applicationContext)

        val frag = SupportMapFragment()
        supportFragmentManager.beginTransaction().replace(R.id.frameLayoutMap, frag).commit()

        // Looks up the trail by the uid extra set in getIntent, or by 0 when the extra is absent.
        trail = realm!!.where<Trail>().equalTo("uid", intent.getIntExtra(KEY_TRAIL_UID, 0)).findFirst()

        // All map setup happens inside this callback because the map only exists once the fragment
        // delivers it asynchronously.
        frag.getMapAsync {
            map = it

            map?.setOnMyLocationButtonClickListener {
                centerOnUserLocation = true
                Timber.d("centerOnUserLocation $centerOnUserLocation")
                // Returning false lets the map still run its default move to the user's location.
                false
            }

            // A camera move other than this screen's own animation recomputes whether the zoom
            // still is `defaultZoom`; one the user pinched to elsewhere is kept from then on.
            map?.setOnCameraMoveListener { if (!isAnimating) disableZoom = defaultZoom == map!!.cameraPosition.zoom }

            map?.uiSettings?.isCompassEnabled = false

            // Any touch action other than ACTION_UP, such as a press or a drag, stops following.
            // Returning false leaves the touch to the map beneath.
            findViewById<View>(R.id.overlay)?.setOnTouchListener { _, event ->
                when (event.action) {
                    MotionEvent.ACTION_UP -> {
                    }
                    else -> {
                        centerOnUserLocation = false
                        Timber.d("centerOnUserLocation $centerOnUserLocation")
                    }
                }
                false
            }

            // Tracking starts only after the grant, because enabling the my-location layer and
            // requesting updates both need this permission.
            disposables.add(RxPermissions(this).request(ACCESS_FINE_LOCATION).subscribe { granted ->
                if (granted) {
                    startUserTracking()
                }
            })

            addKml()

            addMarkers()

            // Only markers tagged with a point uid open the detail screen, which receives both the
            // trail uid and that point uid.
            map!!.setOnInfoWindowClickListener {
                if (it?.tag is String) {
                    val bundle = Bundle()
                    bundle.putInt(KEY_TRAIL_UID, trail!!.uid)
                    bundle.putString("KEY_POINT_UID", (it.tag as String))

                    startActivity(Intent(applicationContext, ActivityDetailPOI::class.java).apply {
                        putExtras(bundle)
                    })
                }
            }
        }

        supportActionBar?.setTitle(R.string.discover_title)

        startFollowingOrientation()
    }

    // Start tracking user location
    private fun startUserTracking() {
        // Shows the user's position dot and the my-location button that turns following back on.
        map!!.isMyLocationEnabled = true
        startLocationUpdates()
    }

    private fun addKml() {
        trail?.kml_data?.run {
            // The KML is parsed straight from the stored string, and blank data adds no layer.
            if (isNotBlank()) KmlLayer(map!!, this.byteInputStream(), applicationContext).addLayerToMap()
        }
    }

    private fun addMarkers() {
        // Starts empty and is shared with the adapter, which records, per marker id, the image
        // callback it has already attached.
        val markerSet = Hashtable<String, Callback>()
        trail!!.related_points.forEach {
            // Each point becomes a marker tagged with the uid of its ordered entry, which the
            // adapter and the info window click look up. Entries without a point get no marker.
            it.related_point?.let { relatedPoint ->
                map!!
                        .addMarker(MarkerOptions()
                                .icon(BitmapDescriptorFactory.fromResource(
                                        R.drawable.marker_poi_resgen))
                                .position(LatLng(relatedPoint.latitude, relatedPoint.longitude))
                                .title(relatedPoint.name))
                        .tag = it.uid
            }
        }

        map!!.setInfoWindowAdapter(CustomInfoWindowAdapter(this, oxUrl, markerSet))
    }

    // Trigger new location updates at interval
    @SuppressLint("MissingPermission")
    protected fun startLocationUpdates() {
        // Asks for fixes every 5 seconds, no more often than every 500 ms, only after 1 metre of
        // movement, at high accuracy.
        val request = LocationRequest.create().apply {
            interval = TimeUnit.SECONDS.toMillis(5)
            fastestInterval = 500
            priority = LocationRequest.PRIORITY_HIGH_ACCURACY
            smallestDisplacement = 1f
        }

        val reactiveLocationProvider = ReactiveLocationProvider(applicationContext)

        // combineLatest emits only once both a bearing and a location have arrived, then on every
        // new value of either. Bearings are sampled, so at most one passes per 200 ms.
        disposables.add(Observable.combineLatest(
                bearingEvents.obs.sample(200, TimeUnit.MILLISECONDS),
                reactiveLocationProvider.getUpdatedLocation(request),
                BiFunction<Float, Location, Pair<Float, Location>> { bearing, location -> bearing to location }).observeOn(AndroidSchedulers.mainThread()).subscribe { (bearing, location) ->
            Timber.d("received update, accuracy ${location.accuracy}")

            if (map != null) {
                // Events are checked only on fixes better than 50 metres, and only more than
                // 300000 ms after lastEventTime. For example, a dialog shown at time t blocks
                // checks until just after t + 300000.
                if ((location.accuracy < 50) && lastEventTime + TimeUnit.MINUTES.toMillis(5) < System.currentTimeMillis()) {
                    checkEvent(location)
                }

                // The camera moves only if the fix differs from the camera target or the bearing
                // differs by more than 2 degrees. The difference is not wrapped, so 359 against 1
                // counts as 358.
                if (location.latitude != map!!.cameraPosition.target.latitude || location.longitude != map!!.cameraPosition.target.longitude || Math.abs(bearing - map!!.cameraPosition.bearing) > 2) {
                    val zoom = if (disableZoom) defaultZoom else map!!.cameraPosition.zoom
                    val tilt = map!!.cameraPosition.tilt
                    val latLng = location.toLatLng()
                    declination = GeomagneticField(location.latitude.toFloat(), location.longitude.toFloat(), location.altitude.toFloat(), System.currentTimeMillis()).declination
                    if (centerOnUserLocation) {
                        Timber.d("animate bearing $bearing")
                        val cameraUpdate = CameraUpdateFactory.newCameraPosition(CameraPosition.Builder().tilt(tilt).zoom(zoom).bearing(bearing).target(latLng).build())

                        // Drops the queued update so the newest one wins. With [A] queued and B
                        // arriving mid-animation, the queue becomes [B]. When the map is idle, B
                        // starts at once and the queue ends empty.
                        if (cameraUpdates.size > 0) cameraUpdates.removeAt(0)

                        if (isAnimating) cameraUpdates.add(cameraUpdate) else updateCamera(cameraUpdate)
                    }
                }
            }
        })
    }

    /**
     * Walks every stored Event and opens a dialog for one within range whose uid differs from the
     * last shown, provided no fragment tagged "ad" is found.
     */
    private fun checkEvent(location: Location) {
        realm!!.where(Event::class.java).findAll().forEach {
            if (lastEventId != it.uid) {
                // A radius of 0 falls back to 50 metres.
                val radius = it.radius.takeIf { r -> r != 0 } ?: 50
                // distanceTo gives metres. For example, 30 m against the 50 m fallback radius is
                // within range.
                val distance = location.distanceTo(it.location)

                if (distance <= radius) {
                    Timber.d("Ad detected for ${it.name}")
                    // commitAllowingStateLoss lets the dialog be added even after the activity
                    // state was saved, where commit would throw.
                    if (supportFragmentManager.findFragmentByTag("ad") == null) {
                        supportFragmentManager.beginTransaction()
                        .add(DialogEventInterstitial.newInstance(it.uid), "ad").commitAllowingStateLoss()
                        lastEventId = it.uid
                        lastEventTime = System.currentTimeMillis()
                    }
                }
            }
        }
    }

    /**
     * Runs one animation at a time. On finish it starts the queued update, if any. On cancel it
     * only clears the flag, and the next location update then drops the stale queued one.
     */
    private fun updateCamera(cameraUpdate: CameraUpdate) {
        isAnimating = true
        map?.animateCamera(cameraUpdate, object : GoogleMap.CancelableCallback {
            override fun onFinish() {
                isAnimating = false
                if (cameraUpdates.size > 0) updateCamera(cameraUpdates.removeAt(0))
            }

            override fun onCancel() {
                isAnimating = false
            }
        })
    }

    /**
     * Prefers the rotation vector sensor and falls back to the accelerometer plus the
     * magnetometer. Without either, no bearing is produced here.
     */
    @Suppress("DEPRECATION")
    private fun startFollowingOrientation() {
        val reactiveSensors = ReactiveSensors(applicationContext)
        if (reactiveSensors.hasSensor(Sensor.TYPE_ROTATION_VECTOR)) {
            // Sensor work runs on the computation scheduler, and readings that arrive faster than
            // they are handled are dropped. Results are handled on the main thread, where the
            // shared azimuth fields are read and written.
            disposables.add(reactiveSensors.observeSensor(Sensor.TYPE_ROTATION_VECTOR, SensorManager.SENSOR_DELAY_UI)
                    .subscribeOn(Schedulers.computation())
                    .filter(ReactiveSensorFilter.filterSensorChanged())
                    .onBackpressureDrop()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        SensorManager.getRotationMatrixFromVector(rotationMatrix, it.sensorEvent.values)
                        SensorManager.getOrientation(rotationMatrix, orientation)
                        val deg = Math.toDegrees(orientation[0].toDouble())
                        // Yaw is put into 0..360, roll in degrees is subtracted, and the result is
                        // wrapped again. For example, yaw -90° and roll 10° give (270 - 10 + 360)
                        // % 360 = 260.
                        newAzimuth = (((deg + 360) % 360 - Math.toDegrees(orientation[2].toDouble()) + 360) % 360).toInt()
                        // A new bearing is only published when it moves more than
                        // `minBearingChange` degrees (2) from the previous reading. `azimuth` is
                        // updated on every reading anyway, so slow drift in 1° steps never
                        // publishes.
                        if (Math.abs(azimuth - newAzimuth) > minBearingChange) bearingEvents.set(newAzimuth.toFloat())
                        azimuth = newAzimuth
                    }, { Timber.e(it, "error sensor rotation vector") }))
        }
        else if (reactiveSensors.hasSensor(Sensor.TYPE_ACCELEROMETER) && reactiveSensors.hasSensor(Sensor.TYPE_MAGNETIC_FIELD)) {

            // observeSensor yields a Flowable, so both streams are turned into Observables for
            // combineLatest.
            val acceleroSensor = reactiveSensors.observeSensor(Sensor.TYPE_ACCELEROMETER, SensorManager.SENSOR_DELAY_UI)
                    .subscribeOn(Schedulers.computation())
                    .filter(ReactiveSensorFilter.filterSensorChanged())
            val magneticFieldSensor = reactiveSensors.observeSensor(Sensor.TYPE_MAGNETIC_FIELD, SensorManager.SENSOR_DELAY_UI)
                    .subscribeOn(Schedulers.computation())
                    .filter(ReactiveSensorFilter.filterSensorChanged())

            disposables.add(Observable.combineLatest(acceleroSensor.toObservable(), magneticFieldSensor.toObservable(), BiFunction<ReactiveSensorEvent, ReactiveSensorEvent, Int> { accelero, magneticField ->
                val rotationMatrixRaw = FloatArray(9)
                // getRotationMatrix returns false when the readings give no usable matrix, and 0
                // is then emitted as the azimuth.
                val success = SensorManager.getRotationMatrix(rotationMatrixRaw, null, accelero.sensorEvent.values, magneticField.sensorEvent.values)

                var sensorAzimuth = 0
                if (success) {
                    val rotationMatrixAdjusted = FloatArray(9)
                    // Remapping X to X and Y to Y leaves the matrix as it is.
                    SensorManager.remapCoordinateSystem(rotationMatrixRaw, SensorManager.AXIS_X, SensorManager.AXIS_Y, rotationMatrixAdjusted)

                    val orientation = FloatArray(3)
                    SensorManager.getOrientation(rotationMatrixAdjusted, orientation)

                    // Converts yaw from radians to degrees, then into 0..360. For example, -π/2
                    // gives -90, then 270.
                    var degrees = (orientation[0] * 180 / Math.PI).toFloat()
                    if (degrees < 0) degrees += 360f
                    sensorAzimuth = degrees.toInt()
                }
                sensorAzimuth
            })
                    .subscribeOn(Schedulers.computation())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        newAzimuth = it
                        // Uses the same threshold and update order as the rotation vector path.
                        if (Math.abs(azimuth - newAzimuth) > minBearingChange) bearingEvents.set(newAzimuth.toFloat())
                        azimuth = newAzimuth
                    }, { e -> Timber.e(e, "error with accelero and magneticField") }))
        }
    }

    /**
     * A full view returned from getInfoWindow replaces the whole window. For untagged markers,
     * null falls back to getInfoContents, which also returns null, so the default window is used.
     */
    class CustomInfoWindowAdapter(val context: Context, val url: String, val markerSet: Hashtable<String, Callback>) : GoogleMap.InfoWindowAdapter {
        override fun getInfoWindow(marker: Marker): View? {
            if (marker.tag is String) {
                // A separate Realm instance is opened for this lookup and closed by use.
                Realm.getDefaultInstance().use { localRealm ->
                    val point = (marker.tag as String).let { localRealm.where<RelatedPointWithOrder>().equalTo("uid", it).findFirst() }
                    val view = LayoutInflater.from(context).inflate(R.layout.item_info_window, null)
                    // The order shown falls back to 0 when no point matches the tag.
                    view.findViewById<TextView>(R.id.textViewInfoWindowsTitle).text = context.getString(R.string.trail_detail_poi_title_format, point?.order ?: 0)
                    view.findViewById<TextView>(R.id.textViewInfoWindowsContent).text = point?.related_point?.name ?: ""
                    point?.related_point?.medias?.firstOrNull()?.run {
                        // The map draws the window once as a still image. So the first load
                        // carries an InfoWindowRefresher that reopens the window when the image
                        // arrives. The redraw then finds the marker in markerSet and loads without
                        // a callback, which stops a reopen loop. Height 0 keeps the aspect ratio
                        // at a 280 dp width.
                        if (markerSet[marker.id] != null) Picasso.get()
                                .load(url + this.media_link)
                                .resize(context.dip(280f).toInt(), 0)
                                .into(view.findViewById<ImageView>(R.id.imageViewInfoWindows))
                        else {
                            val imageView = view.findViewById<ImageView>(R.id.imageViewInfoWindows)
                            val callback = InfoWindowRefresher(marker, imageView)
                            Picasso.get()
                                    .load(url + this.media_link)
                                    .resize(context.dip(280f).toInt(), 0)
                                    .into(view
                                            .findViewById<ImageView>(R.id.imageViewInfoWindows), callback)

                            markerSet[marker.id] = callback
                        }
                    }
                    return view
                }
            }

            return null
        }

        override fun getInfoContents(marker: Marker): View? {
            return null
        }
    }

    /**
     * Reopening the window after a successful load makes the adapter render it again, this time
     * with the image.
     */
    class InfoWindowRefresher(val markerToRefresh: Marker, val imageViewInfoWindows: ImageView) : Callback {
        override fun onSuccess() {
            Timber.d("${markerToRefresh.title} success")
            markerToRefresh.showInfoWindow()
        }

        /**
         * Failures are only logged, and the window stays as drawn, without the image.
         */
        override fun onError(e: Exception?) {
            Timber.d("${markerToRefresh.title} $e")
        }
    }

    companion object {
        private const val KEY_TRAIL_UID = "KEY_TRAIL_UID"

        /**
         * Builds the intent carrying the trail uid that onCreate reads under KEY_TRAIL_UID.
         */
        fun getIntent(context: Context, uidTrail: Int): Intent {
            return Intent(context, ActivityGO::class.java).apply {
                putExtra(KEY_TRAIL_UID, uidTrail)
            }
        }
    }
}
