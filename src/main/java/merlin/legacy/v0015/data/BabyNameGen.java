package merlin.legacy.v0015.data;

import java.io.Serializable;

import thunderheadeng.util.NameGenerator;

/** The occupant name generator of files before 0015; read back as a NameGenerator with its base name. */
public class BabyNameGen implements Serializable {
	private static final long serialVersionUID = 1L;

	private String d_baseName;

	protected Object readResolve() {
		return new NameGenerator(d_baseName == null ? "Occupant" : d_baseName);
	}
}
