// Stand-in for the Firebase Realtime Database client (an in-memory replacement, one tree per
// process): a location, optionally narrowed to the children whose orderByChild value lies between
// startAt and endAt (inclusive), with its listeners.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public class Query {
    final FirebaseDatabase db;
    final String[] path;
    private final String orderBy;
    private final Object start;
    private final Object end;

    Query(FirebaseDatabase db, String[] path, String orderBy, Object start, Object end) {
        this.db = db;
        this.path = path;
        this.orderBy = orderBy;
        this.start = start;
        this.end = end;
    }

    public Query orderByChild(String child) {
        // A second orderByChild here replaces the first, unlike Firebase, which throws when
        // orderBy calls are combined.
        return new Query(db, path, child, start, end);
    }

    public Query startAt(String value) {
        // A second startAt here replaces the first bound, unlike Firebase, which throws when
        // startAt is called twice.
        return new Query(db, path, orderBy, value, end);
    }

    public Query endAt(String value) {
        return new Query(db, path, orderBy, start, value);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        db.addValueListener(this, listener, false);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        db.addValueListener(this, listener, true);
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        db.addChildListener(this, listener);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        db.removeListener(this, listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        db.removeListener(this, listener);
    }

    String getKeyOfPath() {
        return path.length == 0 ? null : path[path.length - 1];
    }

    String pathString() {
        StringBuilder b = new StringBuilder();
        for (String s : path) b.append('/').append(s);
        return b.toString();
    }

    boolean sameAs(Query other) {
        return pathString().equals(other.pathString()) && Objects.equals(orderBy, other.orderBy)
                && Objects.equals(start, other.start) && Objects.equals(end, other.end);
    }

    /** What this query sees of the tree: the node at its path, or the children in range. */
    Object view(Object root) {
        Object node = root;
        for (String s : path) node = FirebaseDatabase.childNode(node, s);
        // Without orderByChild, startAt and endAt are ignored here and the whole node is returned,
        // unlike Firebase, which then applies them to priorities.
        if (orderBy == null || !(node instanceof Map)) return orderBy == null ? node : null;
        TreeMap<String, Object> in = new TreeMap<>(FirebaseDatabase.KEY_ORDER);
        for (Map.Entry<?, ?> e : ((Map<?, ?>) node).entrySet()) {
            Object v = FirebaseDatabase.childNode(e.getValue(), orderBy);
            if ((start == null || compareValues(v, start) >= 0) && (end == null || compareValues(v, end) <= 0)) {
                in.put((String) e.getKey(), e.getValue());
            }
        }
        return in.isEmpty() ? null : in;
    }

    /** The keys of children in this query's order. */
    List<String> orderedKeys(final Map<?, ?> children) {
        List<String> keys = new ArrayList<>();
        for (Object k : children.keySet()) keys.add((String) k);
        Collections.sort(keys, new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                int c = orderBy == null ? 0 : compareValues(FirebaseDatabase.childNode(children.get(a), orderBy),
                        FirebaseDatabase.childNode(children.get(b), orderBy));
                return c != 0 ? c : FirebaseDatabase.KEY_ORDER.compare(a, b);
            }
        });
        return keys;
    }

    /** Firebase's value order: absent, false, true, numbers, strings, then locations with children. */
    private static int compareValues(Object a, Object b) {
        int ra = rank(a);
        int rb = rank(b);
        if (ra != rb) return ra < rb ? -1 : 1;
        if (ra == 1) return ((Boolean) a).compareTo((Boolean) b);
        if (ra == 2) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (ra == 3) return ((String) a).compareTo((String) b);
        return 0;
    }

    private static int rank(Object v) {
        if (v == null) return 0;
        if (v instanceof Boolean) return 1;
        if (v instanceof Number) return 2;
        if (v instanceof String) return 3;
        return 4;
    }
}
