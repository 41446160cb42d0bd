/*
 * Groups the model's occupants into a nested tree. The filter admits occupants and other occupant
 * composites, and newGroup makes a new composite of this same type, so every subgroup accepts the
 * same members as its parent.
 */
package merlin.data.egress.agents;

import java.util.function.Predicate;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.GeomComposite;
import merlin.data.ICompElement;
import thunderheadeng.util.TypeFilter;

/** The occupants of the model, in groups. */
public class EgressAgentComp extends GeomComposite<ICompElement> {
	static final long serialVersionUID = 1L;
	@SuppressWarnings("unchecked")
	private static final Predicate<ICompElement> s_filter = new TypeFilter(EgressAgent.class, EgressAgentComp.class);
	/**
	 * With no name given, the composite uses the translated default name.
	 */
	public EgressAgentComp() {this(Intl.intl("Occupants"));}
	public EgressAgentComp(String name) {super(name);}
	@Override
	public Predicate<ICompElement> getFilter() {return s_filter;}
	@Override
	public Composite<?> newGroup(String name) {return new EgressAgentComp(name);}
	@Override
	public String getNewGroupName() {return Intl.intl("Occupant Group");}
}
