package fr.talnevan.koboo.utils.stripeUtils

object CardUtils {

    /**
     * Accepted lengths per brand, found by the number's prefix; other numbers take 16 digits.
     */
    private fun validLengths(number: String): List<Int> = when {
        number.startsWith("34") || number.startsWith("37") -> listOf(15)
        number.startsWith("30") || number.startsWith("36") || number.startsWith("38") -> listOf(14, 16)
        number.startsWith("4") -> listOf(13, 16, 19)
        else -> listOf(16)
    }

    /**
     * Spaces and dashes are ignored; the number must hold digits only, have its brand's length and
     * pass the Luhn check.
     */
    fun isValidCardNumber(cardNumber: String?): Boolean {
        // Null gives false; "4242 4242-4242 4242" becomes 16 digits.
        val number = cardNumber?.replace(Regex("[ -]"), "") ?: return false
        if (number.isEmpty() || !number.all { it.isDigit() } || number.length !in validLengths(number)) {
            return false
        }
        // From the right, every second digit is doubled and 9 is taken off above 9, so 7 counts as
        // 14 - 9 = 5. The total must be a multiple of ten.
        val sum = number.reversed().mapIndexed { i, c ->
            val digit = c - '0'
            if (i % 2 == 1) (digit * 2).let { if (it > 9) it - 9 else it } else digit
        }.sum()
        return sum % 10 == 0
    }
}
