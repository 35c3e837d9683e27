/* Stand-in for Realm's io.realm.OrderedRealmCollection: the ordered rows a RealmRecyclerViewAdapter shows. */
package io.realm;

import java.util.List;

public interface OrderedRealmCollection<E> extends List<E> {
}
