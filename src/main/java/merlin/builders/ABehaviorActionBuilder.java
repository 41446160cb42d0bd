package merlin.builders;

import java.util.ArrayList;
import java.util.List;
import merlin.Intl;
import merlin.actions.AddObject;
import merlin.data.MerlinData;
import merlin.actions.Undo;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.IBehaviorAction;
import merlin.util.MerlinProps;

/**
 * Settings of a new behavior action (from a behavior tool's panel). createAction() adds a new
 * action to each selected behavior, after the selected action if there is one, as one undo step.
 */
public abstract class ABehaviorActionBuilder extends MerlinProps {
    protected final MerlinData d_data;

    protected ABehaviorActionBuilder(MerlinData data) {
        d_data = data;
    }

    public MerlinData getData() {
        return d_data;
    }

    /** A new action from the current settings. */
    protected abstract IBehaviorAction create();

    /** Clears the settings after an action was made. */
    protected abstract void reset();

    public abstract boolean isValid();

    /** Adds the action; returns the actions made. */
    public List<IBehaviorAction> createAction() {
        List<IBehaviorAction> made = new ArrayList<>();
        if (!isValid())
            return made;
        d_data.beginWrite();
        Undo.begin(Intl.intl("New Behavior Action"));
        try {
            List<Behavior> targets = new ArrayList<>(d_data.selection.getSelected(Behavior.class));
            for (IBehaviorAction a : d_data.selection.getSelected(IBehaviorAction.class)) {
                Object p = d_data.hierarchy.getParent(a);
                if (p instanceof Behavior && !targets.contains(p)) {
                    Behavior b = (Behavior) p;
                    IBehaviorAction n = create();
                    // a terminal action stays last
                    AddObject.add(d_data, b, b.indexOf(a) + (a.isTerminal() ? 0 : 1), n);
                    made.add(n);
                }
            }
            for (Behavior b : targets) {
                IBehaviorAction n = create();
                int at = b.size();
                // keep a terminal action last
                if (at > 0 && b.getMembers().get(at - 1).isTerminal())
                    at--;
                AddObject.add(d_data, b, at, n);
                made.add(n);
            }
        } finally {
            Undo.end(d_data);
            d_data.endWrite();
        }
        if (!made.isEmpty()) {
            reset();
            // the new actions become the selection (which ends the behavior tool)
            d_data.beginWrite();
            try {
                d_data.selection.set(made);
            } finally {
                d_data.endWrite();
            }
        }
        return made;
    }
}
