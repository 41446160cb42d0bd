/*
 * Shared base for camera objects (Camera and CameraTourKeyFrame extend it): typed values live in a
 * PropertySet, and each set or remove fires a change event keyed by the Prop. The untyped
 * getProperty/setProperty route NAME to the inherited name, VISIBILITY to a separate flag and Prop
 * keys to the property set. getRestoreObj and restoreFrom form the undo pair: a clone with its own
 * copy of the property set, later copied back.
 */
package merlin.data.camera;

import java.util.Set;

import merlin.data.IRestorable;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.PropertySet;

/** Base of the camera objects: a name and a property set. */
public abstract class ACameraObj extends NamedMerlinObj implements ICameraObj, IPropertySet, IRestorable, Cloneable {
    static final long serialVersionUID = 1L;

    private PropertySet d_props = new PropertySet();
    private boolean d_visible = true;

    protected ACameraObj(String name) {
        super(name);
    }

    @Override
    public <T> void set(IPropertySet.Prop<T> p, T v) {
        d_props.set(p, v);
        changedEvt(p);
    }

    @Override
    public <T> void remove(IPropertySet.Prop<T> p) {
        d_props.remove(p);
        changedEvt(p);
    }

    @Override
    public <T> void setIfNotDefault(IPropertySet.Prop<T> p, T v) {
        // Keeps only non-default values in d_props: a value equal to the default removes the
        // entry, and either path fires a change event.
        if (java.util.Objects.equals(v, p.defVal)) remove(p);
        else set(p, v);
    }

    @Override
    public <T> T get(IPropertySet.Prop<T> p) { return d_props.get(p); }

    @Override
    public <T> boolean isDefined(IPropertySet.Prop<T> p) { return d_props.isDefined(p); }

    protected abstract Set<Object> propTypes();

    @Override
    public Set<Object> getPropTypes(int scope) { return propTypes(); }

    @Override
    @SuppressWarnings("unchecked")
    public Object getProperty(Object key) {
        if (key == NAME) return getName();
        if (key == MerlinData.VISIBILITY) return d_visible;
        // Only keys listed by the subclass's propTypes() are read from d_props; any other key
        // gives NOT_SUPPORTED.
        if (key instanceof IPropertySet.Prop && propTypes().contains(key)) return get((IPropertySet.Prop<Object>)key);
        return NOT_SUPPORTED;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> void setProperty(Object key, T value) {
        if (key == NAME) setName((String)value);
        else if (key == MerlinData.VISIBILITY) {
            d_visible = (Boolean)value;
            changedEvt(MerlinData.VISIBILITY);
        } else if (key instanceof IPropertySet.Prop) set((IPropertySet.Prop<Object>)key, (Object)value);
    }

    @Override
    public Object getRestoreObj() {
        try {
            ACameraObj c = (ACameraObj)clone();
            // The clone's d_props is replaced with its own copy, so later edits here do not alter
            // the snapshot.
            c.d_props = d_props.clone();
            return c;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void restoreFrom(Object obj) {
        ACameraObj src = (ACameraObj)obj;
        // Calls the inherited setName directly, skipping any override in a subclass.
        super.setName(src.getName());
        // Cloned again so the snapshot itself stays unchanged and can be restored more than once.
        d_props = src.d_props.clone();
        d_visible = src.d_visible;
        changedEvt();
    }
}
