/*
 * Drives a rating notification for a rent from a receiver that both builds the notification's
 * buttons and handles taps on them. A tap on the bad, neutral or good button comes back here
 * without reply text. The notification is then re-posted under the same id, with that opinion's
 * icon filled and the opinion carried into the reply action. Typed reply text swaps in a short
 * thank-you notification and posts the comment with the chosen opinion. The shared message is the
 * body text of each rating notification and is cleared once feedback is handled.
 */
package fr.talnevan.koboo.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.widget.RemoteViews

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.RemoteInput

import com.github.salomonbrys.kodein.android.appKodein
import com.github.salomonbrys.kodein.instance

import fr.talnevan.koboo.R
import fr.talnevan.koboo.activity.ActivityMain
import fr.talnevan.koboo.model.Opinion
import fr.talnevan.koboo.model.UserFeedbackWS
import fr.talnevan.koboo.rest.KobooApiLogged
import fr.velnerel.rxtools.ext.fromIOToMain

import timber.log.Timber

class NotificationReceiver : BroadcastReceiver() {


    companion object {
        /**
         * Shared by every receiver instance. It is read as the rating notification's text, empty
         * when null, and reset to null by sendFeedback whether or not anything was posted.
         */
        var message: String? = null
        /**
         * Channel used by both the rating and thank-you notifications, created with low
         * importance.
         */
        private const val channel_id = "kobooff_muted"
    }

    /**
     * Key under which the reply action stores typed text; onReceive reads results under the same
     * key, so both must match.
     */
    private val KEY_TEXT_REPLY = "key_text_reply"


    override fun onReceive(context: Context, intent: Intent) {
        val remoteInput = RemoteInput.getResultsFromIntent(intent)
        val idRent = intent.getStringExtra("rent_id")
        // Text is present only when the broadcast came from the reply action's inline input; a
        // button tap leaves no remote input results, so this is null.
        val comment = remoteInput?.getString(KEY_TEXT_REPLY)
        val selectedOpinion = Opinion.getFrom(intent.getStringExtra("opinion"))


        // No reply text means a rating button was tapped, so the rating notification is re-posted
        // with that opinion highlighted.
        if (comment == null) {
            sendCustomNotif(context, idRent, selectedOpinion, message ?: "", false)
        } else {
            // The thank-you notification shares the rent-based id, so it replaces the rating
            // notification before the comment is posted.
            sendCustomNotif(context, idRent, null, message ?: "", true)
            Timber.d("Before send feedback: $idRent, $comment, $context")
            sendFeedback(idRent, comment, context, selectedOpinion)
        }
    }

    @Suppress("DEPRECATION")
    private fun sendCustomNotif(context: Context, rentId: String?, selectedOpinion: Opinion?, message: String, isSent: Boolean) {
        val notificationManager = NotificationManagerCompat.from(context)

        // Channels exist only from Android O; re-creating an existing channel with the same values
        // changes nothing, so this runs on every post.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(NotificationChannel(channel_id, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW))
        }

        val builder = NotificationCompat.Builder(context, channel_id)

        // Thank-you notification, removed automatically after 2000 ms.
        if (isSent) {
            builder.setPriority(NotificationCompat.PRIORITY_MAX)
                .setContentTitle(context.getString(R.string.app_name))
                .setSmallIcon(R.mipmap.ic_notif)
                .setContentText(context.getText(R.string.payment_success_thanks))
                .setTimeoutAfter(2000)

            val notification = builder.build()
            // The id is the rent id's hash, 0 when the id is null, the same id the rating
            // notification uses, so this one replaces it.
            notificationManager.notify(rentId.hashCode(), notification)

        } else {
            val notificationLayout = RemoteViews(context.packageName, R.layout.notification_layout).apply {
                setTextViewText(fr.velnerel.rxtools.R.id.message, message)

                // Only the chosen opinion's button gets its filled drawable; a null opinion leaves
                // all three unfilled.
                when (selectedOpinion) {
                    Opinion.BAD -> setImageViewResource(R.id.button_rate_bad, selectedOpinion.mFillDrawableId)
                    Opinion.NEUTRAL -> setImageViewResource(R.id.button_rate_neutral, selectedOpinion.mFillDrawableId)
                    Opinion.GOOD -> setImageViewResource(R.id.button_rate_good, selectedOpinion.mFillDrawableId)
                    else -> {}
                }

                // Request codes 4 * hash + 1, 2 and 3 keep the three PendingIntents distinct, and
                // the rent id's hash keeps each rent's apart; with equal codes and
                // FLAG_UPDATE_CURRENT the intents would differ only in extras and share one
                // PendingIntent, so every button would send the same opinion and rent.
                setOnClickPendingIntent(
                    R.id.button_rate_bad,
                    PendingIntent.getBroadcast(
                        context, 4 * rentId.hashCode() + 1, Intent(context, NotificationReceiver::class.java).putExtra("rent_id", rentId).putExtra("opinion", Opinion.BAD.id), PendingIntent.FLAG_UPDATE_CURRENT
                    )
                )

                setOnClickPendingIntent(
                    R.id.button_rate_neutral,
                    PendingIntent.getBroadcast(
                        context, 4 * rentId.hashCode() + 2, Intent(context, NotificationReceiver::class.java).putExtra("rent_id", rentId).putExtra("opinion", Opinion.NEUTRAL.id), PendingIntent.FLAG_UPDATE_CURRENT
                    )
                )

                setOnClickPendingIntent(
                    R.id.button_rate_good,
                    PendingIntent.getBroadcast(
                        context, 4 * rentId.hashCode() + 3, Intent(context, NotificationReceiver::class.java).putExtra("rent_id", rentId).putExtra("opinion", Opinion.GOOD.id), PendingIntent.FLAG_UPDATE_CURRENT
                    )
                )
            }

            val label = context.getString(R.string.rating_add_comments)
            val remoteInput: RemoteInput = RemoteInput.Builder(KEY_TEXT_REPLY)
                .setLabel(label)
                .build()

            // Request code 4 * hash is the fourth slot beside the buttons' +1 to +3; for a hash of
            // 10 the codes are 40, 41, 42 and 43. The intent carries the currently selected
            // opinion, which becomes the opinion sent with the comment.
            val replyAction =
                NotificationCompat.Action.Builder(
                    R.mipmap.ic_notif, label,
                    PendingIntent.getBroadcast(context, 4 * rentId.hashCode(), Intent(context, NotificationReceiver::class.java).putExtra("rent_id", rentId).putExtra("opinion", selectedOpinion?.id), PendingIntent.FLAG_UPDATE_CURRENT)
                )
                    .addRemoteInput(remoteInput)
                    .build()

            // Tapping the body opens ActivityMain on the my-rent menu with the rent id and
            // selected opinion as extras. Activity and broadcast PendingIntents are kept apart by
            // type, so reusing the bare hash here does not clash with the reply action.
            val resultPendingIntent: PendingIntent = PendingIntent.getActivity(
                context.applicationContext,
                rentId.hashCode(),
                ActivityMain.getIntent(context.applicationContext, R.id.menu_my_rent)
                    .putExtra("ARG_ID_RENT_TO_RATE", rentId).putExtra("ARG_OPINION", selectedOpinion?.id),
                PendingIntent.FLAG_UPDATE_CURRENT
            )

            builder.setPriority(NotificationCompat.PRIORITY_MAX)
                .setContentTitle(context.getString(R.string.app_name))
                .setSmallIcon(R.mipmap.ic_notif)
                .setContentText(message)
                .setContentIntent(resultPendingIntent)
                .setCustomBigContentView(notificationLayout)
                .setStyle(NotificationCompat.DecoratedCustomViewStyle())
                .addAction(replyAction)
                .setAutoCancel(true)

            val notification = builder.build()
            notificationManager.notify(rentId.hashCode(), notification)

        }

    }


    private fun sendFeedback(idRent: String?, comment: String, context: Context, selectedOpinion: Opinion?) {
        // Looks up the logged-in API client from the application's Kodein container.
        val kobooApiLogged: KobooApiLogged = context.applicationContext.appKodein().instance()

        // Feedback is posted only when both rent id and opinion are present; a comment without a
        // chosen opinion is dropped.
        idRent?.also { rentId ->
            selectedOpinion?.also { opinion ->
                kobooApiLogged.postFeedBack(rentId, UserFeedbackWS(opinion.id, comment))
                    .fromIOToMain()
                    .subscribe({
                        Timber.d("PostFeedback Sent")
                    }, {
                        Timber.e(it)
                    })
            }
        }
        // Cleared even when nothing was posted, so the next rating notification has empty text
        // unless the message is set again.
        message = null
    }
}
