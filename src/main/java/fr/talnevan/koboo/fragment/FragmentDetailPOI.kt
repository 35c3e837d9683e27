/*
 * Shows the details of one point of interest on a trail step. The point is looked up in Realm by
 * the uid passed in the fragment arguments, and the matching row then fills the step title, name,
 * description and media gallery. If no row matches, none of the views are filled.
 */
package fr.talnevan.koboo.fragment

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.github.salomonbrys.kodein.instance
import com.rd.PageIndicatorView
import com.rd.animation.type.AnimationType
import com.squareup.picasso.Picasso
import fr.talnevan.koboo.R
import fr.talnevan.koboo.activity.ActivityMedias
import fr.talnevan.koboo.adapter.AdapterMediaPager
import fr.talnevan.koboo.ext.getforLang
import fr.talnevan.koboo.model.openexplore.RelatedPointWithOrder
import fr.velnerel.kotlintools.ext.gone
import fr.velnerel.kotlintools.ext.show

class FragmentDetailPOI : AbstractFragmentNetwork() {

    // region VARIABLES
    private val openExploreUrl: String by kodeinInjector.instance<String>("openExploreUrl")
    // endregion

    // region METHODS
    override fun getLayoutId(): Int = R.layout.fragment_detail_poi

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Read after the super call. If it is null, the equalTo filter is on a null uid.
        val pointUid = requireArguments().getString("KEY_POINT_UID")
        realm!!.where(RelatedPointWithOrder::class.java)
                .equalTo("uid", pointUid)
                .findFirst()?.let {
                    // The title is formatted from the point's order within its trail.
                    view?.findViewById<TextView>(R.id.textViewStepPOI)?.text = context?.getString(R.string.trail_detail_poi_title_format, it.order)
                    // The related point must be set on a matched row. Otherwise the !! throws
                    // here.
                    it.related_point!!.let { point ->
                        // name
                        view?.findViewById<TextView>(R.id.textViewNamePOI)?.text = point.name
                        // description
                        val description = point.translated_points.getforLang(requireContext().getString(R.string.lang))
                        // The translation is picked by the language code held in the R.string.lang
                        // resource. If there is no translation for that language, the description
                        // is left blank.
                        view?.findViewById<TextView>(R.id.textViewDescriptionPOI)?.text = description?.description ?: ""
                        // medias
                        if (point.medias.isNotEmpty()) {
                            view?.findViewById<View>(R.id.imageLayoutInStep)?.show()
                            // Each click on a page opens ActivityMedias. It gets the uids of all
                            // the point's medias, in list order, plus the value the adapter passes
                            // to this callback.
                            view?.findViewById<ViewPager>(R.id.viewPagerInStep)?.adapter = AdapterMediaPager(requireContext(), openExploreUrl, point.medias, Picasso.get()) {
                                startActivity(Intent(context, ActivityMedias::class.java).apply {
                                    // Extras are only added when bundleForMedias returns a bundle.
                                    // Otherwise the activity starts without them.
                                    ActivityMedias.bundleForMedias(point.medias.map { it.uid }.toIntArray(), it)?.run { putExtras(this) }
                                })
                            }
                            // The indicator is bound to the same pager that just got its adapter,
                            // so it can count its pages.
                            view?.findViewById<PageIndicatorView>(R.id.pageIndicatorViewInStep)?.setViewPager(view?.findViewById<ViewPager>(R.id.viewPagerInStep))
                            view?.findViewById<PageIndicatorView>(R.id.pageIndicatorViewInStep)?.setAnimationType(AnimationType.SLIDE)
                        } else {
                            view?.findViewById<View>(R.id.imageLayoutInStep)?.gone()
                            // With no medias, the indicator is detached from any pager while the
                            // gallery area is hidden.
                            view?.findViewById<PageIndicatorView>(R.id.pageIndicatorViewInStep)?.releaseViewPager()
                        }
                    }
                }
    }

    // endregion
}
