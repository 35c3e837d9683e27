/*
 * Realm-stored price record with electric and enabled flags, keyed by id.
 */
package fr.talnevan.koboo.rest.model

import io.realm.RealmModel
import io.realm.annotations.PrimaryKey
import io.realm.annotations.RealmClass

/**
 * Every parameter has a default, so Kotlin also emits the no-argument constructor that Realm uses.
 */
@RealmClass
open class RentDurationResponse(
    id: String? = null,
    price: Int? = null,
    is_electric: Boolean = false,
    is_enabled: Boolean = false):
    RealmModel {

    @PrimaryKey
    var id: String? = null

    var price: Int? = null

    var is_electric: Boolean = false

    var is_enabled: Boolean = false

    init {
        this.id = id
        this.price = price
        this.is_electric = is_electric
        this.is_enabled = is_enabled
    }
}
