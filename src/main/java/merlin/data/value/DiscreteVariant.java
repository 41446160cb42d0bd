/*
 * A value that changes at discrete times, held as a private copy of time/value entries. The class
 * is also a read-only List of those entries, because AbstractList gets only get and size. The
 * single-value constructor makes one entry at 0 seconds. Equality and hashing compare the entry
 * lists in order.
 */
package merlin.data.value;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.jscience.physics.units.SI;

import thunderheadeng.units.UnitDouble;

/** A value that changes at discrete times; also the list of its entries. */
public class DiscreteVariant<T> extends java.util.AbstractList<DiscreteVariant.Entry<T>> implements IVariant<T> {
    static final long serialVersionUID = 1L;

    /** A value and the time it starts at. */
    public static class Entry<T> implements Serializable {
        static final long serialVersionUID = 1L;
        public final UnitDouble t;
        public final T val;

        public Entry(UnitDouble t, T val) {
            this.t = t;
            this.val = val;
        }

        @Override
        public boolean equals(Object o) {
            // Time and value must both match; Objects.equals allows either of them to be null.
            return o instanceof Entry && Objects.equals(t, ((Entry<?>)o).t) && Objects.equals(val, ((Entry<?>)o).val);
        }

        @Override
        public int hashCode() { return Objects.hash(t, val); }
    }

    private final List<Entry<T>> d_entries;

    /** A constant value. */
    public DiscreteVariant(T val) {
        // The single entry starts at 0 s, so VariantUtil.getInitialValue returns val.
        this(Collections.singletonList(new Entry<>(new UnitDouble(0, SI.SECOND), val)));
    }

    public DiscreteVariant(List<Entry<T>> entries) {
        // The entries are copied into a new ArrayList, so later changes to the caller's list do
        // not reach this variant.
        d_entries = new ArrayList<>(entries);
    }

    /**
     * Callers get a view that rejects changes; the Entry fields are final.
     */
    @Override
    public List<Entry<T>> getEntries() { return Collections.unmodifiableList(d_entries); }

    @Override
    public Entry<T> get(int i) { return d_entries.get(i); }

    @Override
    public int size() { return d_entries.size(); }

    @Override
    public boolean equals(Object o) { return o instanceof DiscreteVariant && d_entries.equals(((DiscreteVariant<?>)o).d_entries); }

    @Override
    public int hashCode() { return d_entries.hashCode(); }
}
