/*
 * A Realm-stored media entry keyed by uid; Event keeps these in its medias list and removes them
 * from Realm in Event.delete.
 */
package fr.talnevan.koboo.model.openexplore

import io.realm.RealmModel
import io.realm.annotations.PrimaryKey
import io.realm.annotations.RealmClass

@RealmClass
open class Media(
    @PrimaryKey
    open var uid: Int = 0,
    open var name: String = "",
    open var like: Int = 0,
    open var visibility: String = "",
    open var external: Boolean = false,
    open var media_link: String = "",
    open var media_type: Int = 0,
    open var is_favorite: Boolean = false
) : RealmModel
