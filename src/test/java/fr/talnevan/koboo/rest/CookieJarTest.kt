/*
 * Checks OkHttpCookieJar on two rules. First, a cookie saved again under the same name replaces
 * the stored one, so only session=new is loaded. Second, a list already loaded for a request keeps
 * its size when a later response saves another cookie.
 */
package fr.talnevan.koboo.rest

import okhttp3.Cookie
import okhttp3.HttpUrl
import org.junit.Assert.assertEquals
import org.junit.Test

/** The cookie jar of the app's API client, as OkHttp calls it around each request. */
class CookieJarTest {

    private val url = HttpUrl.get("http://localhost/api/v3/sites")
    private val jar = OkHttpCookieJar()

    private fun save(vararg headers: String) = jar.saveFromResponse(url, headers.map { Cookie.parse(url, it)!! }.toMutableList())

    @Test
    fun aRefreshedCookieReplacesItsOldValue() {
        save("session=old")
        save("session=new")
        assertEquals(listOf("session=new"), jar.loadForRequest(url).map { "${it.name()}=${it.value()}" })
    }

    @Test
    fun theCookiesOfARequestStayAsTheyWereWhenAResponseSavesOne() {
        save("session=a")
        val sent = jar.loadForRequest(url)
        save("lang=fr")
        assertEquals(1, sent.size)
    }
}
