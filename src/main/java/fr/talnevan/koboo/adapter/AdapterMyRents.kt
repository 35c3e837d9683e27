/*
 * Lists a user's rents in a RecyclerView. The list has an optional header with the count of
 * started rents, one row per started rent, an optional history title, then one row per finished
 * rent, and long rents (is_long_rent) get their own row layouts. Each adapter position is mapped
 * back to an index in rents by subtracting one or two title rows, which assumes started rents come
 * before finished ones in the list. Each holder reads its rent from the shared rents and sites
 * lists in bind and forwards button taps to the callbacks given to the adapter. Current short-rent
 * rows redraw themselves each minute through a one-shot Rx timer, which is stopped when the row
 * leaves the window and restarted when it comes back.
 */
package fr.talnevan.koboo.adapter

import android.content.Context
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView
import com.binaryfork.spanny.Spanny
import fr.talnevan.koboo.R
import fr.talnevan.koboo.ext.centsToEuro
import fr.talnevan.koboo.ext.getPrice
import fr.talnevan.koboo.model.Bike
import fr.talnevan.koboo.model.CustomTypefaceSpan
import fr.talnevan.koboo.model.Opinion
import fr.talnevan.koboo.model.Rent
import fr.talnevan.koboo.model.Site
import fr.talnevan.koboo.model.SiteType
import fr.talnevan.koboo.model.Slot
import fr.talnevan.koboo.utils.SpanTextUtils
import fr.talnevan.koboo.view.SlotsView
import fr.talnevan.koboo.view.TimetableView
import fr.velnerel.kotlintools.ext.getColorCompat
import fr.velnerel.kotlintools.ext.gone
import fr.velnerel.kotlintools.ext.hide
import fr.velnerel.kotlintools.ext.show
import fr.velnerel.kotlintools.ext.toMillis
import fr.velnerel.kotlintools.ext.toUnixTimestamp
import fr.velnerel.rxtools.ext.fromIOToMain
import io.reactivex.Single
import io.reactivex.disposables.Disposable
import io.realm.Realm
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import timber.log.Timber

/**
 * Callbacks receive only ids or strings taken from the rent or its site, and a null nullable
 * callback makes its button do nothing. rentIdSendingOpinion marks the finished rent whose rating
 * is being sent, so that row shows a progress bar instead of the rating controls.
 */
class AdapterMyRents(
    val context: Context,
    var rents: ArrayList<Rent>,
    var sites: ArrayList<Site>,
    var rentIdSendingOpinion: String?,
    val onClickUnlock: ((rentId: String) -> Unit)?,
    val onClickEndLocation: ((rentId: String) -> Unit)?,
    val onClickReturnBike: (pickUpDate: String, siteName: String, siteAddress: String, sitePhoneNumber: String) -> Unit,
    val onClickRate: ((rentId: String) -> Unit)?
) : RecyclerView.Adapter<AdapterMyRents.CustomViewHolder>() {

    /**
     * Pairs with stopAutoRefresh in onViewDetachedFromWindow, so only rows on screen keep a
     * pending one-minute timer. restartAutoRefresh recomputes the progress at once and schedules
     * the next tick.
     */
    override fun onViewAttachedToWindow(holder: CustomViewHolder) {
        super.onViewAttachedToWindow(holder)
        if (holder is CurrentViewHolder) {
            holder.restartAutoRefresh()
        }
    }

    /**
     * Disposing here keeps an off-screen row from running updateView, which queries Realm and
     * rewrites the row, every minute.
     */
    override fun onViewDetachedFromWindow(holder: CustomViewHolder) {
        super.onViewDetachedFromWindow(holder)
        if (holder is CurrentViewHolder) {
            holder.stopAutoRefresh()
        }
    }

    override fun onBindViewHolder(holder: CustomViewHolder, position: Int) {
        holder.bind(position, rents, sites)
    }

    /**
     * One row per rent plus one title row for each group present. Example: two started and two
     * finished rents give 4 + 1 + 1 = 6, and an empty list gives 0 with no title.
     */
    override fun getItemCount(): Int {
        var count = 0
        if (rents.size > 0) {
            count = rents.size // nb items
            if (rents.count { it.isFinished } > 0) {
                count++ // add title history
            }
            if (rents.count { it.isStarted } > 0) {
                count++ // add title current

            }
        }
        return count
    }

    /**
     * Format for the return time shown on the last stage of a current rent; the same instance is
     * handed to every CurrentViewHolder.
     */
    private val sdf = SimpleDateFormat(context.getString(R.string.rent_date_format), Locale.getDefault())

    /**
     * Adapter position of the history title, or -1 when no rent is finished; it is set only in
     * init, from the list given at construction.
     */
    private var firstEndedIndex: Int = -1

    /**
     * The first finished rent's list index moves down one row when the current header exists, and
     * the history title takes that position. Example: [started, started, finished, finished] gives
     * index 2 plus 1, so the title sits at 3 and the finished rents at 4 and 5. With no started
     * rent the title is at 0.
     */
    init {
        if (rents.count { it.isFinished } > 0) {
            val nbStarted = rents.count { it.isStarted }
            firstEndedIndex = rents.indexOfFirst { it.isFinished }
            if (nbStarted > 0) {
                firstEndedIndex++
            }
        }
    }

    /**
     * Each view type gets its own layout and holder. TYPE_ENDED_LLD falls to the else branch and
     * reuses the ended layout with a holder that leaves the opinion views untouched.
     */
    override fun onCreateViewHolder(parent: ViewGroup, itemViewType: Int): CustomViewHolder {
        //inflate your layout and pass it to view holder
        return when (itemViewType) {
            TYPE_CURRENT -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.item_my_rent_current, parent, false)
                // Current holders share the adapter's date format and get the unlock and
                // end-of-rent callbacks.
                CurrentViewHolder(context, view, sdf, onClickUnlock, onClickEndLocation)
            }
            TYPE_HISTORY -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.header_history_rent, parent, false)
                HistoryViewHolder(view)
            }
            TYPE_ENDED -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.item_my_rent_ended, parent, false)
                // rentIdSendingOpinion is read when the holder is created, so the holder keeps the
                // value the adapter had at that moment.
                EndedViewHolder(view, onClickRate, rentIdSendingOpinion)

            }

            TYPE_CURRENT_HEADER -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.item_my_rent_current_header, parent, false)
                CurrentHeaderViewHolder(view)
            }

            TYPE_CURRENT_LLD -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.item_my_rent_current_long, parent, false)
                CurrentLLDViewHolder(view, onClickReturnBike)
            }

            else -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.item_my_rent_ended, parent, false)
                EndedLLDViewHolder(view, onClickRate)
            }
        }
    }

    /**
     * Before the history title, or everywhere when there is none, position 0 is the current header
     * and other positions map to list index position - 1. After the title, positions map to
     * position - 2 when a current header exists and to position - 1 when it doesn't. Within each
     * group is_long_rent picks the long-rent variant.
     */
    override fun getItemViewType(position: Int): Int {
        return when {
            firstEndedIndex < 0 -> {
                if (position == 0) {
                    TYPE_CURRENT_HEADER
                } else {
                    if (rents[position - 1].is_long_rent) {
                        TYPE_CURRENT_LLD
                    } else {
                        TYPE_CURRENT
                    }
                }
            }

            position == firstEndedIndex -> {
                TYPE_HISTORY
            }

            position > firstEndedIndex -> {
                // Two rows precede the finished rents here: the current header and the history
                // title.
                if (rents.count { it.isStarted } > 0) {
                    val item: Rent = rents[position - 2]
                    if (item.is_long_rent) {
                        TYPE_ENDED_LLD
                    } else {
                        TYPE_ENDED
                    }
                } else {
                    // With no started rent, the history title at position 0 is the only row before
                    // the finished rents.
                    val item: Rent = rents[position - 1]
                    if (item.is_long_rent) {
                        TYPE_ENDED_LLD
                    } else {
                        TYPE_ENDED
                    }
                }
            }

            else -> {
                // Reached for positions below firstEndedIndex, which hold the current header and
                // the started rents.
                if (position == 0) {
                    TYPE_CURRENT_HEADER
                } else {
                    if (rents[position - 1].is_long_rent) {
                        TYPE_CURRENT_LLD
                    } else {
                        TYPE_CURRENT
                    }
                }
            }
        }
    }

    /**
     * Rebinds positions 0 up to firstEndedIndex - 1, the current header and started rows, and
     * leaves the history part alone. With no finished rent (-1) or no current part (0) nothing is
     * notified.
     */
    fun refreshCurrentView(){
        if(firstEndedIndex > 0){
            notifyItemRangeChanged(0, firstEndedIndex)
        }
    }
    /**
     * Row for a running short rent. It shows the bike number, the unlock and bring-back buttons, a
     * bar filled across the rent's price slots, and a text about the next stage or the return
     * time.
     */
    class CurrentViewHolder(
        val context: Context,
        view: View,
        val sdf: SimpleDateFormat,
        val onClickUnlock: ((rentId: String) -> Unit)?,
        val onClickEndLocation: ((rentId: String) -> Unit)?
    ) : CustomViewHolder(view) {
        /**
         * Pending one-minute refresh. It is disposed on rebind, on detach and before a new one is
         * scheduled, so each holder has at most one.
         */
        private var timerUpdateData: Disposable? = null

        override fun bind(
            position: Int,
            rents: ArrayList<Rent>,
            sites: ArrayList<Site>
        ) {
            // Drops any refresh scheduled for the previous rent before the holder takes the new
            // one.
            timerUpdateData?.dispose()
            // Started rents follow the single current header, hence the offset of one.
            rent = rents[position - 1]
            rent?.let { updateView(it) }
        }

        /**
         * Last bound rent, kept so restartAutoRefresh can redraw it after the row reattaches. It
         * is null until the first bind, and until then a restart does nothing.
         */
        var rent: Rent? = null

        fun stopAutoRefresh() {
            timerUpdateData?.dispose()
        }

        fun restartAutoRefresh() {
            rent?.let {
                initProgress(it)
            }
        }

        /**
         * Works in minutes. Slot times are summed into totalRentTime, and the elapsed time is the
         * Unix timestamp of now minus start_date, divided by 60 and capped at that total.
         */
        private fun initProgress(rent: Rent) {
            // Pixel width of one slot; a fully elapsed slot fills this much of the progress bar.
            val width = context.resources.getDimensionPixelSize(R.dimen.width_slot)
            var totalRentTime = 0L
            rent.slots?.sortedBy { it.position }?.forEach {
                totalRentTime += it.time
            }

            // A null start_date counts as 0, which makes the elapsed time large enough to be
            // capped, so the rent reads as fully elapsed.
            val currentTime = minOf(
                totalRentTime,
                ((System.currentTimeMillis().toUnixTimestamp()) - (rent.start_date
                    ?: 0L)) / 60
            )
            var progress = 0
            // time of the slots already fully elapsed
            var timeOfPassedSlots = 0

            var currentSlot: Slot? = null
            // At or past the total every slot is full: the bar spans all slots and the last slot
            // by position is current.
            if (currentTime.toInt() >= totalRentTime) {
                currentSlot = rent.slots?.sortedBy { it.position }?.lastOrNull()
                // A null slot list gives a width of 0.
                progress = rent.slots?.size?.times(width) ?: 0
            } else {
                var previousSlotsTime = 0
                // currentTimeInSlot is the elapsed time minus the time of earlier slots, because
                // previousSlotsTime grows only after it is computed. A slot ending before the
                // elapsed time adds its full width. The slot holding the elapsed time adds its
                // share and becomes current. Later slots get a negative share and add nothing.
                // Example: slots of 30 and 60 minutes, 100 px width, 45 minutes elapsed: the first
                // adds 100 px and 30 passed minutes, the second is 15/60 = 25%, so the bar is 125
                // px.
                rent.slots?.sortedBy { it.position }?.forEach { slot ->
                    val currentTimeInSlot =
                        currentTime.toInt() - (previousSlotsTime + slot.time - slot.time)
                    previousSlotsTime += slot.time
                    if (currentTime.toInt() > previousSlotsTime) {
                        timeOfPassedSlots += slot.time
                        progress += width
                    } else if (currentTimeInSlot < slot.time && slot.time > 0) {
                        val percentInSlot = (currentTimeInSlot * 100) / slot.time
                        // The percentage is rounded down, so a share under 1% leaves the slot
                        // unmarked and the first-slot fallback below applies.
                        if (percentInSlot > 0) {
                            // Include a portion of the width of the current slot
                            progress += (percentInSlot * width) / 100
                            currentSlot = slot
                        }
                    }
                }
            }

            // Used when no slot got a positive share, as at the very start of the rent.
            if (currentSlot == null) {
                currentSlot = rent.slots?.sortedBy { it.position }?.firstOrNull()
            }

            // Passes the current slot's position, or 1 without one. currentPrice is read from the
            // same view after this call, so the button text below depends on this call running
            // first.
            itemView.findViewById<SlotsView>(R.id.slotsView).initWithSlots(
                rent.slots,
                1,
                currentSlot?.position ?: 1,
                rent.voucher
            )

            // The bar is hidden when there is no progress, and its width is set to the computed
            // pixels in both cases.
            if (progress > 0) {
                itemView.findViewById<View>(R.id.viewMiddleBarProgress).show()
            } else {
                itemView.findViewById<View>(R.id.viewMiddleBarProgress).hide()
                progress = 0
            }
            itemView.findViewById<View>(R.id.viewMiddleBarProgress).layoutParams.width = progress

            val currentPrice = itemView.findViewById<SlotsView>(R.id.slotsView).currentPrice
            // When the slot view's price text equals the free-price string, the bring-back button
            // uses the no-payment wording; otherwise the price is inserted into the payment
            // wording.
            if (currentPrice == context.getString(R.string.container_price_free)) {
                itemView.findViewById<Button>(R.id.buttonBringAndPayBike).text = context.getString(
                    R.string.my_rent_bring_pay_nothing_bike
                )
            } else {
                itemView.findViewById<Button>(R.id.buttonBringAndPayBike).text = context.getString(
                    R.string.my_rent_bring_pay_bike,
                    currentPrice
                )
            }

            // Each run schedules the next refresh, so the chain continues while the holder stays
            // attached.
            timerStart(rent)

            // texte explicatif de temps restant
            if (currentTime.toInt() >= totalRentTime) {
                itemView.findViewById<TextView>(R.id.textViewNextStep).text = itemView.context
                    .getString(R.string.my_rent_currently_renting_too_long)
            } else {
                // The stage whose position equals the slot count is the last one and shows the
                // time the bike must be back. Earlier stages show the minutes left in the current
                // slot.
                val stageCurrent = currentSlot?.position
                if (stageCurrent == rent.slots?.size) {
                    // Return time is start_date plus the total rent minutes times 60, both passed
                    // through toMillis. The formatted time is then set in bold inside the
                    // sentence.
                    val timeEnd =
                        Date(((rent.start_date?.toMillis() ?: 0L) + (totalRentTime * 60).toMillis()))
                    val timeEndString = sdf.format(timeEnd)

                    val baseText = itemView.context.getString(
                        R.string.my_rent_currently_renting_return_bike_before_format,
                        timeEndString
                    )
                    itemView.findViewById<TextView>(R.id.textViewNextStep).text =
                        Spanny(baseText, ResourcesCompat.getFont(context, R.font.quicksand_regular))
                            .findAndSpan(timeEndString) {
                                CustomTypefaceSpan(
                                    ResourcesCompat.getFont(context, R.font.quicksand_bold)!!
                                )
                            }
                } else if (currentSlot != null) {
                    // Minutes left are the slot's time minus the minutes already spent in it.
                    // Example: slots of 30, 60 and 30 minutes with 45 elapsed make the second slot
                    // current with 30 passed, so 60 - (45 - 30) = 45 are left.
                    val minutesLeft = currentSlot!!.time - (currentTime.toInt() - timeOfPassedSlots)
                    val minText = context.getString(R.string.my_rent_min, minutesLeft)
                    val nextStageText =
                        itemView.context.getString(
                            R.string.my_rent_currently_renting_next_stage_format,
                            minText
                        )
                    // The minutes text is made bold first; the whole sentence is then coloured
                    // dark gray, with the minutes in the primary colour.
                    val spanny =
                        Spanny(nextStageText, ResourcesCompat.getFont(context, R.font.quicksand_regular))
                            .findAndSpan(minText) {
                                CustomTypefaceSpan(
                                    ResourcesCompat.getFont(context, R.font.quicksand_bold)!!
                                )
                            }

                    itemView.findViewById<TextView>(R.id.textViewNextStep).text =
                        Spanny(spanny, ForegroundColorSpan(ContextCompat.getColor(context, R.color.koboo_dark_gray)))
                            .findAndSpan(minText) {
                            ForegroundColorSpan(ContextCompat.getColor(context, R.color.koboo_primary))
                        }

                    // Only this branch sets the text visible.
                    itemView.findViewById<TextView>(R.id.textViewNextStep).visibility = View.VISIBLE
                }
            }

        }

        /**
         * Fills the fixed parts of the row, then calls initProgress. That call schedules the next
         * run of this method through timerStart, which is the loop behind the per-minute refresh.
         */
        private fun updateView(rent: Rent) {
            // use closes the Realm instance once the number is read; a missing bike or number
            // shows 0.
            val bikeNumeroAsInt = Realm.getDefaultInstance().use { realm ->
                realm.where(Bike::class.java).equalTo("id", rent.bike_id)
                    .findFirst()?.number ?: 0
            }

            itemView.findViewById<TextView>(R.id.textViewBikeNumber).text = SpanTextUtils.getSpanForTextAndColor(
                context.getString(R.string.my_rent_bike_number_label, bikeNumeroAsInt),
                context.getColorCompat(R.color.koboo_primary)
            )

            try {
                // Rents at container or no-lock sites hide the unlock button.
                if (rent.siteRentType == SiteType.TYPE_CONTAINER || rent.siteRentType == SiteType.TYPE_NO_LOCK) {
                    itemView.findViewById<TextView>(R.id.buttonUnlock).gone()
                } else {
                    itemView.findViewById<TextView>(R.id.buttonUnlock).show()
                }

                if (rent.canShowButtonBringAndPay()) {
                    itemView.findViewById<Button>(R.id.buttonBringAndPayBike).show()
                } else {
                    itemView.findViewById<Button>(R.id.buttonBringAndPayBike).gone()
                }
            } catch (e: Exception) {
                // If reading the site type or canShowButtonBringAndPay throws, both actions are
                // hidden.
                itemView.findViewById<TextView>(R.id.buttonUnlock).gone()
                itemView.findViewById<Button>(R.id.buttonBringAndPayBike).gone()
            }



            // Unlock passes the bike id and bring-back passes the rent id, each as an empty string
            // when null.
            itemView.findViewById<TextView>(R.id.buttonUnlock).setOnClickListener {
                onClickUnlock?.invoke(rent.bike_id ?: "")
            }

            // Bring back this bike
            itemView.findViewById<Button>(R.id.buttonBringAndPayBike).setOnClickListener {
                onClickEndLocation?.invoke(rent.id ?: "")
            }

            initProgress(rent)
        }


        /**
         * Single.timer emits once after one minute. The success handler redraws through
         * updateView, which leads back here, and errors are logged through Timber.
         */
        private fun timerStart(rent: Rent) {
            timerUpdateData?.dispose()
            timerUpdateData =
                Single.timer(1, TimeUnit.MINUTES).fromIOToMain()
                    .subscribe({
                        updateView(rent)
                    }, Timber::e)
        }
    }

    /**
     * Title row before the finished rents; it inherits the empty bind, so it shows its layout as
     * inflated.
     */
    class HistoryViewHolder(view: View) : CustomViewHolder(view)

    /**
     * Row for a finished short rent. It shows the date, a rounded-up duration and the price, plus
     * either the rating icon, the rate button, or a progress bar while this rent's rating is being
     * sent.
     */
    class EndedViewHolder(
        val view: View,
        private val onClickRate: ((rentId: String) -> Unit)?,
        val rentIdSendingOpinion: String?
    ) : CustomViewHolder(view) {

        override fun bind(
            position: Int,
            rents: ArrayList<Rent>,
            sites: ArrayList<Site>
        ) {
            val nbStarted = rents.count { it.isStarted }
            // Skips the current header and the history title when started rents exist, otherwise
            // only the history title.
            val rent: Rent = rents[if (nbStarted > 0) position - 2 else position - 1]

            // start_date must be non-null, or the !! throws. A new SimpleDateFormat is built from
            // the resource pattern on each bind.
            itemView.findViewById<TextView>(R.id.textViewDate).text =
                SimpleDateFormat(itemView.context.getString(R.string.container_date_format), Locale.getDefault()).format(
                    rent.start_date!!.toMillis()
                )

            if (rent.end_date != null && rent.start_date != null) {
                // Converts seconds to whole hours, plus one. Example: 5400 s gives 1 after integer
                // division and shows 2H, and a 10-minute rent shows 1H. Without both dates the
                // duration text is not touched.
                val timeLong = (rent.end_date!! - rent.start_date!!) / 60 / 60 + 1
                itemView.findViewById<TextView>(R.id.textViewDuration).text =
                    String.format("%dH", timeLong)
            }

            // rent_price is in cents; a null price shows as 0.
            val price = if (rent.rent_price == null) 0F else rent.rent_price!!.centsToEuro()
            itemView.findViewById<TextView>(R.id.textViewMoney).text =
                price.getPrice(view.context)

            val opinion = Opinion.getFrom(rent.user_feedback_opinion)
            // A matching sending id takes precedence over any opinion: the icon and the rate
            // button go, and the progress bar shows.
            if (rentIdSendingOpinion != null && rentIdSendingOpinion == rent.id) {
                itemView.findViewById<ImageView>(R.id.opinion_icon).gone()
                itemView.findViewById<Button>(R.id.buttonRate).gone()
                itemView.findViewById<ProgressBar>(R.id.progressBar).show()
            } else {
                itemView.findViewById<ProgressBar>(R.id.progressBar).gone()

                // With no opinion the rate button is offered; a known opinion shows its filled
                // icon instead.
                if (opinion == null) {
                    itemView.findViewById<ImageView>(R.id.opinion_icon).gone()
                    itemView.findViewById<Button>(R.id.buttonRate).show()
                } else {
                    itemView.findViewById<ImageView>(R.id.opinion_icon).show()
                    itemView.findViewById<Button>(R.id.buttonRate).gone()
                    itemView.findViewById<ImageView>(R.id.opinion_icon)
                        .setImageResource(opinion.mFillDrawableId)
                }
            }

            itemView.findViewById<Button>(R.id.buttonRate).setOnClickListener {
                onClickRate?.invoke(rent.id ?: "")
            }
        }
    }
    /**
     * Finished long rent: the same date, duration, price and rate-click handling as
     * EndedViewHolder, on the same layout, with the opinion and progress views left as they are.
     */
    class EndedLLDViewHolder(val view: View,
    private val onClickRate: ((rentId: String) -> Unit)?
            ) : CustomViewHolder(view) {

        override fun bind(
            position: Int,
            rents: ArrayList<Rent>,
            sites: ArrayList<Site>
        ) {
            val nbStarted = rents.count { it.isStarted }
            val rent: Rent = rents[if (nbStarted > 0) position - 2 else position - 1]

            itemView.findViewById<TextView>(R.id.textViewDate).text =
                SimpleDateFormat(itemView.context.getString(R.string.container_date_format), Locale.getDefault()).format(
                    rent.start_date!!.toMillis()
                )

            if (rent.end_date != null && rent.start_date != null) {
                val timeLong = (rent.end_date!! - rent.start_date!!) / 60 / 60 + 1
                itemView.findViewById<TextView>(R.id.textViewDuration).text =
                    String.format("%dH", timeLong)
            }

            val price = if (rent.rent_price == null) 0F else rent.rent_price!!.centsToEuro()
            itemView.findViewById<TextView>(R.id.textViewMoney).text =
                price.getPrice(view.context)


            itemView.findViewById<Button>(R.id.buttonRate).setOnClickListener {
                onClickRate?.invoke(rent.id ?: "")
            }
        }
    }

    /**
     * Row for a running long rent. It shows the bike number, the remaining time, the station name
     * and hours, and a return button that hands these details to onClickReturnBike.
     */
    class CurrentLLDViewHolder(
        view: View,
        private val onClickReturnBike: (pickUpDate: String, siteName: String, siteAddress: String, sitePhoneNumber: String) -> Unit,
    ): CustomViewHolder(view)  {
        override fun bind(position: Int, rents: ArrayList<Rent>, sites: ArrayList<Site>) {

            // Long current rents sit among the started rents, after the single current header.
            val rent :Rent = rents[position -1 ]
            // The station is the first site whose bike list contains the rent's bike. The bike
            // number is read from the same list and is 0 when nothing matches.
            val site: Site? = sites.firstOrNull { s -> s.bikes?.any { it.id == rent.bike_id } == true }

            itemView.findViewById<TextView>(R.id.textViewItemMyRenteBike).text = SpanTextUtils.getSpanForTextAndColor(
                itemView.resources.getString(
                    R.string.my_rent_bike_number_label,
                    site?.bikes?.firstOrNull { it.id == rent.bike_id }?.number ?: 0
                ),
                itemView.context.getColorCompat(R.color.koboo_primary)
            )

            val time: String
            // Remaining time is the long-rent end date in milliseconds minus now. No end date
            // gives an empty text, and formatDuration returns empty for an end already passed.
            if (rent.long_rent_end_date == null) {
                time = ""
            } else {
                time =
                    formatDuration(rent.long_rent_end_date!!.toMillis() - System.currentTimeMillis())
            }
            itemView.findViewById<TextView>(R.id.textViewItemMyRentLongDuration).text =
                time

            // Without a matching site the name is cleared, and this bind leaves the timetable and
            // the return button's listener unset.
            itemView.findViewById<TextView>(R.id.textViewItemMyRentLongStation).text = site?.name

            site?.let { s ->
                if (s.is_open_all_time) {
                    // Always-open sites hide the timetable. Other sites fill it from
                    // business_hours, or an empty list when that is null, and hide the always-open
                    // label.
                    itemView.findViewById<TimetableView>(R.id.timeTable).gone()
                } else {
                    itemView.findViewById<TimetableView>(R.id.timeTable)
                        .setTimes(s.business_hours ?: emptyList())
                    itemView.findViewById<TextView>(R.id.textViewItemMyBookLongOpenAllTime).gone()
                }

                // The displayed remaining-time text, not a date, is sent as pickUpDate, with empty
                // strings for a missing name, address or phone.
                itemView.findViewById<Button>(R.id.buttonItemMyRenReturnBike).setOnClickListener {
                    onClickReturnBike.invoke(
                        time,
                        s.name ?: "",
                        s.address ?: "",
                        s.phone ?: ""
                    )
                }
            }

        }

        /**
         * The remaining milliseconds are read as a date after the epoch in the default calendar
         * and time zone, so the year minus 1970 and the month give elapsed whole years and months.
         * The day of month starts at 1, so a duration under one day still shows as 1 day. A
         * negative duration, an end date already passed, shows nothing.
         */
        private fun formatDuration(timeInMillis: Long): String {
            if (timeInMillis < 0) return ""
            val currentTime = Calendar.getInstance()
            currentTime.timeInMillis = timeInMillis

            // Example in UTC: 40 days lands on the tenth day of the second month after the epoch.
            // That gives 0 years, month index 1 and day 10, so the result is 1 month, the
            // and-word, then 10 days.
            val currentYear = currentTime.get(Calendar.YEAR) - 1970
            val currentMonth = currentTime.get(Calendar.MONTH)
            val currentDay = currentTime.get(Calendar.DAY_OF_MONTH)

            val stringBuilder = StringBuilder()

            // Years come first, followed by a comma when both a month and a day follow, or by the
            // and-word when only one of them does.
            if (currentYear > 0) {
                if (currentYear == 1) {
                    stringBuilder.append("$currentYear " + itemView.resources.getString(R.string.generic_year))
                } else if (currentYear > 1) {
                    stringBuilder.append("$currentYear " + itemView.resources.getString(R.string.generic_year_plural))
                }

                if (currentMonth > 0) {
                    if (currentDay > 0) {
                        stringBuilder.append(", ")
                    } else {
                        stringBuilder.append(" " + itemView.resources.getString(R.string.generic_and) + " ")
                    }
                } else {
                    if (currentDay > 0) {
                        stringBuilder.append(" " + itemView.resources.getString(R.string.generic_and) + " ")
                    }
                }
            }

            // Months are followed by the and-word when a day count follows.
            if (currentMonth > 0) {
                if (currentMonth == 1) {
                    stringBuilder.append("$currentMonth " + itemView.resources.getString(R.string.generic_month_singular))
                } else if (currentMonth > 1) {
                    stringBuilder.append("$currentMonth " + itemView.resources.getString(R.string.generic_month_plural))
                }

                if (currentDay > 0) {
                    stringBuilder.append(" " + itemView.resources.getString(R.string.generic_and) + " ")
                }
            }

            // The day count uses the singular resource for exactly 1 and the plural above that.
            if (currentDay == 1) {
                stringBuilder.append("$currentDay " + itemView.resources.getString(R.string.generic_day))
            } else if (currentDay > 1) {
                stringBuilder.append("$currentDay " + itemView.resources.getString(R.string.generic_day_plural))
            }

            return stringBuilder.toString()

        }
    }

    /**
     * Header above the current rents, showing how many rents are started.
     */
    class CurrentHeaderViewHolder(view: View) : CustomViewHolder(view) {
        override fun bind(
            position: Int,
            rents: ArrayList<Rent>,
            sites: ArrayList<Site>
        ) {

            val nbStarted = rents.count { it.isStarted }
            itemView.findViewById<TextView>(R.id.textViewNbBikes).text = nbStarted.toString()

        }
    }

    /**
     * Base holder. The adapter calls bind with the adapter position and the full lists, and each
     * subclass maps the position to its own rent index. The default bind does nothing.
     */
    open class CustomViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        open fun bind(
            position: Int,
            rents: ArrayList<Rent>,
            sites: ArrayList<Site>
        ) {
        }
    }

    /**
     * View type ids returned by getItemViewType and switched on in onCreateViewHolder; they only
     * need to be distinct.
     */
    companion object {
        const val TYPE_CURRENT_HEADER = 3
        const val TYPE_CURRENT = 0
        const val TYPE_HISTORY = 1
        const val TYPE_ENDED = 2
        const val TYPE_CURRENT_LLD = 4
        const val TYPE_ENDED_LLD = 5
    }
}
