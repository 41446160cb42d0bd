package merlin.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import merlin.Intl;
import thunderheadeng.util.Sets;

/** A named group of model elements; groups nest. */
public class Composite<T extends ICompElement> implements ICompElement, IRestorable, Cloneable, Serializable {
    static final long serialVersionUID = 1L;

    public static final Set<Object> PROP_TYPES = Sets.fromArrayLHS(NamedMerlinObj.NAME, MerlinData.VISIBILITY);

    /** Counts every change of membership of any composite (the hierarchy rebuilds itself when it changes). */
    static int s_modCount;

    private String d_name;
    private ArrayList<Object> d_members = new ArrayList<>();
    private boolean d_visible = true;

    public Composite(String name) {
        d_name = name;
    }

    // ---- name and properties

    @Override
    public String getName() { return d_name; }

    @Override
    public void setName(String name) {
        d_name = name;
        changedEvt(NamedMerlinObj.NAME);
    }

    @Override
    public String toString() { return d_name; }

    @Override
    public Set<Object> getPropTypes(int scope) { return PROP_TYPES; }

    @Override
    public Object getProperty(Object key) {
        if (key == NamedMerlinObj.NAME) return getName();
        if (key == MerlinData.VISIBILITY) return d_visible;
        return NOT_SUPPORTED;
    }

    @Override
    public <V> void setProperty(Object key, V value) {
        if (key == NamedMerlinObj.NAME) setName((String)value);
        else if (key == MerlinData.VISIBILITY) {
            d_visible = (Boolean)value;
            changedEvt(MerlinData.VISIBILITY);
        }
    }

    /** The keys common to all the elements. */
    @SuppressWarnings("unchecked")
    public static <K> Set<K> getPropTypes(int scope, Collection<?> elems) {
        Set<K> ret = null;
        for (Object o : elems) {
            if (!(o instanceof ICompElement)) return new LinkedHashSet<>();
            Set<K> t = (Set<K>)(Set<?>)((ICompElement)o).getPropTypes(scope);
            if (ret == null) ret = new LinkedHashSet<>(t);
            else ret.retainAll(t);
        }
        return ret == null ? new LinkedHashSet<>() : ret;
    }

    /** The value the elements share, NON_UNIFORM if they differ, NOT_SUPPORTED if one lacks the key. */
    public static Object getProperty(Object key, Collection<?> elems) {
        Object ret = NOT_SUPPORTED;
        boolean first = true;
        for (Object o : elems) {
            if (!(o instanceof ICompElement)) return NOT_SUPPORTED;
            Object v = ((ICompElement)o).getProperty(key);
            if (v == NOT_SUPPORTED) return NOT_SUPPORTED;
            if (first) { ret = v; first = false; }
            else if (!java.util.Objects.equals(ret, v)) return NON_UNIFORM;
        }
        return ret;
    }

    /** Sets the value on every element. */
    public static void setProperty(Object key, Object value, Collection<?> elems) {
        for (Object o : elems)
            if (o instanceof ICompElement) ((ICompElement)o).setProperty(key, value);
    }

    // ---- group creation

    /** Accepts the elements this composite may hold. */
    public Predicate<ICompElement> getFilter() { return e -> true; }

    /** A new empty group of the same kind, for use inside this one. */
    public Composite<?> newGroup(String name) { return new Composite<T>(name); }

    public String getNewGroupName() { return Intl.intl("Group"); }

    // ---- members

    @SuppressWarnings("unchecked")
    public List<T> getMembers() { return new ArrayList<>((List<T>)(List<?>)d_members); }

    /** The direct members of the given class. */
    @SuppressWarnings("unchecked")
    public <C> List<C> getMembers(Class<? super C> c) {
        List<C> ret = new ArrayList<>();
        for (Object o : d_members) if (c.isInstance(o)) ret.add((C)o);
        return ret;
    }

    @Override
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public Collection<? extends IMerlinObj> getChildren() { return (List)getMembers(); }

    /** All members at any depth of nested composites (the composites included). */
    public List<Object> getDeepMembers() { return getDeepMembers(Object.class); }

    /** The members of the given class at any depth of nested composites. */
    @SuppressWarnings("unchecked")
    public <C> List<C> getDeepMembers(Class<C> c) {
        List<C> ret = new ArrayList<>();
        for (Object o : d_members) {
            if (c.isInstance(o)) ret.add((C)o);
            if (o instanceof Composite) ret.addAll(((Composite<?>)o).getDeepMembers(c));
        }
        return ret;
    }

    /** The objects of the given class anywhere below this composite (following the children of every object). */
    public <C> Set<C> flatten(Class<C> c) { return flatten(c, x -> true); }

    public <C> Set<C> flatten(Class<C> c, Predicate<? super C> filter) {
        Set<C> ret = new LinkedHashSet<>();
        flatten(this, c, filter, ret);
        return ret;
    }

    @SuppressWarnings("unchecked")
    private static <C> void flatten(IMerlinObj parent, Class<C> c, Predicate<? super C> filter, Set<C> out) {
        for (IMerlinObj o : parent.getChildren()) {
            if (c.isInstance(o) && filter.test((C)o)) out.add((C)o);
            flatten(o, c, filter, out);
        }
    }

    public int size() { return d_members.size(); }

    public boolean isEmpty() { return d_members.isEmpty(); }

    public boolean contains(Object o) { return indexOf(o) >= 0; }

    public int indexOf(Object o) {
        for (int i = 0; i < d_members.size(); i++) if (d_members.get(i) == o) return i;
        return -1;
    }

    /** True if the object is a member at any depth. */
    public boolean containsDeep(Object o) {
        if (contains(o)) return true;
        for (Object m : d_members)
            if (m instanceof Composite && ((Composite<?>)m).containsDeep(o)) return true;
        return false;
    }

    public void add(ICompElement e) { insert(java.util.Collections.singletonList(e), d_members.size()); }

    public void addAll(Collection<? extends ICompElement> elems) { insert(new ArrayList<>(elems), d_members.size()); }

    /** Inserts the elements at the index (clamped to the member count). */
    public void insert(List<? extends ICompElement> elems, int index) {
        if (elems.isEmpty()) return;
        index = Math.max(0, Math.min(index, d_members.size()));
        d_members.addAll(index, elems);
        s_modCount++;
        pauseUpdates();
        for (ICompElement e : elems) MerlinData.fireAdded(e);
        changedEvt(MerlinData.CHILD_ADDED);
        resumeUpdates();
    }

    public boolean remove(Object o) {
        int i = indexOf(o);
        if (i < 0) return false;
        d_members.remove(i);
        s_modCount++;
        pauseUpdates();
        MerlinData.fireRemoved(o);
        changedEvt(MerlinData.CHILD_REMOVED);
        resumeUpdates();
        return true;
    }

    public void removeAll(Collection<?> objs) {
        pauseUpdates();
        for (Object o : objs) remove(o);
        resumeUpdates();
    }

    public void clear() {
        pauseUpdates();
        for (Object o : new ArrayList<>(d_members)) remove(o);
        resumeUpdates();
    }

    /** The composite below root (root included) that directly holds child, or null. */
    public static Composite<?> findParent(Composite<?> root, Object child) {
        if (root.contains(child)) return root;
        for (Object m : root.d_members) {
            if (m instanceof Composite) {
                Composite<?> p = findParent((Composite<?>)m, child);
                if (p != null) return p;
            }
        }
        return null;
    }

    /** To be called when objects are added to or removed from an object that is not a Composite. */
    public static void structureChanged() { s_modCount++; }

    /** The model this composite belongs to. */
    public MerlinData getDomain() { return MerlinData.getActive(); }

    // ---- events

    public void changedEvt(Object... keys) { MerlinData.fireChanged(this, keys); }

    public void pauseUpdates() { MerlinData.pauseEvents(); }

    public void resumeUpdates() { MerlinData.resumeEvents(); }

    // ---- undo

    /** A copy holding the same members (in its own member list). */
    @Override
    protected Object clone() {
        try {
            Composite<?> c = (Composite<?>)super.clone();
            c.d_members = new ArrayList<>(d_members);
            return c;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public Object getRestoreObj() { return clone(); }

    @Override
    public void restoreFrom(Object obj) {
        Composite<?> src = (Composite<?>)obj;
        pauseUpdates();
        List<Object> old = new ArrayList<>(d_members);
        d_members = new ArrayList<>(src.d_members);
        d_name = src.d_name;
        d_visible = src.d_visible;
        s_modCount++;
        for (Object o : old) if (!d_members.contains(o)) MerlinData.fireRemoved(o);
        for (Object o : d_members) if (!old.contains(o)) MerlinData.fireAdded(o);
        changedEvt(MerlinData.TOPOLOGY);
        resumeUpdates();
    }
}
