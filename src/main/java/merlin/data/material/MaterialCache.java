package merlin.data.material;

import java.util.ArrayList;
import java.util.List;

/** Maps materials being imported onto the model's materials: one material per name. */
public class MaterialCache {
	private final MaterialDB d_db;
	private final List<Material> d_added = new ArrayList<>();

	public MaterialCache(MaterialDB db) {
		d_db = db;
	}

	/** The model's material of m's name if there is one, else m (which is then to be added). */
	public Material add(Material m) {
		for (Material e : d_db.getDeepMembers(Material.class)) {
			if (e.getName().equals(m.getName())) {
				return e;
			}
		}
		for (Material e : d_added) {
			if (e.getName().equals(m.getName())) {
				return e;
			}
		}
		d_added.add(m);
		return m;
	}

	/** The materials add returned that the model does not have yet. */
	public List<Material> getAdded() {
		return d_added;
	}
}
