package com.github.salomonbrys.kodein.android

import androidx.fragment.app.Fragment
import com.github.salomonbrys.kodein.Kodein

/**
 * The application's Kodein from an androidx Fragment (kodein-android 4 knows only the support
 * library's Fragment).
 */
val Fragment.appKodein: () -> Kodein
    get() = requireContext().appKodein
