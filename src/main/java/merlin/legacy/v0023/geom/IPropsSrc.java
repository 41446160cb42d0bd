package merlin.legacy.v0023.geom;

import java.io.Serializable;
import java.util.List;

import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.PropsBuilder;

/** The per-primitive display properties of files before 0024; each form is read back as a current IPropsSrc. */
public interface IPropsSrc {

	/** One props object per primitive. */
	class Flattened implements Serializable {
		private static final long serialVersionUID = 1L;
		private IPrimProps[] d_props;

		protected Object readResolve() {
			PropsBuilder b = new PropsBuilder();
			if (d_props != null)
				for (IPrimProps p : d_props)
					b.add(p);
			return b.finalizeProps();
		}
	}

	/** The same props for count primitives. */
	class Uniform implements Serializable {
		private static final long serialVersionUID = 1L;
		private IPrimProps d_props;
		private int d_count;

		protected Object readResolve() {
			PropsBuilder b = new PropsBuilder();
			b.add(d_props, d_count);
			return b.finalizeProps();
		}
	}

	/** Runs of primitives sharing props. */
	class Builder implements Serializable {
		private static final long serialVersionUID = 1L;
		private List<RangeEntry> d_entries;

		public static class RangeEntry implements Serializable {
			private static final long serialVersionUID = 1L;
			IPrimProps props;
			int count;
		}

		protected Object readResolve() {
			PropsBuilder b = new PropsBuilder();
			if (d_entries != null)
				for (RangeEntry e : d_entries)
					b.add(e.props, e.count);
			return b.finalizeProps();
		}
	}
}
