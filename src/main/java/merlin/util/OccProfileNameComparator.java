package merlin.util;

import java.util.Comparator;

import merlin.data.egress.agents.OccProfile;

/** Orders profiles by name, ignoring case; null first. */
public class OccProfileNameComparator implements Comparator<OccProfile> {
	@Override
	public int compare(OccProfile a, OccProfile b) {
		return Comparator.nullsFirst(String.CASE_INSENSITIVE_ORDER).compare(a == null ? null : a.getName(), b == null ? null : b.getName());
	}
}
