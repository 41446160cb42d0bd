/* Stand-in for the maker's thunderheadeng.util.LinkedIdentityHashMap: a map comparing its keys by identity and
   keeping their insertion order. */
package thunderheadeng.util;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class LinkedIdentityHashMap<K, V> extends AbstractMap<K, V> implements Serializable {
    private static final long serialVersionUID = 1L;

    /** A key wrapper whose equality is the identity of the key. */
    private static final class Id<K> implements Serializable {
        private static final long serialVersionUID = 1L;
        final K k;

        Id(K k) {
            this.k = k;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Id && ((Id<?>) o).k == k;
        }

        @Override
        public int hashCode() {
            return System.identityHashCode(k);
        }
    }

    private final LinkedHashMap<Id<K>, V> d_map = new LinkedHashMap<>();

    public LinkedIdentityHashMap() {
    }

    public LinkedIdentityHashMap(Map<? extends K, ? extends V> m) {
        putAll(m);
    }

    @Override
    public V put(K k, V v) {
        return d_map.put(new Id<>(k), v);
    }

    @Override
    public V get(Object k) {
        return d_map.get(new Id<>(k));
    }

    @Override
    public boolean containsKey(Object k) {
        return d_map.containsKey(new Id<>(k));
    }

    @Override
    public V remove(Object k) {
        return d_map.remove(new Id<>(k));
    }

    @Override
    public void clear() {
        d_map.clear();
    }

    @Override
    public int size() {
        return d_map.size();
    }

    @Override
    public Set<Map.Entry<K, V>> entrySet() {
        return new AbstractSet<Map.Entry<K, V>>() {
            @Override
            public Iterator<Map.Entry<K, V>> iterator() {
                Iterator<Map.Entry<Id<K>, V>> it = d_map.entrySet().iterator();
                return new Iterator<Map.Entry<K, V>>() {
                    public boolean hasNext() {
                        return it.hasNext();
                    }

                    public Map.Entry<K, V> next() {
                        Map.Entry<Id<K>, V> e = it.next();
                        return new Map.Entry<K, V>() {
                            public K getKey() {
                                return e.getKey().k;
                            }

                            public V getValue() {
                                return e.getValue();
                            }

                            public V setValue(V v) {
                                return e.setValue(v);
                            }
                        };
                    }

                    public void remove() {
                        it.remove();
                    }
                };
            }

            @Override
            public int size() {
                return d_map.size();
            }
        };
    }
}
