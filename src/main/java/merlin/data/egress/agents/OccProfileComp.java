package merlin.data.egress.agents;

import java.util.function.Predicate;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.ICompElement;

import thunderheadeng.util.TypeFilter;

/** A container class/list for occupant profiles in the model */
public class OccProfileComp extends Composite<OccProfile> {
	static final long serialVersionUID = 1;
	public OccProfile NO_CHANGE;
	private static final Predicate<ICompElement> s_filter =
			new TypeFilter(OccProfile.class, OccProfileComp.class);
	
	/**
	 * Defaults to the internationalized version of 'Profiles'.
	 */
	public OccProfileComp() {
		// Only this constructor adds the Default profile and NO_CHANGE. Groups built through the
		// name constructor start empty, with NO_CHANGE null.
		this(Intl.intl("Profiles"));
		addDefault();
		initNoChangeProfile();
	}

	/**
	 * Create a new composite with some array identifier.
	 *
	 * @param name
	 */
	public OccProfileComp(String name) {
		super(name);
	}

	
	@Override
	public Predicate<ICompElement> getFilter() {
		return s_filter;
	}

	
	@Override
	public Composite<?> newGroup(String name) {
		return new OccProfileComp(name);
	}

	public void addDefault() {
		ICompElement occ = new OccProfile();
		occ.setProperty(OccProfile.PROP_NAME, Intl.intl("Default"));
		add(occ);
	}

	private void initNoChangeProfile() {
		NO_CHANGE = new OccProfile();  // create a "no change" profile
		NO_CHANGE.setName (Intl.intl("No Change"));
		NO_CHANGE.setProperty (OccProfile.PROP_NO_CHANGE, Boolean.TRUE);
	}
	/** Restore from the given list, adding a default profile if the
	 * result is empty.
	 *
	 * @param apm the profile list to restore from
	 */
	public void restoreFrom(OccProfileComp apm) {
		super.restoreFrom(apm);

		if (isEmpty()) {
			addDefault();
		}
		// The source's NO_CHANGE object is shared, not copied, so both lists refer to one
		// instance.
		NO_CHANGE = apm.NO_CHANGE;  // share the no change profile of the source
		if (NO_CHANGE == null) {   // create one if the source had none
			initNoChangeProfile();
		}
	}

	/**
	 * NO_CHANGE is left as it is. Only the profile list is cleared and refilled.
	 */
	public void reset() {
		pauseUpdates();
		clear();
		addDefault();
		resumeUpdates();
	}

	@Override
	public Object getProperty(Object key) {
		// Compared by identity, so only the OccProfile.PROP_NAME object itself maps to this
		// group's name.
		if (key == OccProfile.PROP_NAME) {
			return getName();
		}
		return super.getProperty(key);
	}

	@Override
	public String getNewGroupName() {
		return Intl.intl("Profile Group");
	}
}
