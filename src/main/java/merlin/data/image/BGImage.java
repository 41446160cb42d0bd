/*
 * Subclasses supply the image. This class keeps its placement matrix, opacity and visibility, and
 * exposes the name and visibility through the generic property API. The matrix is copied on the
 * way in and out, so it changes only through setLWXform, which fires a change event. For undo,
 * getRestoreObj clones the image, and restoreFrom copies the fields back before firing one change
 * event.
 */
package merlin.data.image;

import java.util.Set;

import javax.vecmath.Matrix4d;

import merlin.data.ICompElement;
import merlin.data.IRestorable;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import thunderheadeng.image.IImage;
import thunderheadeng.util.Sets;

/** A background image placed in the model: the image, its placement (local to world) and its opacity. */
public abstract class BGImage extends NamedMerlinObj implements ICompElement, IRestorable, Cloneable {
    static final long serialVersionUID = 1L;

    public static final Set<Object> PROP_TYPES = Sets.fromArrayLHS(NAME, MerlinData.VISIBILITY);

    private Matrix4d d_xform;
    /**
     * 1 is fully opaque; setOpacity stores any value without clamping.
     */
    private float d_opacity = 1f;
    private boolean d_visible = true;

    protected BGImage(String name, Matrix4d xform) {
        super(name);
        d_xform = new Matrix4d(xform);
    }

    public abstract IImage getImage();

    /** The placement: image coordinates (pixels scaled to length) to model coordinates. */
    public Matrix4d getLWXform() { return new Matrix4d(d_xform); }

    public void setLWXform(Matrix4d xform) {
        d_xform = new Matrix4d(xform);
        changedEvt();
    }

    public float getOpacity() { return d_opacity; }

    public void setOpacity(float opacity) {
        d_opacity = opacity;
        changedEvt(MerlinData.OPACITY);
    }

    @Override
    public Set<Object> getPropTypes(int scope) { return PROP_TYPES; }

    @Override
    public Object getProperty(Object key) {
        if (key == NAME) return getName();
        // Autoboxed to a Boolean.
        if (key == MerlinData.VISIBILITY) return d_visible;
        return NOT_SUPPORTED;
    }

    @Override
    public <T> void setProperty(Object key, T value) {
        if (key == NAME) setName((String)value);
        else if (key == MerlinData.VISIBILITY) {
            // The value must be a non-null Boolean; unboxing null throws a NullPointerException.
            d_visible = (Boolean)value;
            changedEvt(MerlinData.VISIBILITY);
        }
    }

    @Override
    public Object getRestoreObj() {
        try {
            // Object.clone is shallow, so the snapshot shares d_xform; the setters replace the
            // matrix rather than change it in place.
            return clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void restoreFrom(Object obj) {
        // Any object that is not a BGImage throws ClassCastException here.
        BGImage src = (BGImage)obj;
        super.setName(src.getName());
        // Takes src's matrix object itself; getLWXform and setLWXform copy, so no method shown
        // here writes into it.
        d_xform = src.d_xform;
        d_opacity = src.d_opacity;
        d_visible = src.d_visible;
        changedEvt();
    }
}
