/*
 * A function given as an array of unit-carrying x,y points. The newFunction factories build it
 * from a flat run of alternating x and y numbers, with one unit for each axis. toPiecewise returns
 * the object itself. Equality and hashing compare the point arrays element by element, using
 * Entry's x and y.
 */
package merlin.data.value;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitDouble;

/** A function given by points (x increasing), linear between them. */
public class PiecewiseFunction1d implements IFunction1d {
    static final long serialVersionUID = 1L;

    /** One point of the function. */
    public static class Entry implements Serializable, Comparable<Entry> {
        static final long serialVersionUID = 1L;
        public final UnitDouble x, y;

        public Entry(UnitDouble x, UnitDouble y) {
            this.x = x;
            this.y = y;
        }

        /** By x. */
        @Override
        public int compareTo(Entry o) { return x.compareTo(o.x); }

        @Override
        public boolean equals(Object o) {
            return o instanceof Entry && Objects.equals(x, ((Entry)o).x) && Objects.equals(y, ((Entry)o).y);
        }

        @Override
        public int hashCode() { return Objects.hash(x, y); }
    }

    public final Entry[] entries;

    public PiecewiseFunction1d(Entry... entries) {
        // The array is kept as given, not copied or sorted. Callers must therefore supply x in
        // increasing order and leave the array unchanged afterwards.
        this.entries = entries;
    }

    /** A function from interleaved x,y values. */
    public static PiecewiseFunction1d newFunction(Unit<?> xUnit, Unit<?> yUnit, double... xy) {
        // The number of points is half the count, rounded down, so an odd trailing number is
        // dropped. Five values give two points: (xy[0], xy[1]) and (xy[2], xy[3]).
        Entry[] e = new Entry[xy.length / 2];
        for (int i = 0; i < e.length; i++) e[i] = new Entry(new UnitDouble(xy[2 * i], xUnit), new UnitDouble(xy[2 * i + 1], yUnit));
        return new PiecewiseFunction1d(e);
    }

    public static PiecewiseFunction1d newFunction(Unit<?> xUnit, Unit<?> yUnit, List<Double> xy) {
        // Each element is unboxed, so a null element throws NullPointerException.
        double[] a = new double[xy.size()];
        for (int i = 0; i < a.length; i++) a[i] = xy.get(i);
        return newFunction(xUnit, yUnit, a);
    }

    /**
     * The function is already piecewise, so xUnit is ignored and the same instance is returned.
     */
    @Override
    public PiecewiseFunction1d toPiecewise(Unit<?> xUnit) { return this; }

    @Override
    public boolean equals(Object o) { return o instanceof PiecewiseFunction1d && Arrays.equals(entries, ((PiecewiseFunction1d)o).entries); }

    @Override
    public int hashCode() { return Arrays.hashCode(entries); }
}
