// Stand-in for the Firebase Realtime Database client: an in-memory replacement, one tree per
// process. The tree is made of immutable nodes (a TreeMap in key order for a location with
// children, String, Long, Double or Boolean for a value); a write replaces the nodes on its path.
// After each write every registered listener whose view changed gets its events, posted to the
// main looper in the order they arose.
// The host's part (the start and the tests): FirebaseDatabase.getInstance().setConnected(boolean)
// sets what ".info/connected" reads (true at first); denyReads(path) refuses reads at or under path,
// as a security rule would; FirebaseDatabase.reset() empties the tree and drops every listener and
// rule, for a fresh start between tests.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public class FirebaseDatabase {
    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();
    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";

    /** Firebase's key order: keys that are 32-bit integers first, by value, then the others as strings. */
    static final Comparator<String> KEY_ORDER = new Comparator<String>() {
        @Override
        public int compare(String a, String b) {
            Integer ia = intKey(a);
            Integer ib = intKey(b);
            if (ia != null && ib != null) return ia.compareTo(ib);
            if (ia != null) return -1;
            if (ib != null) return 1;
            return a.compareTo(b);
        }
    };

    private Object root;
    private final List<Registration> registrations = new ArrayList<>();
    private final List<String> deniedPaths = new ArrayList<>();
    private volatile int generation;
    private long pushCount;

    private FirebaseDatabase() {
        root = emptyRoot();
    }

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, path);
    }

    public DatabaseReference getReferenceFromUrl(String url) {
        int host = url.indexOf("://");
        int slash = url.indexOf('/', host < 0 ? 0 : host + 3);
        return getReference(slash < 0 ? "" : url.substring(slash));
    }

    /** Host's part: what ".info/connected" reads; its listeners hear of a change. */
    public void setConnected(boolean connected) {
        write(".info/connected", connected, null, null);
    }

    /** Host's part: listeners added at or under path get onCancelled with "Permission denied". */
    public synchronized void denyReads(String path) {
        deniedPaths.add(getReference(path).pathString() + "/");
    }

    /** Host's part: empties the tree, drops all listeners and events not yet delivered; connected again. */
    public static void reset() {
        synchronized (INSTANCE) {
            for (Registration r : INSTANCE.registrations) r.active = false;
            INSTANCE.registrations.clear();
            INSTANCE.deniedPaths.clear();
            INSTANCE.generation++;
            INSTANCE.root = emptyRoot();
        }
    }

    private static Object emptyRoot() {
        TreeMap<String, Object> info = new TreeMap<>(KEY_ORDER);
        info.put("connected", Boolean.TRUE);
        TreeMap<String, Object> r = new TreeMap<>(KEY_ORDER);
        r.put(".info", info);
        return r;
    }

    static Integer intKey(String k) {
        if (!k.matches("-?(0|[1-9][0-9]{0,9})")) return null;
        long v = Long.parseLong(k);
        return v < Integer.MIN_VALUE || v > Integer.MAX_VALUE ? null : (int) v;
    }

    static String[] segments(String path) {
        List<String> out = new ArrayList<>();
        for (String s : path.split("/")) if (!s.isEmpty()) out.add(s);
        return out.toArray(new String[0]);
    }

    static Object childNode(Object node, String key) {
        return node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
    }

    /** Unique keys that sort in creation order: 8 characters of time, then 12 of a running count. */
    synchronized String pushKey() {
        char[] key = new char[20];
        long time = System.currentTimeMillis();
        for (int i = 7; i >= 0; i--, time >>>= 6) key[i] = PUSH_CHARS.charAt((int) (time & 63));
        long count = ++pushCount;
        for (int i = 19; i >= 8; i--, count >>>= 6) key[i] = PUSH_CHARS.charAt((int) (count & 63));
        return new String(key);
    }

    synchronized Object read(Query query) {
        return query.view(root);
    }

    /** Replaces the node at path with value (a tree node, null deletes), then raises the events. */
    synchronized void write(String path, Object value, final DatabaseReference ref,
                            final DatabaseReference.CompletionListener done) {
        root = replace(root, segments(path), 0, value);
        for (Registration r : new ArrayList<>(registrations)) {
            Object now = r.query.view(root);
            if (!Objects.equals(now, r.last)) {
                raise(r, r.last, now);
                r.last = now;
            }
        }
        if (done != null) {
            post(null, new Runnable() {
                @Override
                public void run() {
                    done.onComplete(null, ref);
                }
            });
        }
    }

    @SuppressWarnings("unchecked")
    private static Object replace(Object node, String[] path, int i, Object value) {
        if (i == path.length) return value;
        TreeMap<String, Object> copy = new TreeMap<>(KEY_ORDER);
        if (node instanceof Map) copy.putAll((Map<String, ?>) node);
        Object child = replace(copy.get(path[i]), path, i + 1, value);
        if (child == null) copy.remove(path[i]);
        else copy.put(path[i], child);
        return copy.isEmpty() ? null : copy;
    }

    synchronized void addValueListener(Query query, final ValueEventListener listener, boolean once) {
        for (String denied : deniedPaths) {
            if ((query.pathString() + "/").startsWith(denied)) {
                post(null, new Runnable() {
                    @Override
                    public void run() {
                        listener.onCancelled(new DatabaseError("Permission denied"));
                    }
                });
                return;
            }
        }
        Registration r = new Registration(query, listener, null);
        r.last = query.view(root);
        if (!once) registrations.add(r);
        raise(r, null, r.last);
    }

    synchronized void addChildListener(Query query, ChildEventListener listener) {
        Registration r = new Registration(query, null, listener);
        r.last = query.view(root);
        registrations.add(r);
        raise(r, null, r.last);
    }

    /** Like Firebase, drops one registration of the listener at the query: one for each time it was added. */
    synchronized void removeListener(Query query, Object listener) {
        for (Registration r : registrations) {
            if ((r.valueListener == listener || r.childListener == listener) && r.query.sameAs(query)) {
                r.active = false;
                registrations.remove(r);
                return;
            }
        }
    }

    /** Posts the events for a change of r's view from before to now. */
    private void raise(final Registration r, Object before, final Object now) {
        if (r.valueListener != null) {
            final ValueEventListener l = r.valueListener;
            final DataSnapshot snap = new DataSnapshot(r.query.getKeyOfPath(), now);
            post(r, new Runnable() {
                @Override
                public void run() {
                    l.onDataChange(snap);
                }
            });
            return;
        }
        final ChildEventListener l = r.childListener;
        final Map<?, ?> old = before instanceof Map ? (Map<?, ?>) before : new TreeMap<String, Object>();
        final Map<?, ?> cur = now instanceof Map ? (Map<?, ?>) now : new TreeMap<String, Object>();
        for (String key : r.query.orderedKeys(old)) {
            if (!cur.containsKey(key)) {
                final DataSnapshot snap = new DataSnapshot(key, old.get(key));
                post(r, new Runnable() {
                    @Override
                    public void run() {
                        l.onChildRemoved(snap);
                    }
                });
            }
        }
        String previous = null;
        for (String key : r.query.orderedKeys(cur)) {
            final DataSnapshot snap = new DataSnapshot(key, cur.get(key));
            final String prev = previous;
            if (!old.containsKey(key)) {
                post(r, new Runnable() {
                    @Override
                    public void run() {
                        l.onChildAdded(snap, prev);
                    }
                });
            } else if (!Objects.equals(old.get(key), cur.get(key))) {
                post(r, new Runnable() {
                    @Override
                    public void run() {
                        l.onChildChanged(snap, prev);
                    }
                });
            }
            previous = key;
        }
    }

    /** Posts to the main looper; dropped if the listener was removed or the tree reset meanwhile. */
    private void post(final Registration r, final Runnable event) {
        final int gen = generation;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (gen == generation && (r == null || r.active)) event.run();
            }
        });
    }

    private static class Registration {
        final Query query;
        final ValueEventListener valueListener;
        final ChildEventListener childListener;
        Object last;
        volatile boolean active = true;

        Registration(Query query, ValueEventListener valueListener, ChildEventListener childListener) {
            this.query = query;
            this.valueListener = valueListener;
            this.childListener = childListener;
        }
    }
}
