/* Stand-in for Realm's io.realm.Realm (the served library needs a native library that cannot load here): in-memory tables shared by the process. */
package io.realm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.realm.annotations.PrimaryKey;
import java.io.Closeable;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantLock;

public class Realm implements Closeable {
    public interface Transaction {
        void execute(Realm realm);
    }

    private static final class Watch {
        final Class<?> type;
        final Handler handler;
        final Runnable run;

        Watch(Class<?> type, Handler handler, Runnable run) {
            this.type = type;
            this.handler = handler;
            this.run = run;
        }
    }

    // One table per model class: rows keyed by their primary key, or by a fresh key when the class has none.
    private static final Map<Class<?>, LinkedHashMap<Object, Object>> TABLES = new HashMap<>();
    private static final Map<Class<?>, List<Field>> FIELDS = new HashMap<>();
    private static final List<Watch> WATCHES = new CopyOnWriteArrayList<>();
    private static final ReentrantLock WRITE = new ReentrantLock();
    private static final Set<Class<?>> TOUCHED = new HashSet<>();
    static volatile long version;

    // A fresh start of the app's storage: the store begins empty.
    public static void init(Context context) {
        // Unlike Realm's init, which leaves stored data in place, this drops every row the process
        // has written so far.
        synchronized (TABLES) {
            TABLES.clear();
            version++;
        }
    }

    /**
     * The configuration is ignored in this stub, so schema version and delete-on-migration
     * settings have no effect, whereas Realm keeps it as the default that getDefaultInstance
     * opens.
     */
    public static void setDefaultConfiguration(RealmConfiguration configuration) {
    }

    /**
     * Each call gives a new handle over the same static tables, and close does nothing, while
     * Realm counts its open instances per thread and close releases one.
     */
    public static Realm getDefaultInstance() {
        return new Realm();
    }

    @Override
    public void close() {
    }

    public boolean isInTransaction() {
        return WRITE.isHeldByCurrentThread();
    }

    public void beginTransaction() {
        WRITE.lock();
    }

    public void commitTransaction() {
        Set<Class<?>> changed = new HashSet<>(TOUCHED);
        TOUCHED.clear();
        WRITE.unlock();
        for (Watch w : WATCHES) {
            if (!changed.contains(w.type)) continue;
            if (w.handler != null) w.handler.post(w.run);
            else w.run.run();
        }
    }

    public void executeTransaction(Transaction transaction) {
        beginTransaction();
        try {
            transaction.execute(this);
        } catch (RuntimeException | Error e) {
            // On a throw only the lock and pending notifications are dropped: rows already written
            // stay in the tables and queries see them, whereas Realm cancels the transaction and
            // discards its writes.
            TOUCHED.clear();
            WRITE.unlock();
            throw e;
        }
        commitTransaction();
    }

    public <E extends RealmModel> RealmQuery<E> where(Class<E> type) {
        return new RealmQuery<>(type);
    }

    public void insertOrUpdate(RealmModel object) {
        save(object, true, new IdentityHashMap<>());
    }

    public void insertOrUpdate(Collection<? extends RealmModel> objects) {
        copyToRealm(objects, true);
    }

    public void insert(RealmModel object) {
        save(object, false, new IdentityHashMap<>());
    }

    public void insert(Collection<? extends RealmModel> objects) {
        copyToRealm(objects, false);
    }

    public <E extends RealmModel> E copyToRealm(E object) {
        return save(object, false, new IdentityHashMap<>());
    }

    public <E extends RealmModel> List<E> copyToRealm(Iterable<E> objects) {
        return copyToRealm(objects, false);
    }

    private static <E> List<E> copyToRealm(Iterable<E> objects, boolean update) {
        Map<Object, Object> done = new IdentityHashMap<>();
        List<E> out = new ArrayList<>();
        for (E o : objects) out.add(save(o, update, done));
        return out;
    }

    public <E extends RealmModel> E copyFromRealm(E object) {
        return detach(object, new IdentityHashMap<>());
    }

    public <E extends RealmModel> List<E> copyFromRealm(Iterable<E> objects) {
        Map<Object, Object> done = new IdentityHashMap<>();
        List<E> out = new ArrayList<>();
        for (E o : objects) out.add(detach(o, done));
        return out;
    }

    // Stores src's own copy (nested models in their tables too) and returns the stored row; an existing row with the same key is updated in place.
    @SuppressWarnings("unchecked")
    private static <E> E save(E src, boolean update, Map<Object, Object> done) {
        if (done.containsKey(src)) return (E) done.get(src);
        checkWrite();
        Class<?> type = src.getClass();
        Field key = null;
        for (Field f : fields(type)) if (f.isAnnotationPresent(PrimaryKey.class)) key = f;
        Object id = key == null ? new Object() : read(key, src);
        Object row;
        synchronized (TABLES) {
            row = table(type).get(id);
        }
        // This stub throws IllegalArgumentException here, where Realm throws its
        // RealmPrimaryKeyConstraintException.
        if (row != null && !update) throw new IllegalArgumentException("Primary key value already exists: " + id);
        // The row handed back, and later found by queries, is a plain object, so setting its
        // fields outside a transaction is not checked, unlike Realm's managed objects, which
        // throw.
        E dst = row != null ? (E) row : (E) create(type);
        done.put(src, dst);
        for (Field f : fields(type)) {
            Object v = read(f, src);
            if (v instanceof RealmModel) v = save(v, update, done);
            else if (v instanceof RealmList || (v == null && f.getType() == RealmList.class)) {
                RealmList<Object> list = new RealmList<>();
                if (v != null) for (Object e : (RealmList<?>) v) list.add(e instanceof RealmModel ? save(e, update, done) : e);
                v = list;
            }
            write(f, dst, v);
        }
        synchronized (TABLES) {
            table(type).put(id, dst);
            TOUCHED.add(type);
            version++;
        }
        return dst;
    }

    @SuppressWarnings("unchecked")
    private static <E> E detach(E o, Map<Object, Object> done) {
        if (o instanceof RealmList) {
            RealmList<Object> list = new RealmList<>();
            for (Object e : (RealmList<?>) o) list.add(detach(e, done));
            return (E) list;
        }
        if (!(o instanceof RealmModel)) return o;
        if (done.containsKey(o)) return (E) done.get(o);
        Object copy = create(o.getClass());
        done.put(o, copy);
        for (Field f : fields(o.getClass())) write(f, copy, detach(read(f, o), done));
        return (E) copy;
    }

    static void delete(Collection<?> rows) {
        checkWrite();
        Set<Object> gone = Collections.newSetFromMap(new IdentityHashMap<>());
        gone.addAll(rows);
        synchronized (TABLES) {
            for (Object r : gone) TOUCHED.add(r.getClass());
            for (LinkedHashMap<Object, Object> t : TABLES.values()) t.values().removeIf(gone::contains);
            version++;
        }
    }

    static List<Object> rows(Class<?> type) {
        synchronized (TABLES) {
            return new ArrayList<>(table(type).values());
        }
    }

    // The values a field path such as "bikes.id" reaches from row, one per list element on the way.
    static List<Object> values(Object row, String path) {
        List<Object> out = new ArrayList<>();
        collect(row, path.split("\\."), 0, out);
        return out;
    }

    private static void collect(Object o, String[] path, int i, List<Object> out) {
        if (i == path.length || o == null) {
            out.add(o);
        } else if (o instanceof Collection) {
            for (Object e : (Collection<?>) o) collect(e, path, i, out);
        } else {
            Field field = null;
            for (Field f : fields(o.getClass())) if (f.getName().equals(path[i])) field = f;
            if (field == null) throw new IllegalArgumentException("Invalid field name: " + path[i]);
            collect(read(field, o), path, i + 1, out);
        }
    }

    // Emits value now, then after every committed transaction that changes the table of type, on the subscriber's looper.
    static <T> Flowable<T> changes(Class<?> type, T value) {
        // Watches are kept per class, so a RealmObject's flowable emits after any commit that
        // touches a row of its class, where Realm emits only when that object changes.
        return Flowable.create(emitter -> {
            Looper looper = Looper.myLooper();
            Watch w = new Watch(type, looper == null ? null : new Handler(looper), () -> {
                if (!emitter.isCancelled()) emitter.onNext(value);
            });
            WATCHES.add(w);
            emitter.setCancellable(() -> WATCHES.remove(w));
            emitter.onNext(value);
        }, BackpressureStrategy.LATEST);
    }

    private static void checkWrite() {
        if (!WRITE.isHeldByCurrentThread()) throw new IllegalStateException("Cannot modify managed objects outside of a write transaction.");
    }

    private static LinkedHashMap<Object, Object> table(Class<?> type) {
        return TABLES.computeIfAbsent(type, k -> new LinkedHashMap<>());
    }

    private static List<Field> fields(Class<?> type) {
        synchronized (FIELDS) {
            List<Field> list = FIELDS.get(type);
            if (list == null) {
                list = new ArrayList<>();
                for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
                    for (Field f : c.getDeclaredFields()) {
                        if (Modifier.isStatic(f.getModifiers()) || f.isSynthetic()) continue;
                        f.setAccessible(true);
                        list.add(f);
                    }
                }
                FIELDS.put(type, list);
            }
            return list;
        }
    }

    private static Object create(Class<?> type) {
        try {
            Constructor<?> c = type.getDeclaredConstructor();
            c.setAccessible(true);
            return c.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(type + " needs a no-argument constructor", e);
        }
    }

    private static Object read(Field f, Object o) {
        try {
            return f.get(o);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void write(Field f, Object o, Object v) {
        try {
            f.set(o, v);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
