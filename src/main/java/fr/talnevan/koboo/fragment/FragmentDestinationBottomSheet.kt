/*
 * Shows a bottom sheet with the chosen destination, a bike type choice, and a button that opens
 * the route screen once a departure point is known. It shares a DestinationViewModel scoped to the
 * parent fragment. onActivityCreated injects the factory, gets that view model, then wires the
 * buttons and the observers. Until a departure exists, it asks the fused location provider for the
 * current position and stores it as the departure, retrying with growing delays. Destination
 * updates fill the street and city labels from Places components or geocoder results, plus a
 * station title and distance.
 */
package fr.talnevan.koboo.fragment

import android.Manifest
import android.content.Intent
import android.location.Address
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.commonsware.cwac.security.RuntimePermissionUtils
import com.github.salomonbrys.kodein.KodeinInjector
import com.github.salomonbrys.kodein.android.appKodein
import com.github.salomonbrys.kodein.instance
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.CancellationTokenSource
import com.google.android.libraries.places.api.model.AddressComponent
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import fr.talnevan.koboo.R
import fr.talnevan.koboo.activity.ActivityGeoveloRoutes
import fr.talnevan.koboo.injection.ViewModelFactory
import fr.talnevan.koboo.model.geovelo.BikeType
import fr.talnevan.koboo.model.geovelo.GeoVeloWayPoint
import fr.talnevan.koboo.viewmodel.DestinationViewModel
import fr.velnerel.kotlintools.ext.gone
import fr.velnerel.kotlintools.ext.show
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class FragmentDestinationBottomSheet : BottomSheetDialogFragment() {

    companion object {
        /**
         * A getter with no backing field, so every read builds a new fragment.
         */
        val instance: FragmentDestinationBottomSheet
            get() = FragmentDestinationBottomSheet()

        /**
         * Matched against AddressComponent.types in displayAddressFromComponents; the first
         * component carrying each type supplies that part of the label.
         */
        const val STREET_NUMBER_COMPONENT = "street_number"
        const val ROUTE_COMPONENT = "route"
        const val POST_CODE_COMPONENT = "postal_code"
        const val CITY_NAME_COMPONENT = "locality"
    }

    /**
     * Seconds to wait before the next location retry. It grows by one on each failed attempt and
     * stops at 5; nothing here resets it.
     */
    var locationDelay = 0
    private var viewModel: DestinationViewModel? = null
    private val kodeinInjector: KodeinInjector = KodeinInjector()
    /**
     * Resolved through kodeinInjector, so it can only be read after inject() has run in
     * onActivityCreated.
     */
    private val factory: ViewModelFactory by kodeinInjector.instance()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_destination_bottom_sheet, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Must come before the factory is read on the next lines.
        kodeinInjector.inject(appKodein())
        // Must be set before initIGoButtonClickListener runs, because getMyLocation reads it.
        // While null, the permission check is false and no location is requested.
        utils = RuntimePermissionUtils(context)
        // With no parent fragment, viewModel stays null, so every viewModel?. call below does
        // nothing.
        parentFragment?.let {
            viewModel = ViewModelProvider(it, factory).get(DestinationViewModel::class.java)
        }

        initBikeTypeButtons()
        initIGoButtonClickListener()
        observeBikeTypeChange()
        observeDestinationChange()
    }

    /**
     * Switches between a waiting state (spinner, no button) and a ready state (button shown). In
     * the waiting state, each call starts a new location request, so the retries below loop
     * through here until a departure is set.
     */
    fun initIGoButtonClickListener() {
        if (viewModel?.departure == null){
            getMyLocation()
            requireView().findViewById<View>(R.id.buttonValidate).gone()
            requireView().findViewById<View>(R.id.progress_bar).show()
            requireView().findViewById<View>(R.id.search_user_location).show()
        }
        else{
            requireView().findViewById<View>(R.id.progress_bar).gone()
            requireView().findViewById<View>(R.id.search_user_location).gone()
            requireView().findViewById<View>(R.id.buttonValidate).show()
            requireView().findViewById<View>(R.id.buttonValidate).setOnClickListener {
                val intent = Intent(requireContext(), ActivityGeoveloRoutes::class.java)
                // routeRequest is read when the button is clicked, not when the listener is
                // attached.
                intent.putExtra("ROUTE_REQUEST_EXTRA", viewModel?.routeRequest)
                startActivity(intent)
            }
        }
    }

    private fun getMyLocation() {
        // Without fine location permission, no request and no retry happen, so the waiting views
        // stay shown.
        if (utils?.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION) == true) {
            LocationServices.getFusedLocationProviderClient(requireActivity())
                .getCurrentLocation(
                    LocationRequest.PRIORITY_HIGH_ACCURACY,
                    CancellationTokenSource().token
                ).addOnCompleteListener {
                    // Fires on success, failure and cancellation alike, also after the sheet was
                    // closed, when there is no view left to update. A failed task is retried like
                    // a missing fix.
                    if (view == null) return@addOnCompleteListener
                    // The departure is set before calling initIGoButtonClickListener again, so
                    // that call takes the ready branch.
                    if(it.isSuccessful && it.result != null)
                    {
                        viewModel?.onDepartureSelected(GeoVeloWayPoint(it.result.latitude, it.result.longitude, "Current location"))
                        initIGoButtonClickListener()
                    }
                    else
                    {
                        // No location yet: retry later, waiting one more second each time (up to 5 s)
                        lifecycleScope.launch {
                            // Successive failures wait 1, 2, 3, 4, 5, then 5 seconds again.
                            if(locationDelay < 5)
                                locationDelay++
                            delay(locationDelay * 1000L )
                            // departure is still null here, so this call requests the location
                            // again.
                            initIGoButtonClickListener()
                        }
                    }
                }
        }
    }

    private fun observeDestinationChange() {
        // Tied to viewLifecycleOwner, so updates stop when the sheet's view is destroyed.
        viewModel?.destination?.observe(viewLifecycleOwner) {
            // place and address are checked independently; when both are set, the address branch
            // runs second and its text replaces the component text.
            if (it.place != null) {
                val addressComponents = it.place.addressComponents
                if (addressComponents != null) {
                    displayAddressFromComponents(components = addressComponents.asList())
                }
                requireView().findViewById<View>(R.id.stationTitle).gone()
                requireView().findViewById<View>(R.id.streetAddressDetail).show()
                requireView().findViewById<View>(R.id.cityAddressDetail).show()
            }
            if (it.address != null) {
                requireView().findViewById<View>(R.id.stationTitle).gone()
                displayAddress(address = it.address)
                requireView().findViewById<View>(R.id.streetAddressDetail).show()
                requireView().findViewById<View>(R.id.cityAddressDetail).show()

            }
            // Runs after the place and address branches, which hide the title, so a site still
            // shows its title.
            if (it.site != null) {
                requireView().findViewById<TextView>(R.id.stationTitle).text = it.site.name
                requireView().findViewById<View>(R.id.stationTitle).show()
            }
            if (it.distanceKm != null) {
                // For example, 3.456 becomes "3.5 KM"; String.format uses the default locale, so
                // the decimal separator may be a comma.
                requireView().findViewById<TextView>(R.id.distanceTextView).text = String.format("%.1f KM", it.distanceKm.toDouble())
                requireView().findViewById<View>(R.id.distanceTextView).show()
                requireView().findViewById<View>(R.id.distanceImage).show()
            }

        }
    }

    private fun displayAddress(address: List<Address>) {
        // Only the first result is used. An empty list leaves the previous text in place.
        if (!address.isNullOrEmpty()) {
            val ad: Address = address[0]
            // Keeps the text before the first comma of the first address line.
            val streetLabel = ad.getAddressLine(0).split(',').firstOrNull()
            val postalCode = ad.postalCode
            val city = ad.locality

            requireView().findViewById<TextView>(R.id.streetAddressDetail).text =
                streetLabel ?: ""
            // A missing postal code or city becomes an empty string, leaving a stray space.
            requireView().findViewById<TextView>(R.id.cityAddressDetail).text =
                "${postalCode ?: ""} ${city ?: ""}"
        }
    }

    private fun displayAddressFromComponents(components: List<AddressComponent>) {
        // Each part comes from the first component whose types include the matching constant. A
        // part with no match becomes "".
        val streetNumber = components.firstOrNull{ it.types.contains(STREET_NUMBER_COMPONENT) }?.name ?: ""
        val streetLabel = components.firstOrNull{ it.types.contains(ROUTE_COMPONENT) }?.name ?: ""
        val postalCode = components.firstOrNull{ it.types.contains(POST_CODE_COMPONENT) }?.name ?: ""
        val city = components.firstOrNull{ it.types.contains(CITY_NAME_COMPONENT) }?.name ?: ""

        requireView().findViewById<TextView>(R.id.streetAddressDetail).text =
            "$streetNumber $streetLabel"
        requireView().findViewById<TextView>(R.id.cityAddressDetail).text =
            "$postalCode $city"
    }

    private fun observeBikeTypeChange() {
        viewModel?.bikeType?.observe(viewLifecycleOwner) {
            // Any other value, including null, leaves the current selection unchanged.
            when (it) {
                BikeType.TRADITIONAL -> {
                    requireView().findViewById<ConstraintLayout>(R.id.traditionalBike).isSelected =
                        true
                    requireView().findViewById<ConstraintLayout>(R.id.electricalBike).isSelected =
                        false
                }
                BikeType.ELECTRICAL -> {
                    requireView().findViewById<ConstraintLayout>(R.id.traditionalBike).isSelected =
                        false
                    requireView().findViewById<ConstraintLayout>(R.id.electricalBike).isSelected =
                        true
                }
                else -> {}
            }
        }
    }

    private fun initBikeTypeButtons() {
        // Clicks only report the choice to the view model; the selected look is set by
        // observeBikeTypeChange when the LiveData changes.
        requireView().findViewById<ConstraintLayout>(R.id.traditionalBike).setOnClickListener {
            viewModel?.onBikeTypeChange(BikeType.TRADITIONAL)
        }
        requireView().findViewById<ConstraintLayout>(R.id.electricalBike).setOnClickListener {
            viewModel?.onBikeTypeChange(BikeType.ELECTRICAL)
        }
    }

    /**
     * Created in onActivityCreated and used by getMyLocation for the permission check.
     */
    private var utils: RuntimePermissionUtils? = null

}
