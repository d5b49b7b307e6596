/* Stand-in for the agent's core: a small map keyed weakly by object identity. */
package com.blueware.monitor.core;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * A synchronized map whose keys are compared by identity and held weakly. Null keys are ignored.
 */
public final class WeakIdentityMap<V>
{
    private final Map<Key, V> map = new HashMap<Key, V>();
    private final ReferenceQueue<Object> queue = new ReferenceQueue<Object>();

    public synchronized V put(Object key, V value)
    {
        expunge();
        return key == null ? null : map.put(new Key(key, queue), value);
    }

    public synchronized V get(Object key)
    {
        return key == null ? null : map.get(new Key(key, null));
    }

    public synchronized V remove(Object key)
    {
        expunge();
        return key == null ? null : map.remove(new Key(key, null));
    }

    private void expunge()
    {
        for (Object gone; (gone = queue.poll()) != null; )
            map.remove(gone);
    }

    private static final class Key extends WeakReference<Object>
    {
        private final int hash;

        Key(Object referent, ReferenceQueue<Object> queue)
        {
            super(referent, queue);
            hash = System.identityHashCode(referent);
        }

        @Override
        public int hashCode()
        {
            return hash;
        }

        @Override
        public boolean equals(Object other)
        {
            Object referent = get();
            return this == other || other instanceof Key && referent != null && referent == ((Key) other).get();
        }
    }
}
