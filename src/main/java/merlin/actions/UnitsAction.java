/*
 * Two singleton actions, one per unit system, each wrapped in a UIHook whose selected flag shows
 * whether the model uses that system right now. When an app exists, each action registers as an
 * observer of the model's events, and update() recomputes the flag on every event, which keeps the
 * two buttons exclusive. Running an action switches the model's unit system under the write lock,
 * then passes the old and new systems to UnitUpdator.
 */
package merlin.actions;

import javax.swing.Action;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.gui.UnitUpdator;
import merlin.unitsystem.EnglishUS;
import merlin.unitsystem.SIUS;
import merlin.unitsystem.UnitSystem;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

/** View > Units: shows values in SI or English units (the toolbar's two exclusive buttons). */
public class UnitsAction extends AMerlinOp implements IEventObserver {
	private final UnitSystem d_us;
	private UIHook d_hook;

	/**
	 * These hooks are built in static initialisers; if no app exists yet, no observer is added and
	 * update() leaves the flag unset.
	 */
	public static final UIHook SI_ACTION = new UnitsAction(SIUS.getInstance()).hook(Intl.intl("&SI,-,Use SI units"));
	public static final UIHook ENGLISH_ACTION = new UnitsAction(EnglishUS.getInstance())
			.hook(Intl.intl("&English,-,Use English units"));

	private UnitsAction(UnitSystem us) {
		d_us = us;
	}

	private UIHook hook(String label) {
		d_hook = new UIHook(this, label, UIHook.AWT);
		MerlinApp app = MerlinApp.getApp();
		if (app != null) {
			app.getData().getEvents().addObserver(this);
		}
		// Sets the initial selected state at once instead of waiting for the first event.
		update(null);
		return d_hook;
	}

	@Override
	public void run(MerlinApp app, MerlinData data) {
		setUnitSystem(data, d_us);
	}

	/** Makes us the model's unit system; the quantity fields show their values in it. */
	public static void setUnitSystem(MerlinData data, UnitSystem us) {
		// Read before the change, so UnitUpdator gets both the system left and the one entered.
		UnitSystem from = data.getUnitSystem();
		data.beginWrite();
		try {
			data.setUnitSystem(us);
		} finally {
			data.endWrite();
		}
		// Runs after endWrite, outside the write lock.
		UnitUpdator.unitsChanged(from, us);
	}

	@Override
	public void update(Events e) {
		MerlinApp app = MerlinApp.getApp();
		if (app != null && d_hook != null) {
			// Compares by identity, so only the very instance held in d_us counts as selected.
			d_hook.putValue(Action.SELECTED_KEY, app.getData().getUnitSystem() == d_us);
		}
	}
}
