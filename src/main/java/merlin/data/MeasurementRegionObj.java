/*
 * Models a named axis-aligned box with an enabled flag and a visibility flag; the box feeds both
 * the drawn geometry and the JSON given to the simulator. Properties go through the identity-keyed
 * get and set pair, and each change fires an event naming the keys it affects. getRestoreObj and
 * restoreFrom copy the box and both flags between instances.
 */
package merlin.data;

import java.util.Set;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import merlin.geom.IMerlinGeomSrc;
import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.util.Sets;

/** A box in which the simulator measures occupant counts, densities and speeds. */
public class MeasurementRegionObj extends NamedMerlinObj implements ICompElement, IRestorable, IMerlinGeomSrc {
    static final long serialVersionUID = 1L;

    public static final Set<Object> PROP_TYPES = Sets.fromArrayLHS(NAME, MerlinData.VISIBILITY, MerlinData.ENABLED);

    private AABox d_box;
    private boolean d_enabled = true;
    private boolean d_visible = true;

    public MeasurementRegionObj(String name, AABox box) {
        super(name);
        d_box = box;
    }

    public AABox getBox() { return d_box; }

    public void setBox(AABox box) {
        d_box = box;
        changedEvt();
    }

    /**
     * A new node is built from the current box on each call, so setBox shows up the next time
     * geometry is requested.
     */
    @Override
    public IGeomNode getGeom() { return GeomNodeUtil.newNode(new AABoxGeom(d_box)); }

    public boolean isEnabled() { return d_enabled; }

    /** The region as the simulator's JSON input. */
    @SuppressWarnings("unchecked")
    public String getJson() {
        JSONObject o = new JSONObject();
        o.put("type", "measurement_region");
        o.put("name", getName());
        // Both arrays list coordinates in x, y, z order, so min holds the three minimum
        // coordinates and max the three maximum ones.
        JSONArray min = new JSONArray(), max = new JSONArray();
        min.add(d_box.getMinX()); min.add(d_box.getMinY()); min.add(d_box.getMinZ());
        max.add(d_box.getMaxX()); max.add(d_box.getMaxY()); max.add(d_box.getMaxZ());
        o.put("min", min);
        o.put("max", max);
        return o.toJSONString();
    }

    @Override
    public Set<Object> getPropTypes(int scope) { return PROP_TYPES; }

    @Override
    public Object getProperty(Object key) {
        if (key == NAME) return getName();
        // Reported visibility is true only when both flags are set, so a disabled region reads as
        // hidden even while its own visibility flag stays true.
        if (key == MerlinData.VISIBILITY) return d_visible && d_enabled;
        if (key == MerlinData.ENABLED) return d_enabled;
        return NOT_SUPPORTED;
    }

    @Override
    public <T> void setProperty(Object key, T value) {
        if (key == NAME) setName((String)value);
        else if (key == MerlinData.VISIBILITY) {
            d_visible = (Boolean)value;
            changedEvt(MerlinData.VISIBILITY);
        } else if (key == MerlinData.ENABLED) {
            d_enabled = (Boolean)value;
            // VISIBILITY fires as well because the reported visibility depends on the enabled
            // flag.
            changedEvt(MerlinData.ENABLED, MerlinData.VISIBILITY);
        }
    }

    @Override
    public Object getRestoreObj() {
        MeasurementRegionObj r = new MeasurementRegionObj(getName(), d_box);
        r.d_enabled = d_enabled;
        r.d_visible = d_visible;
        return r;
    }

    @Override
    public void restoreFrom(Object obj) {
        MeasurementRegionObj src = (MeasurementRegionObj)obj;
        setName(src.getName());
        // Box and flags are assigned directly, not through setBox or setProperty, so besides the
        // name event only one TOPOLOGY event fires.
        d_box = src.d_box;
        d_enabled = src.d_enabled;
        d_visible = src.d_visible;
        changedEvt(MerlinData.TOPOLOGY);
    }
}
