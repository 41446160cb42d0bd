/*
 * Binds a wait-until action builder to a WaitUntilSrcPnl. Each change in the editor is committed
 * to the builder as its time source.
 */
package merlin.mv.gui.behaviors;

import merlin.Intl;
import merlin.builders.WaitUntilActionBuilder;
import merlin.gui.APropEditPanel;

/** The time source of a Wait Until action. */
class WaitUntilPnl extends APropEditPanel<WaitUntilActionBuilder> {
    private final WaitUntilSrcPnl d_src = new WaitUntilSrcPnl(Intl.intl("Wait Until Time:"));

    WaitUntilPnl() {
        add(new javax.swing.JLabel(Intl.intl("Wait Until Time:")));
        add(d_src);
        d_src.addValueListener(v -> commit());
    }

    @Override
    public void commit() {
        if (getProps() != null)
            getProps().setSource(d_src.getValue());
    }

    @Override
    protected void updateFromProps(WaitUntilActionBuilder props) {
        // A builder with no source yet gets the editor's current value, 60 s by default, so it has
        // a source once it has been shown.
        if (props.getSource() == null)
            commit();
        else
            d_src.setValue(props.getSource());
    }
}
