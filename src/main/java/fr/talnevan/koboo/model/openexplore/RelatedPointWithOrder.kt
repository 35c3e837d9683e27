/*
 * Pairs a Point with an order number under a string uid; Trail lists these as related_points.
 */
package fr.talnevan.koboo.model.openexplore

import io.realm.RealmModel
import io.realm.annotations.PrimaryKey
import io.realm.annotations.RealmClass

@RealmClass
open class RelatedPointWithOrder(
    @PrimaryKey var uid: String = "",
    var order: Int = 0,
    var related_point: Point? = Point()
) : RealmModel
