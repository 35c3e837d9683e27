/*
 * Realm-persisted opening hours for one day, keyed by a string id, with optional morning and
 * afternoon start and end times held as strings.
 */
package fr.talnevan.koboo.model

import io.realm.RealmModel
import io.realm.annotations.PrimaryKey
import io.realm.annotations.RealmClass

@RealmClass
open class Schedule(
    @PrimaryKey
    var id: String = "",

    var day: Int = 1,

    var is_open: Boolean = false,
    var is_continuous_day: Boolean = false,

    var morning_start: String? = null,
    var morning_end: String? = null,

    var afternoon_start: String? = null,
    var afternoon_end: String? = null
) : RealmModel
