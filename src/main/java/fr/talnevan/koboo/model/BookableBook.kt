/*
 * Realm-persisted booking record with bike counts split by adult and child, long-booking fields
 * and a Stripe token. Every field has a default, which gives Realm its required no-argument
 * constructor, and the class and its properties are open for Realm's generated proxies.
 */
package fr.talnevan.koboo.model

import io.realm.RealmModel
import io.realm.annotations.PrimaryKey
import io.realm.annotations.RealmClass

@RealmClass
open class BookableBook (@PrimaryKey open var id: String? = null,
                         open var stripe_token: String? = null,
                         open var user_id: String? = null,
                         open var site_id: String? = null,
                         open var date: Long? = null,
                         open var nb_bikes: Int? = null,
                         open var nb_rents_finished: Int? = null,
                         open var nb_adult_bikes: Int? = null,
                         open var nb_children_bikes: Int? = null,
                         open var is_long_book: Boolean = false,
                         open var end_date: Int? = null,
                         open var long_location_duration: RentDuration? = null,
                         open var is_electric: Boolean = false) : RealmModel {
}
