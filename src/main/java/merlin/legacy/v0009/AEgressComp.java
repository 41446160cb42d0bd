package merlin.legacy.v0009;

import java.io.Serializable;

import merlin.data.egress.geom.IEgressComp;

/** An egress component of files before 0009; MerlinOIS replaces each by its current form. */
public abstract class AEgressComp implements Serializable {
	private static final long serialVersionUID = 1L;

	protected String d_name;

	/** The current component made from this one's fields. */
	public abstract IEgressComp fromLegacy();
}
