package merlin.data;

import java.util.LinkedHashSet;
import java.util.Set;

/** Finds the proxies of a model (they live in the movement groups). */
public class ProxyMgr implements IRestorable {
    private final MerlinData d_data;

    public ProxyMgr(MerlinData data) {
        d_data = data;
    }

    @SuppressWarnings("rawtypes")
    public Set<Proxy> getAllProxies() { return d_data.allObjs(Proxy.class); }

    /** The proxies that stand for the object. */
    @SuppressWarnings("rawtypes")
    public Set<Proxy> getProxies(ICompElement obj) {
        Set<Proxy> ret = new LinkedHashSet<>();
        for (Proxy p : getAllProxies()) if (p.getObj() == obj) ret.add(p);
        return ret;
    }

    /** Removes the proxy from the composite that holds it. */
    public boolean remove(Proxy<?> p) {
        Object parent = d_data.hierarchy.getParent(p);
        return parent instanceof Composite && ((Composite<?>)parent).remove(p);
    }

    /** For undo: where each proxy is (its composite and index there). */
    @Override
    @SuppressWarnings("rawtypes")
    public Object getRestoreObj() {
        java.util.Map<Proxy, Object[]> ret = new java.util.LinkedHashMap<>();
        for (Proxy p : getAllProxies()) {
            Object parent = d_data.hierarchy.getParent(p);
            if (parent instanceof Composite)
                ret.put(p, new Object[] { parent, ((Composite<?>)parent).getMembers().indexOf(p) });
        }
        return ret;
    }

    /** Puts back the proxies of a snapshot that were removed, and removes those added since. */
    @Override
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public void restoreFrom(Object o) {
        java.util.Map<Proxy, Object[]> snap = (java.util.Map<Proxy, Object[]>)o;
        for (Proxy p : getAllProxies())
            if (!snap.containsKey(p)) remove(p);
        Set<Proxy> now = getAllProxies();
        for (java.util.Map.Entry<Proxy, Object[]> e : snap.entrySet()) {
            if (now.contains(e.getKey())) continue;
            Composite<?> c = (Composite<?>)e.getValue()[0];
            c.insert(java.util.Collections.singletonList(e.getKey()), Math.min((Integer)e.getValue()[1], c.getMembers().size()));
        }
    }
}
