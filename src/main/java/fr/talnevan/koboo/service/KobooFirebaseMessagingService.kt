/*
 * Shows app notifications for incoming Firebase push messages and sends refreshed push tokens to
 * the Koboo API. onMessageReceived takes the text from the notification body or the data "message"
 * field, saves any site id, and picks a display path by the data "type". Most types go through
 * sendNotif, which shows a plain notification that opens an activity. Ended rents and books go
 * through sendCustomNotif, which shows a custom view with three rating buttons that broadcast to
 * NotificationReceiver, and also writes the text into NotificationReceiver's shared message field.
 * onNewToken reaches the API through sendRegistrationToServer only while a Firebase user is signed
 * in.
 */
package fr.talnevan.koboo.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.widget.RemoteViews

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.github.salomonbrys.kodein.android.appKodein
import com.github.salomonbrys.kodein.instance
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import fr.talnevan.koboo.R
import fr.talnevan.koboo.activity.ActivityContinueRent
import fr.talnevan.koboo.activity.ActivityMain
import fr.talnevan.koboo.model.Opinion
import fr.talnevan.koboo.rest.KobooApiLogged
import fr.talnevan.koboo.rest.model.PostTokenFirebase
import fr.talnevan.koboo.utils.PreferenceUtils
import fr.velnerel.rxtools.ext.fromIOToMain

import timber.log.Timber

class KobooFirebaseMessagingService : FirebaseMessagingService() {

    companion object {

        /**
         * Both display paths post to this one channel, so the channel name and importance are
         * shared by every notification from this service.
         */
        private const val channel_id = "kobooff"
        private const val key_type = "type"
        private const val key_site_id = "site_id"

        private const val key_message = "message"

        private const val type_end_rent_container = "endContainerRent"
        const val key_rent_id = "rent_id"

        private const val type_24h = "endLocation"
        private const val type_end_book_container = "endBook"

        private const val type_new = "newBike"

        const val key_opinion = "opinion"


    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)

        // Only send the token to our API if the user is logged in
        if (FirebaseAuth.getInstance().currentUser != null) {
            FirebaseInstanceId.getInstance().instanceId.addOnCompleteListener {
                // A failed instance id lookup passes null, which sendRegistrationToServer only
                // logs, so no token is posted.
                sendRegistrationToServer(if (it.isSuccessful) it.result?.token else null)
            }
        }
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)

        // A notification payload body wins over the data "message" field; if neither is set,
        // message is null and the display paths fall back to an empty string.
        val message = if (remoteMessage.notification != null) {
            remoteMessage.notification?.body
        } else {
            remoteMessage.data.get(key_message)
        }

        val type = remoteMessage.data.get(key_type)

        val siteId = remoteMessage.data.get(key_site_id)

        // A missing or blank site_id leaves the stored renter id untouched, so a push without a
        // site does not clear it.
        if (!siteId.isNullOrBlank()) {
            PreferenceUtils.storeRenterInfoID(this, siteId)
        }

        Timber.e("PUSH type=$type  siteId = $siteId")

        // A missing or unknown type shows nothing; the message is only logged below.
        when (type) {
            type_end_rent_container, type_end_book_container -> {
                val rentId = remoteMessage.data.get(key_rent_id)

                Timber.e("PUSH rentId = $rentId")

                val ri = Intent(applicationContext, ActivityMain::class.java).putExtra("KEY_MENU_ID", R.id.menu_my_rent)

                // rentId may be null here; sendCustomNotif still builds the notification, and a
                // null id hashes to 0.
                sendCustomNotif(rentId, message ?: "")
            }
            type_24h -> {
                val rentId = remoteMessage.data.get(key_rent_id)

                Timber.e("PUSH rentId = $rentId")

                val ri = Intent(applicationContext, ActivityContinueRent::class.java)
                ri.putExtra("ARG_ID_SITE", siteId)
                ri.putExtra("ARG_ID_RENT", rentId)

                // The rent id hash is both the PendingIntent request code and the notification id,
                // so a second push for the same rent replaces the first notification instead of
                // stacking.
                val pi = PendingIntent.getActivity(applicationContext, rentId.hashCode(), ri, 0)
                sendNotif(message ?: "", pi, rentId.hashCode())

            }
            type_new -> {

                val ri = Intent(applicationContext, ActivityMain::class.java)
                // Keyed on the site id hash, so new-bike pushes for the same site replace each
                // other; a null site id hashes to 0.
                val pi = PendingIntent.getActivity(applicationContext, siteId.hashCode(), ri, 0)
                sendNotif(message ?: "", pi, siteId.hashCode())
            }
        }
        Timber.e("received push ${remoteMessage.from} ${remoteMessage.messageType} $message")
    }

    /**
     *  Display notification
     */
    private fun sendNotif(message: String, pi: PendingIntent, idNotif: Int) {
        // Unlike sendCustomNotif, this path uses the platform NotificationManager directly.
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Channels exist only from Android O; on older versions the channel id given to the
        // builder is not used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(NotificationChannel(channel_id, getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT))
        }

        val notificationBuilder = NotificationCompat.Builder(this, channel_id)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setTicker(message)
            .setContentTitle(getString(R.string.app_name))
            .setSmallIcon(R.mipmap.ic_notif)
            .setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
            .setAutoCancel(true)
            .setContentText(message)
            .setDefaults(Notification.DEFAULT_ALL)
            .setStyle(NotificationCompat.BigTextStyle().bigText(message))
            .setContentIntent(pi)
        val notification: Notification = notificationBuilder.build()
        // Posting with an id that is already shown replaces that notification.
        notificationManager.notify(idNotif, notification)
    }

    /**
     * Builds the rating notification for a finished rent. The custom layout is set only as the big
     * (expanded) view, while the collapsed view uses the plain title and text.
     */
    private fun sendCustomNotif(rentId: String?, message: String?) {
        val notificationManager = NotificationManagerCompat.from(applicationContext)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(NotificationChannel(channel_id, getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT))
        }

        val smallContentView = RemoteViews(packageName, R.layout.notification_layout)
        smallContentView.setTextViewText(fr.velnerel.rxtools.R.id.message, message)

        // This is a single shared field, so each new rating notification overwrites the text
        // stored by the previous one.
        NotificationReceiver.message = message

        // The request codes come from the rent id (4 * hash + 1, 2 or 3, as in the receiver), so
        // each rent's rating notification keeps its own broadcasts; FLAG_UPDATE_CURRENT only
        // refreshes those of the same rent.
        smallContentView.setOnClickPendingIntent(R.id.button_rate_bad, PendingIntent.getBroadcast(
            this,
            4 * rentId.hashCode() + 1,
            Intent(this, NotificationReceiver::class.java)
                .putExtra(key_opinion, Opinion.BAD.id)
                .putExtra(key_rent_id, rentId),
            PendingIntent.FLAG_UPDATE_CURRENT))

        smallContentView.setOnClickPendingIntent(R.id.button_rate_neutral, PendingIntent.getBroadcast(
            this,
            4 * rentId.hashCode() + 2,
            Intent(this, NotificationReceiver::class.java)
                .putExtra(key_opinion, Opinion.NEUTRAL.id)
                .putExtra(key_rent_id, rentId),
            PendingIntent.FLAG_UPDATE_CURRENT))

        smallContentView.setOnClickPendingIntent(R.id.button_rate_good, PendingIntent.getBroadcast(
            this,
            4 * rentId.hashCode() + 3,
            Intent(this, NotificationReceiver::class.java)
                .putExtra(key_opinion, Opinion.GOOD.id)
                .putExtra(key_rent_id, rentId),
            PendingIntent.FLAG_UPDATE_CURRENT))

        // Tapping the body, outside the buttons, opens the main screen on the my-rent menu and
        // passes the rent to rate.
        val openActivityIntent = ActivityMain.getIntent(applicationContext, R.id.menu_my_rent)
        openActivityIntent.putExtra("ARG_ID_RENT_TO_RATE", rentId)

        // This activity PendingIntent uses the plain hash, which never collides with the broadcast
        // codes; activity and broadcast intents are kept apart anyway.
        val pi = PendingIntent.getActivity(applicationContext, rentId.hashCode(), openActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT)

        val notificationBuilder = NotificationCompat.Builder(this, channel_id)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setContentTitle(getString(R.string.app_name))
            .setSmallIcon(R.mipmap.ic_notif)
            .setContentText(message)
            .setCustomBigContentView(smallContentView)
            .setStyle(NotificationCompat.DecoratedCustomViewStyle())
            .setAutoCancel(true)
            .setContentIntent(pi)

        val notification: Notification = notificationBuilder.build()
        // The id is the same rent hash used by the 24h path, so a rating notification replaces an
        // earlier end-of-location notification for the same rent.
        notificationManager.notify(rentId.hashCode(), notification)
    }

    /**
     *  Send user's FireBase token to our API
     */
    private fun sendRegistrationToServer(refreshedToken: String?) {
        // A null or blank token is only logged and nothing is sent.
        if (refreshedToken.isNullOrBlank()) {
            Timber.e("fcm token null or blank")
        } else {
            val kobooApiLogged: KobooApiLogged = applicationContext.appKodein().instance()
            // Sign-in is checked again through the injected FirebaseAuth, so a user who signed out
            // after onNewToken ran gets no post.
            if (applicationContext.appKodein().instance<FirebaseAuth>().currentUser != null) {
                FirebaseInstanceId.getInstance().instanceId.addOnCompleteListener {
                    // The post runs on the IO scheduler with the result observed on the main
                    // thread; a failure is only logged and is not retried. A failed lookup here
                    // leaves the token already read.
                    kobooApiLogged.postPushToken(PostTokenFirebase(if (it.isSuccessful) it.result?.token else refreshedToken))
                        .fromIOToMain()
                        .subscribe({
                            Timber.d("Push token sent")
                        }, {
                            Timber.e(it)
                        })
                }
            }
        }
    }
}
