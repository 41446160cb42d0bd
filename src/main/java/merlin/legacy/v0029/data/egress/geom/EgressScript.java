package merlin.legacy.v0029.data.egress.geom;

import java.io.Serializable;

/** Door scripts of files before 0030 (timed state changes); later versions dropped them, so they are only read. */
public class EgressScript implements Serializable {
	private static final long serialVersionUID = 1L;

	public enum EventType {
		TIME_BASED
	}

	/** At time (s) the component goes to state. */
	public static class TimeBasedEvent implements Serializable {
		private static final long serialVersionUID = 1L;
		public double time;
		public EgressState state;
	}
}
