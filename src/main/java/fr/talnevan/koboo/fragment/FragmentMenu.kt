/*
 * Builds a menu of six text entries. Four open ActivityWeb with a URL string resource and a title
 * string resource, while settings and profile are shown as fragments inside ActivityMain under a
 * title. Listeners are attached in onActivityCreated, when the view already exists, so requireView
 * does not throw.
 */
package fr.talnevan.koboo.fragment

import android.os.Bundle
import android.widget.TextView
import fr.talnevan.koboo.R
import fr.talnevan.koboo.activity.ActivityMain
import fr.talnevan.koboo.activity.ActivityWeb

class FragmentMenu : AbstractFragmentLogged() {

    override fun getLayoutId() = R.layout.fragment_menu

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        requireView().findViewById<TextView>(R.id.textViewConcept).setOnClickListener {
            // The URL and the title are passed as string resource ids, not as resolved strings.
            startActivity(ActivityWeb.getIntent(requireContext(), R.string.webview_url_concept, R.string.menu_concept))
        }

        requireView().findViewById<TextView>(R.id.textViewPrices).setOnClickListener {
            startActivity(ActivityWeb.getIntent(requireContext(), R.string.webview_url_tarifs, R.string.menu_prices))
        }

        requireView().findViewById<TextView>(R.id.textViewSettings).setOnClickListener {
            (activity as ActivityMain).showFragmentWithTitle(FragmentSettings(), getString(R.string.settings_title))
        }

        requireView().findViewById<TextView>(R.id.textViewHelp).setOnClickListener {
            startActivity(ActivityWeb.getIntent(requireContext(), R.string.webview_url_help, R.string.menu_help))
        }

        requireView().findViewById<TextView>(R.id.textViewCGU).setOnClickListener {
            startActivity(ActivityWeb.getIntent(requireContext(), R.string.webview_url_cgu, R.string.menu_cgu))
        }

        requireView().findViewById<TextView>(R.id.textViewProfile).setOnClickListener {
            (activity as ActivityMain).showFragmentWithTitle(FragmentProfile(), getString(R.string.menu_profile))
        }
    }
}
