/*
 * Gives the floor extraction tool a single instruction label; there are no editable fields to bind
 * to the tool.
 */
package merlin.mv.gui;

import javax.swing.JLabel;
import merlin.Intl;
import merlin.builders.FloorExtractor3D;
import merlin.gui.APropEditPanel;

/** The floor extraction tool's panel. */
public class FloorExtractor3DPanel extends APropEditPanel<FloorExtractor3D> {
    public FloorExtractor3DPanel() {
        add(new JLabel(Intl.intl("Click the floor of the imported geometry.")));
    }
}
