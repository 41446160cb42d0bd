/*
 * Adds a new profile, vehicle shape, assisted evacuation team or movement group template to its
 * list in the model, from four UI hooks that each pair a list accessor, a factory and a type name.
 * An action is enabled only while its list is the sole selected object. run makes the object
 * first, asks for a name through promptForName with a default from uniqueName, and on confirmation
 * appends it through addAndSelect. NewViewFromCamera also uses the three static helpers.
 */
package merlin.actions;

import java.awt.Component;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.swing.JOptionPane;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.AssistedEvacTeam;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.OccGroupTypeObj;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.VehicleShape;

/** Context menu New Profile / Vehicle Shape / Team / Movement Group Template: adds one to the selected list. */
public class NewObject extends ASelectionOp {
	public static final UIHook UI_HOOK_PROFILE = new UIHook(new NewObject(md -> md.profiles, OccProfile::new,
			Intl.intl("Profile")), Intl.intl("New &Profile...,-,Create a new profile"), UIHook.AWT);
	public static final UIHook UI_HOOK_VEHICLE_SHAPE = new UIHook(new NewObject(md -> md.vehicleShapes,
			VehicleShape::new, Intl.intl("Vehicle Shape")), Intl.intl("New &Vehicle Shape...,-,Create a new vehicle shape"),
			UIHook.AWT);
	public static final UIHook UI_HOOK_ASSISTED_EVAC_TEAM = new UIHook(new NewObject(md -> md.assistedEvacTeams,
			() -> new AssistedEvacTeam(""), Intl.intl("Team")),
			Intl.intl("New Assisted Evacuation &Team...,-,Create a new assisted evacuation team"), UIHook.AWT);
	public static final UIHook UI_HOOK_OCCGROUP_TYPE = new UIHook(new NewObject(md -> md.occGroupTypes,
			OccGroupTypeObj::new, Intl.intl("Movement Group Template")),
			Intl.intl("New Movement Group &Template...,-,Create a new movement group template"), UIHook.AWT);

	/**
	 * Picks the target list out of the model each time it is needed, so the action follows
	 * whatever model data it is given.
	 */
	private final Function<MerlinData, Composite<?>> d_root;
	private final Supplier<ICompElement> d_factory;
	private final String d_typeName;

	private NewObject(Function<MerlinData, Composite<?>> root, Supplier<ICompElement> factory, String typeName) {
		super();
		d_root = root;
		d_factory = factory;
		d_typeName = typeName;
		update(null);
	}

	@Override
	protected boolean canRun(MerlinData data) {
		// True only when exactly one object is selected and it is the very list d_root returns for
		// this model.
		return d_root != null && data.selection.getSelectionCount() == 1
				&& data.selection.isSelected(d_root.apply(data));
	}

	@Override
	public void run(MerlinApp app, MerlinData data) {
		Composite<?> root = d_root.apply(data);
		// The object is made before the dialog so its class can limit the name check; on cancel it
		// is dropped without touching the model.
		ICompElement obj = d_factory.get();
		// The default name is checked against every ICompElement under root, but a typed name only
		// against objects of obj's class.
		String name = promptForName(app.getActiveFrame(), data, uniqueName(root, d_typeName, null), root,
				obj.getClass(), Intl.intl("New ") + d_typeName, null);
		if (name == null) {
			return;
		}
		obj.setName(name);
		addAndSelect(data, root, obj, Intl.intl("New ") + d_typeName);
	}

	/** Adds obj at the end of parent as one undo step and makes it the selection. */
	public static void addAndSelect(MerlinData data, Composite<?> parent, ICompElement obj, String undoName) {
		// The write lock covers the add and the selection change, so readers see both together or
		// neither.
		data.beginWrite();
		try {
			// Undo.begin and Undo.end bracket the add so it undoes as one step named undoName.
			Undo.begin(undoName);
			// Passing parent.size() as the index appends obj after the last member.
			AddObject.add(data, parent, parent.size(), obj);
			Undo.end(data);
			data.selection.set(java.util.Collections.singletonList(obj));
		} finally {
			data.endWrite();
		}
	}

	/** The first of "base", "base 1", "base 2"... that no member of root (deep) has as name, ignoring except. */
	public static String uniqueName(Composite<?> root, String base, Object except) {
		// Example: with "Profile" and "Profile 1" in use it returns "Profile 2"; the loop ends
		// once a number passes the names in use.
		for (int i = 0;; ++i) {
			String n = i == 0 ? base : base + " " + i;
			if (!isUsed(root, ICompElement.class, n, except, null)) {
				return n;
			}
		}
	}

	private static boolean isUsed(Composite<?> root, Class<?> clazz, String name, Object except, Object propName) {
		// Scans members of clazz at every depth; except is skipped by identity, not by equality.
		for (Object o : root.getDeepMembers(clazz)) {
			if (o != except && o instanceof ICompElement) {
				// With propName null the object's name is compared, otherwise that property's
				// value, using name.equals so a null value never matches.
				Object n = propName == null ? ((ICompElement) o).getName() : ((ICompElement) o).getProperty(propName);
				if (name.equals(n)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Asks for a name that no other object of the class under root has (under propName, or the name if null).
	 * Returns null when cancelled.
	 */
	public static String promptForName(Component parent, MerlinData md, String init, Composite<?> root,
			Class<?> clazz, String msg, Object propName) {
		// Each pass re-shows the dialog filled with the last text, so a rejected name can be
		// edited instead of retyped.
		String name = init;
		while (true) {
			name = (String) JOptionPane.showInputDialog(parent, Intl.intl("Name:"), msg, JOptionPane.PLAIN_MESSAGE,
					null, null, name);
			// Cancel or closing the dialog returns null at once.
			if (name == null) {
				return null;
			}
			name = name.trim();
			// Blank or all-space input asks again instead of failing.
			if (name.isEmpty()) {
				continue;
			}
			// The initial text is accepted unchecked, since callers pass a name from uniqueName
			// that is already free.
			if (name.equals(init)) {
				return name;
			}
			// The scan of root runs under the read lock so the members cannot change while being
			// compared.
			md.beginRead();
			boolean used;
			try {
				used = isUsed(root, clazz, name, null, propName);
			} finally {
				md.endRead();
			}
			if (!used) {
				return name;
			}
			JOptionPane.showMessageDialog(parent, Intl.intl("The name is already in use."), msg,
					JOptionPane.WARNING_MESSAGE);
		}
	}
}
