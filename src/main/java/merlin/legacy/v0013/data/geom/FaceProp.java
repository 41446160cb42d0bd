package merlin.legacy.v0013.data.geom;

import java.awt.Color;
import java.io.Serializable;

/** The colour of a face before 0013. */
public class FaceProp implements Serializable {
	private static final long serialVersionUID = 1L;

	public Color color;
}
