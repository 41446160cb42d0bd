/*
 * Holds one immutable float opacity with value equality: equals compares the floats with == and
 * hashCode uses Float.hashCode of the same float.
 */
package merlin.data;

import java.io.Serializable;

/** An opacity value, 0 (transparent) to 1 (opaque). */
public class Opacity implements IOpacity, Serializable {
    static final long serialVersionUID = 1L;

    private final float d_val;

    public Opacity(float val) {
        d_val = val;
    }

    @Override
    public float getValue() { return d_val; }

    @Override
    public boolean equals(Object o) { return o instanceof Opacity && ((Opacity)o).d_val == d_val; }

    @Override
    public int hashCode() { return Float.hashCode(d_val); }
}
