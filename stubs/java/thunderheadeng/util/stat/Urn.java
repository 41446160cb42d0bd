/* Stand-in for the maker's thunderheadeng.util.stat.Urn: a list of values drawn with equal chance (a value listed
   twice is twice as likely). */
package thunderheadeng.util.stat;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class Urn<T> implements IUrn<T>, Serializable {
    private static final long serialVersionUID = 1L;

    private final ArrayList<T> d_values;

    @SafeVarargs
    public Urn(T... values) {
        d_values = new ArrayList<>(Arrays.asList(values));
    }

    public Urn(Collection<? extends T> values) {
        d_values = new ArrayList<>(values);
    }

    public List<T> getValues() {
        return Collections.unmodifiableList(d_values);
    }

    @Override
    public T getValue(Random r) {
        return d_values.isEmpty() ? null : d_values.get(r.nextInt(d_values.size()));
    }

    /** The share of each distinct value (they sum to 1). */
    @Override
    public Map<T, Double> getWeights() {
        Map<T, Double> w = new LinkedHashMap<>();
        for (T t : d_values)
            w.merge(t, 1.0 / d_values.size(), Double::sum);
        return w;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Urn && d_values.equals(((Urn<?>) o).d_values);
    }

    @Override
    public int hashCode() {
        return d_values.hashCode();
    }

    @Override
    public String toString() {
        return "Urn" + d_values;
    }
}
