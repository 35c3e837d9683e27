/*
 * Lists the trails of the currently selected site and opens a trail's detail screen when it is
 * tapped. On creation it reads the selected site from Realm. Without one, it restarts the app flow
 * at ActivityChooseRenterInfo. With one, it styles the title, sets up the list, and subscribes to
 * a live Realm query of that site's trails. Each emission either builds the adapter or refreshes
 * it, then toggles the empty-state view.
 */
package fr.talnevan.koboo.fragment

import android.content.Intent
import android.os.Bundle
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.binaryfork.spanny.Spanny
import com.github.salomonbrys.kodein.instance
import com.squareup.picasso.Picasso
import fr.talnevan.koboo.R
import fr.talnevan.koboo.activity.ActivityChooseRenterInfo
import fr.talnevan.koboo.activity.ActivityDiscoverDetail
import fr.talnevan.koboo.adapter.AdapterDiscover
import fr.talnevan.koboo.adapter.OnItemClickListener
import fr.talnevan.koboo.model.Site
import fr.talnevan.koboo.model.openexplore.Trail
import fr.velnerel.kotlintools.ext.getColorCompat
import fr.velnerel.kotlintools.ext.getDrawableCompat
import fr.velnerel.kotlintools.ext.gone
import fr.velnerel.kotlintools.ext.show
import timber.log.Timber

/**
 * The fragment is its own item click listener and is passed to AdapterDiscover as such.
 */
class FragmentDiscover : AbstractFragment(), OnItemClickListener<Trail> {

    // region VARIABLES
    val picasso: Picasso by kodeinInjector.instance<Picasso>()
    // endregion

    // region VARIABLES
    val url: String by kodeinInjector.instance<String>("openExploreUrl")
    // endregion

    // region METHODS
    override fun getLayoutId(): Int = R.layout.fragment_discover

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The selected site decides the whole path below, so it is read before any view is set up.
        val selectedSite = Site.getSelectedSite(requireContext(), realm!!)
        if (selectedSite != null) {
            // The title is the localized prefix, a space, and the site name coloured with
            // koboo_primary.
            view?.findViewById<TextView>(R.id.textViewDiscoverTitle)?.text = Spanny(getString(R.string.trails_in_title))
                .append(" ")
                .append(selectedSite.name, ForegroundColorSpan(requireContext().getColorCompat(R.color.koboo_primary)))
            view?.findViewById<RecyclerView>(R.id.recyclerView)?.layoutManager = LinearLayoutManager(context)
            view?.findViewById<RecyclerView>(R.id.recyclerView)?.addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL).apply {
                setDrawable(context?.getDrawableCompat(R.drawable.separator)!!)
            })

            // Realm flowables emit the current results and again on each change. Trails are
            // matched by their type's name equalling the site name and ordered by uid. The
            // subscription is kept in oneTimeDisposable.
            oneTimeDisposable.add(
                realm!!.where(Trail::class.java).equalTo("type.name", selectedSite.name).findAll().sort("uid").asFlowable().subscribe { results ->
                    if (view?.findViewById<RecyclerView>(R.id.recyclerView)?.adapter == null) {
                        view?.findViewById<RecyclerView>(R.id.recyclerView)?.adapter = AdapterDiscover(requireContext(), results!!, picasso, url, this)
                    } else {
                        view?.findViewById<RecyclerView>(R.id.recyclerView)?.adapter!!.notifyDataSetChanged()
                    }
                    // For example, a site with 3 trails hides the empty layout. A site with 0
                    // trails shows it, with the site name in the message.
                    if (results.size > 0) {
                        view?.findViewById<View>(R.id.linearLayoutEmpty)?.gone()
                    } else {
                        view?.findViewById<View>(R.id.linearLayoutEmpty)?.show()
                        view?.findViewById<TextView>(R.id.textViewEmptyTrails)?.text = getString(R.string.trails_no_trail_format, selectedSite.name)
                    }
                }
            )

        } else {
            val intent = Intent(context, ActivityChooseRenterInfo::class.java)
            // NEW_TASK together with CLEAR_TASK clears the current task before the chooser starts,
            // so back does not return to this screen.
            intent.flags = (Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            startActivity(intent)
        }
    }

    // endregion

    // region Interface
    override fun onItemClick(item: Trail) {
        Timber.d("clicked trail ${item.name}")
        // Only the trail's uid is handed on. ActivityDiscoverDetail builds its own intent from it.
        startActivity(ActivityDiscoverDetail.getIntent(requireContext(), item.uid))
    }
    // endregion
}
