/* Stand-in for Realm's io.realm.RealmObject: the static helpers the app calls on stored models. */
package io.realm;

import io.reactivex.Flowable;

public abstract class RealmObject implements RealmModel {
    public static <E extends RealmModel> Flowable<E> asFlowable(E object) {
        // Fires on any change to this type's table, unlike Realm, which watches only this object.
        return Realm.changes(object.getClass(), object);
    }

    public static <E extends RealmModel> boolean isLoaded(E object) {
        return true;
    }
}
