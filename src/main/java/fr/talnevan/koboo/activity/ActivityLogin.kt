package fr.talnevan.koboo.activity

import androidx.fragment.app.Fragment
import fr.talnevan.koboo.fragment.FragmentLogin

/**
 * Started for a result: FragmentLogin sets RESULT_OK and finishes once the user is logged in.
 */
class ActivityLogin : AbstractActivityFragment() {

    /**
     * Up acts as back, so the caller gets RESULT_CANCELED unless login set RESULT_OK.
     */
    override fun getShowHomeAsUp(): Boolean = true

    override fun getDefaultFragment(): Fragment {
        return FragmentLogin()
    }
}
