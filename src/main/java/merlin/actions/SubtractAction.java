package merlin.actions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.egress.geom.EgressRoom;
import thunderheadeng.geometry.AABox;

/** Subtracting rooms from the rooms they overlap. */
public class SubtractAction {
	private static final double EPS = 1e-6;

	/**
	 * The rooms of data that the given rooms would cut, each mapped to the given rooms that overlap it
	 * (in plan, with overlapping heights). flags is kept for the callers' mode (4: rooms of all floors).
	 */
	public static Map<EgressRoom, List<EgressRoom>> getReplaceMap(MerlinApp app, MerlinData data, int flags, List<EgressRoom> cutters) {
		Map<EgressRoom, List<EgressRoom>> res = new LinkedHashMap<EgressRoom, List<EgressRoom>>();
		for (EgressRoom r : data.floors.getDeepMembers(EgressRoom.class)) {
			if (cutters.contains(r))
				continue;
			AABox b = r.getBounds();
			List<EgressRoom> cut = null;
			for (EgressRoom c : cutters) {
				if (overlap(b, c.getBounds())) {
					if (cut == null)
						cut = new ArrayList<EgressRoom>();
					cut.add(c);
				}
			}
			if (cut != null)
				res.put(r, cut);
		}
		return res.isEmpty() ? Collections.<EgressRoom, List<EgressRoom>>emptyMap() : res;
	}

	private static boolean overlap(AABox a, AABox b) {
		return a.getMinX() < b.getMaxX() - EPS && b.getMinX() < a.getMaxX() - EPS
				&& a.getMinY() < b.getMaxY() - EPS && b.getMinY() < a.getMaxY() - EPS
				&& a.getMinZ() <= b.getMaxZ() + EPS && b.getMinZ() <= a.getMaxZ() + EPS;
	}
}
