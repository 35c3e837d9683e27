/*
 * Builds a RecyclerView list for one trail: a header with the trail's name, distance, duration,
 * point count, description and media pager, then one timeline cell per related point, then a
 * footer with a go button. getItemViewType chooses the header for the first position and the
 * footer for the last. For each cell it chooses a start, middle, end or single variant from the
 * point count, so each cell gets its own piece of the timeline line. onCreateViewHolder maps each
 * type to a holder, and onBindViewHolder hands every holder the same trail and the adapter
 * position. Media taps and go-button taps go to the callbacks passed to the constructor.
 */
package fr.talnevan.koboo.adapter

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout

import androidx.recyclerview.widget.RecyclerView

import com.rd.animation.type.AnimationType
import com.squareup.picasso.Picasso

import fr.talnevan.koboo.R
import fr.talnevan.koboo.ext.getforLang
import fr.talnevan.koboo.ext.getForId
import fr.talnevan.koboo.model.openexplore.Trail
import fr.velnerel.kotlintools.ext.toDurationFormatted
import fr.velnerel.kotlintools.ext.dip
import fr.velnerel.kotlintools.ext.gone
import fr.velnerel.kotlintools.ext.show

import kotlinx.android.synthetic.main.footer_trail_detail.view.*
import kotlinx.android.synthetic.main.header_trail_detail.view.*
import kotlinx.android.synthetic.main.item_detail_trail_poi.view.*

import timber.log.Timber

class AdapterDiscoverDetail(val context: Context, val url: String, val trail: Trail, val buttonGoClicked: () -> Unit, val mediaClicked: ((IntArray, Int) -> Unit)? = null) : RecyclerView.Adapter<AdapterDiscoverDetail.CustomViewHolder>() {

    /**
     * View types. The four cell types only differ in which timeline line layout CellViewHolder
     * adds to the cell.
     */
    companion object {
        const val TYPE_HEADER = 0
        const val TYPE_START = 1
        const val TYPE_MID = 2
        const val TYPE_END = 3
        const val TYPE_START_END = 4
        const val TYPE_FOOTER = 5
    }

    /**
     * The default bind does nothing; each holder below overrides it for its own row.
     */
    open class CustomViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        open fun bind(trail: Trail, position: Int) {}
    }

    class HeaderViewHolder(view: View, val url: String, val mediaClicked: ((IntArray, Int) -> Unit)? = null) : CustomViewHolder(view) {
        override fun bind(trail: Trail, position: Int) {
            itemView.apply {
                textViewTrailName.text = trail.name
                // A marquee only scrolls on a single-line TextView that is selected, so all three
                // settings are needed together.
                textViewTrailName.ellipsize = TextUtils.TruncateAt.MARQUEE
                textViewTrailName.isSingleLine = true
                textViewTrailName.isSelected = true

                textViewDistance.text = context.getString(R.string.distance_format, trail.distance)
                // Duration is the first custom field with id 0 of the translation for the current
                // language string, parsed as an Int. If any step is missing or the value is not
                // numeric, the duration view is hidden.
                val duration = trail.translated_trails.getforLang(context.getString(R.string.lang))?.custom_fields?.getForId(0)?.value?.toIntOrNull()
                if (duration != null) {
                    textViewDuration.text = duration.toDurationFormatted()
                } else {
                    textViewDuration.gone()
                }
                textViewNbPoi.text = context.getString(R.string.trails_detail_poi_count_format, trail.related_points.size)

                // The first line of the description becomes the header text and the rest becomes
                // the body. For example, "Intro\nA\nB" gives "Intro" and "A\nB". With no newline,
                // both substring calls return the whole text, so it appears twice.
                trail.translated_trails.getforLang(context.getString(R.string.lang))?.description.let { description ->
                    if (!description.isNullOrBlank()) {
                        textViewHeaderText.text = description.substringBefore("\n")
                        textViewText.text = description.substringAfter("\n")
                    }
                }

                if (trail.medias.isNotEmpty()) {
                    imageLayout.show()

                    // On a tap, the callback gets the uids of all trail medias as an IntArray, in
                    // list order, plus the tapped index.
                    viewPager.adapter = AdapterMediaPager(context, url, trail.medias, Picasso.get(), { index ->
                        mediaClicked?.invoke(trail.medias.toList().map { media -> media.uid }.toIntArray(), index)
                    })
                } else {
                    imageLayout.gone()
                }
            }
        }
    }

    class CellViewHolder(view: View, val url: String, val type: Int, val mediaClicked: ((IntArray, Int) -> Unit)? = null) : CustomViewHolder(view) {

        /**
         * Adds a 40dp-wide line view, chosen by type, to the cell root. It is aligned to the top
         * and bottom of layoutContent so the line spans the full height of the content. The cast
         * requires the cell layout's root to be a RelativeLayout, and any non-cell type throws.
         */
        init {
            val custom = view as RelativeLayout
            custom.addView(
                when (type) {
                    AdapterDiscoverDetail.TYPE_START -> LayoutInflater.from(custom.context).inflate(R.layout.detail_trail_line_start, custom, false)
                    AdapterDiscoverDetail.TYPE_MID -> LayoutInflater.from(custom.context).inflate(R.layout.detail_trail_line_mid, custom, false)
                    AdapterDiscoverDetail.TYPE_END -> LayoutInflater.from(custom.context).inflate(R.layout.detail_trail_line_end, custom, false)
                    AdapterDiscoverDetail.TYPE_START_END -> LayoutInflater.from(custom.context).inflate(R.layout.detail_trail_line_start_end, custom, false)

                    else -> throw IllegalStateException("wrong type")
                }, RelativeLayout.LayoutParams(view.dip(40).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                    addRule(RelativeLayout.ALIGN_TOP, (R.id.layoutContent))
                    addRule(RelativeLayout.ALIGN_BOTTOM, (R.id.layoutContent))
                })
        }

        override fun bind(trail: Trail, position: Int) {
            itemView.apply {
                // The adapter position is the step number, because the header sits at position 0.
                // That makes position 1 step 1, and it reads related_points[0]. If no point exists
                // at that index, getOrNull skips the block and the texts keep whatever they held
                // before.
                textViewStepPOI.text = context.getString(R.string.trail_detail_poi_title_format, position)
                trail.related_points.getOrNull(position - 1)?.let { point ->
                    textViewNamePOI.text = point.related_point?.name ?: ""
                    textViewDescriptionPOI.text = point.related_point?.translated_points?.getforLang(context.getString(R.string.lang))?.description ?: ""

                    // The step pager and its indicator are set up only when the point has at least
                    // one media. Otherwise the layout is hidden and the indicator is detached from
                    // its pager.
                    if ((point.related_point?.medias?.size ?: 0) > 0) {
                        imageLayoutInStep.show()
                        point.related_point?.medias?.let {
                            viewPagerInStep.adapter = AdapterMediaPager(context, url, point.related_point!!.medias, Picasso.get(), { index ->
                                mediaClicked?.invoke(point.related_point!!.medias.toList().map { media -> media.uid }.toIntArray(), index)

                            })
                        }


                        Timber.d("bind pageIndicatorId ${pageIndicatorViewInStep}")
                        pageIndicatorViewInStep.setViewPager(viewPagerInStep)
                        pageIndicatorViewInStep.animationType = AnimationType.SLIDE
                    } else {
                        imageLayoutInStep.gone()
                        pageIndicatorViewInStep.releaseViewPager()
                    }
                }

                // End and single cells get no vertical padding on the description. Every other
                // cell gets 10dp on top and 30dp below.
                when (type) {
                    AdapterDiscoverDetail.TYPE_END, AdapterDiscoverDetail.TYPE_START_END -> {
                        textViewDescriptionPOI.setPadding(textViewDescriptionPOI.paddingLeft, 0, textViewDescriptionPOI.paddingRight, 0)
                    }

                    else -> {

                        textViewDescriptionPOI.setPadding(textViewDescriptionPOI.paddingLeft, dip(10).toInt(), textViewDescriptionPOI.paddingRight, dip(30).toInt())
                    }
                }
            }
        }
    }

    class FooterViewHolder(view: View, val buttonGoClicked: () -> Unit) : CustomViewHolder(view) {
        override fun bind(trail: Trail, position: Int) {
            // The listener is reset on each bind, so a recycled footer always calls this adapter's
            // callback.
            itemView.imageButtonGo.setOnClickListener { buttonGoClicked.invoke() }
        }
    }

    /**
     * Cells depend on the raw adapter position to find their point, as shown in
     * CellViewHolder.bind.
     */
    override fun onBindViewHolder(holder: CustomViewHolder, position: Int) {
        holder.bind(trail, position)
    }

    // One cell per related point, plus the header and the footer
    override fun getItemCount(): Int {
        return trail.related_points.size + 2
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CustomViewHolder {
        return when (viewType) {
            TYPE_HEADER -> HeaderViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.header_trail_detail, parent, false),
                url,
                mediaClicked
            )
            TYPE_START, TYPE_MID, TYPE_END, TYPE_START_END -> CellViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.item_detail_trail_poi, parent, false),
                url,
                viewType,
                mediaClicked
            )

            TYPE_FOOTER -> FooterViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.footer_trail_detail, parent, false), buttonGoClicked)

            else -> throw IllegalStateException("wrong type")
        }
    }

    /**
     * Worked cases: 3 points give 5 items, typed header, start, mid, end, footer. 2 points give 4
     * items: header, start, end, footer. 1 point gives start_end at position 1. With 0 points
     * there are 2 items, header and footer, and no cell.
     */
    override fun getItemViewType(position: Int): Int {
        return when {
            position == 0 -> TYPE_HEADER
            position == itemCount - 1 -> TYPE_FOOTER
            trail.related_points.size > 2 && position == 1 -> TYPE_START
            trail.related_points.size > 2 && position == itemCount - 2 -> TYPE_END
            trail.related_points.size > 2 -> TYPE_MID

            trail.related_points.size == 2 && position == 1 -> TYPE_START
            trail.related_points.size == 2 -> TYPE_END

            else -> TYPE_START_END
        }
    }
}
