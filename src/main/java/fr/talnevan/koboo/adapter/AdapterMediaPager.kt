/*
 * Feeds a ViewPager with one ImageView per media item and loads each image with Picasso from url
 * joined to the item's media_link, with a placeholder shown meanwhile. instantiateItem adds the
 * view to the container and returns that same view as the page key. That is why isViewFromObject
 * compares the two directly and destroyItem casts the key back to remove it.
 */
package fr.talnevan.koboo.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.viewpager.widget.PagerAdapter
import com.squareup.picasso.Picasso
import fr.talnevan.koboo.R
import fr.talnevan.koboo.model.openexplore.Media
import fr.velnerel.kotlintools.ext.getDrawableCompat

class AdapterMediaPager(
    val context: Context,
    val url: String,
    val medias: List<Media>,
    val picasso: Picasso,
    val listener: ((position: Int) -> Unit)? = null
) : PagerAdapter() {

    override fun isViewFromObject(view: View, obj: Any): Boolean {
        return view == (obj as ImageView)
    }

    override fun getCount(): Int {
        return medias.size
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val photoView = LayoutInflater.from(container.context).inflate(R.layout.item_media, container, false) as ImageView
        val media = medias[position]

        picasso
            .load(url + media.media_link)
            .placeholder(context.getDrawableCompat(R.drawable.placeholder)!!)
            .into(photoView)

        // Passes the page position to the optional listener. With no listener, a tap does nothing.
        photoView.setOnClickListener {
            listener?.invoke(position)
        }

        container.addView(photoView)

        return photoView
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(obj as ImageView)
    }
}
