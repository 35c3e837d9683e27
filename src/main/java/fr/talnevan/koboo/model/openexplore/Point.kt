/*
 * Holds a point on the map as a Realm object keyed by integer uid, with coordinates, altitude,
 * linked media and translations.
 */
package fr.talnevan.koboo.model.openexplore

import io.realm.RealmList
import io.realm.RealmModel
import io.realm.annotations.PrimaryKey
import io.realm.annotations.RealmClass

/**
 * New points start with is_favorite true and external false.
 */
@RealmClass
open class Point(
    @PrimaryKey var uid: Int = 0,
    var name: String = "",
    var like: Int = 0,
    var visibility: String = "",
    var external: Boolean = false,
    var latitude: Double = 0.0,
    var longitude: Double = 0.0,
    var altitude: Double = 0.0,
    var is_favorite: Boolean = true,
    var medias: RealmList<Media> = RealmList(),
    var translated_points: RealmList<Translation> = RealmList()
) : RealmModel
