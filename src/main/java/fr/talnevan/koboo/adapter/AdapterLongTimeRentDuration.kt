/*
 * Shows rent durations as checkbox rows in a RecyclerView and keeps at most one of them checked. A
 * tap on a row or a call to select stores the duration in selectedDuration, passes it to
 * rentDurationSelected and redraws every row. Each bind then checks only the box whose id matches
 * the stored one.
 */
package fr.talnevan.koboo.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.recyclerview.widget.RecyclerView
import fr.talnevan.koboo.R
import fr.talnevan.koboo.model.DurationUnit
import fr.talnevan.koboo.model.RentDuration

class AdapterLongTimeRentDuration(
    private val durations: List<RentDuration>,
    private val context: Context,
    val rentDurationSelected: (RentDuration) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Null until the first tap or select call, so no box is checked before then.
     */
    private var selectedDuration: RentDuration? = null

    class RentDurationViewHolder(view: View) : RecyclerView.ViewHolder(view)

    override fun getItemCount(): Int = durations.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return RentDurationViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.item_long_time_rent_duration,
                parent,
                false
            )
        )
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is RentDurationViewHolder) {
            val rentDuration = durations[position]

            // The label is the count followed by the string resource that DurationUnit picks from
            // count and type. A null type is passed as an empty string.
            holder.itemView.findViewById<AppCompatCheckBox>(R.id.checkBoxView).text = "${rentDuration.count} ${context.getString(DurationUnit.getStringToDisplay(rentDuration.count, rentDuration.type ?: ""))}"
            holder.itemView.findViewById<AppCompatCheckBox>(R.id.checkBoxView).setOnClickListener {
                rentDurationSelected(rentDuration)
                selectedDuration = rentDuration
                // A full refresh rebinds the row that was checked before, so that row loses its
                // tick.
                notifyDataSetChanged()

            }

            // This is set on every bind because recycled views keep their old checked state.
            holder.itemView.findViewById<AppCompatCheckBox>(R.id.checkBoxView).isChecked = selectedDuration?.id == rentDuration.id
        }
    }

    fun select(rentDuration: RentDuration) {
        // Skips a duration that is already selected or not in the list, so the callback fires only
        // for a new, shown item.
        if (rentDuration != selectedDuration && durations.contains(rentDuration)) {
            rentDurationSelected(rentDuration)
            selectedDuration = rentDuration
            notifyDataSetChanged()
        }
    }
}
