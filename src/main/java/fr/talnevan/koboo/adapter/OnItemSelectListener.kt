/*
 * Callback pair reporting a chosen item or that the selection was cleared.
 */
package fr.talnevan.koboo.adapter

interface OnItemSelectListener<in T> {
    fun onItemSelect(item: T)
    fun onItemClear()
}
