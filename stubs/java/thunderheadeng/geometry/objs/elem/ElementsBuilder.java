/* Stand-in for the maker's thunderheadeng.geometry library (objs.elem, per-primitive elements such as UVs, creases, orientation): joins the element sets of successive runs of primitives. */
package thunderheadeng.geometry.objs.elem;

import java.util.ArrayList;
import java.util.List;
import thunderheadeng.util.IPropertySet;

public class ElementsBuilder {
	private final List<IPropertySet> d_sets = new ArrayList<>();
	private final List<Integer> d_counts = new ArrayList<>();

	public void add(IPropertySet elems, int count) {
		d_sets.add(elems);
		d_counts.add(count);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public IPropertySet finish() {
		Elements.ElemSet r = Elements.newElements();
		for (Elements.ElemProp p : Elements.ALL) {
			ElementBuilder b = new ElementBuilder((IElemSource) p.defVal);
			for (int i = 0; i < d_sets.size(); i++)
				b.add((IElemSource) d_sets.get(i).get(p), d_counts.get(i));
			r.setIfNotDefault(p, b.finish());
		}
		java.util.Map<String, IElemSource<javax.vecmath.Point2d>> uv = new java.util.LinkedHashMap<>();
		for (IPropertySet s : d_sets)
			for (String name : s.get(Elements.UV).keySet())
				uv.putIfAbsent(name, null);
		for (String name : uv.keySet()) {
			ElementBuilder<javax.vecmath.Point2d> b = new ElementBuilder<>(Elements.NO_UV);
			for (int i = 0; i < d_sets.size(); i++)
				b.add(d_sets.get(i).get(Elements.UV).getOrDefault(name, Elements.NO_UV), d_counts.get(i));
			uv.put(name, b.finish());
		}
		r.setIfNotDefault(Elements.UV, uv.isEmpty() ? Elements.UV.defVal : uv);
		return r;
	}
}
