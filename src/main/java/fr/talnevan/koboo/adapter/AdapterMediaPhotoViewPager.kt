/*
 * Feeds a ViewPager with one ImageView per media item, inflated from the item_media_photoview
 * layout. Each image is loaded with Picasso from url plus the item's media_link, with a
 * placeholder shown while it loads. The view added in instantiateItem doubles as the page key, so
 * isViewFromObject compares it directly and destroyItem removes it by casting the key back.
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

class AdapterMediaPhotoViewPager(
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
        val photoView = LayoutInflater.from(container.context).inflate(R.layout.item_media_photoview, container, false) as ImageView
        val media = medias[position]

        // url and media_link are joined without a separator, so url must already end where the
        // link begins.
        picasso
            .load(url + media.media_link)
            .placeholder(context.getDrawableCompat(R.drawable.placeholder)!!)
            .into(photoView)

        photoView.setOnClickListener {
            listener?.invoke(position)
        }

        // ViewPager only displays pages that instantiateItem adds to the container itself.
        container.addView(photoView)

        return photoView
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(obj as ImageView)
    }
}
