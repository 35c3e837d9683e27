/*
 * Turns a Stripe JSON error body into a message for the user. parseError(context, body) reads the
 * "error" field as text, Gson maps it onto StripeError, and getCustomerMessage picks a localized
 * string from errorMap by decline_code or code. When that gives nothing, Stripe's own message is
 * used. MessageFormat records whether a string resource takes the code as a format argument.
 */
package fr.talnevan.koboo.utils

import android.content.Context

import com.google.gson.GsonBuilder
import com.google.gson.JsonParseException

import fr.talnevan.koboo.R

import org.json.JSONException
import org.json.JSONObject

/**
 * Object to parse a string error from stripe.
 */
object StripeErrorParser {
    private const val FIELD_ERROR = "error"
    /**
     * Set as the message when Gson cannot parse the error object.
     */
    val MALFORMED_RESPONSE_MESSAGE = "An improperly formatted error response was found."
    private const val FIELD_MESSAGE = "message"
    private const val FIELD_TYPE = "type"
    private const val FIELD_CODE = "code"
    private const val FIELD_DECLINE_CODE = "decline_code"
    private const val FIELD_PARAM = "param"
    private const val FIELD_CHARGE = "charge"

    /**
     * message is a string resource id; format decides whether the code is passed to it as an
     * argument.
     */
    data class MessageFormat(val message: Int, val format: Boolean = false) {
        fun getMessage(context: Context, code: String?): String {
            return if (format) {
                // A null code is passed as an empty string.
                context.getString(message, code ?: "")
            } else {
                context.getString(message)
            }
        }
    }

    /**
     * Keys are Stripe code or decline_code values, and several keys share one resource; every
     * entry has format false.
     */
    val errorMap = mapOf(
        "invalid_number" to MessageFormat(R.string.card_invalid_number_error, false),
        "incorrect_number" to MessageFormat(R.string.card_invalid_number_error, false),
        "expired_card" to MessageFormat(R.string.card_expired_error, false),
        "invalid_expiry_month" to MessageFormat(R.string.card_expiry_error, false),
        "invalid_expiry_year" to MessageFormat(R.string.card_expiry_error, false),
        "invalid_cvc" to MessageFormat(R.string.card_cvc_error, false),
        "incorrect_cvc" to MessageFormat(R.string.card_cvc_error, false),
        "withdrawal_count_limit_exceeded" to MessageFormat(
            R.string.card_insufficient_funds_error_format,
            false
        ),
        "insufficient_funds" to MessageFormat(R.string.card_insufficient_funds_error_format, false),
        "card_velocity_exceeded" to MessageFormat(
            R.string.card_insufficient_funds_error_format,
            false
        ),
        "fraudulent" to MessageFormat(R.string.card_fraudulent_error, false),
        "stolen_card" to MessageFormat(R.string.card_stolen_or_lost_error, false),
        "lost_card" to MessageFormat(R.string.card_stolen_or_lost_error, false)
    )

    /**
     * Takes an error response from Stripe and returns a message describing the error,
     * or an empty string if there is none.
     *
     * @param body           the response body from Stripe
     * @return the message that describes the error
     */
    @Throws(JSONException::class)
    fun parseError(context: Context, body: String): String {
        // Starts empty, so a blank body returns an empty string without parsing.
        var message: String? = ""
        if (body.isNotBlank()) {
            // Throws JSONException on invalid JSON, as the @Throws annotation declares.
            val rootJson = JSONObject(body)
            // getString throws JSONException if "error" is missing; when it holds an object, its
            // JSON text is returned for Gson to read.
            val rawError = rootJson.getString(FIELD_ERROR)
            val error = parseError(rawError)
            message = error.getCustomerMessage(context)
            // Falls back to Stripe's text when no customer message applies, for example when type
            // is "api_error".
            if (message.isNullOrBlank()) {
                message = error.message
            }
        }
        // error.message can be null, so this keeps the result non-null.
        return message ?: ""
    }

    class Error {
        var error: StripeError? = null
    }

    /**
     * Gson fills these fields from matching JSON names, which is why decline_code keeps Stripe's
     * snake-case key.
     */
    class StripeError {

        var message: String? = null
        var type: String? = null
        var code: String? = null
        var param: String? = null
        var charge: String? = null
        var decline_code: String? = null

        fun getCustomerMessage(context: Context): String {
            var message = ""
            // Only card_error and validation_error produce a customer message; any other type
            // returns an empty string.
            if (type == "card_error") {
                if (code == "card_declined") {
                    // For a declined card the decline_code chooses the text: "insufficient_funds"
                    // maps to its resource, while an unknown code falls to
                    // card_declined_error_format with the code as argument.
                    message = errorMap[decline_code]?.getMessage(context, decline_code)
                        ?: context.getString(R.string.card_declined_error_format, decline_code)
                } else {
                    // Other card codes use errorMap or, if unmapped, a generic invalid-card
                    // message.
                    message = errorMap[code]?.getMessage(context, code)
                        ?: context.getString(R.string.card_generic_invalid_card_error)
                }
            } else if (type == "validation_error") {
                message = context.getString(R.string.card_generic_invalid_card_error)
            }
            return message
        }
    }

    /**
     * Converts the {error} part of a response from Stripe to a [StripeError].
     *
     * @param rawError the {error} response from Stripe
     * @return a [StripeError] that represents the error
     */
    private fun parseError(rawError: String): StripeError {
        val gson = GsonBuilder().create()

        return try {
            // rawError is the error object itself; a null result maps to an empty StripeError.
            gson.fromJson(rawError, StripeError::class.java) ?: StripeError()

        } catch (ignore: JsonParseException) {
            // This StripeError has no type, so getCustomerMessage returns empty and the caller
            // shows this fixed message instead.
            StripeError().apply {
                message = MALFORMED_RESPONSE_MESSAGE
            }
        }
    }
}
