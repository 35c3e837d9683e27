/*
 * Tells the user the rented bike must be brought back within a site's zone, and shows their
 * position and that zone on a map with a button to call the site. getDialog stores the site id and
 * the user's coordinates in the arguments. onCreate reads a copy of the site from Realm into the
 * shared site field. onActivityCreated then fills the title and call button, and onStart puts in a
 * map that, once ready, draws both places and frames them. If no site matches the id, site stays
 * null: the button dials an empty number and no zone, site marker or camera move appears.
 */
package fr.talnevan.koboo.dialog

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CircleOptions
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MarkerOptions
import fr.talnevan.koboo.R
import fr.talnevan.koboo.model.Site
import fr.talnevan.koboo.utils.SpanTextUtils
import fr.velnerel.kotlintools.ext.applicationContext
import io.realm.Realm

/**
 * Dialog pour indiquer que la location doit être retournée sur un site
 */
class DialogEndRentNotInZone : AbstractDialog() {

    /**
     * Argument keys shared by getDialog and the lifecycle callbacks that read the arguments back.
     */
    companion object {
        private const val ARG_SITE_ID = "ARG_SITE_ID"
        private const val ARG_LATITUDE = "ARG_LATITUDE"
        private const val ARG_LONGITUDE = "ARG_LONGITUDE"

        /**
         * Only a dialog built here has the site id and coordinates the callbacks expect.
         */
        fun getDialog(
            idSite        : String,
            currentLatitude: Double,
            currentLongitude: Double
        ): DialogEndRentNotInZone {
            return DialogEndRentNotInZone().apply {
                arguments = Bundle().apply {
                    putString(ARG_SITE_ID,  idSite)
                    putDouble(ARG_LATITUDE,currentLatitude)
                    putDouble(ARG_LONGITUDE,currentLongitude)
                }
            }
        }
    }

    /**
     * Stays null until onCreate finds a matching site, and stays null if none matches.
     */
    private var site: Site? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_end_rent_not_in_zone, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing argument becomes an empty id, so the query just runs with "".
        val idSite = arguments?.getString(ARG_SITE_ID) ?: ""
        // use closes the Realm instance at the end of the block. copyFromRealm gives an unmanaged
        // object, so site can still be read after the close.
        Realm.getDefaultInstance().use { realm ->
            realm.where(Site::class.java).equalTo("id", idSite).findFirst()?.let {
                site = realm.copyFromRealm(it)
            }
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        val message =
            SpanTextUtils.getSpanForTextAndColor(getString(R.string.my_rent_not_in_zone_title), ContextCompat.getColor(
                requireActivity(), R.color.koboo_primary
            ))

        // The view is not null here because onCreateView has already inflated the layout.
        view!!.findViewById<TextView>(R.id.textViewTitle).text = message
        view!!.findViewById<Button>(R.id.buttonCallSite).setOnClickListener {
            // A site with no phone, or no site, gives an empty string, so the dialer opens on
            // "tel:".
            startCallSite(site?.phone ?: "")
        }
    }

    override fun onStart() {
        super.onStart()
        // Each onStart makes a new map fragment, and replace swaps out any fragment already in the
        // frame. commitAllowingStateLoss lets the commit go through even if the state was already
        // saved.
        val mapFragment = SupportMapFragment.newInstance()
        childFragmentManager.beginTransaction().replace(
            R.id.frameLayoutMap,
            mapFragment
        ).commitAllowingStateLoss()

        // Runs once the map is ready, which may be after onStart has returned.
        mapFragment.getMapAsync { googleMap ->
            googleMap?.uiSettings?.isZoomGesturesEnabled = false
            googleMap?.uiSettings?.isRotateGesturesEnabled = false
            googleMap?.uiSettings?.isScrollGesturesEnabled = false

            val boundsBuilder = LatLngBounds.builder()
            // Bundle.getDouble returns 0.0 for a missing key, not null. So whenever arguments
            // exist, the user marker is added, at 0,0 if no coordinates were stored.
            arguments?.getDouble(ARG_LONGITUDE)?.let { currentLongitude ->
                arguments?.getDouble(ARG_LATITUDE)?.let { currentLatitude ->
                    boundsBuilder.include(LatLng(currentLatitude, currentLongitude))

                    val bitmap = BitmapDescriptorFactory.fromResource(R.drawable.marker_bike_resgen)
                    googleMap?.addMarker(
                        MarkerOptions().icon(bitmap).position(
                            LatLng(currentLatitude, currentLongitude)
                        )
                    )
                }
            }
            site?.let {
                // A missing latitude or longitude falls back to 0.0 for both the zone circle and
                // the site marker.
                val center = LatLng(it.latitude ?: 0.0, it.longitude ?: 0.0)
                // The circle radius is in metres; with no radius the circle has zero size.
                googleMap?.addCircle(
                    CircleOptions().center(center).radius(it.radius?.toDouble() ?: 0.0).fillColor(
                    ContextCompat.getColor(applicationContext, R.color.koboo_selected_primary)).strokeWidth(0F)
                )
                val bitmap = BitmapDescriptorFactory.fromResource(R.drawable.marker_site_resgen)
                googleMap?.addMarker(
                    MarkerOptions().icon(bitmap).anchor(0.5F, 0.5F).position(center).title(it.name ?: "")
                )
                // The bounds now hold the site centre and, when arguments exist, the user's
                // position, so the camera frames both.
                boundsBuilder.include(center)

                // 120 is the padding in pixels around the bounds, so markers near the edges stay
                // in view.
                googleMap?.animateCamera(
                    CameraUpdateFactory.newLatLngBounds(
                        boundsBuilder.build(),
                        120
                    )
                )
            }

        }
    }

    private fun startCallSite(phone: String) {
        // ACTION_DIAL only opens the dialer with the number filled in; the user still has to place
        // the call.
        val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phone"))
        // With no app able to handle the intent, a toast is shown instead, because startActivity
        // would throw.
        if (intent.resolveActivity(applicationContext.packageManager) != null) {
            startActivity(intent)
        } else {
            Toast.makeText(
                applicationContext,
                R.string.generic_no_application_for_action,
                Toast.LENGTH_LONG
            ).show()
        }
    }
}
