/* Stand-in for Stripe's com.stripe.android.model.CardBrand: the brand is told by the number's first digits. */
package com.stripe.android.model

enum class CardBrand(val displayName: String, private val prefix: Regex) {
    AmericanExpress("American Express", Regex("3[47].*")),
    DinersClub("Diners Club", Regex("3(0[0-5]|[68]).*")),
    JCB("JCB", Regex("35.*")),
    Visa("Visa", Regex("4.*")),
    MasterCard("MasterCard", Regex("(5[1-5]|2[2-7]).*")),
    UnionPay("UnionPay", Regex("62.*")),
    Discover("Discover", Regex("6(011|4[4-9]|5).*")),
    Unknown("Unknown", Regex(".*"));

    companion object {
        fun fromCardNumber(number: String) = values().first { it.prefix.matches(number) }
    }
}
