package merlin.data;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * The parent of each object of a model (or of the composites given to addAllToHierarchy). For a model it
 * rebuilds itself from the model tree when a composite has changed since the last query.
 */
public class MerlinHierarchy {
    private final MerlinData d_data;
    private final Map<Object, Object> d_parents = new IdentityHashMap<>();
    private int d_modCount = -1;
    private List<IMerlinObj> d_roots;

    /** A hierarchy filled by addAllToHierarchy. */
    public MerlinHierarchy() {
        d_data = null;
    }

    /** The hierarchy of a model's objects; the root composites' parent is the model. */
    public MerlinHierarchy(MerlinData data) {
        d_data = data;
    }

    /** Records parent as the parent of each child. */
    public void addAllToHierarchy(Object parent, Collection<?> children) {
        for (Object c : children) d_parents.put(c, parent);
    }

    private void update() {
        if (d_data == null) return;
        List<IMerlinObj> roots = d_data.allRoots();
        if (d_modCount == Composite.s_modCount && roots.equals(d_roots)) return;
        d_roots = roots;
        d_parents.clear();
        for (IMerlinObj r : roots) {
            if (r == null) continue;
            d_parents.put(r, d_data);
            add(r);
        }
        d_modCount = Composite.s_modCount;
    }

    private void add(IMerlinObj parent) {
        for (IMerlinObj c : parent.getChildren()) {
            if (c == null) continue;
            d_parents.put(c, parent);
            add(c);
        }
    }

    /** The parent of the object, or null if it is not in the hierarchy. */
    public Object getParent(Object o) {
        if (o == null) return null;
        update();
        Object p = d_parents.get(o);
        if (p == null && d_data != null && o != d_data) {
            // an object added below a non-composite (a blockage in a room) since the last build
            d_modCount = -1;
            update();
            p = d_parents.get(o);
        }
        return p;
    }

    public boolean isInHierarchy(Object o) { return getParent(o) != null; }

    /** The number of objects below the object, at any depth. */
    public int getNumChildren(Object o) {
        int n = 0;
        if (o instanceof IMerlinObj)
            for (IMerlinObj c : ((IMerlinObj)o).getChildren()) n += 1 + getNumChildren(c);
        return n;
    }

    /** True if o is below ancestor (at any depth). */
    public boolean isDescendent(Object ancestor, Object o) {
        for (Object p = getParent(o); p != null; p = getParent(p))
            if (p == ancestor) return true;
        return false;
    }

    /** The path from the topmost ancestor down to o (both included). */
    public Object[] getPath(Object o) {
        return getPath(o, null, true);
    }

    /** The path from top down to o; top is included if includeTop (the whole path if top is not an ancestor). */
    public Object[] getPath(Object o, Object top, boolean includeTop) {
        List<Object> path = new ArrayList<>();
        for (Object p = o; p != null; p = getParent(p)) {
            if (p == top) {
                if (includeTop) path.add(p);
                break;
            }
            path.add(p);
        }
        Collections.reverse(path);
        return path.toArray();
    }
}
