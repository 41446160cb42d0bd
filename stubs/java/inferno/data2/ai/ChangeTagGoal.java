/* Stand-in for the simulator engine (inferno.data2.ai): tag or untag the occupant. */
package inferno.data2.ai;

import inferno.data2.Tag;
import java.util.Collections;
import java.util.List;

public class ChangeTagGoal implements IGoal {
	public enum Op { TAG, UNTAG }

	public final Op operator;
	public final List<Tag> tags;

	public ChangeTagGoal(Op operator, List<Tag> tags) {
		this.operator = operator;
		this.tags = tags;
	}

	public static ChangeTagGoal tag(Tag t) {
		return new ChangeTagGoal(Op.TAG, Collections.singletonList(t));
	}
}
