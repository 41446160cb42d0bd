/*
 * Keeps an action's name and its typed values in a PropertySet, and exposes them through a
 * key-based property API limited to the keys a subclass returns from propTypes. set stores a value
 * and then fires a change event for that key. For undo, getRestoreObj returns a clone whose
 * property set is cloned separately. restoreFrom copies the name and a fresh clone of the
 * properties back, with updates paused, then fires one general change event.
 */
package merlin.data.egress.scripting;

import java.util.Set;

import merlin.data.IRestorable;
import merlin.data.NamedMerlinObj;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.PropertySet;

/** Base of the behaviour actions: a name and typed properties, with undo and copying. */
public abstract class ABehaviorAction extends NamedMerlinObj implements IBehaviorAction, IRestorable {
	static final long serialVersionUID = 1L;
	protected PropertySet d_props = new PropertySet();

	protected ABehaviorAction(String name) {super(name);}

	public <T> T get(IPropertySet.Prop<T> p) {return d_props.get(p);}
	public <T> void set(IPropertySet.Prop<T> p, T v) {
		d_props.setIfNotDefault(p, v);
		changedEvt(p);
	}
	/** the keys of this action's properties */
	protected abstract Set<Object> propTypes();
	@Override
	public Set<Object> getPropTypes(int scope) {return propTypes();}
	@Override
	public Object getProperty(Object key) {
		if (key == NAME) return getName();
		// Only keys listed by propTypes are readable here; any other key yields NOT_SUPPORTED,
		// even though get would still return its value.
		if (key instanceof IPropertySet.Prop && propTypes().contains(key)) return get((IPropertySet.Prop<?>) key);
		return NOT_SUPPORTED;
	}
	@SuppressWarnings("unchecked")
	@Override
	public <T> void setProperty(Object key, T val) {
		// A key not listed by propTypes is ignored without error.
		if (key == NAME) setName((String) val);
		else if (key instanceof IPropertySet.Prop && propTypes().contains(key)) set((IPropertySet.Prop<T>) key, val);
	}
	@Override
	public boolean isTerminal() {return false;}
	@Override
	public Object clone() {
		try {
			final ABehaviorAction a = (ABehaviorAction) super.clone();
			// super.clone is shallow, so without this the copy and the original would share one
			// property set, and a later edit would also change an undo snapshot.
			a.d_props = d_props.clone();
			return a;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}
	@Override
	public Object getRestoreObj() {return clone();}
	@Override
	public void restoreFrom(Object o) {
		// Objects of any other type leave this action unchanged.
		if (!(o instanceof ABehaviorAction)) return;
		final ABehaviorAction a = (ABehaviorAction) o;
		pauseUpdates();
		setName(a.getName());
		d_props = a.d_props.clone();
		changedEvt();
		resumeUpdates();
	}
}
