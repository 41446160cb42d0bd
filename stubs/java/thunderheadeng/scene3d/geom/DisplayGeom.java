/* Stand-in for the maker's renderer data types (thunderheadeng.scene3d.geom): display properties, materials and textures, kept as given (nothing is drawn). */
package thunderheadeng.scene3d.geom;

import java.io.Serializable;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;

/** Geometry ready for display: a geometry node and the display properties of its primitives. */
public class DisplayGeom implements Serializable {
    private static final long serialVersionUID = 1L;
    /** No geometry. */
    public static final DisplayGeom EMPTY = new DisplayGeom(GeomNodeUtil.EMPTY_NODE, new PropsBuilder());

    public final IGeomNode node;
    public final IPropsSrc props;

    public DisplayGeom(IGeomNode node, IPropsSrc props) {
        this.node = node;
        this.props = props;
    }

    /** All primitives with the same properties. */
    public DisplayGeom(IGeomNode node, IPrimProps props) {
        this(node, new UniformProps(props));
    }
}
