/*
 * Extension helpers for reading geometry from KML layers, finding entries in lists, formatting
 * prices, discounts and durations, mapping calendar values, toggling views, and turning network or
 * Stripe card failures into display strings. The KML pair works together: polygon walks the
 * layer's top-level containers through retrievePlacemark, which recurses into nested containers.
 * exponentialBackoffForExceptions builds a retryWhen handler that pairs each error with an attempt
 * number and answers with a timer or a rethrow. The functions keep no shared state. The formatting
 * helpers read their strings from the Context they are given.
 */
package fr.talnevan.koboo.ext

import android.content.Context
import android.location.Location
import android.net.ConnectivityManager
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import com.google.android.gms.maps.model.LatLng
import com.google.gson.GsonBuilder
import com.google.maps.android.data.Geometry
import com.google.maps.android.data.kml.KmlContainer
import com.google.maps.android.data.kml.KmlLayer
import com.google.maps.android.data.kml.KmlLineString
import com.google.maps.android.data.kml.KmlPlacemark
import com.google.maps.android.data.kml.KmlPolygon
import com.stripe.android.exception.CardException
import com.wdullaer.materialdatetimepicker.time.Timepoint
import fr.talnevan.koboo.R
import fr.talnevan.koboo.model.Day
import fr.talnevan.koboo.model.openexplore.CustomField
import fr.talnevan.koboo.model.openexplore.Translation
import fr.talnevan.koboo.rest.model.ErrorResponse
import fr.talnevan.koboo.utils.StripeErrorParser
import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.functions.BiFunction
import io.reactivex.functions.Function
import java.util.Calendar
import java.util.concurrent.TimeUnit
import retrofit2.adapter.rxjava2.Result

val KmlLayer.polygon: Geometry<*>?
    get() {
        // Every container is searched; the last one's result wins
        var placemark: KmlPlacemark? = null
        containers.forEach { placemark = it.retrievePlacemark() }
        // Null when the layer has no containers or when the last container yields no placemark.
        return placemark?.geometry
    }

/**
 * Depth-first search. Returns null when this container has placemarks but none is a polygon or
 * line string; nested containers are searched only when it has no placemarks at all.
 */
fun KmlContainer.retrievePlacemark() : KmlPlacemark? {
    return when(placemarks.count() > 0){
        true -> placemarks.filter {
            it.geometry is KmlPolygon || it.geometry is KmlLineString
        }.firstOrNull()
        false -> {
            var placemark: KmlPlacemark? = null
            // Each nested container overwrites the result, so a null from a later sibling replaces
            // a match found in an earlier one.
            containers.forEach { placemark = it.retrievePlacemark() }
            placemark
        }
    }
}


fun List<Translation>.getforLang(lang: String): Translation? {
    // When several entries share the language, the first one wins; an empty list gives null.
    return firstOrNull { translation -> translation.lang == lang }
}

fun List<CustomField>.getForId(typeId: Int): CustomField? {
    return firstOrNull { customField -> customField.type_id == typeId }
}

fun Location.toLatLng(): LatLng {
    return LatLng(this.latitude, this.longitude)
}

fun EditText.onActionDone(callback: () -> Unit) {
    this.setOnEditorActionListener { _, actionId, _ ->
        return@setOnEditorActionListener when (actionId) {
            // Only the Go action runs the callback and consumes the event; returning false for
            // other actions lets the default editor handling run.
            EditorInfo.IME_ACTION_GO -> {
                callback.invoke()
                true
            }
            else -> false
        }
    }
}

fun Context.getLang(): String {
    return getString(R.string.lang)
}

fun CardException.getErrorMessage(context: Context): String {
    // Declined cards are looked up by their decline code and fall back to a formatted message
    // containing it; any other error is looked up by its code and falls back to a generic
    // invalid-card message.
    return when (this.code) {
        "card_declined" -> StripeErrorParser.errorMap[this.declineCode]?.getMessage(context, declineCode)
                ?: context.getString(R.string.card_declined_error_format, declineCode)
        else -> StripeErrorParser.errorMap[this.code]?.getMessage(context, code)
                ?: context.getString(R.string.card_generic_invalid_card_error)
    }

}

fun Float.getPrice(context: Context): String {
    return when {
        // The % 1 test detects a fractional part: 0.0 gives the free label, 12.5 is printed with
        // two decimals and the euro sign, and 12.0 gives "12€".
        this == 0.0f -> context.getString(R.string.container_price_free)
        (this % 1) != 0.0f -> String.format("%.2f€", this)
        else -> String.format("%d€", this.toInt())
    }
}

/**
 * Uses the same fractional test as getPrice: 20.0 gives "-20%", while 15.5 is printed with two
 * decimals.
 */
fun Float.getPercentReduc(): String {
    return when {
        (this % 1) != 0.0f -> String.format("-%.2f%%", this)
        else -> String.format("-%d%%", this.toInt())
    }
}

fun Int.getTime(): String {
    // The input is minutes. For 135, duration is 2.25 and minute is 15, giving "2h15"; 45 gives
    // "45 min" and 120 gives "2h". Minutes are not zero-padded, so 125 gives "2h5".
    val duration = this / 60.0f
    val minute = this.rem(60)
    return when {
        duration < 1 -> String.format("%d min", this)
        minute > 0 -> String.format("%dh%d", duration.toInt(), minute)
        else -> String.format("%dh", duration.toInt())
    }
}

fun Int.centsToEuro(): Float {
    // For example, 1999 cents gives 19.99.
    return this.toFloat() / 100.0f
}

fun Long.fromMillisToTimepoint(): Timepoint {
    // Calendar.getInstance uses the device's default time zone, so the same millis can map to
    // different hours on different devices.
    val calendar = Calendar.getInstance()
    calendar.timeInMillis = this
    return Timepoint(calendar[Calendar.HOUR_OF_DAY], calendar[Calendar.MINUTE], calendar[Calendar.SECOND])
}

fun Int.CalendarDayToDate(): Day {
    // Any value outside Calendar's SUNDAY to SATURDAY constants falls back to Day.MONDAY.
    return when (this) {
        Calendar.SUNDAY -> Day.SUNDAY
        Calendar.MONDAY -> Day.MONDAY
        Calendar.TUESDAY -> Day.TUESDAY
        Calendar.WEDNESDAY -> Day.WEDNESDAY
        Calendar.THURSDAY -> Day.THURSDAY
        Calendar.FRIDAY -> Day.FRIDAY
        Calendar.SATURDAY -> Day.SATURDAY
        else -> Day.MONDAY
    }
}

fun View.disable() {
    this.isEnabled = false
}

fun View.enable(){
    this.isEnabled = true
}

fun ViewGroup.lastChild(): View = getChildAt(childCount - 1)

/**
 * "message (code)" of a failed call, e.g. "Invalid email (400)".
 */
fun Result<*>.getError(): String {
    // Any exception while reading or parsing the body leaves the message null, and it is then
    // printed as empty instead of failing the call.
    val message = try {
        GsonBuilder().create().fromJson(response()?.errorBody()?.string(), ErrorResponse::class.java)?.message
    } catch (e: Exception) {
        null
    }
    return "%s (%s)".format(message ?: "", response()?.code()?.toString() ?: "")
}

/**
 * True when the device has a connected network.
 */
val Context.hasNetwork: Boolean
    get() = (getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo?.isConnected == true

/**
 * For retryWhen: retries up to maxRetries times after an error of one of the given classes,
 * waiting initialDelay, then twice as long each time; any other error is passed on.
 */
fun exponentialBackoffForExceptions(
    initialDelay: Long,
    maxRetries: Int,
    unit: TimeUnit,
    vararg exceptions: Class<out Throwable>
): Function<Observable<Throwable>, ObservableSource<*>> = Function { errors ->
    errors.zipWith(Observable.range(1, maxRetries + 1), BiFunction<Throwable, Int, Pair<Throwable, Int>> { error, attempt -> error to attempt })
        .flatMap { (error, attempt) ->
            if (attempt > maxRetries || exceptions.none { it.isInstance(error) }) {
                // The range holds maxRetries + 1 values, so the error after the last retry is
                // paired with attempt maxRetries + 1 and is rethrown here instead of the zip
                // simply completing.
                Observable.error<Long>(error)
            } else {
                // The delay doubles through the left shift: with initialDelay 500 the waits are
                // 500, 1000 and then 2000 units.
                Observable.timer(initialDelay shl (attempt - 1), unit)
            }
        }
}
