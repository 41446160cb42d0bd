package merlin.actions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.MerlinData;

/** Reading and writing one property of many model objects at once. */
public class CompElementActions {

	/** A property of a set of objects. */
	public interface IObjectProp<O, V> {
		/** The common value, {@link ICompElement#NON_UNIFORM} or {@link ICompElement#NOT_SUPPORTED}. */
		Object get(MerlinData data, Collection<? extends O> objs);

		/** Sets the value on every object; call inside beginWrite and Undo.begin/end. */
		void set(MerlinData data, Collection<? extends O> objs, V val);
	}

	/** The property under one key, read and written through getProperty/setProperty, undone by propRestore. */
	public static class DefProp<O extends ICompElement, V> implements IObjectProp<O, V> {
		private final Object d_prop;

		public DefProp(Object prop) {
			d_prop = prop;
		}

		public Object getProp() {
			return d_prop;
		}

		@Override
		public Object get(MerlinData data, Collection<? extends O> objs) {
			Object res = ICompElement.NOT_SUPPORTED;
			for (O o : objs) {
				Object v = get(data, d_prop, o);
				if (v == ICompElement.NOT_SUPPORTED)
					continue;
				if (res == ICompElement.NOT_SUPPORTED)
					res = v;
				else if (!Objects.equals(res, v))
					return ICompElement.NON_UNIFORM;
			}
			return res;
		}

		protected Object get(MerlinData data, Object key, ICompElement obj) {
			return obj.getProperty(key);
		}

		@Override
		public void set(MerlinData data, Collection<? extends O> objs, V val) {
			saveState(data, d_prop, objs, val);
			for (O o : objs)
				set(data, d_prop, o, val);
		}

		protected void set(MerlinData data, Object key, ICompElement obj, V val) {
			obj.setProperty(key, val);
		}

		/** Records the undo state before {@link #set(MerlinData, Collection, Object)} writes. */
		protected void saveState(MerlinData data, Object prop, Collection<? extends O> objs, V val) {
			Undo.insertUndoEntry_propRestore(data, objs, prop);
		}
	}

	/** The objects that hold prop themselves: composites are replaced by their members, recursively. */
	public static Collection<ICompElement> flattenToLocallyDefined(Object prop, Collection<? extends ICompElement> objs) {
		Map<Object, Boolean> seen = new IdentityHashMap<Object, Boolean>();
		List<ICompElement> res = new ArrayList<ICompElement>();
		flatten(prop, objs, seen, res);
		return res;
	}

	private static void flatten(Object prop, Collection<?> objs, Map<Object, Boolean> seen, List<ICompElement> res) {
		for (Object o : objs) {
			if (!(o instanceof ICompElement) || seen.put(o, Boolean.TRUE) != null)
				continue;
			if (o instanceof Composite)
				flatten(prop, ((Composite<?>) o).getMembers(), seen, res);
			else if (((ICompElement) o).getProperty(prop) != ICompElement.NOT_SUPPORTED)
				res.add((ICompElement) o);
		}
	}
}
