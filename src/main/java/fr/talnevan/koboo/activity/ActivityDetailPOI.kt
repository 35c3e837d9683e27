package fr.talnevan.koboo.activity

import androidx.fragment.app.Fragment
import fr.talnevan.koboo.fragment.FragmentDetailPOI

/**
 * Hosts a point of interest's detail; the intent's KEY_POINT_UID reaches the fragment as an argument.
 */
class ActivityDetailPOI : AbstractActivityFragment() {

    /**
     * The fragment has no arguments of its own, so it receives the intent's extras.
     */
    override fun getDefaultFragment(): Fragment = FragmentDetailPOI()

    override fun getShowHomeAsUp() = true
}
