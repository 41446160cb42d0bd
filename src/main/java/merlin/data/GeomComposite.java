package merlin.data;

import java.util.Set;

/** A composite holding geometric objects (floors' groups, imported geometry, behaviours' actions). */
public class GeomComposite<T extends ICompElement> extends Composite<T> {
    static final long serialVersionUID = 1L;

    public static final Set<Object> PROP_TYPES = Composite.PROP_TYPES;

    public GeomComposite(String name) {
        super(name);
    }

    @Override
    public Composite<?> newGroup(String name) { return new GeomComposite<T>(name); }
}
