/*
 * Builds a fresh OkHttpCookieJar on each invocation, taking no dependencies from the container.
 */
package fr.talnevan.koboo.injection

import com.github.salomonbrys.kodein.bindings.NoArgBindingKodein
import fr.talnevan.koboo.rest.OkHttpCookieJar

object CookieJarProvider : DIProvider<OkHttpCookieJar> {
    override fun invoke(singleton: NoArgBindingKodein) = OkHttpCookieJar()
}
