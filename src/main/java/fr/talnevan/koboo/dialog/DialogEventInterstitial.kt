/*
 * Full-screen interstitial that shows one stored Event, looked up by the uid passed to
 * newInstance. onCreate copies the event out of Realm, and onCreateDialog sizes the layout to the
 * screen minus the status bar, loads the first media with Picasso and shows the translated
 * description. Tapping the image opens custom field 1 as a link, and onActivityCreated starts a
 * timer from custom field 2 that dismisses the dialog after that many seconds. Taps outside are
 * ignored, so only the close button or the timer end it.
 */
package fr.talnevan.koboo.dialog

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.Window
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import com.github.salomonbrys.kodein.instance
import com.squareup.picasso.Picasso
import fr.talnevan.koboo.R
import fr.talnevan.koboo.ext.getLang
import fr.talnevan.koboo.ext.getforLang
import fr.talnevan.koboo.model.openexplore.Event
import fr.velnerel.kotlintools.ext.gone
import io.reactivex.Observable
import io.realm.Realm
import java.util.concurrent.TimeUnit

class DialogEventInterstitial : AbstractDialog() {

    companion object {
        /**
         * Puts the event uid in the arguments, which onCreate reads back; without it eventId falls
         * back to 0.
         */
        fun newInstance(eventId: Int): DialogEventInterstitial {
            return DialogEventInterstitial().apply {
                arguments = Bundle().apply {
                    putInt("KEY_EVENT_UID", eventId)
                }
            }
        }
    }

    private val url: String by kodeinInjector.instance("openExploreUrl")
    private var event: Event? = null

    private var mImageView: ImageView? = null
    private var mImageButtonClose: ImageButton? = null

    private var eventId: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        eventId = arguments?.getInt("KEY_EVENT_UID") ?: 0
        val realm = Realm.getDefaultInstance()
        // copyFromRealm detaches the object so it can still be read after use closes the Realm;
        // findFirst()!! throws if no event has this uid.
        event = realm.use { it.copyFromRealm(it.where(Event::class.java).equalTo("uid", eventId).findFirst()!!) }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_event_interstial)

        val frameLayout = dialog.findViewById<FrameLayout>(R.id.frameLayout)
        val displaymetrics = DisplayMetrics()
        activity?.windowManager?.defaultDisplay?.getMetrics(displaymetrics)
        val rectangle = Rect()
        activity?.window?.decorView?.getWindowVisibleDisplayFrame(rectangle)
        // The top of the visible frame is taken as the status bar height, so a 1920 px tall screen
        // with a top of 72 gives a layout 1848 px tall.
        val statusBarHeight = rectangle.top

        frameLayout.layoutParams = FrameLayout.LayoutParams(
            displaymetrics.widthPixels,
            displaymetrics.heightPixels - statusBarHeight
        )

        // A transparent window background lets only the full-screen layout's own content show.
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.setCanceledOnTouchOutside(false)

        mImageView = frameLayout.findViewById(R.id.imageViewAd)
        mImageButtonClose = frameLayout.findViewById(R.id.imageButtonClose)
        mImageButtonClose!!.setOnClickListener { dismissAllowingStateLoss() }

        val event = event!!
        val media = event.medias.firstOrNull()
        val path = url + media?.media_link
        Picasso.get().load(path).into(mImageView)

        // Looks up the description in the device language; a missing translation or blank text
        // hides the TextView instead of leaving it empty.
        val description = event.translated_events.getforLang(requireActivity().getLang())?.description

        if (description.isNullOrBlank()) {
            dialog.findViewById<TextView>(R.id.textViewDescription).gone()
        } else {
            dialog.findViewById<TextView>(R.id.textViewDescription).text = description
        }

        mImageView!!.setOnClickListener {

            // custom field 1 holds the link opened when the image is tapped
            val customField = event.findCustomField(1, requireContext().getLang())

            customField?.let {

                val link = customField.value

                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(link))
                // Opens the link only while the fragment has an activity and some app can handle
                // the URI, so an unhandled link does nothing instead of throwing.
                if ((activity != null) && intent.resolveActivity(requireActivity().packageManager) != null) {
                    startActivity(intent)
                }

            }

        }

        return dialog
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Retaining the instance keeps the loaded event and the running timer across configuration
        // changes.
        retainInstance = true
    }

    override fun onDestroyView() {
        if (dialog != null && retainInstance) {
            // Clearing the dismiss listener stops the teardown of the retained dialog's view on a
            // configuration change from also dismissing the fragment.
            dialog!!.setOnDismissListener(null)
        }
        super.onDestroyView()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // custom field 2 holds the display duration in seconds
        val customField = event!!.findCustomField(2, requireActivity().getLang()) ?: return

        // A value of "5" dismisses the dialog five seconds after the activity is created; a
        // non-numeric value makes toLong throw.
        onCreateSubscriptions.add(Observable.timer(customField.value.toLong(), TimeUnit.SECONDS).subscribe {
            dismissAllowingStateLoss()
        })
    }
}
