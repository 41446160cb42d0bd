/*
 * Base for model objects carrying a name; setName fires a change event keyed NAME, and toString
 * returns the name, which is null after the no-argument constructor.
 */
package merlin.data;

/** A model object with a name. */
public abstract class NamedMerlinObj extends AMerlinObj implements INamed {
    static final long serialVersionUID = 1L;

    /** Key of the name property. */
    public static final Object NAME = new ICompElement.Key("NAME");

    private String d_name;

    public NamedMerlinObj() {}

    public NamedMerlinObj(String name) { d_name = name; }

    @Override
    public String getName() { return d_name; }

    @Override
    public void setName(String name) {
        d_name = name;
        changedEvt(NAME);
    }

    @Override
    public String toString() { return getName(); }
}
