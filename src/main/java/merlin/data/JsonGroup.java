/*
 * Holds JSON objects in a tree; asking it for a subgroup gives another JsonGroup, named by the
 * localized default group name.
 */
package merlin.data;

import merlin.Intl;

/** The root of the JSON objects. */
public class JsonGroup extends Composite<ICompElement> {
    static final long serialVersionUID = 1L;

    public JsonGroup(String name) {
        super(name);
    }

    @Override
    public Composite<?> newGroup(String name) { return new JsonGroup(name); }

    @Override
    public String getNewGroupName() { return Intl.intl("JSON Group"); }
}
