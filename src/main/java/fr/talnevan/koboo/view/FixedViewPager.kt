/*
 * Behaves as a ViewPager except when its touch-interception check throws IllegalArgumentException.
 */
package fr.talnevan.koboo.view

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager

/**
 * Prise en compte d'un provlème "rare" au niveau du ViewPager :)
 */
class FixedViewPager : ViewPager{

    constructor(context: Context) : super(context)

    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet)

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        return try {
            super.onInterceptTouchEvent(ev)
        } catch (e: IllegalArgumentException) {
            false
        }
    }
}
