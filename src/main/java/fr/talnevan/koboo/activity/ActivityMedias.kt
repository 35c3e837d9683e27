/*
 * Resolves each uid from the intent against the Realm Media table and hands the medias found to
 * AdapterMediaPhotoViewPager with the injected base URL and Picasso.
 */
package fr.talnevan.koboo.activity

import android.os.Bundle
import com.github.salomonbrys.kodein.instance
import com.squareup.picasso.Picasso
import fr.talnevan.koboo.R
import fr.talnevan.koboo.adapter.AdapterMediaPhotoViewPager
import fr.talnevan.koboo.model.openexplore.Media
import fr.talnevan.koboo.view.FixedViewPager

/**
 * Full-screen pager over the stored medias given by uid, opened on the tapped one.
 */
class ActivityMedias : AbstractActivity() {
    companion object {
        private const val KEY_MEDIA_UIDS = "KEY_MEDIA_UIDS"
        private const val KEY_POSITION = "KEY_POSITION"

        /**
         * Extras for the intent that opens this screen; position indexes into mediaUids.
         */
        fun bundleForMedias(mediaUids: IntArray, position: Int): Bundle? = Bundle().apply {
            putIntArray(KEY_MEDIA_UIDS, mediaUids)
            putInt(KEY_POSITION, position)
        }
    }

    /**
     * Resolved by the injector in AbstractActivity.onCreate, so only read after super.onCreate.
     */
    private val oxUrl by instance<String>("openExploreUrl")
    private val picasso by instance<Picasso>()

    override fun getLayoutId() = R.layout.activity_medias

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Uids with no stored Media are dropped, and a missing uid array gives an empty pager;
        // realm is non-null here because super.onCreate opened it.
        val medias = intent.getIntArrayExtra(KEY_MEDIA_UIDS)?.asList()?.mapNotNull { realm!!.where(Media::class.java).equalTo("uid", it).findFirst() }
        findViewById<FixedViewPager>(R.id.viewPager).apply {
            adapter = AdapterMediaPhotoViewPager(this@ActivityMedias, oxUrl, medias ?: emptyList(), picasso)
            currentItem = intent.getIntExtra(KEY_POSITION, 0)
        }
    }
}
