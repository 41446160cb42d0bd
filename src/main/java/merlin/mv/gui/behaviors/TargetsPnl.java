/*
 * Keeps a label in step with a go-to action builder by observing it: each time the builder
 * notifies its observers, show re-renders its waypoint or its targets. updateFromProps moves the
 * single observer from the builder shown before to the new one. A builder that is no longer shown
 * therefore stops updating this panel.
 */
package merlin.mv.gui.behaviors;

import java.util.Observer;
import javax.swing.JLabel;
import merlin.Intl;
import merlin.builders.GotoActionBuilder;
import merlin.data.INamed;
import merlin.gui.APropEditPanel;

/** Shows what the user has clicked for a "go to" action (the waypoint or the chosen targets). */
class TargetsPnl extends APropEditPanel<GotoActionBuilder> {
    private final JLabel d_targets = new JLabel();
    private final Observer d_obs = (o, arg) -> show((GotoActionBuilder) o);
    private GotoActionBuilder d_observed;

    TargetsPnl(String hint) {
        add(new JLabel(hint));
        add(d_targets);
    }

    @Override
    protected void updateFromProps(GotoActionBuilder props) {
        if (d_observed != null)
            d_observed.deleteObserver(d_obs);
        d_observed = props;
        props.addObserver(d_obs);
        show(props);
    }

    private void show(GotoActionBuilder b) {
        if (b.getType() == GotoActionBuilder.Type.WAYPOINT) {
            // A waypoint is printed to two decimals, for example (1.50, 2.00, 0.00). An unset
            // point leaves the label empty.
            d_targets.setText(b.getPoint() == null ? "" : String.format("(%.2f, %.2f, %.2f)", b.getPoint().x, b.getPoint().y, b.getPoint().z));
            return;
        }
        StringBuilder sb = new StringBuilder();
        for (Object o : b.getTargets())
            sb.append(sb.length() > 0 ? ", " : "").append(o instanceof INamed ? ((INamed) o).getName() : String.valueOf(o));
        // Named targets show their names and any other target shows String.valueOf; an empty list
        // shows "(none)".
        d_targets.setText(sb.length() == 0 ? Intl.intl("(none)") : sb.toString());
    }
}
