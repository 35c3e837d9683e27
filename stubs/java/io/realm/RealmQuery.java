/* Stand-in for Realm's io.realm.RealmQuery: conditions (joined by and, or(), not()) over one in-memory table, with sort. */
package io.realm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.function.Predicate;

public class RealmQuery<E extends RealmModel> {
    private final Class<E> type;
    // Any of these groups must hold, every condition of that group; or() opens the next group.
    private final List<List<Predicate<Object>>> groups = new ArrayList<>();
    private Comparator<E> order;
    private boolean negateNext;

    RealmQuery(Class<E> type) {
        this.type = type;
        or();
    }

    private RealmQuery<E> add(String field, Predicate<Object> test) {
        boolean negate = negateNext;
        negateNext = false;
        // A field name is checked only when a row is tested, so a bad name over an empty table
        // gives no error, whereas Realm throws as the condition is added.
        groups.get(groups.size() - 1).add(row -> Realm.values(row, field).stream().anyMatch(test) != negate);
        return this;
    }

    public RealmQuery<E> or() {
        groups.add(new ArrayList<>());
        return this;
    }

    public RealmQuery<E> not() {
        negateNext = true;
        return this;
    }

    public RealmQuery<E> equalTo(String field, Object value) {
        return add(field, v -> same(v, value));
    }

    public RealmQuery<E> notEqualTo(String field, Object value) {
        return add(field, v -> !same(v, value));
    }

    public RealmQuery<E> in(String field, Object[] values) {
        return add(field, v -> Arrays.stream(values).anyMatch(x -> same(v, x)));
    }

    public RealmQuery<E> contains(String field, String value) {
        return contains(field, value, Case.SENSITIVE);
    }

    public RealmQuery<E> contains(String field, String value, Case casing) {
        boolean fold = casing == Case.INSENSITIVE;
        // A field that is not a string just fails the test here, where Realm throws; INSENSITIVE
        // folds case for all of Unicode through toLowerCase, while Realm folds only Latin
        // characters.
        return add(field, v -> v instanceof String && (fold ? ((String) v).toLowerCase(Locale.ROOT).contains(value.toLowerCase(Locale.ROOT)) : ((String) v).contains(value)));
    }

    public RealmQuery<E> greaterThan(String field, Number value) {
        return add(field, v -> v instanceof Number && compare(v, value) > 0);
    }

    public RealmQuery<E> isNull(String field) {
        return add(field, Objects::isNull);
    }

    public RealmQuery<E> isNotNull(String field) {
        return add(field, Objects::nonNull);
    }

    public RealmQuery<E> sort(String field) {
        return sort(field, Sort.ASCENDING);
    }

    public RealmQuery<E> sort(String field, Sort sort) {
        order = then(by(field, sort), order);
        return this;
    }

    public RealmResults<E> findAll() {
        List<List<Predicate<Object>>> copy = new ArrayList<>();
        for (List<Predicate<Object>> g : groups) copy.add(new ArrayList<>(g));
        Predicate<Object> filter = row -> copy.stream().anyMatch(g -> g.stream().allMatch(p -> p.test(row)));
        return new RealmResults<>(type, filter, order);
    }

    public E findFirst() {
        RealmResults<E> all = findAll();
        return all.isEmpty() ? null : all.get(0);
    }

    public long count() {
        return findAll().size();
    }

    public Number max(String field) {
        Number max = null;
        for (E row : findAll()) {
            Object v = first(row, field);
            if (v != null && (max == null || compare(v, max) > 0)) max = (Number) v;
        }
        return max;
    }

    static <T> Comparator<T> then(Comparator<T> first, Comparator<T> next) {
        return next == null ? first : first.thenComparing(next);
    }

    static <T> Comparator<T> by(String field, Sort sort) {
        Comparator<T> c = (a, b) -> compare(first(a, field), first(b, field));
        return sort == Sort.DESCENDING ? c.reversed() : c;
    }

    private static Object first(Object row, String field) {
        List<Object> values = Realm.values(row, field);
        return values.isEmpty() ? null : values.get(0);
    }

    private static boolean same(Object a, Object b) {
        return a instanceof Number && b instanceof Number ? compare(a, b) == 0 : Objects.equals(a, b);
    }

    // Nulls first; numbers by value whatever their boxed type.
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b) {
        if (a == null || b == null) return a == null ? (b == null ? 0 : -1) : 1;
        if (a instanceof Number && b instanceof Number) {
            Number x = (Number) a, y = (Number) b;
            boolean whole = !(x instanceof Double || x instanceof Float || y instanceof Double || y instanceof Float);
            return whole ? Long.compare(x.longValue(), y.longValue()) : Double.compare(x.doubleValue(), y.doubleValue());
        }
        return ((Comparable) a).compareTo(b);
    }
}
