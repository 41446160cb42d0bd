/*
 * Builds the fields for a corridor-type tool from its mode. The width field is always added, while
 * length and rise are added only in ONE_POINT mode. All three fields are bound to the tool through
 * getter and setter lambdas and are refreshed together.
 */
package merlin.mv.gui;

import javax.swing.JLabel;
import merlin.Intl;
import merlin.builders.CorridorBuilder;
import merlin.gui.APropEditPanel;

/** The panel of a ramp tool: width, and for one point, length and rise. */
public class NewRampPanel extends APropEditPanel<CorridorBuilder> {
    private final Fields.Num d_width, d_length, d_rise;

    public NewRampPanel(CorridorBuilder.Mode mode) {
        boolean one = mode == CorridorBuilder.Mode.ONE_POINT;
        add(new JLabel(one ? Intl.intl("Click a room edge.") : Intl.intl("Click a point on each of two room edges.")));
        d_width = new Fields.Num(Intl.intl("Width (m):"), 0.1, 100, 0.1, () -> getProps().getWidth(), v -> getProps().setWidth(v));
        d_length = new Fields.Num(Intl.intl("Length (m):"), 0.1, 1000, 0.5, () -> getProps().getLength(), v -> getProps().setLength(v));
        // Only the rise accepts negative values, from -1000 to 1000 m, in 0.1 steps.
        d_rise = new Fields.Num(Intl.intl("Rise (m):"), -1000, 1000, 0.1, () -> getProps().getRise(), v -> getProps().setRise(v));
        add(d_width);
        if (one) {
            add(d_length);
            add(d_rise);
        }
    }

    @Override
    protected void updateFromProps(CorridorBuilder props) {
        // All three fields are refreshed even in two-point mode, where length and rise are built
        // but never added to the panel. Refreshing them only sets their spinners.
        d_width.refresh();
        d_length.refresh();
        d_rise.refresh();
    }
}
