/*
 * Sets up process-wide services when the app starts. The Kodein container is built lazily on first
 * access from the application context plus the imported modules. onCreate installs a
 * crash-reporting Timber tree, a global RxJava error handler, Reprint, the Places SDK and Realm's
 * default configuration. Subclasses can adjust Realm through initRealm, after which schema version
 * 3 is applied.
 */
package fr.talnevan.koboo

import android.content.Context
import androidx.multidex.MultiDexApplication
import com.github.ajalt.reprint.core.Reprint
import com.github.salomonbrys.kodein.Kodein
import com.github.salomonbrys.kodein.KodeinAware
import com.github.salomonbrys.kodein.bind
import com.github.salomonbrys.kodein.lazy
import com.github.salomonbrys.kodein.singleton
import com.google.android.libraries.places.api.Places
import fr.talnevan.koboo.injection.Modules
import fr.talnevan.koboo.log.CrashReportingTree
import io.reactivex.plugins.RxJavaPlugins
import io.realm.Realm
import io.realm.RealmConfiguration
import java.util.Locale
import timber.log.Timber

/**
 * Base application.
 */
abstract class ApplicationKoboo : MultiDexApplication(), KodeinAware {

    /**
     * Kodein components.
     */
    override val kodein: Kodein by Kodein.lazy {
        // Binding Context as a singleton lets the imported modules inject the application context.
        bind<Context>() with singleton { applicationContext }
        import(Modules.configModule)
        import(Modules.eventModule)
        import(Modules.restModule)
        import(Modules.serviceModule)
        import(Modules.jobModule)
        import(Modules.authFirebase)
        import(Modules.viewModelModule)
    }

    override fun onCreate() {
        super.onCreate()
        Timber.plant(CrashReportingTree())
        // RxJava errors that reach no subscriber are logged through Timber.
        RxJavaPlugins.setErrorHandler { throwable -> Timber.e(throwable) }
        Reprint.initialize(applicationContext)

        // Init places
        if (!Places.isInitialized()) {
            // The guard prevents initializing Places twice, and results are localized to France.
            Places.initialize(
                applicationContext,
                getString(R.string.google_api_key),
                Locale.FRANCE
            )
        }

        // Init realm
        Realm.init(this)
        // Realm.init must run before this default configuration is built and set.
        Realm.setDefaultConfiguration(
            initRealm(RealmConfiguration.Builder())
                .schemaVersion(3)
                .build()
        )
    }

    /**
     * By default the stored database is deleted when a migration would be needed, so local data is
     * lost whenever the schema changes.
     */
    open fun initRealm(builder: RealmConfiguration.Builder): RealmConfiguration.Builder =
        builder.deleteRealmIfMigrationNeeded()
}
