package merlin.legacy.v0029.data.egress.geom;

import java.io.Serializable;

/** A blockage of files before 0030; it held only a speed factor and was dropped. */
public class EgressBlockage implements Serializable {
	private static final long serialVersionUID = 1L;

	private double d_speedFactor = 1;
}
