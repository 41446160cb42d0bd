/*
 * Edits a wait-until time source as seconds in a spinner that defaults to 60, and implements
 * IValEditor so that generic value forms can host it. Each spinner change builds a new
 * SimpleWaitUntilSrc holding a constant curve. That source is passed to each registered listener
 * in the order the listeners were added.
 */
package merlin.mv.gui.behaviors;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import merlin.data.egress.scripting.IWaitUntilSrc;
import merlin.gui.value.IValEditor;
import org.jscience.physics.units.SI;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.stat.ConstantCurve;

/** Edits the time occupants wait until (seconds of simulation time). */
public class WaitUntilSrcPnl extends JPanel implements IValEditor<IWaitUntilSrc> {
    /**
     * The panel does not display this label itself; it is used only when add places the panel in a
     * GridBagHelper row.
     */
    private final String d_label;
    private final JSpinner d_time = new JSpinner(new SpinnerNumberModel(60.0, 0.0, 1e9, 1.0));
    private final List<Consumer<? super IWaitUntilSrc>> d_listeners = new ArrayList<>();

    public WaitUntilSrcPnl(String label) {
        d_label = label;
        ((JSpinner.DefaultEditor) d_time.getEditor()).getTextField().setColumns(6);
        add(d_time);
        add(new javax.swing.JLabel("s"));
        d_time.addChangeListener(e -> {
            IWaitUntilSrc v = getValue();
            for (Consumer<? super IWaitUntilSrc> l : d_listeners)
                l.accept(v);
        });
    }

    @Override
    public JComponent getComponent() {
        return this;
    }

    @Override
    public Class<? extends IWaitUntilSrc> getType() {
        return IWaitUntilSrc.class;
    }

    @Override
    public IWaitUntilSrc getValue() {
        return new IWaitUntilSrc.SimpleWaitUntilSrc(new ConstantCurve(new UnitDouble(((Number) d_time.getValue()).doubleValue(), SI.SECOND)));
    }

    /**
     * Only SimpleWaitUntilSrc values are shown. Any other source, or null, leaves the spinner as
     * it is. A changed value fires the listeners as if the user had edited it.
     */
    @Override
    public void setValue(IWaitUntilSrc value) {
        if (value instanceof IWaitUntilSrc.SimpleWaitUntilSrc)
            d_time.setValue(((IWaitUntilSrc.SimpleWaitUntilSrc) value).d_waitTime.getMax().getValue(SI.SECOND));
    }

    @Override
    public void add(GridBagHelper helper) {
        helper.addRow(d_label, this);
    }

    @Override
    public void addValueListener(Consumer<? super IWaitUntilSrc> listener) {
        d_listeners.add(listener);
    }
}
