/*
 * A Realm-stored event keyed by uid that owns its media and per-language translations, which in
 * turn hold custom fields. Lookups walk translations to reach a custom field, delete() clears the
 * owned Realm children, and location resolves a position from the linked Point when there is one.
 */
package fr.talnevan.koboo.model.openexplore

import android.location.Location
import io.realm.Realm
import io.realm.RealmList
import io.realm.RealmModel
import io.realm.annotations.PrimaryKey
import io.realm.annotations.RealmClass

@RealmClass
open class Event(
    @PrimaryKey
    open var uid: Int = 0,
    open var name: String = "",
    open var like: Int = 0,
    open var visibility: String = "",
    open var point: Point? = null,
    open var type: Type? = null,
    open var medias: RealmList<Media> = RealmList(),
    open var translated_events: RealmList<Translation> = RealmList(),
    open var visible: Boolean = true,
    open var notification: Boolean = false,
    open var radius: Int = 0,
    open var latitude: Double = 0.0,
    open var longitude: Double = 0.0
) : RealmModel {
    /**
     * Scans every translation whose lang matches, in list order, and returns the first custom
     * field with the given type id; returns null when no translation has that lang or none holds
     * the type.
     */
    fun findCustomField(type: Int, lang: String): CustomField? {
        for (translation in translated_events) {
            if (translation.lang == lang) {
                for (customField in translation.custom_fields) {
                    if (customField.type_id == type) return customField
                }
            }
        }
        return null
    }

    fun delete() {
        medias.deleteAllFromRealm()
        // Each translation's own children are removed while the translations are still valid,
        // which is why this loop runs before the list deletion below.
        for (translation in translated_events) {
            translation.delete()
        }
        translated_events.deleteAllFromRealm()
    }

    val location: Location
        get() {
            // A new Location is built on every read; the linked point wins, and the event's own
            // latitude and longitude are only a fallback.
            val location = Location("")
            if (point != null) {
                location.latitude = point!!.latitude
                location.longitude = point!!.longitude
            } else {
                location.latitude = latitude
                location.longitude = longitude
            }
            return location
        }

    companion object {
        const val TYPE_URL = 1
        const val TYPE_TIMER = 2
        fun getForId(realm: Realm, uid: Int): Trail? {
            return realm.where(Trail::class.java).equalTo("uid", uid).findFirst()
        }
    }
}
