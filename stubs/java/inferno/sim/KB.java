/* Stand-in for the simulator engine (inferno.sim): the knowledge base, everything a run is made of. */
package inferno.sim;

import inferno.data2.ANode;
import inferno.data2.Blockage;
import inferno.data2.Camera;
import inferno.data2.Mesh;
import inferno.data2.Occupant;
import inferno.data2.PredefTag;
import inferno.data2.Tag;
import inferno.data2.ai.AssistedEvacTeam;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class KB {
	private final Param d_param;
	private Mesh d_mesh;
	private final List<ANode> d_nodes = new ArrayList<>();
	private final List<Camera> d_cameras = new ArrayList<>();
	private final List<Blockage> d_blockages = new ArrayList<>();
	private final SortedMap<Double, EngineOp> d_events = new TreeMap<>();
	private final ElevatorControl d_elevators = new ElevatorControl();
	private final List<AssistedEvacTeam> d_teams = new ArrayList<>();
	private final List<OccGroup> d_groups = new ArrayList<>();
	private List<OccGroupType> d_groupTypes = new ArrayList<>();
	private final List<OccSource> d_sources = new ArrayList<>();
	private final List<Occupant> d_occs = new ArrayList<>();
	private final Map<PredefTag, Tag> d_predef = new EnumMap<>(PredefTag.class);
	private final List<Tag> d_tags = new ArrayList<>();
	private List<Double> d_triAreaLims = new ArrayList<>();
	private ExecutorService d_pool;
	private final List<org.json.simple.JSONObject> d_json = new ArrayList<>();

	public KB(Param param) {
		d_param = param;
		for (PredefTag t : PredefTag.values()) {
			Tag tag = new Tag(t.key, t.desc, true);
			d_predef.put(t, tag);
			d_tags.add(tag);
		}
	}

	public Param getParams() { return d_param; }
	public Mesh getMesh() { return d_mesh; }
	public void setMesh(Mesh m) { d_mesh = m; }
	public void addNode(ANode n) { d_nodes.add(n); }
	public List<ANode> getNodes() { return d_nodes; }
	public void addCamera(Camera c) { d_cameras.add(c); }
	public List<Camera> getCameras() { return d_cameras; }
	public void addBlockage(Blockage b) { d_blockages.add(b); }
	public List<Blockage> getBlockages() { return d_blockages; }
	public ElevatorControl getElevatorControl() { return d_elevators; }
	public void setAssistedEvacTeams(Collection<AssistedEvacTeam> teams) { d_teams.clear(); d_teams.addAll(teams); }
	public void addOccupantGroups(Collection<OccGroup> g) { d_groups.addAll(g); }
	public List<OccGroup> getOccupantGroups() { return d_groups; }
	public void setOccupantGroupTypes(List<OccGroupType> l) { d_groupTypes = l; }
	public List<OccGroupType> getOccupantGroupTypes() { return d_groupTypes; }
	public void addOccSource(OccSource s) { d_sources.add(s); }
	public List<OccSource> getOccSources() { return d_sources; }
	public List<Occupant> getOccs() { return d_occs; }
	public Tag getPredefTag(PredefTag t) { return d_predef.get(t); }
	public void addTags(Collection<Tag> tags) { d_tags.addAll(tags); }
	public List<Tag> getTags() { return d_tags; }
	public SortedMap<Double, EngineOp> getEvents() { return d_events; }
	public List<org.json.simple.JSONObject> getJson() { return d_json; }

	public List<ANode> getStairNodes() {
		List<ANode> l = new ArrayList<>();
		for (ANode n : d_nodes)
			if (n.stairData != null)
				l.add(n);
		return l;
	}

	public List<ANode> getDoorNodes() {
		List<ANode> l = new ArrayList<>();
		for (ANode n : d_nodes)
			if (n.isDoor())
				l.add(n);
		return l;
	}

	/** ops at the same time are merged into one MultiOp */
	public void addEvent(double t, EngineOp op) {
		EngineOp prev = d_events.get(t);
		if (prev == null)
			d_events.put(t, op);
		else {
			EngineOp.MultiOp m = prev instanceof EngineOp.MultiOp ? (EngineOp.MultiOp) prev : new EngineOp.MultiOp();
			if (m != prev)
				m.ops.add(prev);
			m.ops.add(op);
			d_events.put(t, m);
		}
	}

	/** numbers the occupants in order and checks that the mesh is there */
	public void init() {
		if (d_mesh == null)
			throw new IllegalStateException("The knowledge base has no navigation mesh.");
		for (int i = 0; i < d_occs.size(); i++)
			d_occs.get(i).id = i;
	}

	/** keeps the triangle area limits that path searches may coarsen to; the mesh itself is kept whole */
	public void trimMeshes(double maxTrimError, List<Double> triAreaLims) {
		d_triAreaLims = new ArrayList<>(triAreaLims);
	}

	public List<Double> getTriAreaLims() { return d_triAreaLims; }

	public synchronized ExecutorService getThreadPool() {
		if (d_pool == null)
			d_pool = Executors.newFixedThreadPool(Engine.getNumProcThreads(), r -> {
				Thread t = new Thread(r, "inferno-worker");
				t.setDaemon(true);
				return t;
			});
		return d_pool;
	}
}
