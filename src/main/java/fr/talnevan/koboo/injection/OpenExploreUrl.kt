/*
 * Reads the OpenExplore base URL from the openexplore_url string resource through the container's
 * Context, on each invocation.
 */
package fr.talnevan.koboo.injection

import android.content.Context
import com.github.salomonbrys.kodein.bindings.NoArgBindingKodein
import com.github.salomonbrys.kodein.instance
import fr.talnevan.koboo.R

object OpenExploreUrl : DIProvider<String> {
    override fun invoke(kodein: NoArgBindingKodein) = kodein.instance<Context>().getString(R.string.openexplore_url)
}
