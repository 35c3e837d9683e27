package fr.talnevan.koboo

/**
 * Application implementation.
 */
class ApplicationImpl : ApplicationKoboo()
