/*
 * Stores a route as a Realm object keyed by integer uid, holding distance, optional type, media,
 * translations, KML text and ordered related points; getForId fetches one trail from a given Realm
 * by uid.
 */
package fr.talnevan.koboo.model.openexplore

import io.realm.Realm
import io.realm.RealmList
import io.realm.RealmModel
import io.realm.annotations.PrimaryKey
import io.realm.annotations.RealmClass

@RealmClass
open class Trail(
    @PrimaryKey var uid: Int = 0,
    var name: String = "",
    var like: Int = 0,
    var visibility: String = "",
    var distance: Double = 0.0,
    var type: Type? = null,
    var medias: RealmList<Media> = RealmList(),
    var translated_trails: RealmList<Translation> = RealmList(),
    var kml: String = "",
    var kml_data: String = "",
    var related_points: RealmList<RelatedPointWithOrder> = RealmList(),
    var visible: Boolean = true
) : RealmModel {
    companion object {
        fun getForId(realm: Realm, uid: Int): Trail? {
            // Returns null when no Trail has that uid.
            return realm.where(Trail::class.java).equalTo("uid", uid).findFirst()
        }
    }
}
