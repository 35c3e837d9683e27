/* Stand-in for Realm's io.realm.RealmList: a list field of a model; the store keeps its model elements in their tables. */
package io.realm;

import java.util.ArrayList;

public class RealmList<E> extends ArrayList<E> {
    /**
     * Runs on any list; Realm's unmanaged RealmList throws UnsupportedOperationException here.
     */
    public boolean deleteAllFromRealm() {
        Realm.delete(this);
        boolean any = !isEmpty();
        clear();
        return any;
    }
}
