/*
 * Carries OkHttp's HttpUrl type to Kodein through this subclass's supertype.
 */
@file:Suppress("EXPOSED_SUPER_CLASS")

package fr.talnevan.koboo.injection

import com.github.salomonbrys.kodein.TypeReference
import okhttp3.HttpUrl

class RestSingletonHttpUrl5 : TypeReference<HttpUrl>()
