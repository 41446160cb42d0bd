/*
 * Wraps a JSpinner with a label so that a tool panel can bind one number to a getter and a setter
 * on its tool. Each user edit goes straight to the setter through a change listener. refresh()
 * pulls the getter's value back into the spinner.
 */
package merlin.mv.gui;

import java.util.function.DoubleConsumer;
import java.util.function.DoubleSupplier;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/** Small labelled number fields for the tool panels; refresh() shows the current value again. */
class Fields {
    static class Num extends JPanel {
        private final JSpinner d_spin;
        private final DoubleSupplier d_get;
        private boolean d_updating;

        Num(String label, double min, double max, double step, DoubleSupplier get, DoubleConsumer set) {
            d_get = get;
            // The starting value is 0 clamped into [min, max]. For example, min 1 and max 100000
            // give 1, and min -1000 gives 0.
            d_spin = new JSpinner(new SpinnerNumberModel(Math.max(min, Math.min(max, 0.0)), min, max, step));
            ((JSpinner.DefaultEditor) d_spin.getEditor()).getTextField().setColumns(6);
            add(new JLabel(label));
            add(d_spin);
            d_spin.addChangeListener(e -> {
                // refresh() raises this flag while it writes the spinner, so a value read from the
                // tool is not written back to it.
                if (!d_updating)
                    set.accept(((Number) d_spin.getValue()).doubleValue());
            });
        }

        void refresh() {
            d_updating = true;
            try {
                // Only the lower bound is enforced here. For example, a getter returning 0 with a
                // minimum of 0.1 shows 0.1.
                d_spin.setValue(Math.max(((Number) ((SpinnerNumberModel) d_spin.getModel()).getMinimum()).doubleValue(), d_get.getAsDouble()));
            } finally {
                d_updating = false;
            }
        }

        JComponent comp() {
            return this;
        }
    }
}
