/* Stand-in for Stripe's com.stripe.android.Stripe (billing service): tokens and sources made from the card's fields; a payment is declined unless a test sets payments to succeed. */
package com.stripe.android

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import androidx.fragment.app.Fragment
import com.stripe.android.exception.CardException
import com.stripe.android.model.CardBrand
import com.stripe.android.model.CardParams
import com.stripe.android.model.ConfirmPaymentIntentParams
import com.stripe.android.model.PaymentIntent
import com.stripe.android.model.PaymentMethod
import com.stripe.android.model.Source
import com.stripe.android.model.SourceParams
import com.stripe.android.model.Token
import java.util.Calendar
import java.util.UUID

class Stripe(context: Context, publishableKey: String) {

    fun createCardToken(cardParams: CardParams, callback: ApiResultCallback<Token>) {
        answer(callback) {
            card(cardParams)
            Token("tok_" + newId())
        }
    }

    fun createSource(sourceParams: SourceParams, callback: ApiResultCallback<Source>) {
        answer(callback) {
            Source("src_" + newId(), card(sourceParams.cardParams)).also { CustomerSession.SOURCES[it.id] = it }
        }
    }

    /** Stripe's confirmation screen answers the fragment through onActivityResult. */
    fun confirmPayment(fragment: Fragment, confirmPaymentIntentParams: ConfirmPaymentIntentParams) {
        // This stub shows no screen and makes no server call: it answers the fragment on a later
        // main-loop turn, and only if the fragment is still added, whereas Stripe confirms with
        // its servers and may open an authentication screen first.
        Handler(Looper.getMainLooper()).post {
            if (fragment.isAdded) {
                fragment.onActivityResult(PAYMENT_REQUEST_CODE, Activity.RESULT_OK, Intent())
            }
        }
    }

    fun onPaymentResult(requestCode: Int, data: Intent?, callback: ApiResultCallback<PaymentIntentResult>): Boolean {
        if (requestCode != PAYMENT_REQUEST_CODE || data == null) {
            return false
        }
        // Here the outcome depends only on the test flag, not on the card or the amount, whereas
        // Stripe looks up the confirmed PaymentIntent's actual status.
        callback.onSuccess(
            if (paymentsSucceed) PaymentIntentResult(PaymentIntent(null), 1)
            else PaymentIntentResult(PaymentIntent(DECLINED), 2)
        )
        return true
    }

    private fun <T> answer(callback: ApiResultCallback<T>, make: () -> T) {
        Handler(Looper.getMainLooper()).post {
            val result = try {
                make()
            } catch (e: CardException) {
                callback.onError(e)
                return@post
            }
            callback.onSuccess(result)
        }
    }

    /** Checks the card as Stripe's servers do (number checksum, expiry, CVC) and keeps its brand and last 4 digits. */
    private fun card(params: CardParams): PaymentMethod.Card {
        val number = params.number.filter { it.isDigit() }
        val checksum = number.reversed().mapIndexed { i, c -> (c - '0') * (i % 2 + 1) }.sumOf { it / 10 + it % 10 }
        if (number.length !in 12..19 || checksum % 10 != 0) {
            throw CardException("The card number is not valid.", "incorrect_number", null)
        }
        if (params.expMonth !in 1..12) {
            throw CardException("The expiry month is not valid.", "invalid_expiry_month", null)
        }
        val year = if (params.expYear < 100) params.expYear + 2000 else params.expYear
        val now = Calendar.getInstance()
        if (year * 12 + params.expMonth < now.get(Calendar.YEAR) * 12 + now.get(Calendar.MONTH) + 1) {
            throw CardException("The card has expired.", "invalid_expiry_year", null)
        }
        if (params.cvc != null && !params.cvc.matches(Regex("\\d{3,4}"))) {
            throw CardException("The security code is not valid.", "invalid_cvc", null)
        }
        return PaymentMethod.Card(CardBrand.fromCardNumber(number), number.takeLast(4))
    }

    private fun newId() = UUID.randomUUID().toString().replace("-", "").take(24)

    companion object {
        private const val PAYMENT_REQUEST_CODE = 50000

        private val DECLINED = PaymentIntent.Error(
            null, "card_declined", "generic_decline", null, "The card was declined.", null,
            PaymentIntent.Error.Type.CardError
        )

        @Volatile
        private var paymentsSucceed = false

        /** Billing answers unpaid; only a test's own call may make payments succeed. */
        @JvmStatic
        fun setPaymentsSucceedForTests(succeed: Boolean) {
            paymentsSucceed = succeed
        }
    }
}
