/*
 * Puts the subclass's fragment into R.id.container_framelayout of the container_toolbar layout
 * when the activity is first created.
 */
package fr.talnevan.koboo.activity

import android.os.Bundle
import androidx.fragment.app.Fragment
import fr.talnevan.koboo.R

/**
 * Activity that shows one fragment, given the intent's extras as its arguments.
 */
abstract class AbstractActivityFragment : AbstractActivity() {

    /**
     * Null shows no fragment.
     */
    abstract fun getDefaultFragment(): Fragment?

    override fun getLayoutId(): Int = R.layout.container_toolbar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only on a fresh start: after recreation the FragmentManager restores the fragment
        // itself, and adding it again would stack a second one.
        if (savedInstanceState == null) {
            getDefaultFragment()?.let { fragment ->
                if (fragment.arguments == null) {
                    fragment.arguments = intent.extras
                }
                supportFragmentManager.beginTransaction().replace(R.id.container_framelayout, fragment).commit()
            }
        }
    }
}
