/*
 * Holds, for one model class, the functions that answer deletion and visibility questions, and
 * exposes each as a typed method taking the model and the object. The constructor stores each
 * function as given and does not keep pojoType. Each public method calls its function and adapts
 * the result: checkDelete turns a returned exception into a thrown one, getOtherDeleteObjs appends
 * to the caller's set, and delete reads only TRUE as success.
 */
package merlin;

import java.util.Collection;
import java.util.Set;

import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.treeview.TVEntryPoint;

/** The functions EntryPointFactory resolved for one model class: deletion rules, visibility and the tree view's. */
public class EntryPoint<T> {
	/** Common supertype of the registered functions. */
	public interface Func<T> {
	}

	public interface Getter<T, R> extends Func<T> {
		R get(MerlinData d, T t);
	}

	public interface Setter<T, A> extends Func<T> {
		void set(MerlinData d, T t, A a);
	}

	public interface Action<T, R, A> extends Func<T> {
		R perform(MerlinData d, T t, A a);
	}

	public final TVEntryPoint<T> tvEntryPoint;
	private final Action<T, Exception, Set<? extends IMerlinObj>> d_checkDelete;
	private final Getter<T, Collection<? extends IMerlinObj>> d_otherDeleteObjs;
	private final Action<T, Boolean, Object> d_delete;
	private final Getter<T, Boolean> d_isAutoDeleteGroup;
	private final Getter<T, Boolean> d_isVisible;
	private final Setter<T, Boolean> d_setVisible;

	public EntryPoint(Class<T> pojoType, TVEntryPoint<T> tvEntryPoint,
			Action<T, Exception, Set<? extends IMerlinObj>> checkDelete,
			Getter<T, Collection<? extends IMerlinObj>> otherDeleteObjs, Action<T, Boolean, Object> delete,
			Getter<T, Boolean> isAutoDeleteGroup, Getter<T, Boolean> isVisible, Setter<T, Boolean> setVisible) {
		this.tvEntryPoint = tvEntryPoint;
		d_checkDelete = checkDelete;
		d_otherDeleteObjs = otherDeleteObjs;
		d_delete = delete;
		d_isAutoDeleteGroup = isAutoDeleteGroup;
		d_isVisible = isVisible;
		d_setVisible = setVisible;
	}

	/** Throws the reason why obj may not be deleted together with delObjs. */
	public void checkDelete(MerlinData d, T obj, Set<? extends IMerlinObj> delObjs) throws Exception {
		// A null result means deletion is allowed, and the method returns normally.
		Exception e = d_checkDelete.perform(d, obj, delObjs);
		if (e != null) {
			throw e;
		}
	}

	/** Adds to out the objects deleted along with obj. */
	public void getOtherDeleteObjs(MerlinData d, Set<? super IMerlinObj> out, T obj) {
		out.addAll(d_otherDeleteObjs.get(d, obj));
	}

	public boolean delete(MerlinData d, T obj) {
		// The delete function is given a null argument; a null or FALSE result both yield false.
		return Boolean.TRUE.equals(d_delete.perform(d, obj, null));
	}

	public boolean isAutoDeleteGroup(MerlinData d, T obj) {
		// The Boolean result is unboxed, so a null from the getter throws NullPointerException
		// here and in isVisible.
		return d_isAutoDeleteGroup.get(d, obj);
	}

	public boolean isVisible(MerlinData d, T obj) {
		return d_isVisible.get(d, obj);
	}

	public void setVisible(MerlinData d, T obj, boolean visible) {
		d_setVisible.set(d, obj, visible);
	}
}
