/* Stand-in for the simulator engine (inferno.sim): a simple model. Each occupant follows its behaviour's waits and
   goes to its goals (points, rooms, exits) along the shortest path over the navigation mesh at its profile speed;
   the run reports to observers, obeys cancel/pause/resume/snapshot and writes the files Param names. */
package inferno.sim;

import inferno.data2.ANode;
import inferno.data2.EdgeData;
import inferno.data2.Occupant;
import inferno.data2.Tri;
import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;
import inferno.data2.ai.ChangeBehaviorGoal;
import inferno.data2.ai.ExitGoal;
import inferno.data2.ai.IGoal;
import inferno.data2.ai.PointGoal;
import inferno.data2.ai.RoomGoal;
import inferno.data2.ai.WaitGoal;
import inferno.data2.ai.WaitUntilGoal;
import inferno.io.PFRFile;
import inferno.sim.path.PathGen;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Random;
import java.util.concurrent.ExecutionException;
import javax.vecmath.Point3d;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.Pair;

public class Engine extends Observable {
	public enum State { READY, RUNNING, PAUSED, FINISHED, CANCELLED }

	public static final IPropertySet.Prop<Double> META_TIME_SIM = new IPropertySet.Prop<>("time_sim", 0.0);
	public static final IPropertySet.Prop<Integer> META_OCCS_REM = new IPropertySet.Prop<>("occs_rem", 0);
	public static final IPropertySet.Prop<Integer> META_OCCS_TOTAL = new IPropertySet.Prop<>("occs_total", 0);
	public static final IPropertySet.Prop<Double> META_DTG_MAX = new IPropertySet.Prop<>("dtg_max", 0.0);
	public static final IPropertySet.Prop<Double> META_DTG_AVG = new IPropertySet.Prop<>("dtg_avg", 0.0);
	public static final IPropertySet.Prop<Double> META_DTG_MIN = new IPropertySet.Prop<>("dtg_min", 0.0);
	public static final IPropertySet.Prop<Boolean> META_STUCK_STATUS = new IPropertySet.Prop<>("stuck", false);
	public static final IPropertySet.Prop<State> META_STATE = new IPropertySet.Prop<>("state", State.READY);

	/** an occupant's precomputed motion: positions and the nodes and doors it passes, in time */
	private static class Plan {
		final Occupant occ;
		final List<double[]> keys = new ArrayList<>(); // t, x, y, z
		final List<Object[]> nodes = new ArrayList<>(); // t, node
		final List<Object[]> doors = new ArrayList<>(); // t, door
		double tExit = Double.POSITIVE_INFINITY, tEnd;
		int doorsDone;

		Plan(Occupant occ) {
			this.occ = occ;
		}

		Point3d pos(double t) {
			double[] a = keys.get(0);
			for (double[] b : keys) {
				if (b[0] >= t) {
					double f = b[0] > a[0] ? (t - a[0]) / (b[0] - a[0]) : 1;
					return new Point3d(a[1] + f * (b[1] - a[1]), a[2] + f * (b[2] - a[2]), a[3] + f * (b[3] - a[3]));
				}
				a = b;
			}
			return new Point3d(a[1], a[2], a[3]);
		}

		ANode node(double t) {
			ANode n = null;
			for (Object[] e : nodes)
				if ((Double) e[0] <= t)
					n = (ANode) e[1];
			return n;
		}

		/** distance left to go at t */
		double dtg(double t) {
			if (t >= tEnd)
				return 0;
			double d = 0;
			Point3d p = pos(t);
			for (double[] k : keys)
				if (k[0] > t) {
					Point3d q = new Point3d(k[1], k[2], k[3]);
					d += p.distance(q);
					p = q;
				}
			return d;
		}
	}

	private static class Meta implements IPropertySet {
		private final Map<Prop<?>, Object> d_vals = new HashMap<>();

		@Override public <T> void set(Prop<T> p, T v) { d_vals.put(p, v); }
		@Override public <T> void remove(Prop<T> p) { d_vals.remove(p); }
		@SuppressWarnings("unchecked") @Override public <T> T get(Prop<T> p) { return d_vals.containsKey(p) ? (T) d_vals.get(p) : p.defVal; }
		@Override public <T> boolean isDefined(Prop<T> p) { return d_vals.containsKey(p); }
	}

	private final KB d_kb;
	private final Param d_param;
	private final PrintWriter d_rooms, d_doors, d_occs, d_geom;
	private volatile State d_state = State.READY;
	private volatile boolean d_cancel, d_pause, d_snapshot;
	private Thread d_thread;
	private Throwable d_error;
	private double d_t, d_resumeT;
	private final List<Plan> d_plans = new ArrayList<>();

	/** opens the output files */
	public Engine(Object prefs, KB kb, Param param, Object vis) throws FileNotFoundException {
		d_kb = kb;
		d_param = param;
		d_rooms = open(param.out_room_usage);
		d_doors = open(param.out_door_usage);
		d_occs = open(param.out_occ_time_history);
		d_geom = open(param.out_geom_time_history);
	}

	private static PrintWriter open(String fn) throws FileNotFoundException {
		return new PrintWriter(new java.io.OutputStreamWriter(new FileOutputStream(fn), StandardCharsets.UTF_8));
	}

	public static int getNumProcThreads() { return Runtime.getRuntime().availableProcessors(); }

	public static void printException(PrintStream out, Throwable t) { t.printStackTrace(out); }

	public Param getParam() { return d_param; }
	public int getAgentCount() { return d_kb.getOccs().size(); }
	public boolean isFinished() { return d_state == State.FINISHED || d_state == State.CANCELLED; }
	public State getState() { return d_state; }
	public void cancel() { d_cancel = true; resume(); }
	public synchronized void pause() { d_pause = true; }
	public synchronized void resume() { d_pause = false; notifyAll(); }
	public void scheduleSnapshot() { d_snapshot = true; }

	/** continues a stopped run: the motion is recomputed the same way and the run goes on from the snapshot's time */
	public void loadSnapshot(File f) throws IOException {
		for (String line : java.nio.file.Files.readAllLines(f.toPath(), StandardCharsets.UTF_8))
			if (line.startsWith("time "))
				d_resumeT = Double.parseDouble(line.substring(5).trim());
	}

	/** prints where the occupants are now */
	public void showVis() {
		double t = d_t;
		for (Plan p : d_plans)
			if (t < p.tExit)
				d_param.out.printf("%s at %s%n", p.occ.name, p.pos(t));
	}

	/** starts the run on its own thread */
	public synchronized void run() {
		if (d_thread != null)
			return;
		d_thread = new Thread(() -> {
			try {
				simulate();
			} catch (Throwable t) {
				d_error = t;
				d_state = State.CANCELLED;
			}
		}, "inferno-engine");
		d_thread.start();
	}

	public void waitUntilFinished(long pollMs) throws FileNotFoundException, ExecutionException {
		while (d_thread != null && d_thread.isAlive())
			try {
				d_thread.join(pollMs);
			} catch (InterruptedException e) {
				cancel();
			}
		if (d_error instanceof FileNotFoundException)
			throw (FileNotFoundException) d_error;
		if (d_error != null)
			throw new ExecutionException(d_error);
	}

	// ---- the model

	private void plan() {
		for (Occupant o : d_kb.getOccs()) {
			Plan p = new Plan(o);
			Random r = new Random(o.rseed);
			Tri tri = d_kb.getMesh().getTri(o.loc);
			Point3d at = new Point3d(o.loc);
			double t = 0;
			p.keys.add(new double[] { 0, at.x, at.y, at.z });
			p.nodes.add(new Object[] { 0.0, tri == null ? null : tri.node });
			List<IGoal> goals = new ArrayList<>(o.behavior.goals);
			for (int i = 0, switches = 0; i < goals.size() && tri != null; i++) {
				IGoal g = goals.get(i);
				PathGen.IGoal target = null;
				if (g instanceof WaitGoal)
					t += Math.max(0, ((WaitGoal) g).time.getValue(r).getValueNoUnit());
				else if (g instanceof WaitUntilGoal)
					t = ((WaitUntilGoal) g).waitSrc.next(t, r);
				else if (g instanceof ChangeBehaviorGoal && switches++ < 20 && ((ChangeBehaviorGoal) g).getBehaviorUrn() != null)
					goals.addAll(((ChangeBehaviorGoal) g).getBehaviorUrn().getValue(r).goals);
				else if (g instanceof PointGoal)
					target = new PathGen.PointGoal(((PointGoal) g).ptSrc.getTriPoint());
				else if (g instanceof RoomGoal)
					target = nodeGoal(((RoomGoal) g).getRooms());
				else if (g instanceof ExitGoal)
					target = exitGoal(((ExitGoal) g).nodes);
				if (target == null)
					continue;
				Pair<List<Tri>, List<TriPoint>> path = PathGen.getPath(d_kb.getMesh(), tri, null, null, at, target, 0, d_param.dt_init,
						x -> o.compRestrictions == null || x.node == null || o.compRestrictions.allows(x.node));
				if (path == null) {
					d_param.err.printf("%s cannot reach its goal.%n", o.name);
					break;
				}
				t = walk(p, path.v1, at, path.v2, t, Math.max(o.maxVel, 0.01));
				TriPoint end = path.v2.get(path.v2.size() - 1);
				tri = end.tri;
				at = end.p;
				if (g instanceof ExitGoal) {
					p.tExit = t;
					break;
				}
			}
			p.tEnd = t;
			d_plans.add(p);
		}
	}

	private PathGen.IGoal nodeGoal(List<ANode> rooms) {
		return new PathGen.IGoal() {
			public Point3d getEnd(Tri t, Point3d entry) { return rooms.contains(t.node) ? entry : null; }
			public double estimate(Point3d p) { return 0; }
		};
	}

	/** ends on the middle of an exit edge of the given exits (any when null) */
	private PathGen.IGoal exitGoal(List<ANode> exits) {
		return new PathGen.IGoal() {
			public Point3d getEnd(Tri t, Point3d entry) {
				for (WingedEdge e : t.edges)
					if (e != null && e.data.type == EdgeData.EXIT && (exits == null || exits.contains(e.data.node))) {
						Point3d m = new Point3d();
						m.interpolate(e.base.n1.p, e.base.n2.p, 0.5);
						return m;
					}
				return null;
			}

			public double estimate(Point3d p) { return 0; }
		};
	}

	/** adds the motion along a path; returns the arrival time */
	private double walk(Plan p, List<Tri> tris, Point3d from, List<TriPoint> corners, double t, double v) {
		double t0 = t;
		for (int i = 1; i < corners.size(); i++) {
			Point3d q = corners.get(i).p;
			t += corners.get(i - 1).p.distance(q) / v;
			p.keys.add(new double[] { t, q.x, q.y, q.z });
		}
		// node changes and door passages, timed by the portal's place along the path
		for (int i = 0; i + 1 < tris.size(); i++) {
			Tri a = tris.get(i), b = tris.get(i + 1);
			Point3d[] portal = PathGen.portal(a, b);
			double tp = timeAt(p, portal, t0);
			if (a.node != b.node)
				p.nodes.add(new Object[] { tp, b.node });
			for (WingedEdge e : a.edges)
				if (e != null && e.other(a) == b && e.data.node != null && (e.data.type & EdgeData.DOOR) != 0)
					p.doors.add(new Object[] { tp, e.data.node });
			if (b.node != null && b.node.isDoor() && a.node != b.node)
				p.doors.add(new Object[] { tp, b.node });
		}
		Tri last = tris.get(tris.size() - 1);
		for (WingedEdge e : last.edges)
			if (e != null && e.data.type == EdgeData.EXIT && e.data.node != null && !e.isPassable()) {
				p.doors.add(new Object[] { t, e.data.node });
				break;
			}
		return t;
	}

	/** the time the motion after t0 comes nearest the portal's middle */
	private static double timeAt(Plan p, Point3d[] portal, double t0) {
		Point3d m = new Point3d();
		m.interpolate(portal[0], portal[1], 0.5);
		double best = Double.MAX_VALUE, bt = t0;
		for (int i = 1; i < p.keys.size(); i++) {
			double[] a = p.keys.get(i - 1), b = p.keys.get(i);
			if (b[0] < t0)
				continue;
			double dx = b[1] - a[1], dy = b[2] - a[2], l2 = dx * dx + dy * dy;
			double f = l2 == 0 ? 0 : Math.max(0, Math.min(1, ((m.x - a[1]) * dx + (m.y - a[2]) * dy) / l2));
			double d = Math.hypot(a[1] + f * dx - m.x, a[2] + f * dy - m.y);
			if (d < best) {
				best = d;
				bt = a[0] + f * (b[0] - a[0]);
			}
		}
		return bt;
	}

	private void simulate() throws IOException, InterruptedException {
		long wall0 = System.nanoTime();
		d_state = State.RUNNING;
		d_param.out.printf("Simulating %d occupants on %d triangles%n", d_kb.getOccs().size(), d_kb.getMesh().getTris().size());
		plan();
		List<ANode> rooms = new ArrayList<>(), doors = d_kb.getDoorNodes();
		for (ANode n : d_kb.getNodes())
			if (!n.isDoor())
				rooms.add(n);
		header(d_rooms, rooms);
		header(d_doors, doors);
		header(d_geom, doors);
		d_occs.println("Time (s),id,name,x,y,z");
		PFRFile.Writer results = new PFRFile.Writer(new File(d_param.out_results), d_plans.size());
		double tEnd = 0;
		for (Plan p : d_plans)
			tEnd = Math.max(tEnd, p.tEnd);
		if (d_param.max_time > 0)
			tEnd = Math.min(tEnd, d_param.max_time);
		if (d_resumeT > 0)
			d_param.out.printf("Resuming from %s s%n", d_resumeT);
		double dt = Math.max(d_param.dt_init, 1e-3), tCsv = 0, tVis = 0, tSnap = d_param.dt_snapshot;
		int[] passed = new int[doors.size()];
		Map<ANode, Integer> doorIx = new HashMap<>();
		for (int i = 0; i < doors.size(); i++)
			doorIx.put(doors.get(i), i);
		long lastNotify = 0;
		for (long step = 0;; step++) {
			d_t = step * dt;
			synchronized (this) {
				while (d_pause && !d_cancel) {
					d_state = State.PAUSED;
					notifyMeta();
					wait();
				}
			}
			d_state = State.RUNNING;
			boolean last = d_t >= tEnd || d_cancel;
			if (last)
				d_t = Math.min(d_t, tEnd);
			for (Plan p : d_plans)
				for (; p.doorsDone < p.doors.size() && (Double) p.doors.get(p.doorsDone)[0] <= d_t; p.doorsDone++)
{
					Integer k = doorIx.get(p.doors.get(p.doorsDone)[1]);
					if (k != null)
						passed[k]++;
				}
			if (d_t >= tCsv - 1e-9 || last) {
				// a last row between two output times is written at the next one, so the rows stay evenly spaced
				writeRow(rooms, passed, d_t < tCsv - 1e-9 ? tCsv : d_t);
				tCsv += d_param.dt_csv_data;
			}
			if (d_t >= tVis - 1e-9 || last) {
				List<Point3d> pos = new ArrayList<>();
				for (Plan p : d_plans)
					pos.add(d_t < p.tExit ? p.pos(d_t) : null);
				results.frame(d_t, pos);
				tVis += d_param.dt_vis;
			}
			if (d_snapshot || (d_param.dt_snapshot > 0 && d_t >= tSnap)) {
				writeSnapshot();
				d_snapshot = false;
				tSnap += d_param.dt_snapshot;
			}
			if (d_resumeT <= d_t && System.nanoTime() - lastNotify > d_param.dt_wall_meta * 1e9 || last) {
				notifyMeta();
				lastNotify = System.nanoTime();
			}
			if (last)
				break;
		}
		results.close();
		d_rooms.close();
		d_doors.close();
		d_occs.close();
		d_geom.close();
		d_state = d_cancel ? State.CANCELLED : State.FINISHED;
		d_param.out.printf("%s at %.2f s: %d of %d occupants remain%n", d_cancel ? "Stopped" : "Finished", d_t, remaining(), d_plans.size());
		new Summary(d_param, d_kb, d_t, d_cancel, rooms, doors, passed, exitTimes(), (System.nanoTime() - wall0) * 1e-9).write();
		notifyMeta();
	}

	private double[] exitTimes() {
		double[] r = new double[d_plans.size()];
		for (int i = 0; i < r.length; i++)
			r[i] = d_plans.get(i).tExit;
		return r;
	}

	private static void header(PrintWriter w, List<ANode> nodes) {
		StringBuilder b = new StringBuilder("Time (s)");
		for (ANode n : nodes)
			b.append(',').append(n.name.replace(",", " "));
		w.println(b);
	}

	private void writeRow(List<ANode> rooms, int[] passed, double tRow) {
		Map<ANode, Integer> counts = new HashMap<>();
		for (Plan p : d_plans)
			if (d_t < p.tExit) {
				counts.merge(p.node(d_t), 1, Integer::sum);
				Point3d q = p.pos(d_t);
				d_occs.printf("%s,%d,%s,%s,%s,%s%n", d_t, p.occ.id, p.occ.name, q.x, q.y, q.z);
			}
		StringBuilder b = new StringBuilder(Double.toString(tRow));
		for (ANode n : rooms)
			b.append(',').append(counts.getOrDefault(n, 0));
		d_rooms.println(b);
		b = new StringBuilder(Double.toString(tRow));
		StringBuilder g = new StringBuilder(Double.toString(tRow));
		for (int k : passed) {
			b.append(',').append(k);
			g.append(",1");
		}
		d_doors.println(b);
		d_geom.println(g);
	}

	private void writeSnapshot() throws IOException {
		try (PrintWriter w = new PrintWriter(d_param.getSnapshotFile(), "UTF-8")) {
			w.println("time " + d_t);
			w.println("remaining " + remaining());
		}
	}

	private int remaining() {
		int n = 0;
		for (Plan p : d_plans)
			if (d_t < p.tExit)
				n++;
		return n;
	}

	private void notifyMeta() {
		Meta m = new Meta();
		double max = 0, min = d_plans.isEmpty() ? 0 : Double.MAX_VALUE, sum = 0;
		boolean stuck = false;
		for (Plan p : d_plans) {
			double d = p.dtg(d_t);
			max = Math.max(max, d);
			min = Math.min(min, d);
			sum += d;
			stuck |= d_t >= p.tEnd && Double.isInfinite(p.tExit);
		}
		m.set(META_TIME_SIM, d_t);
		m.set(META_OCCS_REM, remaining());
		m.set(META_OCCS_TOTAL, d_plans.size());
		m.set(META_DTG_MAX, max);
		m.set(META_DTG_MIN, min);
		m.set(META_DTG_AVG, d_plans.isEmpty() ? 0 : sum / d_plans.size());
		m.set(META_STUCK_STATUS, stuck);
		m.set(META_STATE, d_state);
		setChanged();
		notifyObservers(m);
	}
}
