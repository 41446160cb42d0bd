package merlin.legacy.v0100.data.material;

import java.io.IOException;

import merlin.io.MerlinOIS;

/** Files from 0027 to 0100 wrote the material database as a separate object after the model. */
public class MaterialDB {

	/** Reads that object; a file without one gets a new database. */
	public static merlin.data.material.MaterialDB readObject(MerlinOIS in) throws IOException {
		try {
			Object o = in.readObject();
			if (o instanceof merlin.data.material.MaterialDB)
				return (merlin.data.material.MaterialDB) o;
		} catch (ClassNotFoundException e) {
			throw new IOException(e);
		}
		return new merlin.data.material.MaterialDB(null);
	}
}
