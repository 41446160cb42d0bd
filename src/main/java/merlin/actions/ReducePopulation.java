/*
 * Deletes a random share of the selected occupants, including those inside selected groups. run
 * reads a percentage, and reduce shuffles a copy of the agents and deletes the first part of it as
 * one undo step.
 */
package merlin.actions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import javax.swing.JOptionPane;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgent;
import thunderheadeng.util.LinkedIdentityHashSet;

/** Context menu Reduce Population: deletes a percentage of the selected occupants, chosen at random. */
public class ReducePopulation extends ASelectionOp {
	public static final UIHook UI_HOOK = new UIHook(new ReducePopulation(),
			Intl.intl("Reduce &Population...,-,Remove a percentage of the selected occupants"), UIHook.AWT);

	@Override
	protected boolean canRun(MerlinData data) {
		return !data.selection.isDeepEmpty(EgressAgent.class);
	}

	@Override
	public void run(MerlinApp app, MerlinData data) {
		String s = JOptionPane.showInputDialog(app.getActiveFrame(), Intl.intl("Percentage of occupants to remove:"),
				"50");
		if (s == null) {
			return;
		}
		double pct;
		try {
			// Values outside 0 to 100 are accepted here and clamped in reduce.
			pct = Double.parseDouble(s.trim());
		} catch (NumberFormatException e) {
			JOptionPane.showMessageDialog(app.getActiveFrame(), Intl.intl("Enter a number from 0 to 100."));
			return;
		}
		reduce(data, deepSelected(data, EgressAgent.class), pct, new Random());
	}

	/** Deletes round(pct% of agents) of agents, picked with rand, with undo. */
	public static void reduce(MerlinData data, List<EgressAgent> agents, double pct, Random rand) {
		List<EgressAgent> shuffled = new ArrayList<>(agents);
		// Shuffling a copy leaves the caller's list untouched, and the first n of the shuffle is a
		// random pick.
		Collections.shuffle(shuffled, rand);
		// Example: 10 agents at 25% gives round(2.5) = 3; 150% clamps to all 10; a negative value,
		// or NaN (which Math.round turns into 0), deletes none.
		int n = (int) Math.round(Math.max(0, Math.min(100, pct)) / 100.0 * shuffled.size());
		// Returns before taking the lock so nothing is recorded when no one is deleted.
		if (n == 0) {
			return;
		}
		data.beginWrite();
		try {
			Undo.begin(Intl.intl("Reduce Population"));
			// The set keeps agents by identity, in shuffle order.
			Delete.deleteAll(data, new LinkedIdentityHashSet<>(shuffled.subList(0, n)));
			Undo.end(data);
		} finally {
			data.endWrite();
		}
	}
}
