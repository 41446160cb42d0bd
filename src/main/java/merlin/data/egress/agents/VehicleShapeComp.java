/*
 * Holds the model's vehicle shapes as a nested tree of groups. The filter admits shapes and other
 * VehicleShapeComp groups, and newGroup creates a VehicleShapeComp, so every subgroup accepts the
 * same kinds of members.
 */
package merlin.data.egress.agents;

import java.util.function.Predicate;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.ICompElement;
import thunderheadeng.util.TypeFilter;

/** The vehicle shapes of the model. */
public class VehicleShapeComp extends Composite<VehicleShape> {
	static final long serialVersionUID = 1L;
	@SuppressWarnings("unchecked")
	private static final Predicate<ICompElement> s_filter = new TypeFilter(VehicleShape.class, VehicleShapeComp.class);
	public VehicleShapeComp() {this(Intl.intl("Vehicle Shapes"));}
	public VehicleShapeComp(String name) {super(name);}
	@Override
	public Predicate<ICompElement> getFilter() {return s_filter;}
	@Override
	public Composite<?> newGroup(String name) {return new VehicleShapeComp(name);}
	@Override
	public String getNewGroupName() {return Intl.intl("Vehicle Shape Group");}
}
