/*
 * Shows a list of schedules: init inflates the layout into this view and gives its RecyclerView an
 * empty AdapterTimetable, and setTimes later passes data to that adapter.
 */
package fr.talnevan.koboo.view

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import fr.talnevan.koboo.R
import fr.talnevan.koboo.adapter.AdapterTimetable
import fr.talnevan.koboo.model.Schedule
import kotlinx.android.synthetic.main.timetable_view.view.*

class TimetableView : FrameLayout {

    constructor(context: Context) : super(context) {
        init(null, 0)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(attrs, 0)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        init(attrs, 0)
    }

    private fun init(attrs: AttributeSet?, defStyle: Int) {

       inflate(context, R.layout.timetable_view, this)

        recycler_view.adapter = AdapterTimetable(emptyList(), context)
        // The list doesn't scroll on its own; an enclosing scrolling parent handles the scrolling.
        recycler_view.isNestedScrollingEnabled = false

    }

    // The cast needs the AdapterTimetable set in init to still be in place.
    fun setTimes(list: List<Schedule>) {
        (recycler_view.adapter as AdapterTimetable).setData(list)
    }
}
