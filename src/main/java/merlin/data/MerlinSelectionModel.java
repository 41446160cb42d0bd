package merlin.data;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Predicate;

import thunderheadeng.util.IFilteredCollection;

/** The selected objects of a model, in the order they were selected. */
public class MerlinSelectionModel {
    private final MerlinData d_data;
    private final Set<Object> d_sel = Collections.newSetFromMap(new java.util.IdentityHashMap<>());
    private final ArrayList<Object> d_order = new ArrayList<>();

    public MerlinSelectionModel(MerlinData data) {
        d_data = data;
    }

    private static class Filtered<T> extends ArrayList<T> implements IFilteredCollection<T> {
        private final boolean d_exclusive;
        Filtered(boolean exclusive) { d_exclusive = exclusive; }
        @Override public boolean isExclusive() { return d_exclusive; }
    }

    // ---- queries

    public boolean isEmpty() { return d_order.isEmpty(); }

    public int getSelectionCount() { return d_order.size(); }

    public boolean isSelected(Object o) { return d_sel.contains(o); }

    /** True if some selected object is of the class. */
    public boolean contains(Class<?> c) {
        for (Object o : d_order) if (c.isInstance(o)) return true;
        return false;
    }

    /** True if the selection is not empty and each selected object is of one of the classes. */
    public boolean isExclusive(Class<?>... cs) {
        if (d_order.isEmpty()) return false;
        for (Object o : d_order) {
            boolean ok = false;
            for (Class<?> c : cs) ok |= c.isInstance(o);
            if (!ok) return false;
        }
        return true;
    }

    /** The selected objects of the class. */
    public <C> Set<C> getSelected(Class<C> c) { return get(c, x -> true); }

    /** The selected objects of the class that pass the filter. */
    public <C> Set<C> get(Class<C> c, Predicate<? super C> filter) {
        Set<C> ret = new LinkedHashSet<>();
        for (Object o : d_order) if (c.isInstance(o) && filter.test(c.cast(o))) ret.add(c.cast(o));
        return ret;
    }

    /** The selected objects of the class and those of the class below the selected objects. */
    public <C> Set<C> getDeepSelected(Class<C> c) {
        Set<C> ret = new LinkedHashSet<>();
        for (Object o : d_order) deep(o, c, ret);
        return ret;
    }

    private static <C> void deep(Object o, Class<C> c, Set<C> out) {
        if (c.isInstance(o)) out.add(c.cast(o));
        if (o instanceof IMerlinObj) for (Object ch : ((IMerlinObj)o).getChildren()) deep(ch, c, out);
    }

    public boolean isDeepEmpty(Class<?> c) { return getDeepSelected(c).isEmpty(); }

    /** The deep selection of the class; exclusive if every selected object is of the class. */
    public <C> IFilteredCollection<C> flatten(Class<C> c) {
        Filtered<C> ret = new Filtered<>(isExclusive(c));
        ret.addAll(getDeepSelected(c));
        return ret;
    }

    // ---- changes

    private void changed(Object o) {
        d_data.fire(o, MerlinData.SELECTION_CHANGED);
    }

    private void doneChanges() {
        d_data.fire(d_data, MerlinData.SELECTION_CHANGED);
    }

    public void select(Object o) {
        if (o == null || !d_sel.add(o)) return;
        d_order.add(o);
        changed(o);
        doneChanges();
    }

    public void selectAll(Collection<?> objs) {
        d_data.pauseUpdates();
        for (Object o : objs) select(o);
        d_data.resumeUpdates();
    }

    /** Adds the objects to the selection. */
    public void add(Collection<?> objs) { selectAll(objs); }

    public void deselect(Object o) {
        if (!d_sel.remove(o)) return;
        d_order.removeIf(x -> x == o);
        changed(o);
        doneChanges();
    }

    public void deselectAll(Collection<?> objs) {
        d_data.pauseUpdates();
        for (Object o : objs) deselect(o);
        d_data.resumeUpdates();
    }

    public void clear() {
        if (d_order.isEmpty()) return;
        deselectAll(new ArrayList<>(d_order));
    }

    /** Makes the objects the whole selection. */
    public void set(Collection<?> objs) {
        d_data.pauseUpdates();
        for (Object o : new ArrayList<>(d_order)) if (!objs.contains(o)) deselect(o);
        selectAll(objs);
        d_data.resumeUpdates();
    }

    /** Makes one object the whole selection. */
    public void set(Object obj) { set(Collections.singletonList(obj)); }
}
