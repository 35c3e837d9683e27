/*
 * Holds a name and description in one language, keyed by integer uid, with custom fields.
 */
package fr.talnevan.koboo.model.openexplore

import io.realm.RealmList
import io.realm.RealmModel
import io.realm.annotations.PrimaryKey
import io.realm.annotations.RealmClass

@RealmClass
open class Translation(
    @PrimaryKey var uid: Int = 0,
    var name: String = "",
    var lang: String = "",
    var description: String = "",
    var custom_fields: RealmList<CustomField> = RealmList()
) : RealmModel{

    /**
     * Deletes only the linked custom fields from Realm, not this Translation.
     */
    fun delete(){
        custom_fields.deleteAllFromRealm()
    }
}
