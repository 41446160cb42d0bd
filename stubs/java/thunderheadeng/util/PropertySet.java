/* Stand-in for the maker's thunderheadeng.util.PropertySet: a serializable IPropertySet storing values by Prop key. */
package thunderheadeng.util;

import java.io.Serializable;
import java.util.HashMap;

public class PropertySet implements IPropertySet, Serializable {
    private static final long serialVersionUID = 1L;

    private final HashMap<String, Object> d_vals = new HashMap<>();

    public PropertySet() {
    }

    @Override
    public <T> void set(Prop<T> prop, T val) {
        d_vals.put(prop.key, val);
    }

    @Override
    public <T> void remove(Prop<T> prop) {
        d_vals.remove(prop.key);
    }

    /** The value set, or the Prop's default. */
    @Override
    @SuppressWarnings("unchecked")
    public <T> T get(Prop<T> prop) {
        return d_vals.containsKey(prop.key) ? (T) d_vals.get(prop.key) : prop.defVal;
    }

    @Override
    public <T> boolean isDefined(Prop<T> prop) {
        return d_vals.containsKey(prop.key);
    }

    /** A copy holding the same values. */
    @Override
    public PropertySet clone() {
        PropertySet p = new PropertySet();
        p.d_vals.putAll(d_vals);
        return p;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PropertySet && d_vals.equals(((PropertySet) o).d_vals);
    }

    @Override
    public int hashCode() {
        return d_vals.hashCode();
    }
}
