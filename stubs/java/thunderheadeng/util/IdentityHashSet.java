/* Stand-in for the maker's thunderheadeng.util.IdentityHashSet: a set comparing its elements by identity. */
package thunderheadeng.util;

import java.io.Serializable;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;

public class IdentityHashSet<T> extends AbstractSet<T> implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Map<T, Boolean> d_map;

    public IdentityHashSet() {
        this(new IdentityHashMap<>());
    }

    /** A set kept in the map (an identity map). */
    protected IdentityHashSet(Map<T, Boolean> map) {
        d_map = map;
    }

    public IdentityHashSet(Collection<? extends T> c) {
        this();
        addAll(c);
    }

    @Override
    public boolean add(T t) {
        return d_map.put(t, Boolean.TRUE) == null;
    }

    @Override
    public boolean contains(Object o) {
        return d_map.containsKey(o);
    }

    @Override
    public boolean remove(Object o) {
        return d_map.remove(o) != null;
    }

    @Override
    public void clear() {
        d_map.clear();
    }

    @Override
    public Iterator<T> iterator() {
        return d_map.keySet().iterator();
    }

    @Override
    public int size() {
        return d_map.size();
    }
}
