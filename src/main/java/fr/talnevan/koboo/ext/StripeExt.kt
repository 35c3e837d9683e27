/*
 * Turns a Stripe PaymentIntent error into a message for the user, or into a Throwable that carries
 * every field of the error. getFullErrorMessage is the entry point: a null error gives the generic
 * message, and a card error is narrowed by its code. A card_declined code is then narrowed again
 * by its decline code in cardDeclinedErrorMessage. Every other case falls back to a generic
 * message built from the error's own text.
 */
package fr.talnevan.koboo.ext

import android.content.Context
import com.stripe.android.model.PaymentIntent
import fr.talnevan.koboo.R

/**
 * Maps the decline code in two passes: first to a fixed message, then, if none matched, to a
 * format string that shows the raw decline code.
 */
private fun PaymentIntent.Error.cardDeclinedErrorMessage(context: Context): String {
    // A resource id of 0 marks "no fixed message", because the else branch returns 0 and no string
    // resource is given that value.
    var error = when (declineCode) {
        "generic_decline",
        "merchant_blacklist",
        "do_not_honor",
        "try_again_later",
        "approve_with_id"
        -> R.string.stripe_error_generic_error_occured_retry_then_contact_bank

        "new_account_information_available",
        "invalid_account"
        -> R.string.stripe_error_generic_invalid_account

        "invalid_expiry_year" -> R.string.stripe_error_invalid_expiry_year
        "incorrect_cvc", "invalid_cvc" -> R.string.stripe_error_incorrect_cvc_invalid_cvc
        "incorrect_pin", "invalid_pin" -> R.string.stripe_error_incorrect_pin_invalid_pin
        "incorrect_number",
        "invalid_number" -> R.string.stripe_error_invalid_number_incorrect_number

        "incorrect_zip" -> R.string.stripe_error_incorrect_zip
        "pickup_card", "restricted_card" -> R.string.stripe_error_pickup_card_restricted_card
        "invalid_amount" -> R.string.stripe_error_invalid_amount
        "pin_try_exceeded" -> R.string.stripe_error_pin_try_exceeded
        "lost_card" -> R.string.stripe_error_lost_card
        "stolen_card" -> R.string.stripe_error_stolen_card
        "expired_card" -> R.string.stripe_error_expired_card
        "fraudulent" -> R.string.stripe_fraudulent_error
        "issuer_not_available",
        "reenter_transaction" -> R.string.stripe_error_issuer_not_available_reenter_transaction

        "duplicate_transaction" -> R.string.stripe_error_duplicate_transaction
        "authentication_required" -> R.string.stripe_error_payment_intent_authentication_failure
        "processing_error" -> R.string.stripe_error_processing_error
        "testmode_decline" -> R.string.stripe_error_testmode_decline
        "card_not_supported" -> R.string.stripe_error_card_not_supported
        "currency_not_supported" -> R.string.stripe_error_currency_not_supported

        else -> 0
    }
    // For example, "lost_card" gets a fixed id here. "insufficient_funds" gets 0 and goes on to
    // the format branch.
    return if (error != 0) {
        context.getString(error)
    } else {
        // Remaining messages are format strings that include the decline code
        error = when (declineCode) {
            "call_issuer",
            "do_not_try_again",
            "no_action_taken",
            "not_permitted",
            "revocation_of_all_authorizations",
            "revocation_of_authorization",
            "security_violation",
            "service_not_allowed",
            "stop_payment_order",
            "transaction_not_allowed"
            -> R.string.stripe_error_generic_error_occured_contact_bank_format

            "card_velocity_exceeded",
            "withdrawal_count_limit_exceeded",
            "insufficient_funds"
            -> R.string.stripe_error_generic_insufficient_funds_format

            else -> R.string.stripe_error_card_declined_unknown_reason_format
        }
        // Every code that reaches this line, unknown ones included, gets a message, because the
        // inner else branch supplies the unknown-reason format.
        context.getString(error, declineCode)
    }
}

/**
 * Declared on a nullable receiver, so it can be called straight on a possibly missing error and
 * still return a string.
 */
fun PaymentIntent.Error?.getFullErrorMessage(context: Context): String {
    return if (this == null) {
        context.getString(R.string.generic_error_occured)
    } else {
        // Lazy, so the fallback text is only built on the branches that use it. A card error with
        // a mapped code never builds it.
        val standardError: String by lazy {
            context.getString(
                R.string.generic_error_occured_format,
                this.message
            ) ?: context.getString(R.string.generic_error_occured)
        }
        when (type) {
            PaymentIntent.Error.Type.CardError -> {
                // Only card_declined carries a meaningful decline code, so only that code goes to
                // the finer mapping.
                if (code == "card_declined") {
                    cardDeclinedErrorMessage(context)
                } else {
                    val codeError = when (code) {
                        "payment_intent_authentication_failure" -> R.string.stripe_error_payment_intent_authentication_failure
                        "instant_payouts_unsupported" -> R.string.stripe_error_instant_payouts_unsupported
                        "payment_intent_incompatible_payment_method" -> R.string.stripe_error_card_not_supported
                        else -> 0
                    }
                    // The other card codes map to a fixed message, or fall back to the error's own
                    // message when the code is unmapped (codeError stays 0).
                    if (codeError > 0) context.getString(codeError) else standardError
                }
            }

            // Listing null with the other types keeps the when exhaustive, since type is nullable.
            // Every type that is not a card error shows the standard message.
            PaymentIntent.Error.Type.ApiConnectionError,
            PaymentIntent.Error.Type.ApiError,
            PaymentIntent.Error.Type.AuthenticationError,
            PaymentIntent.Error.Type.IdempotencyError,
            PaymentIntent.Error.Type.InvalidRequestError,
            PaymentIntent.Error.Type.RateLimitError,
            null -> standardError
        }
    }
}

/**
 * Wraps all the error's fields in one message string, so they show up together when the Throwable
 * is logged or reported.
 */
fun PaymentIntent.Error.toThrowable(): Throwable {
    return Throwable(
        "charge: $charge, message: $message, type: ${type?.name}, code: $code, " +
                "declineCode: $declineCode, docUrl: $docUrl, param: $param"
    )
}
