/*
 * Top-level container of behaviors and nested behavior groups. It seeds itself with a default
 * "Goto Any Exit" behavior and keeps a separate NO_CHANGE behavior that is not one of its members.
 */
package merlin.data.egress.scripting;

import java.util.function.Predicate;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.GeomComposite;
import merlin.data.ICompElement;

import thunderheadeng.util.TypeFilter;

public class BehaviorRoot extends GeomComposite<Behavior>
{
	private static final long serialVersionUID = 1L;

	/**
	 * Not a member of this composite. It is replaced by reference in restoreFrom.
	 */
	public Behavior NO_CHANGE;
	public BehaviorRoot() {
		this(Intl.intl("Behaviors")); 
		addDefault();
	}

	/**
	 * Unlike the no-argument constructor, this one adds no default behavior.
	 */
	public BehaviorRoot(String a_name) {
		super(a_name);
		initNoChangeBehavior();
	}
	
	public void addDefault() {
		add(new Behavior(Intl.intl("Goto Any Exit"), 
				new GotoExits()));
	}
	
	private void initNoChangeBehavior() {
		NO_CHANGE = new Behavior(Intl.intl("No Change"));
	}

	public void restoreFrom(BehaviorRoot a_rhs)
	{
		// After restoring, at least one child is kept. NO_CHANGE is recreated if the source had
		// none.
		super.restoreFrom(a_rhs);
		
		// make sure always add at least one
		if (isEmpty()) addDefault();
		
		// copy NO_CHANGE
		NO_CHANGE = a_rhs.NO_CHANGE;
		if (NO_CHANGE == null)
			initNoChangeBehavior();
	}

	public Predicate<ICompElement> getFilter()
	{
		return s_filter;
	}

	public Composite<?> newGroup(String a_name)
	{
		// Groups are nested roots, which the filter below accepts.
		return new BehaviorRoot(a_name);
	}
	
	/**
	 * Reset to empty, having only the default child
	 */
	public void reset()
	{
		pauseUpdates();
		clear();
		addDefault();
		resumeUpdates();
	}
	
	public String getNewGroupName() {
		return Intl.intl("Behavior Group");
	}

	private static final Predicate<ICompElement> s_filter = 
			new TypeFilter(Behavior.class, BehaviorRoot.class);
}
