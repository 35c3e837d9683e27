package fr.talnevan.koboo.rest

import okhttp3.Cookie
import okhttp3.HttpUrl

import timber.log.Timber

class OkHttpCookieJar : ClearableCookieJar {

    private val savedCookies = mutableListOf<Cookie>()

    @Synchronized
    override fun count(): Int {
        return savedCookies.size
    }

    @Synchronized
    override fun clearCookies() {
        savedCookies.clear()
    }


    /**
     * A cookie resent with the same name, domain and path replaces the saved one, so only its new
     * value is sent.
     */
    @Synchronized
    override fun saveFromResponse(url: HttpUrl?, cookies: MutableList<Cookie>?) {
        if (cookies != null) {
            for (c: Cookie in cookies) {
                savedCookies.removeAll { it.name() == c.name() && it.domain() == c.domain() && it.path() == c.path() }
                savedCookies.add(c)
            }
        }
    }

    /**
     * Every saved cookie that has not expired is returned whatever the host or path; expired ones
     * are dropped. A null url yields an empty list.
     */
    @Synchronized
    override fun loadForRequest(url: HttpUrl?): MutableList<Cookie> {
        url?.let {
            savedCookies.removeAll { it.expiresAt() < System.currentTimeMillis() }
            Timber.d("savedCookies ${savedCookies.map {
                it.name()
            }
            }")
            // Returns a copy, so a save or clear while the request runs does not change it.
            return savedCookies.toMutableList()
        }

        return mutableListOf()
    }


}
