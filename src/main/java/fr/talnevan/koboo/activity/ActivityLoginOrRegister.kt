package fr.talnevan.koboo.activity

import androidx.fragment.app.Fragment
import fr.talnevan.koboo.R
import fr.talnevan.koboo.fragment.FragmentLogin
import fr.talnevan.koboo.fragment.FragmentLoginOrRegister
import fr.talnevan.koboo.fragment.FragmentRegister

/**
 * Started for a result: the login and register screens set RESULT_OK and finish once the user is
 * logged in; back from them returns to the choice.
 */
class ActivityLoginOrRegister : AbstractActivityFragment() {

    override fun getShowHomeAsUp(): Boolean = true

    /**
     * The choice screen is not on the back stack, so back from it ends the activity.
     */
    override fun getDefaultFragment(): Fragment {
        return FragmentLoginOrRegister()
    }

    fun showLogin() {
        show(FragmentLogin())
    }

    fun showRegister() {
        show(FragmentRegister())
    }

    /**
     * The back stack entry makes back return to the choice screen instead of finishing.
     */
    private fun show(fragment: Fragment) {
        supportFragmentManager.beginTransaction()
            .replace(R.id.container_framelayout, fragment)
            .addToBackStack(null)
            .commit()
    }
}
