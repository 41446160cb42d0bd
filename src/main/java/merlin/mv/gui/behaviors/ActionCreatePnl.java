package merlin.mv.gui.behaviors;

import javax.swing.JButton;
import merlin.Intl;
import merlin.builders.ABehaviorActionBuilder;
import merlin.gui.APropEditPanel;

/** The last section of a behavior tool's panel: the button that adds the action. */
public class ActionCreatePnl<T extends ABehaviorActionBuilder> extends APropEditPanel<T> {
    public ActionCreatePnl() {
        JButton create = new JButton(Intl.intl("Create"));
        create.addActionListener(e -> {
            if (getProps() != null) {
                // the panels' sections commit their values first
                java.awt.Container p = getParent();
                if (p instanceof APropEditPanel)
                    ((APropEditPanel<?>) p).commit();
                getProps().createAction();
            }
        });
        add(create);
    }
}
