/* Stand-in for the maker's thunderheadeng.geometry library (objs): grouping and exploding geometry. */
package thunderheadeng.geometry.objs;

import java.util.ArrayList;
import java.util.List;

public class GeomUtil {
	public static IGeom group(List<? extends IGeom> geoms) {
		return geoms.size() == 1 ? geoms.get(0) : new GeomGroup(geoms);
	}

	/** the leaves of geom that are instances of one of the classes */
	@SuppressWarnings("unchecked")
	public static <T> List<T> explode(IGeom geom, Class<?>... classes) {
		List<T> l = new ArrayList<>();
		if (geom instanceof thunderheadeng.geometry.nmt.Model)
			for (IGeom g : ((thunderheadeng.geometry.nmt.Model) geom).getFaces())
				l.addAll(GeomUtil.<T>explode(g, classes));
		else if (geom instanceof GeomGroup)
			for (IGeom g : ((GeomGroup) geom).members)
				l.addAll(GeomUtil.<T>explode(g, classes));
		else
			for (Class<?> c : classes)
				if (c.isInstance(geom)) {
					l.add((T) geom);
					break;
				}
		return l;
	}
}
