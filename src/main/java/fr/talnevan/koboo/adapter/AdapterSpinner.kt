/*
 * Supplies a spinner with plain strings, using one row layout for the closed spinner and another
 * for the open drop-down list. Both view methods inflate a row only when no recycled view is
 * passed in, and keep a holder in the view's tag. They fill its text from getItem, which reads the
 * same items list that getCount measures.
 */
package fr.talnevan.koboo.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import fr.talnevan.koboo.R

/**
 * getItem and getCount read items directly instead of using ArrayAdapter's own lookups.
 */
class AdapterSpinner(contextAdapter: Context, val items: List<String>) :
    ArrayAdapter<String>(contextAdapter, R.layout.item_spinner, items) {

    private val mInflater = LayoutInflater.from(context)

    inner class ViewHolderItem(view: View) {
        val textViewItem: TextView = view.findViewById(R.id.textViewItem)
    }

    inner class ViewHolderItemDropDown(view: View) {
        val textViewItem: TextView = view.findViewById(R.id.textViewItemDropDown)
    }

    override fun getItem(position: Int): String? {
        return items[position]
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var view = convertView
        var item: ViewHolderItem
        if (view == null) {
            view = mInflater.inflate(R.layout.item_spinner, null, false)
            item = ViewHolderItem(view)

            view.tag = item
        } else {
            // A recycled view is assumed to come from this method, so its tag holds a
            // ViewHolderItem; any other tag makes the cast throw.
            item = view.tag as ViewHolderItem
        }

        item.textViewItem.text = getItem(position)
        return view!!
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var view = convertView
        var item: ViewHolderItemDropDown
        if (view == null) {
            view = mInflater.inflate(R.layout.item_spinner_dropdown, null, false)
            item = ViewHolderItemDropDown(view)

            view.tag = item
        } else {
            item = view.tag as ViewHolderItemDropDown
        }

        item.textViewItem.text = getItem(position)
        return view!!
    }

    override fun getCount(): Int {
        return items.size
    }
}
