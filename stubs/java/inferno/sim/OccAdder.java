/* Stand-in for the simulator engine (inferno.sim): places occupants on the mesh. */
package inferno.sim;

import inferno.data2.Mesh;
import inferno.data2.Occupant;
import inferno.data2.Tri;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import javax.vecmath.Point3d;

public class OccAdder {
	private final Mesh d_mesh;
	private final List<Occupant> d_added = new ArrayList<>();

	public OccAdder(Mesh mesh) {
		d_mesh = mesh;
	}

	/** a new occupant at loc with values drawn from the profile, or null if loc is off the mesh */
	public Occupant add(String name, long profSeed, long orientSeed, OccProfileSim prof, BehaviorSim behavior, Point3d loc, KB kb) {
		Tri t = d_mesh == null ? null : d_mesh.getTri(loc);
		if (t == null || behavior == null)
			return null;
		Occupant o = new Occupant();
		o.id = kb.getOccs().size() + d_added.size();
		o.name = name;
		o.rseed = profSeed;
		o.orientSeed = orientSeed;
		o.parentProfile = prof;
		o.behavior = behavior;
		o.loc = new Point3d(loc.x, loc.y, t.zAt(loc));
		Random r = new Random();
		prof.applyToOcc(o, r, profSeed, p -> p != OccProfileSim.PROP_INIT_ORIENT);
		prof.applyToOcc(o, r, orientSeed, OccProfileSim.PROP_INIT_ORIENT);
		d_added.add(o);
		return o;
	}

	public void finish(KB kb) {
		kb.getOccs().addAll(d_added);
		d_added.clear();
	}
}
