/*
 * Shows, as a comma-separated list, the names of the behaviors a new action will be added to. A
 * behavior counts when it is selected itself. It also counts when one of its actions is selected,
 * in which case the action's parent behavior is listed. The model is read under beginRead and
 * endRead.
 */
package merlin.mv.gui.behaviors;

import javax.swing.JLabel;
import merlin.Intl;
import merlin.builders.ABehaviorActionBuilder;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.IBehaviorAction;
import merlin.gui.APropEditPanel;

/** The first section of a behavior tool's panel: the behaviors the new action goes into (the selected ones). */
public class BehaviorPnl<T extends ABehaviorActionBuilder> extends APropEditPanel<T> {
    private final JLabel d_target = new JLabel();

    public BehaviorPnl() {
        add(new JLabel(Intl.intl("Add to:")));
        add(d_target);
    }

    @Override
    protected void updateFromProps(T props) {
        // Duplicates are kept: a selected behavior that also has one of its actions selected
        // appears twice.
        StringBuilder sb = new StringBuilder();
        props.getData().beginRead();
        try {
            for (Behavior b : props.getData().selection.getSelected(Behavior.class))
                sb.append(sb.length() > 0 ? ", " : "").append(b.getName());
            for (IBehaviorAction a : props.getData().selection.getSelected(IBehaviorAction.class)) {
                Object p = props.getData().hierarchy.getParent(a);
                if (p instanceof Behavior)
                    sb.append(sb.length() > 0 ? ", " : "").append(((Behavior) p).getName());
            }
        } finally {
            props.getData().endRead();
        }
        // When no name was gathered, a prompt is shown instead.
        d_target.setText(sb.length() == 0 ? Intl.intl("(select a behavior)") : sb.toString());
    }
}
