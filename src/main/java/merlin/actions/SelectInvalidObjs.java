/*
 * Offers two menu entries, one per error level, each an instance holding the level it looks for.
 * find asks each selected model object's entry point for its errors, keeps those of exactly that
 * level and collects their cause objects. run does this under the read lock and then selects the
 * result.
 */
package merlin.actions;

import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import merlin.EntryPointFactory;
import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.egress.SimError;

/** Context menu Select Invalid Objects: selects the objects a critical error (or a warning) is about. */
public class SelectInvalidObjs extends ASelectionOp {
	public static final UIHook CRITICAL_HOOK = new UIHook(new SelectInvalidObjs(SimError.Level.CRITICAL),
			Intl.intl("Select Objects with &Errors,-,Select the objects that have errors"));
	public static final UIHook MODERATE_HOOK = new UIHook(new SelectInvalidObjs(SimError.Level.MODERATE),
			Intl.intl("Select Objects with &Warnings,-,Select the objects that have warnings"));

	/**
	 * The level an error must have, compared by identity in find, for its causes to be selected.
	 */
	private final SimError.Level d_level;

	private SelectInvalidObjs(SimError.Level level) {
		super();
		d_level = level;
		update(null);
	}

	@Override
	protected boolean canRun(MerlinData data) {
		return !data.selection.getSelected(IMerlinObj.class).isEmpty();
	}

	/** The objects that errors of the level found on the selected objects are about. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static Set<Object> find(MerlinData data, SimError.Level level) {
		Set<Object> found = Collections.newSetFromMap(new IdentityHashMap<>());
		for (Object o : data.selection.getSelected(IMerlinObj.class)) {
			Collection<? extends SimError> errs = EntryPointFactory.get(o).tvEntryPoint.getErrors(data, o);
			for (SimError e : errs) {
				if (e.level == level) {
					// Only causes that are model objects are kept, since other cause values cannot
					// be selected; the identity set drops an object named by several errors.
					for (Object c : e.causeObjs) {
						if (c instanceof IMerlinObj) {
							found.add(c);
						}
					}
				}
			}
		}
		return found;
	}

	@Override
	public void run(MerlinApp app, MerlinData data) {
		Set<Object> found;
		data.beginRead();
		try {
			found = find(data, d_level);
		} finally {
			data.endRead();
		}
		select(data, found);
	}
}
