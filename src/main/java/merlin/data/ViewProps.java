package merlin.data;

import org.jscience.physics.units.SI;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.ListMap;

/** View settings saved with the model. */
public class ViewProps extends AMerlinObj implements IRestorable {
    static final long serialVersionUID = 1L;

    /** The spacing of the sketch grid. */
    public static final IPropertySet.Prop<UnitDouble> SKETCH_GRID_SPACING =
        new IPropertySet.Prop<>("ViewProps.SKETCH_GRID_SPACING", new UnitDouble(1.0, SI.METER));

    private ListMap<Object, Object> d_data = new ListMap<>();

    @SuppressWarnings("unchecked")
    public <T> T get(IPropertySet.Prop<T> p) { return (T)d_data.getOrDefault(p.key, p.defVal); }

    public <T> void set(IPropertySet.Prop<T> p, T v) {
        d_data.put(p.key, v);
        changedEvt(p);
    }

    /** Sets the value, keeping no value of its own if it equals the default. */
    public <T> void setIfNotDefault(IPropertySet.Prop<T> p, T v) {
        if (java.util.Objects.equals(v, p.defVal)) d_data.remove(p.key);
        else d_data.put(p.key, v);
        changedEvt(p);
    }

    @Override
    public Object getRestoreObj() {
        ViewProps c = new ViewProps();
        c.d_data = new ListMap<>(d_data);
        return c;
    }

    @Override
    public void restoreFrom(Object o) {
        d_data = new ListMap<>(((ViewProps)o).d_data);
        changedEvt();
    }
}
