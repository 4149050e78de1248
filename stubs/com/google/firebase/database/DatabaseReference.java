// Stand-in for the Firebase Realtime Database client (an in-memory replacement, one tree per
// process): a location in the tree, and writes to it. A written object becomes a tree node by
// Firebase's rules: a Map's entries, a List's items under the keys "0", "1", ..., a plain object's
// public fields and no-argument public get*/is* getters (a getter wins over a field of the same
// name), leaving out @Exclude and static members; nulls and empty objects are left out, whole
// numbers become Long, other numbers Double, and ServerValue.TIMESTAMP the current time.
// Priorities are ignored.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class DatabaseReference extends Query {

    public interface CompletionListener {
        void onComplete(DatabaseError error, DatabaseReference ref);
    }

    /** Paths with '.', '#', '$', '[' or ']' (but for the root's ".info") are refused, as Firebase refuses them. */
    DatabaseReference(FirebaseDatabase db, String path) {
        super(db, FirebaseDatabase.segments(path), null, null, null);
        if (pathString().replaceFirst("^/\\.info(?=/|$)", "").matches(".*[.#$\\[\\]].*")) {
            throw new DatabaseException("Invalid Firebase Database path: " + path);
        }
    }

    public DatabaseReference child(String pathString) {
        return new DatabaseReference(db, pathString() + "/" + pathString);
    }

    public DatabaseReference push() {
        return child(db.pushKey());
    }

    public String getKey() {
        return getKeyOfPath();
    }

    public Task<Void> setValue(Object value) {
        setValue(value, (CompletionListener) null);
        return new Task<Void>() {
        };
    }

    public Task<Void> setValue(Object value, Object priority) {
        return setValue(value);
    }

    public void setValue(Object value, CompletionListener listener) {
        db.write(pathString(), toNode(value), this, listener);
    }

    public void setValue(Object value, Object priority, CompletionListener listener) {
        setValue(value, listener);
    }

    private static Object toNode(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) return value;
        if (value instanceof Number) {
            double d = ((Number) value).doubleValue();
            if (value instanceof Double || value instanceof Float) {
                return d == Math.rint(d) && Math.abs(d) < 9.0e18 ? (Object) (long) d : (Object) d;
            }
            return ((Number) value).longValue();
        }
        TreeMap<String, Object> node = new TreeMap<>(FirebaseDatabase.KEY_ORDER);
        if (value instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) value;
            if (map.size() == 1 && "timestamp".equals(map.get(".sv"))) return System.currentTimeMillis();
            for (Map.Entry<?, ?> e : map.entrySet()) put(node, String.valueOf(e.getKey()), e.getValue());
        } else if (value instanceof List) {
            List<?> list = (List<?>) value;
            for (int i = 0; i < list.size(); i++) put(node, String.valueOf(i), list.get(i));
        } else {
            try {
                for (Field f : value.getClass().getFields()) {
                    if (!Modifier.isStatic(f.getModifiers()) && !f.isAnnotationPresent(Exclude.class)) {
                        put(node, f.getName(), f.get(value));
                    }
                }
                for (Method m : value.getClass().getMethods()) {
                    String property = getterProperty(m);
                    if (property != null) put(node, property, m.invoke(value));
                }
            } catch (Exception e) {
                throw new DatabaseException("Could not serialize " + value.getClass().getName() + ": " + e);
            }
        }
        return node.isEmpty() ? null : node;
    }

    private static void put(TreeMap<String, Object> node, String key, Object value) {
        Object child = toNode(value);
        if (child == null) node.remove(key);
        else node.put(key, child);
    }

    private static String getterProperty(Method m) {
        if (Modifier.isStatic(m.getModifiers()) || m.getParameterTypes().length != 0 || m.isBridge()
                || m.getDeclaringClass() == Object.class || m.isAnnotationPresent(Exclude.class)) {
            return null;
        }
        String name = m.getName();
        String rest = name.startsWith("get") ? name.substring(3) : name.startsWith("is") ? name.substring(2) : "";
        if (rest.isEmpty()) return null;
        return Character.toLowerCase(rest.charAt(0)) + rest.substring(1);
    }
}
