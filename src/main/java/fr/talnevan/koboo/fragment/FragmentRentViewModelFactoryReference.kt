/*
 * Kodein TypeReference subclass that keeps ViewModelFactory as a full type token for binding and
 * lookup.
 */
@file:Suppress("EXPOSED_SUPER_CLASS")

package fr.talnevan.koboo.fragment

import com.github.salomonbrys.kodein.TypeReference

import fr.talnevan.koboo.injection.ViewModelFactory

class FragmentRentViewModelFactoryReference: TypeReference<ViewModelFactory>()
