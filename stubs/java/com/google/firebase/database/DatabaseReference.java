/* Stand-in for com.google.firebase.database.DatabaseReference: a path in the in-memory tree (maps of plain values), listeners called on the main looper. */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class DatabaseReference {

    private static Object root;
    private static final List<SimpleEntry<String, ValueEventListener>> LISTENERS = new ArrayList<>();

    private final String path;

    DatabaseReference(String path) {
        this.path = path;
    }

    /**
     * Unlike Firebase, which throws a DatabaseException for a key holding '.', '#', '$', '[' or
     * ']', this stub joins any key into the path.
     */
    public DatabaseReference child(String child) {
        return new DatabaseReference(path.isEmpty() ? child : path + "/" + child);
    }

    private static Object get(Object node, String path) {
        for (String key : path.isEmpty() ? new String[0] : path.split("/")) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
        }
        return node;
    }

    public Task<Void> setValue(Object value) {
        synchronized (DatabaseReference.class) {
            Object old = root;
            root = put(root, path.isEmpty() ? new String[0] : path.split("/"), 0, plain(value));
            for (SimpleEntry<String, ValueEventListener> entry : LISTENERS) {
                if (!Objects.equals(get(old, entry.getKey()), get(root, entry.getKey()))) {
                    send(entry);
                }
            }
        }
        // The task here is already complete when it is returned, whereas Firebase completes it
        // only once the server has taken the write.
        return Tasks.forResult(null);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        synchronized (DatabaseReference.class) {
            SimpleEntry<String, ValueEventListener> entry = new SimpleEntry<>(path, listener);
            LISTENERS.add(entry);
            send(entry);
        }
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        synchronized (DatabaseReference.class) {
            LISTENERS.removeIf(e -> e.getKey().equals(path) && e.getValue() == listener);
        }
    }

    /** Sends the listener a snapshot of its path as it is now, unless it is removed before the main looper gets to it. */
    private static void send(SimpleEntry<String, ValueEventListener> entry) {
        String path = entry.getKey();
        DataSnapshot snapshot = new DataSnapshot(path.isEmpty() ? null : path.substring(path.lastIndexOf('/') + 1), get(root, path));
        new Handler(Looper.getMainLooper()).post(() -> {
            synchronized (DatabaseReference.class) {
                if (!LISTENERS.contains(entry)) {
                    return;
                }
            }
            entry.getValue().onDataChange(snapshot);
        });
    }

    /** Copies the maps along the path, so that the snapshots already handed out stay as they were. */
    private static Object put(Object node, String[] keys, int i, Object value) {
        if (i == keys.length) {
            return value;
        }
        Map<String, Object> map = new LinkedHashMap<>();
        if (node instanceof Map) {
            map.putAll((Map<String, Object>) node);
        }
        Object child = put(map.get(keys[i]), keys, i + 1, value);
        if (child == null) {
            map.remove(keys[i]);
        } else {
            map.put(keys[i], child);
        }
        return map.isEmpty() ? null : map;
    }

    /** Strings, booleans, longs, doubles and maps stay; another object becomes the map of its bean getters. */
    private static Object plain(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Double || value instanceof Float) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        }
        Map<String, Object> map = new LinkedHashMap<>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                putPlain(map, String.valueOf(e.getKey()), e.getValue());
            }
        } else {
            // Firebase also reads public fields and stores a List as children keyed by index, but
            // this stub reads only no-argument getters, so a List turns into a map of getters such
            // as isEmpty.
            for (Method m : value.getClass().getMethods()) {
                String name = m.getName();
                int start = name.startsWith("get") ? 3 : name.startsWith("is") ? 2 : 0;
                if (start > 0 && name.length() > start && m.getParameterCount() == 0 && m.getDeclaringClass() != Object.class
                        && !Modifier.isStatic(m.getModifiers())) {
                    try {
                        putPlain(map, Character.toLowerCase(name.charAt(start)) + name.substring(start + 1), m.invoke(value));
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalArgumentException(e);
                    }
                }
            }
        }
        return map.isEmpty() ? null : map;
    }

    private static void putPlain(Map<String, Object> map, String key, Object value) {
        Object plain = plain(value);
        if (plain != null) {
            map.put(key, plain);
        }
    }
}
