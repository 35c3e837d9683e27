/*
 * Wraps another adapter and places header views before its items and footer views after them,
 * shifting positions between the outer list and the wrapped list. Headers get view types counted
 * up from -1000 and footers from -2000. onCreateViewHolder reads such a type back as an index into
 * the stored View lists, and passes every other type through to the wrapped adapter. The header
 * and footer Views are kept here and used directly as item views.
 */
package fr.talnevan.koboo.adapter

import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

/**
 * Header/Footer wrapper around an existing adapter
 *
 */
class AdapterHF<T : RecyclerView.Adapter<RecyclerView.ViewHolder>>(val wrappedAdapter: T) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * List order sets both the display order and each view's type offset.
     */
    private val mHeaders = ArrayList<View>()
    private val mFooters = ArrayList<View>()

    /**
     * Add Header
     */
    fun addHeader(view: View) {
        mHeaders.add(view)
    }

    /**
     * Add Footer
     */
    fun addFooter(view: View) {
        mFooters.add(view)
    }

    /**
     * Give visibility for header
     */
    fun setHeaderVisibility(shouldShow: Boolean) {
        for (v in mHeaders) {
            v.visibility = if (shouldShow) View.VISIBLE else View.GONE
        }
    }

    /**
     * Give visibility for footer
     */
    fun setFooterVisibility(shouldShow: Boolean) {
        for (v in mFooters) {
            v.visibility = if (shouldShow) View.VISIBLE else View.GONE
        }
    }

    val headerCount: Int
        get() = mHeaders.size
    val footerCount: Int
        get() = mFooters.size

    fun getHeader(index: Int): View? {
        // Returns null past the end instead of throwing.
        return if (index < mHeaders.size) mHeaders[index] else null
    }

    fun getFooter(index: Int): View? {
        return if (index < mFooters.size) mFooters[index] else null
    }

    private fun isHeader(viewType: Int): Boolean {
        // For example, two headers use types -1000 and -999. The wrapped adapter's own view types
        // must stay outside both ranges, or its rows would be taken for headers or footers.
        return viewType >= HEADER_VIEW_TYPE && viewType < HEADER_VIEW_TYPE + mHeaders.size
    }

    private fun isFooter(viewType: Int): Boolean {
        return viewType >= FOOTER_VIEW_TYPE && viewType < FOOTER_VIEW_TYPE + mFooters.size
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (isHeader(viewType)) {
            // Subtracting the base gives the list index, for example -999 gives 1. isHeader has
            // already ensured that the difference is not negative.
            val headerView: View = mHeaders[Math.abs(viewType - HEADER_VIEW_TYPE)]
            return object : RecyclerView.ViewHolder(headerView) {}
        }
        if (isFooter(viewType)) {
            val footerView: View = mFooters[Math.abs(viewType - FOOTER_VIEW_TYPE)]
            return object : RecyclerView.ViewHolder(footerView) {}
        }
        return wrappedAdapter.onCreateViewHolder(viewGroup, viewType)
    }

    /**
     * Header and footer holders are not bound because their views come ready-made. Only wrapped
     * positions are shifted down by the header count and forwarded.
     */
    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        if (position >= mHeaders.size && position < mHeaders.size + wrappedAdapter.itemCount) {
            wrappedAdapter.onBindViewHolder(viewHolder, position - mHeaders.size)
        }
    }

    override fun getItemCount(): Int {
        return mHeaders.size + wrappedAdapter.itemCount + mFooters.size
    }

    override fun getItemViewType(position: Int): Int {
        if (position < mHeaders.size) {
            return HEADER_VIEW_TYPE + position
        }
        if (position < mHeaders.size + wrappedAdapter.itemCount) {
            return wrappedAdapter.getItemViewType(position - mHeaders.size)
        }
        // For example, with 2 headers, 5 items and position 8, the type is -2000 + 8 - 2 - 5 =
        // -1999, which is the second footer.
        return FOOTER_VIEW_TYPE + position - mHeaders.size - wrappedAdapter.itemCount
    }

    companion object {
        private const val HEADER_VIEW_TYPE = -1000
        private const val FOOTER_VIEW_TYPE = -2000
    }
}
