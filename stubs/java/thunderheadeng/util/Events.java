/* Stand-in for the maker's thunderheadeng.util.Events: one batch of events (objects added, removed and changed,
   with the keys of each change), queried per class of object. */
package thunderheadeng.util;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ArrayList;
import java.util.Set;

public class Events {
    static final int ADDED = 0, REMOVED = 1, CHANGED = 2;

    static class Evt {
        final EventChannel channel;
        final int kind;
        final Object obj;
        final Object key;
        Evt(EventChannel c, int kind, Object obj, Object key) { channel = c; this.kind = kind; this.obj = obj; this.key = key; }
    }

    final List<Evt> d_evts = new ArrayList<>();

    public Events() {}

    public boolean isEmpty() { return d_evts.isEmpty(); }

    private static boolean is(Class<?> c, Object o) { return o != null && c.isInstance(o); }

    public <T> IEventRecord<T> getEvents(Class<T> c) {
        Set<T> added = new LinkedHashSet<>(), removed = new LinkedHashSet<>(), changed = new LinkedHashSet<>();
        Set<Object> keys = new LinkedHashSet<>();
        for (Evt e : d_evts) {
            if (!is(c, e.obj)) continue;
            if (e.kind == ADDED) added.add(c.cast(e.obj));
            else if (e.kind == REMOVED) removed.add(c.cast(e.obj));
            else { changed.add(c.cast(e.obj)); keys.add(e.key); }
        }
        return new IEventRecord<T>() {
            public Set<T> getAddedObjs() { return added; }
            public Set<T> getRemovedObjs() { return removed; }
            public Set<T> getChangedObjs() { return changed; }
            public boolean containsChange(Object key) { return keys.contains(key); }
            public boolean areChangesExclusiveTo(Object key) { return keys.equals(Collections.singleton(key)); }
        };
    }

    /** True if the batch holds an event about an object of class c. */
    public boolean isAffected(Class<?> c) {
        for (Evt e : d_evts) if (is(c, e.obj)) return true;
        return false;
    }

    /** The channels that carried an event of this batch. */
    public Set<EventChannel> getChannels() {
        Set<EventChannel> ret = new LinkedHashSet<>();
        for (Evt e : d_evts) ret.add(e.channel);
        return ret;
    }

    /** The channels that carried an event about an object of class c. */
    public Set<EventChannel> getAffectedChannels(Class<?> c) {
        Set<EventChannel> ret = new LinkedHashSet<>();
        for (Evt e : d_evts) if (is(c, e.obj)) ret.add(e.channel);
        return ret;
    }
}
