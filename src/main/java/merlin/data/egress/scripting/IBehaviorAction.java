package merlin.data.egress.scripting;

import merlin.data.ICompElement;
import merlin.data.IRestorable;

/** One step of a behaviour: go somewhere, wait, change profile... */
public interface IBehaviorAction extends ICompElement, IRestorable {
	/** true if the occupant leaves the simulation (or stays for good) after this action */
	boolean isTerminal();
	Object clone();
}
