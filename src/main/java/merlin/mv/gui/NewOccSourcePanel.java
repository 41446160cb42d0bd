/*
 * Shows only a hint asking for two opposite corners of the occupant source; it has no editable
 * fields and reads nothing from the tool.
 */
package merlin.mv.gui;

import javax.swing.JLabel;
import merlin.Intl;
import merlin.builders.PlanarGeomBuilder;
import merlin.data.MerlinData;
import merlin.gui.APropEditPanel;

/** The panel of a rectangle tool. */
public class NewOccSourcePanel extends APropEditPanel<PlanarGeomBuilder> {
    public NewOccSourcePanel(MerlinData data) {
        add(new JLabel(Intl.intl("Click two opposite corners of the occupant source.")));
    }
}
