/*
 * Shows FragmentPassword alone, in a layout without a toolbar, and closes with a slide-up
 * animation.
 */
package fr.talnevan.koboo.activity

import androidx.fragment.app.Fragment
import fr.talnevan.koboo.R
import fr.talnevan.koboo.fragment.FragmentPassword

class ActivityPassword : AbstractActivityFragment() {

    override fun getLayoutId() = R.layout.container_no_toolbar

    override fun getDefaultFragment(): Fragment {
        return FragmentPassword()
    }

    /**
     * Set in onPause, which runs as the activity finishes, so the override applies to this exit.
     */
    override fun onPause() {
        super.onPause()
        // Same slide-up transition as ActivityChangePassword, only when really closing.
        if (isFinishing) {
            overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up)
        }
    }
}
