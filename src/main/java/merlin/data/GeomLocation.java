package merlin.data;

import java.util.ArrayList;
import java.util.List;

import merlin.geom.IMerlinGeomSrc;
import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;

/** Finds the model's geometric objects by their bounds. */
public class GeomLocation {
    private final MerlinData d_data;
    private final Locator d_locator = new Locator();

    public GeomLocation(MerlinData data) {
        d_data = data;
    }

    public Locator getLocator() { return d_locator; }

    /** Searches the model's geometric objects and any extra objects added to it (snappers and the like). */
    public class Locator {
        private final List<Object> d_extra = new ArrayList<>();

        public void add(Object o) { if (!d_extra.contains(o)) d_extra.add(o); }

        public void remove(Object o) { d_extra.remove(o); }

        /** The extra objects added (snappers and the like). */
        public List<Object> getExtra() { return new ArrayList<>(d_extra); }

        /** Hands to the result every geometric object of the model whose bounds pass the test. */
        @SuppressWarnings({ "unchecked", "rawtypes" })
        public void find(ITest test, IResult result, int depth) {
            for (IMerlinGeomSrc g : d_data.allObjs(IMerlinGeomSrc.class)) {
                AABox b = g.getBounds();
                if (b != null && test.test(b)) result.found(g, Containment.INTERSECTS);
            }
        }
    }
}
