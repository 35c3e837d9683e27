/*
 * Kodein type token capturing Context, used to read the Koboo URL string.
 */
@file:Suppress("EXPOSED_SUPER_CLASS")

package fr.talnevan.koboo.injection

import android.content.Context

import com.github.salomonbrys.kodein.TypeReference

class KobooUrlContextType : TypeReference<Context>()
