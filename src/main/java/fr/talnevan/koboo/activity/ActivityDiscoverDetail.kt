/*
 * Shows one trail as a map with its KML route and point markers, behind a bottom-sheet list of its
 * details. onCreate loads the trail by the uid from the intent, adds the map fragment, wires the
 * sheet callback and the list adapter, and opens the sheet half expanded. When the map is ready,
 * addKml draws the route and centres on it, then addMarkers places the points. Later sheet state
 * changes swap the title and re-pad the map before moveCameraToKml fits the camera. The fields
 * trail, map, kmlLayer and behavior are shared across these callbacks.
 */
package fr.talnevan.koboo.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.TypedValue
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.LinearLayoutManager

import com.github.salomonbrys.kodein.instance
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.maps.android.data.kml.KmlLayer
import com.google.maps.android.data.kml.KmlLineString
import com.google.maps.android.data.kml.KmlPolygon

import fr.talnevan.koboo.R
import fr.talnevan.koboo.adapter.AdapterDiscoverDetail
import fr.talnevan.koboo.ext.polygon
import fr.talnevan.koboo.model.openexplore.Trail
import fr.talnevan.koboo.view.CustomHalfExpandedBottomSheetBehavior
import fr.velnerel.kotlintools.ext.dip

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_discover_detail.*

import timber.log.Timber

import java.io.ByteArrayInputStream

class ActivityDiscoverDetail : AbstractActivity() {
    companion object {
        /**
         * Stores the trail uid under KEY_TRAIL_UID; onCreate reads it back with -1 as the default
         * when it is absent.
         */
        fun getIntent(context: Context, uidTrail: Int): Intent {
            val intent = Intent(context, ActivityDiscoverDetail::class.java)
            intent.putExtra(KEY_TRAIL_UID, uidTrail)
            return intent
        }

        private const val KEY_TRAIL_UID = "KEY_TRAIL_UID"
    }

    private val oxUrl by instance<String>("openExploreUrl")

    private var trail: Trail? = null
    var map: GoogleMap? = null
    var kmlLayer: KmlLayer? = null
    /**
     * Stays 0 if the actionBarSize attribute does not resolve; it is used as top map padding and
     * as bottom padding when collapsed.
     */
    private var actionBarHeight: Int = 0

    private lateinit var behavior: CustomHalfExpandedBottomSheetBehavior<out View>

    override fun getShowHomeAsUp(): Boolean = true

    /** ## Override ## */

    override fun getLayoutId(): Int = R.layout.activity_discover_detail

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val typedValue = TypedValue()
        if (theme.resolveAttribute(R.attr.actionBarSize, typedValue, true)) {
            // Converts the theme's complex dimension into whole pixels for the current display
            // density.
            actionBarHeight = TypedValue.complexToDimensionPixelSize(typedValue.data, resources.displayMetrics)
        }

        // Zero-size placeholder view carrying the viewPagerInStep id
        val viewHackViewPager = View(this).apply {
            layoutParams = ViewGroup.LayoutParams(0, 0)
            id = fr.talnevan.txiktxak.R.id.viewPagerInStep
        }
        // Index 0 makes the placeholder the first child of bgLayout.
        bgLayout.addView(viewHackViewPager, 0)
        supportActionBar?.setTitle(R.string.discover_title)

        behavior = CustomHalfExpandedBottomSheetBehavior.from(recyclerViewDetail)

        val mapFragment = SupportMapFragment()
        supportFragmentManager.beginTransaction()
            .replace(R.id.frameLayoutMap, mapFragment)
            .commit()

        // Requires realm to be set by this point; if no trail matches the uid, the trail!! in the
        // adapter call below throws.
        trail = Trail.getForId(realm!!, intent.getIntExtra(KEY_TRAIL_UID, -1))

        behavior.setBottomSheetCallback(object : CustomHalfExpandedBottomSheetBehavior.BottomSheetCallback() {
            override fun onSlide(bottomSheet: View, slideOffset: Float) {
                Timber.d("slideOffset = $slideOffset")
            }

            // Expanded shows the trail name; any other state restores the generic title and refits
            // the map, but only once getMapAsync has delivered it.
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                if (newState == BottomSheetBehavior.STATE_EXPANDED) {
                    supportActionBar?.title = trail!!.name
                } else {
                    supportActionBar?.setTitle(R.string.discover_title)
                    map?.let {
                        centerOnRide(newState)
                    }
                }
            }
        })

        // KML is drawn before the markers, and addKml only centres the camera when the trail has
        // non-blank KML.
        mapFragment.getMapAsync { googleMap ->
            map = googleMap

            addKml()
            addMarkers()
        }

        recyclerViewDetail.layoutManager = LinearLayoutManager(applicationContext)
        // The first callback launches the GO screen; the second opens the media viewer for the
        // tapped media ids at the given position.
        recyclerViewDetail.adapter = AdapterDiscoverDetail(applicationContext, oxUrl, trail!!,
            {
                startActivityGO()
            },
            { mediasId, pos ->
                val bundle = ActivityMedias.bundleForMedias(mediasId, pos)
                val intent = Intent(applicationContext, ActivityMedias::class.java)
                // A null bundle still starts ActivityMedias, just without extras.
                if (bundle != null) {
                    intent.putExtras(bundle)
                }
                startActivity(intent)
            })
        // Starts half expanded, matching the padding addKml assumes when it first centres the map.
        behavior.state = BottomSheetBehavior.STATE_HALF_EXPANDED
    }

    /** ## Map ## */

    private fun addMarkers() {
        // Each marker's tag is its index in related_points; entries whose related_point is null
        // get no marker, so tags can skip numbers.
        trail!!.related_points.forEachIndexed { index, polygonComposite ->
            polygonComposite.related_point?.let { relatedPoint ->
                map!!.addMarker(
                    MarkerOptions()
                        .icon(
                            BitmapDescriptorFactory.fromResource(R.drawable.marker_poi_resgen)
                        )
                        .position(LatLng(relatedPoint.latitude, relatedPoint.longitude))
                        .title(relatedPoint.name)
                ).tag = index
            }
        }

        map!!.setOnMarkerClickListener { marker ->
            (marker.tag as Int?)?.let { index ->
                behavior.state = BottomSheetBehavior.STATE_EXPANDED
                // The list row is one past the point's index, e.g. a marker tagged 2 scrolls to
                // row 3.
                recyclerViewDetail.smoothScrollToPosition(index + 1)
            }
            // Returning true consumes the click, so the map's default marker behaviour is skipped.
            true
        }
    }

    /** ## Menu ## */

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Inflates menu_go, whose item is handled in onOptionsItemSelected.
        menuInflater.inflate(R.menu.menu_go, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.menu_go -> {
                startActivityGO()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun startActivityGO() {
        // Passes the current trail's uid, so trail must have been loaded in onCreate.
        startActivity(ActivityGO.getIntent(this, trail!!.uid))
    }

    /** ## Private ## */

    private fun addKml() {
        // Null or blank KML leaves kmlLayer null and skips centring.
        trail?.kml_data?.let {
            if (it.isNotBlank()) {
                val stream = ByteArrayInputStream(it.toByteArray())
                // KmlLayer parses the KML text from an in-memory stream of the string's bytes.
                kmlLayer = KmlLayer(map!!, stream, applicationContext)
                kmlLayer!!.addLayerToMap()

                centerOnRide(BottomSheetBehavior.STATE_HALF_EXPANDED)
            }
        }
    }

    /**
     * Padding keeps the fitted route clear of the action bar on top and of the sheet below; states
     * other than half expanded or collapsed keep the previous padding but still refit.
     */
    private fun centerOnRide(newState: Int) {
        when (newState) {
            BottomSheetBehavior.STATE_HALF_EXPANDED -> {
                map?.setPadding(0, actionBarHeight, 0, behavior.halfExpandedOffset)
            }
            BottomSheetBehavior.STATE_COLLAPSED -> {
                map?.setPadding(0, actionBarHeight, 0, actionBarHeight)
            }
        }

        moveCameraToKml()
    }

    private fun moveCameraToKml() {
        // Bounds are built on the computation scheduler and the camera moved on the main thread;
        // the subscription is held in disposables.
        disposables.add(Observable.fromCallable {
            kmlLayer!!.let {
                // Only a KmlPolygon's outer boundary or a KmlLineString's points are added to the
                // bounds.
                it.polygon?.let {
                    val builder = LatLngBounds.Builder()
                    if (it is KmlPolygon) {
                        for (point in it.outerBoundaryCoordinates) {
                            builder.include(point)
                        }
                    } else if (it is KmlLineString) {
                        for (point in it.geometryObject) {
                            builder.include(point)
                        }
                    }
                    return@fromCallable builder.build()
                }
            }
            // In RxJava 2 a null from fromCallable is delivered as an error, so a layer without
            // usable geometry ends in the logging handler.
            return@fromCallable null
        }
            .subscribeOn(Schedulers.computation())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                it?.let {
                    // Fits the bounds with a 40dp margin, converted to pixels by dip.
                    map?.animateCamera(CameraUpdateFactory.newLatLngBounds(it, dip(40f).toInt()))
                }
            }, {
                // Any exception raised while building the bounds also arrives here and is only
                // logged.
                Timber.e(it, "trail with no placemark name ${trail?.name} - id ${trail?.uid}")
            })
        )
    }
}
