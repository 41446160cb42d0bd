package merlin.util;

import java.util.Comparator;

import merlin.data.egress.geom.EgressDoor;

/** Orders doors by name, ignoring case; null (no door) first. */
public class EgressDoorNameComparator implements Comparator<EgressDoor> {
	@Override
	public int compare(EgressDoor a, EgressDoor b) {
		return Comparator.nullsFirst(String.CASE_INSENSITIVE_ORDER).compare(a == null ? null : a.getName(), b == null ? null : b.getName());
	}
}
