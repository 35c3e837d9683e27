/*
 * Lists Stripe PaymentMethod cards as rows showing the brand name in bold followed by a formatted
 * last-four text. With fromMenu set, each row shows a delete icon that calls deleteListener.
 * Otherwise rows are single-select: selectedView holds the highlighted row view and its card. Each
 * click stores the card id through PreferenceUtils, and the row whose card matches that id is
 * selected again when it is bound.
 */
package fr.talnevan.koboo.adapter

import android.content.Context
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView

import com.binaryfork.spanny.Spanny
import com.stripe.android.model.PaymentMethod

import fr.talnevan.koboo.R
import fr.talnevan.koboo.utils.PreferenceUtils

import kotlinx.android.synthetic.main.item_card.view.*

class AdapterListCreditCards(
    val context: Context,
    val fromMenu: Boolean,
    val cards: ArrayList<PaymentMethod>,
    val listener: OnItemSelectListener<PaymentMethod>? = null,
    val deleteListener: OnItemDeleteListener<PaymentMethod>? = null
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        const val TYPE_CARD = 1
    }

    // At most one row stays highlighted, because each new selection clears the previous view
    // before it replaces the pair.
    var selectedView: Pair<View, PaymentMethod>? = null
    // Loaded once at construction. A null font from getFont would throw here.
    var typeBold: Typeface = ResourcesCompat.getFont(context, R.font.quicksand_bold)!!

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is CardViewHolder -> {
                val card = cards[position]
                // Missing card details fall back to empty text instead of failing.
                val cardType = card.card?.brand?.displayName ?: ""
                val last = card.card?.last4 ?: ""

                holder.itemView.textViewCard.text =
                    Spanny(
                        cardType,
                        typeBold
                    ).append(
                        " - "
                    ).append(
                        context.getString(
                            R.string.card_list_hidden_card_number_format,
                            last
                        )
                    )

                if (fromMenu) {
                    holder.itemView.deleteCardImageView.visibility = View.VISIBLE
                    holder.itemView.deleteCardImageView.setOnClickListener {
                        deleteListener?.onItemDeleteClick(card)
                    }
                } else {
                    holder.itemView.deleteCardImageView.visibility = View.INVISIBLE
                    // A recycled row drops the selection of the card it showed before.
                    holder.itemView.isSelected = false
                    // Drops the tracked selection if it pointed at this reused view. Otherwise a
                    // later click on this row would be taken as deselecting a different card.
                    if (selectedView?.first == holder.itemView) selectedView = null
                    // Rows for the stored card id are selected again on every bind, which restores
                    // the last choice after scrolling or reopening the list.
                    if (card.id == PreferenceUtils.getLastCardIDUsed(context)) {
                        selectedView = Pair(holder.itemView, card)
                        selectedView!!.first.isSelected = true
                    }

                    holder.itemView.setOnClickListener {

                        // The id is stored before the branch, so even a click that clears the
                        // selection saves this card's id.
                        PreferenceUtils.storeLastCardIDUsed(context, card.id ?: "")

                        // Clicking the highlighted row turns the selection off and calls
                        // onItemClear instead of onItemSelect.
                        if (it == selectedView?.first) {
                            // same view clicked
                            selectedView?.first?.isSelected = false
                            selectedView = null

                            listener?.onItemClear()
                        } else {
                            // different view clicked
                            selectedView?.first?.isSelected = false

                            // The clicked view becomes the tracked selection, so a second click on
                            // it takes the clearing branch.
                            selectedView = Pair(it, card)
                            selectedView!!.first.isSelected = true

                            listener?.onItemSelect(card)
                        }
                    }
                }
            }
        }
    }

    override fun getItemCount(): Int {
        return cards.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(
            R.layout.item_card,
            parent,
            false
        )
        return CardViewHolder(itemView)
    }

    // There is only one view type, and onBindViewHolder handles only CardViewHolder.
    override fun getItemViewType(position: Int): Int {
        return TYPE_CARD
    }

    class CardViewHolder(view: View) : RecyclerView.ViewHolder(view)
}
