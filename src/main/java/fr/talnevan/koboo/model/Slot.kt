/*
 * Realm-persisted slot holding a position, time and price, each zero unless the constructor is
 * given a value.
 */
package fr.talnevan.koboo.model

import io.realm.RealmModel
import io.realm.annotations.RealmClass

@RealmClass
open class Slot(
    position: Int = 0,
    time: Int = 0,
    price: Int = 0) : RealmModel {

    var position: Int = 0
    var time: Int = 0
    var price: Int = 0

    /**
     * Every parameter has a default, so Kotlin also generates a no-argument constructor; this
     * block copies the arguments into the stored properties.
     */
    init {
        this.position = position
        this.time = time
        this.price = price
    }
}
