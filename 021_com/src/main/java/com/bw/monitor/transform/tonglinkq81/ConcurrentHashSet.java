package com.bw.monitor.transform.tonglinkq81;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A set safe for use from many threads, backed by the keys of a concurrent map.
 */
public class ConcurrentHashSet<E> extends AbstractSet<E> {

    private final Map<E, Boolean> map = new ConcurrentHashMap<E, Boolean>();

    @Override
    public boolean add(E e) {
        // ConcurrentHashMap rejects null keys, so adding null throws NullPointerException. put
        // returns null only when the key was absent, which is exactly when add reports a change.
        return map.put(e, Boolean.TRUE) == null;
    }

    @Override
    public boolean remove(Object o) {
        return map.remove(o) != null;
    }

    @Override
    public Iterator<E> iterator() {
        return map.keySet().iterator();
    }

    @Override
    public int size() {
        return map.size();
    }
}
