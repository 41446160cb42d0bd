/*
 * A singleton predicate that accepts components whose tags contain "safe"; a component with a null
 * tag set is rejected.
 */
package merlin.data.egress.scripting;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.function.Predicate;

import merlin.data.egress.geom.IEgressOccupiable;

/** Accepts the components marked as refuge areas (tagged "safe"). */
public final class RefugeFilter implements Predicate<IEgressOccupiable>, Serializable {
	static final long serialVersionUID = 1L;
	public static final RefugeFilter INSTANCE = new RefugeFilter();
	public static final String TAG = "safe";
	private RefugeFilter() {}
	@Override
	public boolean test(IEgressOccupiable o) {return o.getTags() != null && o.getTags().contains(TAG);}
	/**
	 * Returns the one INSTANCE, so identity comparisons with RefugeFilter.INSTANCE still hold
	 * after deserialization.
	 */
	private Object readResolve() throws ObjectStreamException {return INSTANCE;}
}
