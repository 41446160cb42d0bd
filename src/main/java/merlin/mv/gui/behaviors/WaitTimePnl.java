/*
 * Edits a wait action's time in seconds with a spinner that defaults to 10. Each change is written
 * to the builder as a constant curve. When the builder is shown, the spinner is set from the
 * maximum of its time curve, in seconds.
 */
package merlin.mv.gui.behaviors;

import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import merlin.Intl;
import merlin.builders.WaitActionBuilder;
import merlin.gui.APropEditPanel;
import org.jscience.physics.units.SI;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.stat.ConstantCurve;

/** The wait time (seconds) of a Wait action. */
class WaitTimePnl extends APropEditPanel<WaitActionBuilder> {
    private final JSpinner d_time = new JSpinner(new SpinnerNumberModel(10.0, 0.0, 1e9, 1.0));

    WaitTimePnl() {
        add(new JLabel(Intl.intl("Wait Time:")));
        add(d_time);
        add(new JLabel("s"));
        d_time.addChangeListener(e -> commit());
    }

    @Override
    public void commit() {
        if (getProps() != null)
            getProps().setTime(new ConstantCurve(new UnitDouble(((Number) d_time.getValue()).doubleValue(), SI.SECOND)));
    }

    @Override
    protected void updateFromProps(WaitActionBuilder props) {
        // When the value differs, setting the spinner fires its change listener, so the value is
        // committed straight back to the builder.
        d_time.setValue(props.getTime().getMax().getValue(SI.SECOND));
    }
}
