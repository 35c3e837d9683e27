/*
 * Overwrites each request's User-Agent with one built from the ASCII form of the app name, the
 * build constants, the Android SDK level and OkHttp's own agent string.
 */
package fr.talnevan.koboo.injection

import android.content.Context
import android.os.Build
import com.github.salomonbrys.kodein.bindings.NoArgBindingKodein
import com.github.salomonbrys.kodein.instance
import fr.talnevan.koboo.BuildConfig
import fr.talnevan.koboo.R
import java.text.Normalizer
import okhttp3.Interceptor
import okhttp3.internal.Version

object UserAgentInterceptor : DIProvider<Interceptor> {
    override fun invoke(provider: NoArgBindingKodein) = Interceptor {
        // NFD splits an accented letter into its base letter plus a combining mark, so é becomes e
        // followed by U+0301 and the strip below keeps the e.
        var userAgent: String = Normalizer.normalize(provider.instance<Context>().getString(R.string.app_name), Normalizer.Form.NFD)
        // Strip accents and other non-ASCII characters from the app name
        val pattern = "[^\\p{ASCII}]".toRegex()
        userAgent = userAgent.replace(pattern, "")

        val newUserAgent = "$userAgent/${BuildConfig.VERSION_NAME} (${BuildConfig.APPLICATION_ID}; build:${BuildConfig.VERSION_CODE}; Android ${Build.VERSION.SDK_INT}) ${Version.userAgent()}"
        // header() replaces any existing User-Agent instead of adding a second one.
        it.proceed(it.request().newBuilder()
                .header("User-Agent", newUserAgent)
                .build())
    }
}
