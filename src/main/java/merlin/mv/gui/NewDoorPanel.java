/*
 * Shows a hint and a door width field bound to the tool's width, limited to 0.1 to 100 m in 0.1
 * steps. The field is refreshed from the tool each time its values are shown.
 */
package merlin.mv.gui;

import javax.swing.JLabel;
import merlin.Intl;
import merlin.builders.DoorBuilder;
import merlin.gui.APropEditPanel;

/** The door tool's panel: the door width. */
public class NewDoorPanel extends APropEditPanel<DoorBuilder> {
    private final Fields.Num d_width;

    public NewDoorPanel() {
        add(new JLabel(Intl.intl("Click a room edge.")));
        d_width = new Fields.Num(Intl.intl("Width (m):"), 0.1, 100, 0.1, () -> getProps().getWidth(), v -> getProps().setWidth(v));
        add(d_width);
    }

    @Override
    protected void updateFromProps(DoorBuilder props) {
        d_width.refresh();
    }
}
