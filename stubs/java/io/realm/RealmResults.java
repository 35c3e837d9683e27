/* Stand-in for Realm's io.realm.RealmResults: the live rows of a query, run again whenever the store has changed. */
package io.realm;

import io.reactivex.Flowable;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;

public class RealmResults<E extends RealmModel> extends AbstractList<E> implements OrderedRealmCollection<E> {
    private final Class<E> type;
    private final Predicate<Object> filter;
    private final Comparator<E> order;
    private List<E> rows;
    private long seen = -1;

    RealmResults(Class<E> type, Predicate<Object> filter, Comparator<E> order) {
        this.type = type;
        this.filter = filter;
        this.order = order;
    }

    @SuppressWarnings("unchecked")
    private synchronized List<E> rows() {
        long now = Realm.version;
        if (now != seen) {
            List<E> found = new ArrayList<>();
            for (Object row : Realm.rows(type)) if (filter.test(row)) found.add((E) row);
            if (order != null) found.sort(order);
            rows = found;
            seen = now;
        }
        return rows;
    }

    @Override
    public E get(int index) {
        return rows().get(index);
    }

    @Override
    public int size() {
        return rows().size();
    }

    /**
     * Always true, even after close, which does nothing in this stub, whereas Realm gives false
     * once its Realm is closed.
     */
    public boolean isValid() {
        return true;
    }

    public boolean isLoaded() {
        return true;
    }

    public boolean deleteAllFromRealm() {
        List<E> all = rows();
        Realm.delete(all);
        return !all.isEmpty();
    }

    public RealmResults<E> sort(String field) {
        return new RealmResults<>(type, filter, RealmQuery.then(RealmQuery.by(field, Sort.ASCENDING), order));
    }

    public Flowable<RealmResults<E>> asFlowable() {
        return Realm.changes(type, this);
    }
}
