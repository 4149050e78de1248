// Stand-in for the Firebase Realtime Database client (an in-memory replacement, one tree per
// process): the data at a location when an event arose. getValue() gives plain Java values
// (HashMap, ArrayList for children keyed 0..n, String, Long, Double, Boolean); getValue(Class)
// fills a new object through its public setters and fields by Firebase's rules (numbers converted
// to the target's type, a missing property keeps its initial value, @Exclude left out).
package com.google.firebase.database;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps one node's key and raw tree value, and turns that value into plain Java objects or into an
 * instance of a requested class, converting children recursively.
 */
public class DataSnapshot {
    private final String key;
    private final Object node;

    DataSnapshot(String key, Object node) {
        this.key = key;
        this.node = node;
    }

    public String getKey() {
        return key;
    }

    public boolean exists() {
        return node != null;
    }

    public Object getValue() {
        return plain(node);
    }

    @SuppressWarnings("unchecked")
    public <T> T getValue(Class<T> valueType) {
        return (T) convert(node, valueType);
    }

    @SuppressWarnings("unchecked")
    public <T> T getValue(GenericTypeIndicator<T> t) {
        // Only the raw class is used here, so the items of a typed list or map come back as plain
        // maps and values; the library converts them to the full generic type.
        Type type = ((ParameterizedType) t.getClass().getGenericSuperclass()).getActualTypeArguments()[0];
        if (type instanceof ParameterizedType) type = ((ParameterizedType) type).getRawType();
        return (T) convert(node, (Class<?>) type);
    }

    /** Children keyed 0..n become a list when more than half of the indexes up to the largest are used. */
    private static Object plain(Object node) {
        if (!(node instanceof Map)) return node;
        Map<?, ?> map = (Map<?, ?>) node;
        int max = -1;
        for (Object k : map.keySet()) {
            Integer i = FirebaseDatabase.intKey((String) k);
            if (i == null || i < 0) {
                max = Integer.MAX_VALUE;
                break;
            }
            max = Math.max(max, i);
        }
        if (max < 2 * map.size()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i <= max; i++) list.add(plain(map.get(String.valueOf(i))));
            return list;
        }
        Map<String, Object> out = new HashMap<>();
        for (Map.Entry<?, ?> e : map.entrySet()) out.put((String) e.getKey(), plain(e.getValue()));
        return out;
    }

    private static Object convert(Object node, Class<?> type) {
        if (node == null) return null;
        if (type == Object.class || Map.class.isAssignableFrom(type) || Collection.class.isAssignableFrom(type)) {
            return plain(node);
        }
        if (type == String.class || type == Boolean.class || type == boolean.class) {
            if (type == String.class ? node instanceof String : node instanceof Boolean) return node;
            throw failed(node, type);
        }
        if (type.isPrimitive() || Number.class.isAssignableFrom(type)) {
            if (!(node instanceof Number)) throw failed(node, type);
            Number n = (Number) node;
            // A Long outside the int range wraps silently here, where the library throws a
            // DatabaseException.
            if (type == int.class || type == Integer.class) return n.intValue();
            if (type == long.class || type == Long.class) return n.longValue();
            if (type == float.class || type == Float.class) return n.floatValue();
            if (type == double.class || type == Double.class) return n.doubleValue();
            throw failed(node, type);
        }
        // An enum target fails here, because a string node is not a map, whereas the library reads
        // enums from their names.
        if (!(node instanceof Map)) throw failed(node, type);
        try {
            Constructor<?> c = type.getDeclaredConstructor();
            c.setAccessible(true);
            Object bean = c.newInstance();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) node).entrySet()) {
                String property = (String) e.getKey();
                Method setter = setter(type, property);
                if (setter != null) {
                    setter.invoke(bean, convert(e.getValue(), setter.getParameterTypes()[0]));
                    continue;
                }
                Field f = field(type, property);
                if (f != null) f.set(bean, convert(e.getValue(), f.getType()));
            }
            return bean;
        } catch (DatabaseException e) {
            throw e;
        } catch (Exception e) {
            throw new DatabaseException("Could not deserialize object of class " + type.getName() + ": " + e);
        }
    }

    private static Method setter(Class<?> type, String property) {
        for (Method m : type.getMethods()) {
            String name = m.getName();
            if (name.length() > 3 && name.startsWith("set") && m.getParameterTypes().length == 1
                    && !Modifier.isStatic(m.getModifiers()) && !m.isAnnotationPresent(Exclude.class)
                    && (Character.toLowerCase(name.charAt(3)) + name.substring(4)).equals(property)) {
                return m;
            }
        }
        return null;
    }

    private static Field field(Class<?> type, String property) {
        for (Field f : type.getFields()) {
            int mod = f.getModifiers();
            if (f.getName().equals(property) && !Modifier.isStatic(mod) && !Modifier.isFinal(mod)
                    && !f.isAnnotationPresent(Exclude.class)) {
                return f;
            }
        }
        return null;
    }

    private static DatabaseException failed(Object node, Class<?> type) {
        return new DatabaseException("Failed to convert value of type " + node.getClass().getName()
                + " to " + type.getName());
    }
}
