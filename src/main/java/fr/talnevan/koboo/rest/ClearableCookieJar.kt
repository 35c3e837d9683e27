package fr.talnevan.koboo.rest

import okhttp3.CookieJar

/**
 * Extends the OkHttp CookieJar so the same object can be given to the HTTP client and also cleared
 * or counted.
 */
interface ClearableCookieJar : CookieJar {
    /**
    Clear all store cookies.
     */
    fun clearCookies()

    /*
    Get the number of cookies store
     */
    fun count(): Int
}
