/*
 * Builds a horizontal price timeline from slots, in position order: each slot adds a price cell to
 * one row and a time label to a second row, and both prices and times accumulate. With a voucher,
 * each cell's reduced price comes from spending a one-shot amount slot by slot or from a
 * percentage, and the full price is shown struck through when the two differ. The price for
 * currentSlot is kept in currentPrice. Time labels are placed in a delayed pass, because their
 * margins depend on measured widths.
 */
package fr.talnevan.koboo.view

import android.content.Context
import android.graphics.Paint
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import fr.talnevan.koboo.R
import fr.talnevan.koboo.ext.centsToEuro
import fr.talnevan.koboo.ext.getPrice
import fr.talnevan.koboo.ext.getTime
import fr.talnevan.koboo.model.Slot
import fr.talnevan.koboo.model.Voucher
import fr.velnerel.kotlintools.ext.hide
import fr.velnerel.kotlintools.ext.show
import kotlinx.android.synthetic.main.item_slot.view.*
import kotlinx.android.synthetic.main.item_slot_header.view.*
import kotlinx.android.synthetic.main.slots_view.view.*

class SlotsView : FrameLayout {

    // Formatted price of the slot whose position equals currentSlot; initWithSlots never clears
    // it, so it keeps its old value when no slot matches.
    var currentPrice: String = ""
        private set

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    ) {
        init()
    }

    fun init() {
        addView(LayoutInflater.from(context).inflate(R.layout.slots_view, this, false))
    }

    fun initWithSlots(slots: List<Slot>?, nbBikes: Int, currentSlot: Int, voucher: Voucher? = null) {
        // Both rows are cleared before the null check, so null slots leave an empty timeline.
        linearLayoutTimeline.removeAllViews()
        linearLayoutHours.removeAllViews()

        val widthItemSlot = context.resources.getDimensionPixelSize(R.dimen.width_slot)

        // Remaining amount of a one-shot voucher, consumed slot by slot
        var voucherAmount = if (voucher?.type == Voucher.VoucherType.ONE_SHOT.ordinal) voucher.value ?: 0 else 0

        if (slots == null) return

        var previousSlotsPrice = 0
        var voucherUsed = 0
        var previousSlotsTime = 0
        slots.sortedBy { it.position }.forEach { slot ->
            val viewSlot = LayoutInflater.from(context).inflate(R.layout.item_slot, this, false)

            // Covers this slot and every earlier one, times the bike count: prices 200 and 300
            // with 2 bikes give 400, then 1000.
            val cumulativePrice = (slot.price + previousSlotsPrice) * nbBikes
            val priceToDisplay =
                cumulativePrice.centsToEuro().getPrice(context)
            if (voucher == null) {
                viewSlot.textViewPriceBeforeReduc.hide()
                viewSlot.textViewPrice.text = priceToDisplay
                if (slot.position == currentSlot) {
                    currentPrice = priceToDisplay
                }
            } else {
                // One-shot vouchers subtract the total amount used so far; other vouchers take
                // voucher.percent off, truncated to whole cents, so 15 off 1000 gives 850, and a
                // missing percent gives no reduction.
                val price = if (voucher.type == Voucher.VoucherType.ONE_SHOT.ordinal) {
                    val remaining: Int
                    val value: Int
                    // The voucher covers the whole slot while the amount left exceeds the slot
                    // price, then covers whatever remains, then nothing: 350 over prices 200 and
                    // 300 with one bike shows 0 and 150.
                    if (voucherAmount > slot.price) {
                        value = slot.price
                        remaining = voucherAmount - slot.price
                    } else {
                        if (voucherAmount > 0) {
                            value = voucherAmount
                            remaining = 0
                        } else {
                            value = 0
                            remaining = voucherAmount
                        }
                    }
                    voucherAmount = remaining
                    voucherUsed = voucherUsed.plus(value)
                    (cumulativePrice - voucherUsed).centsToEuro().getPrice(context)
                } else {
                    ((cumulativePrice - ((cumulativePrice * (voucher.percent ?: 0f)) / 100)).toInt().centsToEuro()).getPrice(
                        context
                    )
                }
                if (slot.position == currentSlot) {
                    currentPrice = price
                }
                // Formatted strings are compared, so a reduction too small to change the text
                // shows no struck-through price.
                if (price == priceToDisplay) {
                    viewSlot.textViewPriceBeforeReduc.hide()
                    viewSlot.textViewPrice.text = priceToDisplay
                } else {
                    viewSlot.textViewPriceBeforeReduc.show()
                    viewSlot.textViewPriceBeforeReduc.text = priceToDisplay

                    viewSlot.textViewPriceBeforeReduc.paintFlags =
                        viewSlot.textViewPriceBeforeReduc.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
                    viewSlot.textViewPrice.text = price
                }
            }



            // The current slot is primary, later slots are dark gray and earlier ones are gray.
            val color = when {
                slot.position == currentSlot -> ContextCompat.getColor(context, R.color.koboo_primary)
                slot.position > currentSlot -> ContextCompat.getColor(context, R.color.koboo_dark_gray)
                else -> ContextCompat.getColor(context, R.color.koboo_gray)
            }

            DrawableCompat.setTint(viewSlot.textViewPrice.background, color)

            linearLayoutTimeline.addView(viewSlot)

            val viewTime = LayoutInflater.from(context).inflate(R.layout.item_slot_header, this, false)
            // The label shows the running total of slot times, including this slot.
            viewTime.textViewTime.text = (slot.time + previousSlotsTime).getTime()
            linearLayoutHours.addView(viewTime)


            previousSlotsPrice += slot.price
            previousSlotsTime += slot.time
        }

        // Shift the hour labels once their widths are measured
        linearLayoutHours.postDelayed({
            // Each margin puts the label's centre on a slot boundary: with width_slot 100 and
            // labels 40 wide, the first gets 80 and the second 60, so the centres fall at 100 and
            // 200. leftPadding is half the label's width, or its full width from index childCount
            // - 2 on.
            var leftPadding = 0

            linearLayoutHours.childCount.let { size ->
                if (size > 0) {
                    for (i in 0 until size) {
                        val view = linearLayoutHours.getChildAt(i)
                        val width = view.width
                        val margin: Int = (widthItemSlot - leftPadding) - (width / 2)

                        leftPadding = if (i < linearLayoutHours.childCount - 2) width / 2 else width

                        (view.layoutParams as LinearLayout.LayoutParams).setMargins(
                            margin,
                            0,
                            0,
                            0
                        )
                        view.requestLayout()
                    }
                }
            }
        }, 20)

        // Hides the last cell's separator; if the row is empty, getChildAt(-1) returns null and
        // the null-aware calls skip the hide.
        linearLayoutTimeline.getChildAt(linearLayoutTimeline.childCount - 1)
            ?.findViewById<View>(R.id.viewSepTime)
            ?.hide()
    }
}
