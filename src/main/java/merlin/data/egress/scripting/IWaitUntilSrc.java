/*
 * Three serializable value types describing when a WaitUntil action releases occupants: at one
 * time curve, at an initial time and then every interval, or at each listed time. Each compares by
 * its curve fields, so two sources built from equal curves are equal.
 */
package merlin.data.egress.scripting;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import thunderheadeng.util.stat.ICurve;

/** When a WaitUntil action lets occupants go. */
public interface IWaitUntilSrc extends Serializable {
	/** go at one time */
	class SimpleWaitUntilSrc implements IWaitUntilSrc {
		static final long serialVersionUID = 1L;
		public final ICurve d_waitTime;
		public SimpleWaitUntilSrc(ICurve waitTime) {d_waitTime = waitTime;}
		/**
		 * instanceof keeps a CycledWaitUntilSrc or ListedWaitUntilSrc from ever equalling this,
		 * even for the same time.
		 */
		@Override public boolean equals(Object o) {return o instanceof SimpleWaitUntilSrc && ((SimpleWaitUntilSrc) o).d_waitTime.equals(d_waitTime);}
		@Override public int hashCode() {return d_waitTime.hashCode();}
	}
	/** go at the first time, then every interval after it */
	class CycledWaitUntilSrc implements IWaitUntilSrc {
		static final long serialVersionUID = 1L;
		public final ICurve d_initialTime;
		public final ICurve d_intervalTime;
		public CycledWaitUntilSrc(ICurve initialTime, ICurve intervalTime) {
			d_initialTime = initialTime;
			d_intervalTime = intervalTime;
		}
		@Override public boolean equals(Object o) {return o instanceof CycledWaitUntilSrc && ((CycledWaitUntilSrc) o).d_initialTime.equals(d_initialTime) && ((CycledWaitUntilSrc) o).d_intervalTime.equals(d_intervalTime);}
		/**
		 * Hashes the same two fields equals compares, keeping equal sources in the same hash
		 * bucket.
		 */
		@Override public int hashCode() {return Objects.hash(d_initialTime, d_intervalTime);}
	}
	/** go at each of the listed times */
	class ListedWaitUntilSrc implements IWaitUntilSrc {
		static final long serialVersionUID = 1L;
		public final List<ICurve> d_goTimes;
		/**
		 * Copied, so later changes to the caller's list do not reach this source.
		 */
		public ListedWaitUntilSrc(List<ICurve> goTimes) {d_goTimes = new ArrayList<>(goTimes);}
		/**
		 * List equality depends on order: the same times listed in another order are not equal.
		 */
		@Override public boolean equals(Object o) {return o instanceof ListedWaitUntilSrc && ((ListedWaitUntilSrc) o).d_goTimes.equals(d_goTimes);}
		@Override public int hashCode() {return d_goTimes.hashCode();}
	}
}
