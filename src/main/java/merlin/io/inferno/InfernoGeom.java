package merlin.io.inferno;

import thunderheadeng.geometry.objs.IGeom;

/** A piece of navigation geometry, its type and the model object it comes from (null for generated geometry). */
public class InfernoGeom {
	public final IInfernoComp source;
	public final InfernoType type;
	public final IGeom geom;

	public InfernoGeom(IInfernoComp source, InfernoType type, IGeom geom) {
		this.source = source;
		this.type = type;
		this.geom = geom;
	}
}
