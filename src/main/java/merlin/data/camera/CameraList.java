/*
 * Roots the tree of cameras and tours; it accepts any ICompElement, and newGroup makes sub-folders
 * of this same type, named by default with the translated "Camera Group".
 */
package merlin.data.camera;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.GeomComposite;
import merlin.data.ICompElement;

/** The root of the cameras and camera tours. */
public class CameraList extends GeomComposite<ICompElement> {
    static final long serialVersionUID = 1L;

    public CameraList(String name) {
        super(name);
    }

    @Override
    public Composite<?> newGroup(String name) { return new CameraList(name); }

    @Override
    public String getNewGroupName() { return Intl.intl("Camera Group"); }
}
