/* Stand-in for the maker's renderer data types (thunderheadeng.scene3d.geom): display properties, materials and textures, kept as given (nothing is drawn). */
package thunderheadeng.scene3d.geom;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** Builds the properties of a sequence of primitives as runs of equal properties; is itself such a sequence. */
public class PropsBuilder implements IPropsSrc, Serializable {
    private static final long serialVersionUID = 1L;
    private final List<IPrimProps> d_props = new ArrayList<>();
    private final List<Integer> d_ends = new ArrayList<>();

    public int size() {
        return d_ends.isEmpty() ? 0 : d_ends.get(d_ends.size() - 1);
    }

    public PropsBuilder add(IPrimProps p) {
        return add(p, 1);
    }

    /** Adds count primitives with the properties p. */
    public PropsBuilder add(IPrimProps p, int count) {
        if (count <= 0)
            return this;
        int n = d_props.size();
        if (n > 0 && java.util.Objects.equals(d_props.get(n - 1), p))
            d_ends.set(n - 1, d_ends.get(n - 1) + count);
        else {
            d_props.add(p);
            d_ends.add(size() + count);
        }
        return this;
    }

    /** Adds count primitives with the properties of the first count primitives of src. */
    public PropsBuilder add(IPropsSrc src, int count) {
        for (int i = 0; i < count;) {
            int c = Math.max(1, src.getUniformCount(i, count - i));
            add(src.get(i), c);
            i += c;
        }
        return this;
    }

    /** The finished sequence. */
    public IPropsSrc finalizeProps() {
        return new PropsBuilder().add(this, size());
    }

    private int run(int i) {
        for (int r = 0; r < d_ends.size(); r++)
            if (i < d_ends.get(r))
                return r;
        return d_ends.size() - 1;
    }

    @Override
    public IPrimProps get(int i) {
        int r = run(i);
        return r < 0 ? null : d_props.get(r);
    }

    @Override
    public int getUniformCount(int start, int max) {
        int r = run(start);
        if (r < 0 || start >= size())
            return max;
        return Math.min(max, d_ends.get(r) - start);
    }

    @Override
    public IPropsSrc subset(int start, int count) {
        PropsBuilder b = new PropsBuilder();
        for (int i = start; i < start + count;) {
            int c = Math.max(1, getUniformCount(i, start + count - i));
            b.add(get(i), c);
            i += c;
        }
        return b;
    }

    @Override
    public Iterator<IPrimProps> iterator() {
        return new Iterator<IPrimProps>() {
            private int d_i;
            public boolean hasNext() { return d_i < size(); }
            public IPrimProps next() { return get(d_i++); }
        };
    }
}
