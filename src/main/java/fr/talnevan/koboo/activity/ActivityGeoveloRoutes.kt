package fr.talnevan.koboo.activity

import androidx.fragment.app.Fragment
import fr.talnevan.koboo.fragment.FragmentGeoVeloRoutes

/**
 * Hosts the GeoVelo routes; the intent's ROUTE_REQUEST_EXTRA reaches the fragment as an argument.
 */
class ActivityGeoveloRoutes : AbstractActivityFragment() {

    /**
     * The fragment has no arguments of its own, so it receives the intent's extras.
     */
    override fun getDefaultFragment(): Fragment = FragmentGeoVeloRoutes()

    override fun getShowHomeAsUp() = true
}
