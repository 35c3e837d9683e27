/*
 * Binds live Realm Trail results into item_discover rows, with a clickable row for each trail that
 * goes to the optional listener. Each row shows the trail name, the first media image loaded by
 * Picasso from the url prefix, and a distance and duration subtitle. Passing true to
 * RealmRecyclerViewAdapter turns on auto-update, so the list refreshes on its own when the Realm
 * results change.
 */
package fr.talnevan.koboo.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.squareup.picasso.Picasso

import fr.talnevan.koboo.R
import fr.talnevan.koboo.ext.getForId
import fr.talnevan.koboo.ext.getforLang
import fr.talnevan.koboo.model.openexplore.Trail
import fr.velnerel.kotlintools.ext.getDrawableCompat

import io.realm.RealmRecyclerViewAdapter
import io.realm.RealmResults

import kotlinx.android.synthetic.main.item_discover.view.*

class AdapterDiscover(
    val context: Context,
    realmResult: RealmResults<Trail>,
    val picasso: Picasso,
    val url: String,
    val listener: OnItemClickListener<Trail>? = null
) : RealmRecyclerViewAdapter<Trail, AdapterDiscover.DiscoverViewHolder>(realmResult, true) {

    override fun onBindViewHolder(holder: DiscoverViewHolder, position: Int) {
        // getItem can return null, and then nothing in the row is rebound.
        val item = getItem(position)

        if (item != null) {
            // Inside with(itemView), the adapter's context is referenced explicitly
            val adapterContext = this@AdapterDiscover.context
            with(holder.itemView) {
                textViewTitle.text = item.name
                // Only the first media entry is used, and its media_link is appended to the url
                // prefix to form the image address.
                item.medias.getOrNull(0)?.let {
                    picasso.load(url + it.media_link)
                        .placeholder(adapterContext.getDrawableCompat(R.drawable.placeholder)!!)
                        .into(imageViewTrail)
                }

                // A distance of 0 or less sets an empty subtitle, which also clears text left over
                // from a recycled row. Duration is added only when a distance is shown.
                if (item.distance > 0) {
                    var subtitle = adapterContext.getString(R.string.distance_format, item.distance)
                    // The duration comes from custom field id 0 of the translation that matches
                    // the lang string resource. If either one is missing, the subtitle stays
                    // distance only.
                    item.translated_trails.getforLang(adapterContext.getString(R.string.lang))?.custom_fields?.getForId(0)?.let {
                        subtitle += " " + adapterContext.getString(R.string.trails_duration_format, it.value) + " min"
                    }

                    textViewSubtitle.text = subtitle

                } else {
                    textViewSubtitle.text = ""
                }

                setOnClickListener {
                    listener?.onItemClick(item)
                }
            }
        }
    }

    // The view is inflated with no parent, so the XML root's layout params are dropped and the
    // RecyclerView's layout manager supplies defaults.
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DiscoverViewHolder {
        return DiscoverViewHolder(
            View.inflate(parent.context, R.layout.item_discover, null)
        )
    }

    class DiscoverViewHolder(view: View) : RecyclerView.ViewHolder(view)
}
