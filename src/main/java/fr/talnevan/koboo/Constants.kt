/*
 * Shared string keys visible only inside this module. They name fragment arguments, error entries
 * and URI values, so sender and receiver must use the same constant for a value to be found.
 */
package fr.talnevan.koboo

/**
 * Fragment args.
 */
internal const val ARG_ID_SITE = "ARG_ID_SITE"
internal const val ARG_ID_BOOK = "ARG_ID_BOOK"
internal const val ARG_RENTER_ID = "ARG_RENTER_ID"
internal const val ARG_NB_BIKES = "ARG_NB_BIKES"
internal const val ARG_ID_RENT = "ARG_ID_RENT"
internal const val ARG_ID_RENT_TO_RATE = "ARG_ID_RENT_TO_RATE"
internal const val ARG_STRIPE_TOKEN = "ARG_STRIPE_TOKEN"
internal const val ARG_CARD_ID = "ARG_CARD_ID"
internal const val ARG_ID_CLIENT_SECRET = "ARG_ID_CLIENT_SECRET"
internal const val ARG_FROM_MENU = "ARG_FROM_MENU"
internal const val ARG_OPINION = "ARG_OPINION"
internal const val ARG_SITE_TYPE = "ARG_SITE_TYPE"
internal const val ARG_ID_VOUCHER = "ARG_ID_VOUCHER"
/**
 * Error keys.
 */
internal const val KEY_ERROR = "KEY_ERROR"
/**
 * These values are paired with KEY_ERROR to tell error kinds apart.
 */
internal const val ERROR_VOUCHER = "ERROR_VOUCHER"
internal const val ERROR_EMBARGO = "ERROR_EMBARGO"
/**
 * Uri keys.
 */
internal const val KEY_EVENT_UID = "KEY_EVENT_UID"
internal const val KEY_POINT_UID = "KEY_POINT_UID"
internal const val KEY_TRAIL_UID = "KEY_TRAIL_UID"
