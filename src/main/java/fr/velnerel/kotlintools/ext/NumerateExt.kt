package fr.velnerel.kotlintools.ext

import java.util.Calendar

fun Long.toUnixTimestamp(): Long {
	return this/1000
}

fun Int.toUnixTimestamp(): Int {
	return this/1000
}

fun Int.roundToNearest(value: Int): Int {
	// Rounds to the nearest multiple, halves up: 7 with 5 gives 5, 8 gives 10, 10 stays 10. A
	// value of 0 throws.
	return Math.floorDiv(this + value / 2, value) * value
}

fun Int.toDurationFormatted(): String {
	// Minutes are not zero-padded: 65 gives "1h5".
	return "${(this/60)}h${(this%60)}"
}

fun Long.toDurationFormatted(): String {
	return "${(this/60)}h${(this%60)}"
}

fun Int.toMillis(): Int {
	return this * 1000
}

fun Long.toMillis(): Long {
	// May overflow for very large values.
	return this * 1000
}

val Calendar.timeInSeconds: Long
    get() = timeInMillis / 1000

fun Calendar.setTimeInSeconds(seconds: Long) {
    timeInMillis = seconds * 1000
}
