/*
 * Binds each BookableBook with the Site whose id matches its site_id; books and sites are replaced
 * independently through refreshData and refreshSites, each redrawing the whole list.
 */
package fr.talnevan.koboo.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import fr.talnevan.koboo.R
import fr.talnevan.koboo.model.BookableBook
import fr.talnevan.koboo.model.Site
import fr.velnerel.kotlintools.ext.toMillis
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * One row per booking: its date, its site and its bikes, with a button that starts the rent
 * (onClickStart with the book id) or, for a long-term booking, the bike pick-up (onClickLLD with
 * the book and site ids).
 */
class AdapterMyBooks(
    private var books: ArrayList<BookableBook>,
    private var sites: ArrayList<Site>,
    private val onClickStart: (bookId: String) -> Unit,
    private val onClickLLD: (bookId: String, siteId: String) -> Unit
) : RecyclerView.Adapter<AdapterMyBooks.BookViewHolder>() {

    /**
     * Copies the list, so later changes to the caller's list are not seen.
     */
    fun refreshData(list: List<BookableBook>) {
        books = ArrayList(list)
        notifyDataSetChanged()
    }

    /**
     * Site names are looked up at bind time, so a new site list needs a full redraw.
     */
    fun refreshSites(list: List<Site>) {
        sites = ArrayList(list)
        notifyDataSetChanged()
    }

    override fun getItemCount() = books.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        BookViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_my_book, parent, false))

    override fun onBindViewHolder(holder: BookViewHolder, position: Int) {
        val book = books[position]
        val context = holder.itemView.context
        val site = sites.firstOrNull { it.id == book.site_id }
        // A null date is formatted as toMillis of 0; the pattern comes from a string resource and
        // the device locale.
        holder.textViewDate.text = SimpleDateFormat(context.getString(R.string.rent_date_format), Locale.getDefault()).format((book.date ?: 0L).toMillis())
        holder.textViewSite.text = site?.name ?: ""
        // Long-term bookings show the bike kind; others show counts, e.g. 2 adults and null
        // children give "2 <adults label>, 0 <children label>".
        holder.textViewBikes.text = if (book.is_long_book) {
            context.getString(if (book.is_electric) R.string.geovelo_bike_electrical else R.string.geovelo_bike_traditional)
        } else {
            "${book.nb_adult_bikes ?: 0} ${context.getString(R.string.seasonnalrent_adults)}, ${book.nb_children_bikes ?: 0} ${context.getString(R.string.seasonnalrent_childs)}"
        }
        // The click uses the book bound at this position; a null id or site id is passed as an
        // empty string.
        holder.buttonStart.setOnClickListener {
            if (book.is_long_book) {
                onClickLLD(book.id ?: "", book.site_id ?: "")
            } else {
                onClickStart(book.id ?: "")
            }
        }
    }

    /**
     * Looks up its four views once per inflated row.
     */
    class BookViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val textViewDate: TextView = view.findViewById(R.id.textViewDate)
        val textViewSite: TextView = view.findViewById(R.id.textViewSite)
        val textViewBikes: TextView = view.findViewById(R.id.textViewBikes)
        val buttonStart: Button = view.findViewById(R.id.buttonStart)
    }
}
