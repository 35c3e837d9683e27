/*
 * Limits a time picker to the times lying in one or two inclusive ranges. The init block merges
 * ranges that contain or overlap each other, and moves a lone second range into the first slot.
 * isOutOfRange then accepts a time found in either range, and roundToNearest pulls a rejected time
 * onto a range bound. The limiter and TimeRange both travel as Parcelables.
 */
package fr.talnevan.koboo.view

import android.os.Parcel
import android.os.Parcelable
import com.wdullaer.materialdatetimepicker.time.Timepoint
import com.wdullaer.materialdatetimepicker.time.TimepointLimiter

class DoubleRangeTimePointLimiter
/**
 * Constructor to create a double timepicker
 * @param range1
 * @param range2
 */
(
        //first selectable range; may be null
        private var range1: TimeRange? = null,
        //second selectable range; may be null
        private var range2: TimeRange? = null) : TimepointLimiter {

    // Normalizes the pair once at construction, and the TimeRange objects passed in are changed in
    // place when merged. Example: range1 10:00–12:00 and range2 11:00–14:00 take the else branch,
    // so range1.max becomes 14:00 and range2 is dropped. Disjoint ranges are both kept.
    init {
        //if range2 exists
        if (range2 != null) {
            //if range1 not exists
            if (range1 == null) {
                //move reference of range2 to range1
                range1 = range2
                //clear range2
                range2 = null
            } else {
                //if range1 starts after range2
                if (range1!!.min > range2!!.min) {
                    //and if range1 ends before range2, range2 contains range1
                    if (range1!!.max < range2!!.max) {
                        //use range2 as range1
                        range1 = range2
                    } else if (range2!!.max > range1!!.min) {
                        //ranges overlap each other
                        //just expand the range of range1
                        range1!!.min = range2!!.min
                        //remove redundant range
                        range2 = null
                    }
                } else {
                    //range1 contains range2: just remove range2 --> range1 works
                    if (range2!!.max < range1!!.max) {
                        range2 = null
                    } else if (range1!!.max > range2!!.min) {
                        //ranges overlap each other
                        //just expand the range of range1
                        range1!!.max = range2!!.max
                        //remove redundant range
                        range2 = null
                    }
                }
            }
        }
    }

    // Index and resolution are ignored; a time is valid when either range contains it, bounds
    // included.
    override fun isOutOfRange(point: Timepoint?, index: Int, resolution: Timepoint.TYPE): Boolean {
        if (point == null)
            return true

        return !(range1 != null && range1!!.contain(point) || range2 != null && range2!!.contain(point))
    }

    // Example with ranges 08:00–10:00 and 14:00–16:00: 17:00 returns 16:00 and 07:00 returns
    // 08:00. 12:00 falls through to range1 and returns 10:00, because only the upper side of
    // range2 and both sides of range1 are tested. With no range at all, midnight is returned.
    override fun roundToNearest(time: Timepoint, type: Timepoint.TYPE?, resolution: Timepoint.TYPE): Timepoint {
        if (!isOutOfRange(time, 0, resolution))
            return time
        if (range2 != null && range2!!.max < time)
            return range2!!.max
        if (range1 == null) {
            return Timepoint(0, 0, 0)
        }
        return if (range1!!.min > time) range1!!.min else range1!!.max

    }

    // Neither half of the day is blocked outright; all filtering goes through isOutOfRange.
    override fun isAmDisabled(): Boolean {
        return false
    }

    override fun isPmDisabled(): Boolean {
        return false
    }

    class TimeRange : Parcelable {

        /**
         * Each setter clamps against the other bound, so min never passes max.
         */
        var min: Timepoint = Timepoint(0, 0, 0)
            set(value) {
                field = if (value > max) {
                    max
                } else {
                    value
                }
            }
        var max: Timepoint = Timepoint(23, 59, 59)
            set(value) {
                field = if (value < min) {
                    min
                } else {
                    value
                }
            }

        fun contain(time: Timepoint): Boolean {
            return time <= max && time >= min
        }

        constructor()

        /**
         * min is assigned first, so a max earlier than min is raised to it: TimeRange(18:00,
         * 09:00) becomes 18:00–18:00.
         */
        constructor(min: Timepoint, max: Timepoint) {
            this.min = min
            this.max = max
        }

        /* Parcelable interface part */

        constructor(parcelIn: Parcel) {
            // A null read keeps the default bound, 00:00:00 or 23:59:59; min is read before max to
            // match writeToParcel.
            val min = parcelIn.readParcelable<Timepoint>(Timepoint::class.java.classLoader)
            if (min != null) {
                this.min = min
            }

            val max = parcelIn.readParcelable<Timepoint>(Timepoint::class.java.classLoader)
            if (max != null) {
                this.max = max
            }
        }

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeParcelable(min, flags)
            dest.writeParcelable(max, flags)
        }

        override fun describeContents(): Int {
            return 0
        }

        companion object CREATOR : Parcelable.Creator<TimeRange> {
            override fun createFromParcel(parcel: Parcel): TimeRange {
                return TimeRange(parcel)
            }

            override fun newArray(size: Int): Array<TimeRange?> {
                return arrayOfNulls(size)
            }
        }
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeParcelable(range1, flags)
        dest.writeParcelable(range2, flags)
    }

    override fun describeContents(): Int {
        return 0
    }

    // this() runs init with both ranges null, so the ranges read here are assigned afterwards and
    // are not merged again; they keep the shape they had when written.
    constructor(parcelIn: Parcel) : this() {
        this.range1 = parcelIn.readParcelable<TimeRange>(TimeRange::class.java.classLoader)
        this.range2 = parcelIn.readParcelable<TimeRange>(TimeRange::class.java.classLoader)
    }

    companion object CREATOR : Parcelable.Creator<DoubleRangeTimePointLimiter> {
        override fun createFromParcel(parcelIn: Parcel): DoubleRangeTimePointLimiter {
            return DoubleRangeTimePointLimiter(parcelIn)
        }

        override fun newArray(size: Int): Array<DoubleRangeTimePointLimiter?> {
            return arrayOfNulls(size)
        }
    }

}
