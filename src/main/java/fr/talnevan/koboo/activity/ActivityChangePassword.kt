/*
 * Hosts FragmentChangePassword in a toolbar-less container and plays a slide-up animation when the
 * activity leaves.
 */
package fr.talnevan.koboo.activity

import androidx.fragment.app.Fragment
import fr.talnevan.koboo.R
import fr.talnevan.koboo.fragment.FragmentChangePassword

class ActivityChangePassword : AbstractActivityFragment() {

    override fun getLayoutId() = R.layout.container_no_toolbar

    override fun getDefaultFragment(): Fragment {
        return FragmentChangePassword()
    }

    override fun onPause() {
        super.onPause()
        // Only on finish, so pausing under another screen keeps the default transition.
        if (isFinishing) {
            overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up)
        }
    }
}
