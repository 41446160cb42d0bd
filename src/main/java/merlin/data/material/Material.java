/*
 * A named material with display attributes and a texture size, 1 m by 1 m by default. Only the
 * name is exposed through the generic property API. Change events fire only while the material
 * sits in the active model's material database, so copies stay silent. Undo snapshots are shallow
 * clones. restoreFrom copies the attributes and size back, then fires one change event.
 */
package merlin.data.material;

import java.util.Set;

import merlin.data.ICompElement;
import merlin.data.IRestorable;
import merlin.data.NamedMerlinObj;
import org.jscience.physics.units.SI;
import thunderheadeng.scene3d.geom.IMatAttrs;
import thunderheadeng.scene3d.geom.IMaterial;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Sets;

/** A named material: its display attributes (colours, texture) and the size its texture covers. */
public class Material extends NamedMerlinObj implements ICompElement, IRestorable, IMaterial, Cloneable {
    static final long serialVersionUID = 1L;

    public static final Set<Object> PROP_TYPES = Sets.fromArrayLHS(NAME);

    private IMatAttrs d_attrs;
    /**
     * The size one texture repeat covers.
     */
    private UnitDouble d_width, d_height;

    public Material(String name, IMatAttrs attrs) {
        this(name, attrs, new UnitDouble(1, SI.METER), new UnitDouble(1, SI.METER));
    }

    public Material(String name, IMatAttrs attrs, UnitDouble width, UnitDouble height) {
        super(name);
        d_attrs = attrs;
        d_width = width;
        d_height = height;
    }

    @Override
    public IMatAttrs getAttributes() { return d_attrs; }

    public void setAttributes(IMatAttrs attrs) {
        d_attrs = attrs;
        changedEvt();
    }

    public UnitDouble getWidth() { return d_width; }

    public UnitDouble getHeight() { return d_height; }

    public void setSize(UnitDouble width, UnitDouble height) {
        d_width = width;
        d_height = height;
        changedEvt();
    }

    /** Reports a change only for a material of the active model (not for a copy, such as an editor's preview). */
    @Override
    public void changedEvt() {
        merlin.data.MerlinData d = merlin.data.MerlinData.getActive();
        // containsDeep also searches nested groups; with no active model, nothing is reported.
        if (d != null && d.materials.containsDeep(this)) super.changedEvt();
    }

    @Override
    public Set<Object> getPropTypes(int scope) { return PROP_TYPES; }

    @Override
    public Object getProperty(Object key) { return key == NAME ? getName() : NOT_SUPPORTED; }

    @Override
    public <T> void setProperty(Object key, T value) { if (key == NAME) setName((String)value); }

    @Override
    public Material clone() {
        try {
            // Shallow: the clone shares d_attrs and the size objects, and the setters replace them
            // rather than change them in place.
            return (Material)super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public Object getRestoreObj() { return clone(); }

    @Override
    public void restoreFrom(Object obj) {
        // Any object that is not a Material throws ClassCastException here.
        Material src = (Material)obj;
        super.setName(src.getName());
        d_attrs = src.d_attrs;
        d_width = src.d_width;
        d_height = src.d_height;
        // Fired once, after all fields are restored; it goes through the override above, so a
        // material outside the database stays silent.
        changedEvt();
    }
}
