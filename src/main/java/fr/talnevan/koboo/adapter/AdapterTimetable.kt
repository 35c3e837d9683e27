/*
 * Shows a weekly timetable in a RecyclerView as one header row followed by one row per schedule.
 * Row 0 gets the header view type and every later row a schedule type. onBindViewHolder shifts
 * positions down by one, so each row reads its own entry from the shared schedules list. setData
 * swaps that list and redraws every row.
 */
package fr.talnevan.koboo.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import fr.talnevan.koboo.R
import fr.talnevan.koboo.model.Day
import fr.talnevan.koboo.model.Schedule
import fr.velnerel.kotlintools.ext.gone
import fr.velnerel.kotlintools.ext.show

class AdapterTimetable(private var schedules: List<Schedule>, private val context: Context) :
    RecyclerView.Adapter<AdapterTimetable.CustomViewHolder>() {
    companion object {
        const val TYPE_HEADER = 0
        const val TYPE_SCHEDULE = 1
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CustomViewHolder = when (viewType) {
        TYPE_HEADER -> {
            HeaderViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.timetable_header, parent, false))
        }
        else -> {
            ScheduleViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.timetable_item, parent, false)
            )
        }
    }


    /**
     * Adapter position 3 binds schedules[2]; the header receives -1, which its inherited no-op
     * bind ignores.
     */
    override fun onBindViewHolder(holder: CustomViewHolder, position: Int) {
        holder.bind(position - 1, schedules)
    }

    /**
     * The extra one counts the header, so an empty list still shows one row.
     */
    override fun getItemCount(): Int {
        return schedules.size + 1
    }

    fun setData(list: List<Schedule>) {
        schedules = list
        notifyDataSetChanged()
    }

    /**
     * Only position 0 is the header; onCreateViewHolder builds a ScheduleViewHolder for every
     * other type.
     */
    override fun getItemViewType(position: Int): Int = when (position) {
        0 -> TYPE_HEADER
        else -> TYPE_SCHEDULE
    }

    class HeaderViewHolder(itemView: View) : CustomViewHolder(itemView)

    class ScheduleViewHolder(itemView: View) : CustomViewHolder(itemView) {
        override fun bind(position: Int, schedules: List<Schedule>) {
            val schedule = schedules[position]
            itemView.findViewById<TextView>(R.id.day).text =
                itemView.resources.getString(Day.getStringToDisplay(schedule.day)).toUpperCase()
            // Holders are recycled, so each branch sets the visibility of separator2 and
            // afternoon_hours itself rather than relying on what a previous day left.
            if (schedule.is_open) {
                itemView.findViewById<TextView>(R.id.morning_hours).text =
                    schedule.morning_start + " - " + schedule.morning_end
                // A continuous day shows only the morning range; the afternoon slot and its
                // separator are hidden.
                if (schedule.is_continuous_day) {
                    itemView.findViewById<View>(R.id.separator2).gone()
                    itemView.findViewById<TextView>(R.id.afternoon_hours).gone()

                } else {
                    itemView.findViewById<View>(R.id.separator2).show()
                    itemView.findViewById<TextView>(R.id.afternoon_hours).show()
                    itemView.findViewById<TextView>(R.id.afternoon_hours).text =
                        schedule.afternoon_start + " - " + schedule.afternoon_end
                }
            } else {
                itemView.findViewById<TextView>(R.id.morning_hours).text =
                    itemView.resources.getString(R.string.timetable_closed)
                itemView.findViewById<View>(R.id.separator2).gone()
                itemView.findViewById<TextView>(R.id.afternoon_hours).gone()
            }
        }
    }

    /**
     * Base holder whose bind does nothing, so header rows need no data.
     */
    open class CustomViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        open fun bind(position: Int, schedules: List<Schedule>) {

        }
    }
}
