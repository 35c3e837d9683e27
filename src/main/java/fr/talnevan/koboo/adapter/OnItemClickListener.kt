/*
 * Callback for a click on a list item, receiving that item.
 */
package fr.talnevan.koboo.adapter

interface OnItemClickListener<in T> {
    fun onItemClick(item: T)
}
