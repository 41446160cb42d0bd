/*
 * Holds one piece of imported or drawn geometry as a geometry node plus per-primitive display
 * props, together with flags for visibility and for inclusion when rooms are extracted. Materials
 * are not stored separately: they are read from and written into the display props run by run,
 * where a run is a stretch of primitives with equal props. Every property is reachable through
 * generic keys that route to the typed setters, each of which fires a change event. Undo snapshots
 * are clones, and restore copies their fields back and fires a single event.
 */
package merlin.data;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import merlin.data.material.Material;
import merlin.geom.IMerlinGeomSrc;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IMaterial;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.IPropsSrc;
import thunderheadeng.scene3d.geom.PropsBuilder;
import thunderheadeng.util.Sets;

/** Imported or drawn geometry shown in the model (and usable to build rooms from). */
public class ImportedGeom extends NamedMerlinObj implements ICompElement, IRestorable, IMerlinGeomSrc, IMaterialUser, Cloneable {
    static final long serialVersionUID = 1L;

    /** The materials of the primitives (IMaterial[], one per run of equal display props). */
    public static final Object PROP_MATERIAL = new ICompElement.Key("ImportedGeom.MATERIAL");
    /** The geometry (IGeomNode). */
    public static final Object PROP_GEOM = new ICompElement.Key("ImportedGeom.GEOM");
    /** The display props of the primitives (IPropsSrc). */
    public static final Object PROP_DISPLAY_PROPS = new ICompElement.Key("ImportedGeom.DISPLAY_PROPS");
    /** Whether the geometry is offered when rooms are extracted from imported geometry (Boolean). */
    public static final Object PROP_OPT_INCLUDE = new ICompElement.Key("ImportedGeom.OPT_INCLUDE");

    /**
     * PROP_GEOM and PROP_DISPLAY_PROPS are readable and settable by key but are not listed, so
     * shared property views built by Composite.getPropTypes do not offer them.
     */
    public static final Set<Object> PROP_TYPES = Sets.fromArrayLHS(NAME, PROP_MATERIAL, PROP_OPT_INCLUDE,
        MerlinData.VISIBILITY);

    private IGeomNode d_geom;
    private IPropsSrc d_props;
    private boolean d_include = true;
    private boolean d_visible = true;

    public ImportedGeom(String name, DisplayGeom geom) {
        super(name);
        // Keeps the node and props of the given DisplayGeom; getDisplayGeom later wraps them in a
        // new one.
        d_geom = geom.node;
        d_props = geom.props;
    }

    @Override
    public IGeomNode getGeom() { return d_geom; }

    public void setGeom(IGeomNode geom) {
        d_geom = geom;
        changedEvt(PROP_GEOM);
    }

    public IPropsSrc getDisplayProps() { return d_props; }

    public void setDisplayProps(IPropsSrc props) {
        d_props = props;
        changedEvt(PROP_DISPLAY_PROPS);
    }

    public DisplayGeom getDisplayGeom() { return new DisplayGeom(d_geom, d_props); }

    /**
     * The primitive count that both material loops walk over.
     */
    private int numPrims() { return d_geom.getNumPrims(7); }

    /** The material of each run of primitives with equal display props. */
    public IMaterial[] getMaterials() {
        List<IMaterial> ret = new ArrayList<>();
        int n = numPrims();
        // Steps one run at a time, and max(1, …) keeps a zero count from looping forever; for 10
        // primitives with equal props for the first 4 and then the last 6, p goes 0, 4, 10, giving
        // two materials.
        for (int p = 0; p < n; p += Math.max(1, d_props.getUniformCount(p, n - p))) ret.add(d_props.get(p).getMaterial());
        return ret.toArray(new IMaterial[0]);
    }

    /** Gives every primitive the material (the first one if several are given). */
    public void setMaterials(IMaterial[] mats) {
        // An empty array gives every primitive a null material.
        IMaterial m = mats.length == 0 ? null : mats[0];
        PropsBuilder pb = new PropsBuilder();
        int n = numPrims();
        // Rebuilds the props with the same run lengths, changing only each run's material.
        for (int p = 0; p < n; ) {
            int c = Math.max(1, d_props.getUniformCount(p, n - p));
            pb.add(d_props.get(p).setMaterial(m), c);
            p += c;
        }
        // setDisplayProps stores the new props and fires the DISPLAY_PROPS event.
        setDisplayProps(pb.finalizeProps());
    }

    @Override
    public void addMaterialsInUse(Set<Material> out) {
        // Only materials that are Material instances are reported; other IMaterial kinds are
        // skipped.
        for (IMaterial m : getMaterials()) if (m instanceof Material) out.add((Material)m);
    }

    @Override
    public Set<Object> getPropTypes(int scope) { return PROP_TYPES; }

    @Override
    public Object getProperty(Object key) {
        if (key == NAME) return getName();
        // Computed from the display props on each call, so the array reflects the current runs.
        if (key == PROP_MATERIAL) return getMaterials();
        if (key == PROP_GEOM) return d_geom;
        if (key == PROP_DISPLAY_PROPS) return d_props;
        if (key == PROP_OPT_INCLUDE) return d_include;
        if (key == MerlinData.VISIBILITY) return d_visible;
        return NOT_SUPPORTED;
    }

    @Override
    public <T> void setProperty(Object key, T value) {
        if (key == NAME) setName((String)value);
        else if (key == PROP_MATERIAL) setMaterials((IMaterial[])value);
        else if (key == PROP_GEOM) setGeom((IGeomNode)value);
        else if (key == PROP_DISPLAY_PROPS) setDisplayProps((IPropsSrc)value);
        else if (key == PROP_OPT_INCLUDE) {
            d_include = (Boolean)value;
            changedEvt(PROP_OPT_INCLUDE);
        } else if (key == MerlinData.VISIBILITY) {
            d_visible = (Boolean)value;
            changedEvt(MerlinData.VISIBILITY);
        }
    }

    @Override
    public Object getRestoreObj() {
        try {
            // The clone is made by Object.clone, so it shares the node and props objects with this
            // one.
            return clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void restoreFrom(Object obj) {
        ImportedGeom src = (ImportedGeom)obj;
        super.setName(src.getName());
        // Fields are set directly so the restore fires one event instead of one per setter.
        d_geom = src.d_geom;
        d_props = src.d_props;
        d_include = src.d_include;
        d_visible = src.d_visible;
        // A single PROP_GEOM event covers the whole restore, even when only the props or flags
        // changed.
        changedEvt(PROP_GEOM);
    }
}
