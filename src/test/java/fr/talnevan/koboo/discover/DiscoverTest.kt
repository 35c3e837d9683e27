/*
 * Exercises the discovery, guided-walk and map screens against data seeded in Realm before each
 * test. The data is two sites, one trail with two ordered points and a KML route, and an event at
 * the second point's position. Tests launch activities and take each map from its
 * SupportMapFragment. They drive location and the rotation sensor through Robolectric shadows,
 * then wait on the resulting markers, polylines, camera and sheets. A screen that starts another
 * is followed by taking the next started intent and launching it. Helpers lay views out at a fixed
 * size so list and pager children exist before they are clicked.
 */
package fr.talnevan.koboo.discover

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.view.View
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.widget.AutocompleteSupportFragment
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.squareup.picasso.PicassoProvider
import fr.talnevan.koboo.AppTest
import fr.talnevan.koboo.R
import fr.talnevan.koboo.activity.ActivityDetailPOI
import fr.talnevan.koboo.activity.ActivityDiscoverDetail
import fr.talnevan.koboo.activity.ActivityGO
import fr.talnevan.koboo.activity.ActivityGeoveloRoutes
import fr.talnevan.koboo.activity.ActivityMain
import fr.talnevan.koboo.activity.ActivityMedias
import fr.talnevan.koboo.fragment.FragmentSearchDestination
import fr.talnevan.koboo.model.Site
import fr.talnevan.koboo.model.geovelo.GeoVeloRouteRequest
import fr.talnevan.koboo.model.openexplore.Event
import fr.talnevan.koboo.model.openexplore.Media
import fr.talnevan.koboo.model.openexplore.Point
import fr.talnevan.koboo.model.openexplore.RelatedPointWithOrder
import fr.talnevan.koboo.model.openexplore.Trail
import fr.talnevan.koboo.model.openexplore.Translation
import fr.talnevan.koboo.model.openexplore.Type
import fr.talnevan.koboo.utils.PreferenceUtils
import fr.talnevan.koboo.view.CustomHalfExpandedBottomSheetBehavior
import io.realm.Realm
import io.realm.RealmList
import org.robolectric.shadows.SensorEventBuilder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSensor
import android.content.Intent
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import fr.talnevan.koboo.fragment.FragmentDestinationBottomSheet
import fr.talnevan.koboo.model.geovelo.GeoVeloRoute
import fr.talnevan.koboo.model.geovelo.GeoVeloRouteDistances
import fr.talnevan.koboo.model.geovelo.GeoVeloSection
import fr.talnevan.koboo.model.geovelo.ROUTE_TYPE
import fr.talnevan.koboo.viewmodel.GeoVeloViewModel
import com.google.android.gms.maps.CameraUpdateFactory

class DiscoverTest : AppTest() {

    @Before
    fun store() {
        // The provider Picasso's own manifest declares, which a device starts with the app.
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        PreferenceUtils.storeRenterInfoID(app, "s-gare")
        // Granting location lets the map tab and the walk screen read the position without a
        // prompt.
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        Realm.getDefaultInstance().use { realm ->
            realm.executeTransaction {
                it.insertOrUpdate(Site(id = "s-gare", name = "Tours Gare", latitude = 47.3897, longitude = 0.6941))
                it.insertOrUpdate(Site(id = "s-halles", name = "Tours Halles", latitude = 47.3930, longitude = 0.6830))
                it.insertOrUpdate(Trail(uid = 1, name = "Boucle", type = Type(1, "Tours Gare"), kml_data = KML, related_points = realmListOf(
                    RelatedPointWithOrder("p1", 1, Point(201, "Pont Wilson", latitude = 47.3985, longitude = 0.6870,
                        medias = realmListOf(Media(21, media_link = "media-point.png")),
                        translated_points = realmListOf(Translation(301, lang = "fr", description = "Le vieux pont.")))),
                    RelatedPointWithOrder("p2", 2, Point(202, "Guinguette", latitude = 47.3972, longitude = 0.6885)))))
                // The event sits exactly at the Guinguette point, with radius 80.
                it.insertOrUpdate(Event(801, "Marché", radius = 80, latitude = 47.3972, longitude = 0.6885,
                    translated_events = realmListOf(Translation(901, lang = "fr", description = "Producteurs locaux"))))
            }
        }
    }

    @Test
    fun discoverOpensATrailWithItsRouteAndPointsInAHalfExpandedSheet() {
        val main = launch<ActivityMain>(ActivityMain.getIntent(app, R.id.menu_discover)).get()
        val list = main.findViewById<RecyclerView>(R.id.recyclerView)
        // One trail was seeded, so the list should show one row.
        waitUntil { list.adapter?.itemCount == 1 }
        list.laidOut().getChildAt(0).performClick()

        val detail = launch<ActivityDiscoverDetail>(nextStarted()).get()
        val map = mapOf(detail)
        // The camera target must settle between the two points' latitudes, 47.3972 and 47.3985,
        // framing the trail rather than a single point.
        waitUntil { map.cameraPosition.target.latitude in 47.3972..47.3985 }
        // Marker order follows the related points' order values, 1 then 2.
        assertEquals(listOf("Pont Wilson", "Guinguette"), map.markers.map { it.title })
        // The polyline has two points because the KML line has two coordinate tuples.
        assertEquals(2, map.polylines.single().points.size)
        val sheet = detail.findViewById<RecyclerView>(R.id.recyclerViewDetail)
        assertEquals(4, sheet.adapter!!.itemCount)
        assertEquals(BottomSheetBehavior.STATE_HALF_EXPANDED, CustomHalfExpandedBottomSheetBehavior.from(sheet).state)
    }

    @Test
    fun goOpensAPointAndItsMediasAndShowsAnEventInItsRadius() {
        val compass = addCompass()
        val go = launch<ActivityGO>(ActivityGO.getIntent(app, 1)).get()
        val map = mapOf(go)
        // Both trail points are on the map before walking starts.
        waitUntil { map.markers.size == 2 }

        // The user walks into the event's radius, facing east.
        waitUntil {
            // Heading and position are sent again on each poll, since the screen may register its
            // listeners after the first send. 47.3975 is 0.0003° north of the event, about 33 m.
            standFacingEast(compass, 47.3975)
            go.supportFragmentManager.findFragmentByTag("ad") != null
        }
        val ad = go.supportFragmentManager.findFragmentByTag("ad") as DialogFragment
        waitUntil { ad.dialog?.isShowing == true }
        assertEquals("Producteurs locaux", ad.dialog!!.findViewById<TextView>(R.id.textViewDescription).text)
        // A nonzero bearing shows the compass heading turned the camera.
        assertTrue(map.cameraPosition.bearing != 0f)

        // A point is opened through its info window, and the marker's tag is the related point's
        // id.
        map.clickInfoWindow(map.markers.first { it.tag == "p1" })
        val poi = launch<ActivityDetailPOI>(nextStarted()).get()
        assertEquals("Pont Wilson", poi.findViewById<TextView>(R.id.textViewNamePOI).text)
        assertEquals("Le vieux pont.", poi.findViewById<TextView>(R.id.textViewDescriptionPOI).text)
        // The media pager is laid out before its first page is tapped, which opens the media
        // viewer.
        poi.findViewById<ViewPager>(R.id.viewPagerInStep).laidOut().getChildAt(0).performClick()

        val medias = launch<ActivityMedias>(nextStarted()).get()
        // The point has one media, so the viewer has one page.
        assertEquals(1, medias.findViewById<ViewPager>(R.id.viewPager).adapter!!.count)
    }

    @Test
    fun mapTabSearchesADestinationAndGetsGeoVeloRoutes() {
        // The user is placed at the Tours Gare site before the map tab starts.
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 47.3897
            longitude = 0.6941
            time = 1
        })
        val main = launch<ActivityMain>(ActivityMain.getIntent(app, R.id.menu_map)).get()
        val search = main.supportFragmentManager.fragments.first { it is FragmentSearchDestination }
        val map = mapOf(search)
        // The other site appears as a marker tagged with its id.
        waitUntil { map.markers.any { it.tag == "s-halles" } }

        // A change of the selected site draws the other sites again, in place of the old markers.
        val halles = map.markers.single { it.tag == "s-halles" }
        Realm.getDefaultInstance().use { realm -> realm.executeTransaction { it.insertOrUpdate(Site(id = "s-gare", name = "Tours Gare", nb_bike_available = 3)) } }
        // Waiting until the old marker object is gone and a new one exists shows a redraw
        // happened. The count then rules out a duplicate left behind.
        waitUntil { halles !in map.markers && map.markers.any { it.tag == "s-halles" } }
        assertEquals(1, map.markers.count { it.tag == "s-halles" })

        (search.childFragmentManager.findFragmentById(R.id.arrival_autocomplete_fragment) as AutocompleteSupportFragment)
            .selectPlace(Place("Château de Tours", LatLng(47.3960, 0.6920), null))
        var sheet: Fragment? = null
        // The bottom sheet fragment is captured while polling and only used once its view exists.
        waitUntil { search.childFragmentManager.findFragmentByTag("BOTTOM_SHEET").also { sheet = it }?.view != null }
        val view = sheet!!.requireView()
        waitUntil { view.findViewById<View>(R.id.buttonValidate).visibility == View.VISIBLE }
        // The route runs from 47.3897,0.6941 to 47.3960,0.6920. 0.0063° of latitude is about 0.70
        // km and 0.0021° of longitude at this latitude about 0.16 km, so the straight distance is
        // about 0.72 km, shown as 0.7. Formatting the expected text with the same pattern keeps
        // the locale's decimal separator.
        assertEquals(String.format("%.1f KM", 0.7), view.findViewById<TextView>(R.id.distanceTextView).text)
        view.findViewById<View>(R.id.electricalBike).performClick()
        // The electric bike choice must show as selected before validation, and it then reaches
        // the route request as ELECTRICAL.
        waitUntil { view.findViewById<View>(R.id.electricalBike).isSelected }
        view.findViewById<View>(R.id.buttonValidate).performClick()

        val intent = nextStarted()
        val request = intent.getSerializableExtra("ROUTE_REQUEST_EXTRA") as GeoVeloRouteRequest
        assertEquals("ELECTRICAL", request.bikeDetail.bikeType)
        val routes = launch<ActivityGeoveloRoutes>(intent).get()
        val routesMap = mapOf(routes.supportFragmentManager.findFragmentById(R.id.container_framelayout)!!)
        waitUntil { routesMap.polylines.size == 3 }
        assertEquals("Château de Tours", routes.findViewById<TextView>(R.id.arrival).text)
    }

    private fun mapOf(activity: FragmentActivity) = mapOf(activity.supportFragmentManager)

    private fun mapOf(fragment: Fragment) = mapOf(fragment.childFragmentManager)

    /**
     * Waits for a fragment in frameLayoutMap and then for getMapAsync to call back, and returns
     * that map. An activity is searched through its own manager, a fragment through its child
     * manager.
     */
    private fun mapOf(manager: androidx.fragment.app.FragmentManager): GoogleMap {
        var map: GoogleMap? = null
        waitUntil { manager.findFragmentById(R.id.frameLayoutMap) != null }
        (manager.findFragmentById(R.id.frameLayoutMap) as SupportMapFragment).getMapAsync { map = it }
        waitUntil { map != null }
        return map!!
    }

    /**
     * Measures exactly 1080 by 1920 and lays out at that size so that rows and pager pages exist
     * before getChildAt.
     */
    private fun <V : View> V.laidOut(): V = apply {
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 1920)
    }

    /**
     * Builds a RealmList from the given items so they can be nested in the objects inserted above.
     */
    private fun <T> realmListOf(vararg items: T) = RealmList<T>().apply { addAll(items) }

    /**
     * Registers a rotation-vector sensor with the shadow manager so that screens looking for one
     * find it.
     */
    private fun addCompass(): Sensor = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR).also {
        shadowOf(app.getSystemService(Context.SENSOR_SERVICE) as SensorManager).addSensor(it)
    }

    /** The compass faces east and the user stands at [latitude], longitude 0.6885. */
    private fun standFacingEast(compass: Sensor, latitude: Double) {
        // The vector's z and w parts are sin and cos of 45°, which is a 90° turn about the
        // vertical axis.
        shadowOf(app.getSystemService(Context.SENSOR_SERVICE) as SensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(compass)
            .setValues(floatArrayOf(0f, 0f, 0.7071f, 0.7071f)).setTimestamp(System.nanoTime()).build())
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            this.latitude = latitude
            longitude = 0.6885
            accuracy = 5f
        })
    }

    companion object {
        /**
         * Each KML coordinate is longitude, latitude, altitude, matching the two trail points.
         */
        const val KML = """<kml xmlns="http://www.opengis.net/kml/2.2"><Document><Placemark><LineString>
            <coordinates>0.6870,47.3985,0 0.6885,47.3972,0</coordinates></LineString></Placemark></Document></kml>"""
    }

    @Test
    fun theDestinationSheetClosedBeforeThePositionArrivesLeavesTheMap() {
        val main = launch<ActivityMain>(ActivityMain.getIntent(app, R.id.menu_map)).get()
        val search = main.supportFragmentManager.fragments.first { it is FragmentSearchDestination }
        val map = mapOf(search)
        waitUntil { map.markers.any { it.tag == "s-halles" } }
        // The position becomes known once the map tab has asked for it; the user opens the sheet and closes it at once.
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 47.3897
            longitude = 0.6941
            time = 1
        })
        // The shared sheet instance is shown and dismissed at once.
        val sheet = FragmentDestinationBottomSheet.instance
        sheet.showNow(search.childFragmentManager, "BOTTOM_SHEET")
        sheet.dismiss()
        // Running pending transactions and idling the main looper lets any callback queued for the
        // arriving position run after the dismissal. The map tab must still be resumed and the
        // sheet must have no view.
        search.childFragmentManager.executePendingTransactions()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(search.isResumed && sheet.view == null)
    }

    @Test
    fun aRouteSectionWithoutPointsIsDrawnWithoutFramingIt() {
        val routes = launch<ActivityGeoveloRoutes>(Intent(app, ActivityGeoveloRoutes::class.java)).get()
        val fragment = routes.supportFragmentManager.findFragmentById(R.id.container_framelayout)!!
        val map = mapOf(fragment)
        // The only section has no points, so it gives no bounds to frame.
        val section = GeoVeloSection("", emptyList())
        // Setting the state in the fragment's view model draws the route, and one polyline is
        // still expected for the empty section.
        ViewModelProvider(fragment).get(GeoVeloViewModel::class.java).routes.value =
            GeoVeloViewModel.RouteDisplayState(listOf(GeoVeloRoute("r", 60, GeoVeloRouteDistances(0), listOf(section), "RECOMMENDED")), ROUTE_TYPE.RECOMMENDED)
        assertEquals(1, map.polylines.size)
    }

    @Test
    fun goKeepsTheZoomTheUserPinchedTo() {
        val compass = addCompass()
        val go = launch<ActivityGO>(ActivityGO.getIntent(app, 1)).get()
        val map = mapOf(go)
        // Sends the fix again on each poll until the camera target reaches exactly that latitude.
        fun walkTo(latitude: Double) = waitUntil {
            standFacingEast(compass, latitude)
            map.cameraPosition.target.latitude == latitude
        }
        // The camera follows the user at its default zoom, until the user pinches to another.
        walkTo(47.3950)
        // Four zoom levels out from the zoom the camera used while following, so the two differ
        // clearly.
        val pinched = map.cameraPosition.zoom - 4
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(map.cameraPosition.target, pinched))
        walkTo(47.3940)
        // After the next position the camera followed the user but kept the pinched zoom.
        assertEquals(pinched, map.cameraPosition.zoom)
    }
}
