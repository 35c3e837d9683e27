package fr.talnevan.koboo.rest

import okhttp3.Cookie
import okhttp3.HttpUrl

import timber.log.Timber

class OkHttpCookieJar : ClearableCookieJar {

    private val savedCookies = mutableListOf<Cookie>()

    override fun count(): Int {
        return savedCookies.size
    }

    override fun clearCookies() {
        savedCookies.clear()
    }


    /**
     * contains relies on Cookie equality across all fields, so a cookie resent with the same name
     * but a new value is kept alongside the old one.
     */
    override fun saveFromResponse(url: HttpUrl?, cookies: MutableList<Cookie>?) {
        if (cookies != null) {
            for (c: Cookie in cookies) {
                if (!savedCookies.contains(c)) {
                    savedCookies.add(c)

                }
            }
        }
    }

    /**
     * Every saved cookie is returned whatever the host or path; a null url yields an empty list.
     */
    override fun loadForRequest(url: HttpUrl?): MutableList<Cookie> {
        url?.let {
            Timber.d("savedCookies ${savedCookies.map {
                it.name()
            }
            }")
            // Returns the backing list itself, so later saves or clears show up in this result.
            return savedCookies
        }

        return mutableListOf()
    }


}
