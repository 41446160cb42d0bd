/*
 * Keeps a camera tour as a composite whose members are, by its filter, only CameraTourKeyFrame
 * objects, with the tour settings in its own PropertySet. TOTAL_TLENGTH is never stored: get sums
 * the key frames' reach and wait times, and set rescales those times instead. The untyped
 * getProperty/setProperty send keys in PROP_TYPES to get/set and all others to the superclass.
 */
package merlin.data.camera;

import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

import org.jscience.physics.units.SI;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.GeomComposite;
import merlin.data.ICompElement;
import merlin.data.NamedMerlinObj;
import thunderheadeng.geometry.objs.CatmullRomSpline;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.Sets;
import thunderheadeng.util.TypeFilter;

/** A camera path through key frames. */
public class CameraTour extends GeomComposite<CameraTourKeyFrame> implements ICameraObj, IPropertySet {
    static final long serialVersionUID = 1L;

    /** A property chosen from a fixed list of values, each with a name. */
    public static class ChoiceProp<T> extends IPropertySet.Prop<T> {
        /**
         * The values that may be chosen; nameMapper gives the display text for each one.
         */
        public final T[] values;
        public final Function<T, String> nameMapper;

        public ChoiceProp(String key, T def, T[] values, Function<T, String> nameMapper) {
            super(key, def);
            this.values = values;
            this.nameMapper = nameMapper;
        }
    }

    public static final IPropertySet.Prop<UnitDouble> TSTART = new IPropertySet.Prop<>("CameraTour.TSTART", new UnitDouble(0, SI.SECOND));
    public static final IPropertySet.Prop<Boolean> LOOP = new IPropertySet.Prop<>("CameraTour.LOOP", false);
    public static final IPropertySet.Prop<Boolean> REPEAT = new IPropertySet.Prop<>("CameraTour.REPEAT", false);
    /**
     * Defaults to the first spline type; each type's display name is its enum name passed through
     * Intl.intl.
     */
    public static final ChoiceProp<CatmullRomSpline.Type> CRSTYPE = new ChoiceProp<>("CameraTour.CRSTYPE",
        CatmullRomSpline.Type.values()[0], CatmullRomSpline.Type.values(), t -> Intl.intl(t.name()));
    /** The tour's total time (the key frames' times summed); setting it scales them. */
    public static final IPropertySet.Prop<UnitDouble> TOTAL_TLENGTH = new IPropertySet.Prop<>("CameraTour.TOTAL_TLENGTH", new UnitDouble(0, SI.SECOND));

    public static final Set<Object> PROP_TYPES = Sets.fromArrayLHS(NamedMerlinObj.NAME, TSTART, LOOP, REPEAT, CRSTYPE, TOTAL_TLENGTH);

    @SuppressWarnings("unchecked")
    private static final Predicate<ICompElement> s_filter = new TypeFilter(CameraTourKeyFrame.class);

    private PropertySet d_props = new PropertySet();

    public CameraTour(String name) {
        super(name);
    }

    @Override
    public Predicate<ICompElement> getFilter() { return s_filter; }

    @Override
    public Composite<?> newGroup(String name) { return new CameraTour(name); }

    private double totalTime() {
        double t = 0;
        // Sums reach plus wait in seconds over all key frames; e.g. frames of (5 s, 0 s) and (3 s,
        // 2 s) give 10 s, and a tour with no frames gives 0.
        for (CameraTourKeyFrame f : getMembers(CameraTourKeyFrame.class))
            t += f.get(CameraTourKeyFrame.TREACH).get(SI.SECOND) + f.get(CameraTourKeyFrame.TWAIT).get(SI.SECOND);
        return t;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T get(IPropertySet.Prop<T> p) {
        // Computed afresh on each call, so it always matches the current key frames.
        if (p == TOTAL_TLENGTH) return (T)new UnitDouble(totalTime(), SI.SECOND);
        return d_props.get(p);
    }

    @Override
    public <T> void set(IPropertySet.Prop<T> p, T v) {
        if (p == TOTAL_TLENGTH) {
            double old = totalTime(), len = ((UnitDouble)v).get(SI.SECOND);
            // With a total of 0 there is no ratio to scale by, so the call returns without any
            // change or event.
            if (old <= 0) return;
            // Example: a total of 10 s and a new length of 20 s give f = 2, so (5 s, 0 s) and (3
            // s, 2 s) become (10 s, 0 s) and (6 s, 4 s); each key frame's set fires that frame's
            // own change event.
            double f = len / old;
            for (CameraTourKeyFrame k : getMembers(CameraTourKeyFrame.class)) {
                k.set(CameraTourKeyFrame.TREACH, k.get(CameraTourKeyFrame.TREACH).scale(f));
                k.set(CameraTourKeyFrame.TWAIT, k.get(CameraTourKeyFrame.TWAIT).scale(f));
            }
        } else d_props.set(p, v);
        // Fired on both branches, after any key frames are rescaled.
        changedEvt(p);
    }

    @Override
    public <T> void remove(IPropertySet.Prop<T> p) {
        d_props.remove(p);
        changedEvt(p);
    }

    @Override
    public <T> void setIfNotDefault(IPropertySet.Prop<T> p, T v) {
        // Setting TOTAL_TLENGTH to its 0 s default takes the remove branch, so the key frames are
        // not rescaled.
        if (java.util.Objects.equals(v, p.defVal)) remove(p);
        else set(p, v);
    }

    @Override
    public <T> boolean isDefined(IPropertySet.Prop<T> p) { return d_props.isDefined(p); }

    @Override
    public Set<Object> getPropTypes(int scope) { return PROP_TYPES; }

    @Override
    @SuppressWarnings("unchecked")
    public Object getProperty(Object key) {
        if (key instanceof IPropertySet.Prop && PROP_TYPES.contains(key)) return get((IPropertySet.Prop<Object>)key);
        return super.getProperty(key);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <V> void setProperty(Object key, V value) {
        if (key instanceof IPropertySet.Prop && PROP_TYPES.contains(key)) set((IPropertySet.Prop<Object>)key, (Object)value);
        else super.setProperty(key, value);
    }

    @Override
    protected Object clone() {
        CameraTour c = (CameraTour)super.clone();
        // The clone gets its own copy of the property set, so edits to one tour do not show in the
        // other.
        c.d_props = d_props.clone();
        return c;
    }

    @Override
    public void restoreFrom(Object obj) {
        if (!(obj instanceof CameraTour)) return;
        pauseUpdates();
        super.restoreFrom(obj);
        // Cloned so the snapshot can be reused for later restores.
        d_props = ((CameraTour)obj).d_props.clone();
        resumeUpdates();
    }
}
