package merlin.data;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;

/** Stands in a composite for an object that lives elsewhere in the model (an occupant in a movement group). */
public class Proxy<T extends ICompElement> implements ICompElement {
    static final long serialVersionUID = 1L;

    private final T d_obj;

    public Proxy(T obj) {
        d_obj = obj;
    }

    public T getObj() { return d_obj; }

    @Override
    public String getName() { return d_obj.getName(); }

    @Override
    public void setName(String name) { d_obj.setName(name); }

    @Override
    public Set<Object> getPropTypes(int scope) { return d_obj.getPropTypes(scope); }

    @Override
    public Object getProperty(Object key) { return d_obj.getProperty(key); }

    @Override
    public <V> void setProperty(Object key, V value) { d_obj.setProperty(key, value); }

    @Override
    public String toString() { return getName(); }

    /** The composites that hold a proxy of the object in the active model (deep: their ancestors too). */
    public static Collection<Object> getProxyParents(ICompElement obj, boolean deep) {
        MerlinData d = MerlinData.getActive();
        if (d == null) return null;
        Collection<Object> ret = new ArrayList<>();
        for (Proxy<?> p : d.proxies.getProxies(obj)) {
            for (Object par = d.hierarchy.getParent(p); par != null && !(par instanceof MerlinData);
                 par = deep ? d.hierarchy.getParent(par) : null)
                if (!ret.contains(par)) ret.add(par);
        }
        return ret;
    }
}
