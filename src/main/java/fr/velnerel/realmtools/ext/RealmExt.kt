package fr.velnerel.realmtools.ext

import io.realm.Realm
import io.realm.RealmList
import io.realm.RealmModel

/**
 * Each helper wraps one write in executeTransaction, which commits when the block finishes.
 */
fun Realm.insertOrUpdateInTransaction(model: RealmModel) {
    executeTransaction {
        insertOrUpdate(model)
    }
}

fun Realm.insertOrUpdateInTransaction(models: Collection<out RealmModel>) {
    executeTransaction {
        insertOrUpdate(models)
    }
}

fun Realm.insertInTransaction(model: RealmModel) {
    executeTransaction {
        insert(model)
    }
}

fun Realm.insertInTransaction(models: Collection<out RealmModel>) {
    executeTransaction {
        insert(models)
    }
}

fun <T : RealmModel> Realm.copyFromRealmInTransaction(model: T): T {
    lateinit var copy: T
    executeTransaction {
        copy = copyFromRealm(model)
    }
    return copy
}

fun <T : RealmModel> Realm.copyFromRealmInTransaction(models: Collection<T>): List<T> {
    lateinit var copies: List<T>
    executeTransaction {
        copies = copyFromRealm(models)
    }
    return copies
}

fun Realm.copyToRealmInTransaction(model: RealmModel) {
    executeTransaction {
        copyToRealm(model)
    }
}

fun Realm.copyToRealmInTransaction(models: Collection<out RealmModel>) {
    executeTransaction {
        copyToRealm(models)
    }
}

/**
 * Remove [Realm] entry of [T] which [fieldName] is not in [ids] collections.
 *
 * Example:
 *  [T]: MyObject
 *  [ids]: arrayOf(1,2,3,4)
 *  [fieldName]: name
 *
 *  This example will delete entries of MyObject which the name isn't 1, 2, 3 or 4
 *
 */
inline fun <reified T: RealmModel> Realm.removeAllExceptIds(ids: Array<String>, fieldName: String = "id") {
    val transaction: Boolean

    // An empty array returns before any query or transaction. For this method that means nothing
    // is deleted, rather than every entry.
    if (ids.isEmpty()) return

    // A transaction is opened and committed here only when none is active. Inside a caller's
    // transaction, the caller owns the commit.
    if (!isInTransaction) {
        beginTransaction()
        transaction = true
    } else transaction = false

    where(T::class.java).not().`in`(fieldName, ids).findAll().deleteAllFromRealm()

    if (transaction) {
        commitTransaction()
    }
}

/**
 * Remove [Realm] entry of [T] which [fieldName] is in [ids] collections.
 *
 * Example:
 *  [T]: MyObject
 *  [ids]: arrayOf(1,2,3,4)
 *  [fieldName]: name
 *
 *  This example will delete entries of MyObject which the name is 1, 2, 3 or 4
 *
 */
inline fun <reified T: RealmModel> Realm.removeAllIds(ids: Array<String>, fieldName: String = "id") {
    val transaction: Boolean

    // An empty array returns early, so nothing is deleted and no transaction is opened.
    if (ids.isEmpty()) return

    if (!isInTransaction) {
        beginTransaction()
        transaction = true
    } else transaction = false

    where(T::class.java).`in`(fieldName, ids).findAll().deleteAllFromRealm()

    if (transaction) {
        commitTransaction()
    }
}

/**
 * Builds a new RealmList with the same elements in the same order. The source list is left
 * unchanged.
 */
fun <T> List<T>.toRealmList(): RealmList<T> {
    return RealmList<T>().apply {
        addAll(this@toRealmList)
    }
}
