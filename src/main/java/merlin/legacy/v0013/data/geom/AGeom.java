package merlin.legacy.v0013.data.geom;

import java.io.Serializable;

import thunderheadeng.geometry.objs.EmptyGeom;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.util.HashPool;

/** Base of the pre-0013 geometry; a kind without a current form becomes empty geometry. */
public abstract class AGeom implements IGeom, Serializable {
	private static final long serialVersionUID = 1L;

	@Override
	public Object fromLegacy(HashPool<IPrimProps> pool) {
		return EmptyGeom.INSTANCE;
	}
}
