package fr.talnevan.koboo.fragment

import android.content.Intent
import android.os.Bundle
import android.text.style.UnderlineSpan
import android.widget.ImageButton
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import com.binaryfork.spanny.Spanny
import fr.talnevan.koboo.R
import fr.talnevan.koboo.activity.ActivityChooseRenterInfo
import fr.talnevan.koboo.activity.ActivityMain
import fr.talnevan.koboo.model.CustomTypefaceSpan
import fr.talnevan.koboo.model.Site

class FragmentHome : AbstractFragment() {
    override fun getLayoutId(): Int {
        return R.layout.fragment_home
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // A missing drawable leaves the layout's own image on the button, so both lookups are
        // optional.
        val imageRent = getDrawableForName("rent_logo")
        if (imageRent != null) {
            requireView().findViewById<ImageButton>(R.id.buttonValidate).setImageDrawable(imageRent)
        }
        val imageTrail = getDrawableForName("choose_trail_logo")
        if (imageTrail != null) {
            requireView().findViewById<ImageButton>(R.id.buttonDiscover).setImageDrawable(imageTrail)
        }

        requireView().findViewById<ImageButton>(R.id.buttonValidate).setOnClickListener {
            startActivity(ActivityMain.getIntent(requireContext(),  R.id.menu_rent))
        }
        requireView().findViewById<ImageButton>(R.id.buttonDiscover).setOnClickListener {
            startActivity(ActivityMain.getIntent(requireContext(), R.id.menu_discover))
        }

        // Without a selected site, the home screen cannot show anything, so the user is sent to
        // pick one first.
        val site = Site.getSelectedSite(requireContext(), realm!!)
        if (site == null){
            val intent = Intent(context, ActivityChooseRenterInfo::class.java).apply {
                // These flags clear the whole task, so Back cannot return to a home screen that
                // has no site.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            }
            startActivity(intent)
            activity?.finish()
        } else {
            val quicksandRegularTypefaceSpan = CustomTypefaceSpan(ResourcesCompat.getFont(requireContext(), R.font.quicksand_regular))
            val quicksandBoldTypefaceSpan = CustomTypefaceSpan(ResourcesCompat.getFont(requireContext(), R.font.quicksand_bold))
            // The whole sentence uses the regular font, and then the site name inside it is made
            // bold and underlined.
            requireView().findViewById<TextView>(R.id.textViewRenterInfo).text =
                    Spanny(getString(R.string.container_choice_selected_container_format, site.name), quicksandRegularTypefaceSpan)
                            .findAndSpan(site.name) { quicksandBoldTypefaceSpan }
                            .findAndSpan(site.name) { UnderlineSpan() }

            // Changing the site finishes only this activity and keeps the task, unlike the no-site
            // redirect above.
            requireView().findViewById<TextView>(R.id.textViewRenterInfo).setOnClickListener {
                val intent = Intent(context, ActivityChooseRenterInfo::class.java)
                startActivity(intent)
                activity?.finish()
            }
        }


    }
}
