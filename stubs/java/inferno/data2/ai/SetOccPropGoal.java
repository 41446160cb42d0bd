/* Stand-in for the simulator engine (inferno.data2.ai): set a profile property on the occupant. */
package inferno.data2.ai;

import thunderheadeng.util.IPropertySet;

public class SetOccPropGoal implements IGoal {
	public final IPropertySet.Prop<?> prop;
	public final Object value;

	public SetOccPropGoal(IPropertySet.Prop<?> prop, Object value) {
		this.prop = prop;
		this.value = value;
	}
}
