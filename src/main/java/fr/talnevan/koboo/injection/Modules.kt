/*
 * Groups the app's Kodein bindings into modules that a container can import together. Singleton
 * bindings build their object once, on first request, and then share it. Several of them call
 * instance<Context>(), so the importing container must also bind a Context. The ViewModelFactory
 * binding pulls the three API clients from the same container, so the module binding them has to
 * be imported as well.
 */
package fr.talnevan.koboo.injection

import android.content.Context
import com.birbit.android.jobqueue.JobManager
import com.birbit.android.jobqueue.config.Configuration
import com.github.salomonbrys.kodein.Kodein
import com.github.salomonbrys.kodein.bind
import com.github.salomonbrys.kodein.instance
import com.github.salomonbrys.kodein.singleton
import com.github.salomonbrys.kodein.provider
import com.google.firebase.auth.FirebaseAuth
import com.squareup.picasso.Picasso
import fr.talnevan.koboo.R
import fr.talnevan.koboo.event.EventDialogCancelRent
import fr.talnevan.koboo.event.EventDialogEnablePasscode
import fr.talnevan.koboo.event.EventDialogForgottenPassword
import fr.talnevan.koboo.event.EventLogin
import fr.talnevan.koboo.rest.GeoVeloApi
import fr.talnevan.koboo.rest.KobooApi
import fr.talnevan.koboo.rest.KobooApiLogged

/**
 * Injection module init class.
 *
 */
object Modules {

    val restModule = Kodein.Module(init = restModuleInit)

    val viewModelModule = Kodein.Module(init = viewModelModuleInit)

    val configModule = Kodein.Module(init = {
        bind<String>(tag = "stripetoken") with singleton {
            // Tagged so it can't clash with other String bindings; callers must request it with
            // the same "stripetoken" tag.
            instance<Context>().getString(R.string.stripe_token)
        }
    })

    val eventModule = Kodein.Module(init = {
        bind<EventLogin>() with singleton {
            EventLogin()
        }
        bind<EventDialogForgottenPassword>() with singleton {
            EventDialogForgottenPassword()
        }
        bind<EventDialogEnablePasscode>() with singleton {
            EventDialogEnablePasscode()
        }
        bind<EventDialogCancelRent>() with singleton {
            EventDialogCancelRent()
        }
    })

    val authFirebase = Kodein.Module(init = {
        bind<FirebaseAuth>() with singleton {
            FirebaseAuth.getInstance()
        }
    })

    val jobModule = Kodein.Module(init = {
        bind<JobManager>() with singleton {
            // The job manager uses the default configuration built from the Context.
            JobManager(Configuration.Builder(instance<Context>()).build())
        }
    })

    val serviceModule = Kodein.Module(init = serviceModuleInit)
}

/**
 * Declared as a top-level builder lambda so that Modules can pass it to Kodein.Module.
 */
val serviceModuleInit: Kodein.Builder.() -> Unit = {
    bind<Picasso>() with singleton {
        Picasso.Builder(instance<Context>()).build()
    }
}

val viewModelModuleInit: Kodein.Builder.() -> Unit = {
    bind<ViewModelFactory>() with provider {
        ViewModelFactory(
            instance<GeoVeloApi>(),
            instance<KobooApi>(),
            instance<KobooApiLogged>()
        )
    }
}
