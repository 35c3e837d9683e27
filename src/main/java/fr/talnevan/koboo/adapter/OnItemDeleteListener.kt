/*
 * Callback for a delete action on a list item, receiving it.
 */
package fr.talnevan.koboo.adapter

interface OnItemDeleteListener<in T> {
    fun onItemDeleteClick(item:T)
}
