package merlin.legacy.v0013.data.geom;

import java.io.Serializable;

/** Descriptive data of a pre-0013 geometry (its name); later versions keep it on the owning object. */
public class GeomMeta implements Serializable {
	private static final long serialVersionUID = 1L;

	public String name;
}
