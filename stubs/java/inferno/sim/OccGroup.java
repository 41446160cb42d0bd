/* Stand-in for the simulator engine (inferno.sim): a group of occupants. */
package inferno.sim;

import inferno.data2.Occupant;
import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

public class OccGroup implements IOccGroup {
	private final int d_id;
	private final double d_maxDist, d_slowdown;
	private final boolean d_reqLeader;
	private final Color d_color;
	public final Color templateColor;
	private final List<Occupant> d_occs = new ArrayList<>();
	private Occupant d_leader;

	public OccGroup(int id, double maxDist, double slowdown, boolean reqLeader, Color color, Color templateColor) {
		d_id = id;
		d_maxDist = maxDist;
		d_slowdown = slowdown;
		d_reqLeader = reqLeader;
		d_color = color;
		this.templateColor = templateColor;
	}

	public void addOccOnInit(Occupant o) { d_occs.add(o); }
	public void addLeaderOnInit(Occupant o) { d_leader = o; }
	public List<Occupant> getInitOccs() { return d_occs; }
	public Occupant getInitLeader() { return d_leader; }

	@Override public double getMaxDistance() { return d_maxDist; }
	@Override public double getSlowdownTime() { return d_slowdown; }
	@Override public boolean requiresLeader() { return d_reqLeader; }
	@Override public Color getColor() { return d_color; }
	@Override public int getID() { return d_id; }
}
