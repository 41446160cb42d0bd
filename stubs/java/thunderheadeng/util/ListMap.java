/* Stand-in for the maker's thunderheadeng.util.ListMap: a small map kept as a list of entries (insertion order,
   linear lookup). */
package thunderheadeng.util;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class ListMap<K, V> extends AbstractMap<K, V> implements Serializable {
    private static final long serialVersionUID = 1L;

    private final ArrayList<SimpleEntry<K, V>> d_entries = new ArrayList<>();

    public ListMap() {
    }

    public ListMap(Map<? extends K, ? extends V> m) {
        putAll(m);
    }

    @Override
    public V put(K k, V v) {
        for (SimpleEntry<K, V> e : d_entries)
            if (Objects.equals(e.getKey(), k)) return e.setValue(v);
        d_entries.add(new SimpleEntry<>(k, v));
        return null;
    }

    @Override
    public Set<Map.Entry<K, V>> entrySet() {
        return new AbstractSet<Map.Entry<K, V>>() {
            @Override
            @SuppressWarnings({ "unchecked", "rawtypes" })
            public Iterator<Map.Entry<K, V>> iterator() {
                return (Iterator) d_entries.iterator();
            }

            @Override
            public int size() {
                return d_entries.size();
            }
        };
    }
}
