/*
 * A composite of background images. newGroup and getNewGroupName let the generic composite code
 * create nested groups of the same type. The default name is "Background Images".
 */
package merlin.data.image;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.GeomComposite;

/** A group of background images. */
public class ImageGroup extends GeomComposite<BGImage> {
    static final long serialVersionUID = 9212342643049677319L;

    public ImageGroup() {
        this(Intl.intl("Background Images"));
    }

    public ImageGroup(String name) {
        super(name);
    }

    @Override
    public Composite<?> newGroup(String name) { return new ImageGroup(name); }

    @Override
    public String getNewGroupName() { return Intl.intl("Image Group"); }
}
