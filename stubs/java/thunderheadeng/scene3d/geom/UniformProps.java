/* Stand-in for the maker's renderer data types (thunderheadeng.scene3d.geom): display properties, materials and textures, kept as given (nothing is drawn). */
package thunderheadeng.scene3d.geom;

import java.io.Serializable;
import java.util.Iterator;

/** The same properties for every primitive. */
public class UniformProps implements IPropsSrc, Serializable {
    private static final long serialVersionUID = 1L;
    private final IPrimProps d_props;

    public UniformProps(IPrimProps props) {
        d_props = props;
    }

    @Override
    public IPrimProps get(int i) {
        return d_props;
    }

    @Override
    public int getUniformCount(int start, int max) {
        return max;
    }

    @Override
    public IPropsSrc subset(int start, int count) {
        return this;
    }

    @Override
    public Iterator<IPrimProps> iterator() {
        return new Iterator<IPrimProps>() {
            public boolean hasNext() { return true; }
            public IPrimProps next() { return d_props; }
        };
    }
}
