/*
 * Realm-persisted record of a uid, name and color, with uid as its primary key.
 */
package fr.talnevan.koboo.model.openexplore

import io.realm.RealmModel
import io.realm.annotations.PrimaryKey
import io.realm.annotations.RealmClass

@RealmClass
open class Type(uid: Int = 0, name: String = "", color: String = "") : RealmModel {
    @PrimaryKey
    open var uid: Int = 0
    open var name: String = ""
    open var color: String = ""

    /**
     * Copies the constructor arguments into the persisted properties, so a Type built with no
     * arguments has uid 0 and a blank name and color.
     */
    init {
        this.uid = uid
        this.name = name
        this.color = color
    }
}
