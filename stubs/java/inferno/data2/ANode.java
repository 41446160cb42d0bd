/* Stand-in for the simulator engine (inferno.data2): a navigation node (room, stair, door ...). */
package inferno.data2;

import inferno.sim.DoorQueue;
import inferno.sim.IDoorFlowrate;
import inferno.sim.KB;
import inferno.sim.Param;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import thunderheadeng.geometry.AABox;

public class ANode {
	public interface Capacity {
		int getMaxOccCount();
	}

	public static class Count implements Capacity {
		private final int d_n;

		public Count(int n) { d_n = n; }

		@Override
		public int getMaxOccCount() { return d_n; }
	}

	public static class Density implements Capacity {
		private final double d_density;
		private final ANode d_node;

		public Density(double density, ANode node) {
			d_density = density;
			d_node = node;
		}

		public double getDensity() { return d_density; }

		/** density times the node's floor area */
		@Override
		public int getMaxOccCount() {
			double a = 0;
			for (Tri t : d_node.getMesh())
				a += t.getArea();
			return (int) Math.floor(d_density * a);
		}
	}

	public final String name;
	public DoorQueue doorQueue;
	public StairData stairData;
	private int d_animId = -1;
	private Capacity d_capacity;
	private List<Tag> d_tags = Collections.emptyList();
	private DoorDir d_onewayDir;
	private boolean d_elevatorOnly;
	final List<Tri> d_tris = new ArrayList<>();
	final List<WingedEdge> d_doorEdges = new ArrayList<>();

	public ANode(String name) {
		this.name = name;
	}

	public void createDoorQueueData(KB kb, Param param, ANode r1, ANode r2, IDoorFlowrate flowrate, double width) {
		doorQueue = new DoorQueue(r1, r2, flowrate, width);
	}

	public void createStairData(KB kb, double rise, double tread) {
		stairData = new StairData(rise, tread);
	}

	public boolean isDoor() { return doorQueue != null; }
	public List<WingedEdge> getDoorEdges() { return d_doorEdges; }
	public List<Tri> getMesh() { return d_tris; }
	public DoorDir getOnewayDir() { return d_onewayDir; }
	public void setOnewayDir(DoorDir d) { d_onewayDir = d; }
	public void setAnimationId(int id) { d_animId = id; }
	public int getAnimationId() { return d_animId; }
	public void setCapacity(Capacity c) { d_capacity = c; }
	public Capacity getCapacity() { return d_capacity; }
	public void setTags(List<Tag> tags) { d_tags = tags; }
	public List<Tag> getTags() { return d_tags; }

	/** a node is reserved for elevator riders if it is an elevator stop reached only through elevator doors */
	public void calcElevatorRestrictions() {
		d_elevatorOnly = false;
		for (ANode n : getAdjacentNodes())
			if (n.isDoor() && n.doorQueue.getR1() != this && n.doorQueue.getR2() != this)
				d_elevatorOnly = true;
	}

	public boolean isElevatorOnly() { return d_elevatorOnly; }

	/** for a door, the rooms it was declared to join; otherwise the nodes joined to this one by mesh or door edges */
	public Set<ANode> getAdjacentNodes() {
		Set<ANode> s = new LinkedHashSet<>();
		if (isDoor()) {
			if (doorQueue.getR1() != null) s.add(doorQueue.getR1());
			if (doorQueue.getR2() != null) s.add(doorQueue.getR2());
			return s;
		}
		for (Tri t : d_tris)
			for (WingedEdge e : t.edges)
				if (e != null && e.isPassable()) {
					Tri o = e.other(t);
					if (o.node != this)
						s.add(o.node);
				}
		for (WingedEdge e : d_doorEdges) {
			if (e.getNode1() != null) s.add(e.getNode1());
			if (e.getNode2() != null) s.add(e.getNode2());
		}
		s.remove(this);
		return s;
	}

	public AABox getGeometryBounds() {
		AABox b = new AABox();
		for (Tri t : d_tris)
			for (Vertex v : t.v)
				b.add(v.p);
		for (WingedEdge e : d_doorEdges) {
			b.add(e.base.n1.p);
			b.add(e.base.n2.p);
		}
		return b;
	}

	@Override
	public String toString() {
		return name;
	}
}
