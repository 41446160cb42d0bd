/* Stand-in for the simulator engine (inferno.data2.ai): wait until all matching occupants carry a matching tag. */
package inferno.data2.ai;

import inferno.data2.Tag;
import java.util.function.Predicate;

public class WaitUntilTaggedGoal implements IGoal {
	public final Predicate<Object> occFilter, occSourceFilter;
	public final Predicate<Tag> tagFilter;

	public WaitUntilTaggedGoal(Predicate<Object> occFilter, Predicate<Object> occSourceFilter, Predicate<Tag> tagFilter) {
		this.occFilter = occFilter;
		this.occSourceFilter = occSourceFilter;
		this.tagFilter = tagFilter;
	}
}
