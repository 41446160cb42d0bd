/* Stand-in for the maker's thunderheadeng.util.stat.InfiniteUrn: values drawn with replacement, each with the chance
   given by its weight. */
package thunderheadeng.util.stat;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

public class InfiniteUrn<T> implements IUrn<T>, Serializable {
    private static final long serialVersionUID = 1L;

    /** One value and its weight. */
    public static class Entry<T> implements Serializable {
        private static final long serialVersionUID = 1L;
        public final T value;
        public final double weight;

        public Entry(T value, double weight) {
            this.value = value;
            this.weight = weight;
        }
    }

    private final ArrayList<Entry<T>> d_entries = new ArrayList<>();

    public InfiniteUrn(T value, double weight) {
        d_entries.add(new Entry<>(value, weight));
    }

    public InfiniteUrn(Map<T, Double> weights) {
        weights.forEach((t, w) -> d_entries.add(new Entry<>(t, w)));
    }

    @Override
    public T getValue(Random r) {
        double total = 0;
        for (Entry<T> e : d_entries)
            total += e.weight;
        double x = r.nextDouble() * total;
        for (Entry<T> e : d_entries) {
            x -= e.weight;
            if (x < 0) return e.value;
        }
        return d_entries.isEmpty() ? null : d_entries.get(d_entries.size() - 1).value;
    }

    @Override
    public Map<T, Double> getWeights() {
        Map<T, Double> w = new LinkedHashMap<>();
        for (Entry<T> e : d_entries)
            w.merge(e.value, e.weight, Double::sum);
        return w;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof InfiniteUrn && getWeights().equals(((InfiniteUrn<?>) o).getWeights());
    }

    @Override
    public int hashCode() {
        return getWeights().hashCode();
    }

    @Override
    public String toString() {
        return "InfiniteUrn" + getWeights();
    }
}
