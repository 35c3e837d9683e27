/*
 * A Realm-stored custom field keyed by uid; Event.findCustomField picks one by matching its
 * type_id against a requested type.
 */
package fr.talnevan.koboo.model.openexplore

import io.realm.RealmModel
import io.realm.annotations.PrimaryKey
import io.realm.annotations.RealmClass

@RealmClass
open class CustomField(
    @PrimaryKey
    open var uid: Int = 0,
    open var type_id: Int = 0,
    open var type_data: String = "",
    open var type: String = "",
    open var value: String = ""
) : RealmModel
