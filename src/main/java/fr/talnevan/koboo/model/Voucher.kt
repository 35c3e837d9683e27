/*
 * Realm-persisted voucher keyed by id, whose type field holds an ordinal of VoucherType; value,
 * percent, end_date and code are all nullable.
 */
package fr.talnevan.koboo.model

import io.realm.RealmModel
import io.realm.annotations.PrimaryKey
import io.realm.annotations.RealmClass

@RealmClass
open class Voucher(
    @PrimaryKey var id : String? = null,
    var type : Int = VoucherType.ONE_SHOT.ordinal,
    var value : Int? = null,
    var percent : Float? = null,
    var end_date : Long? = null,
    var code : String? = null) : RealmModel {

    /**
     * Stored as ordinals, so reordering or inserting constants changes what saved vouchers mean.
     */
    enum class VoucherType {
        ONE_SHOT,
        SUBSCRIPTION,
        MULTI_USAGE,
    }
}
