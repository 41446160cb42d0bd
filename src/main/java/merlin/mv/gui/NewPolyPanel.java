/*
 * Shows a hint for drawing a polygon corner by corner, followed by a second label that
 * updateFromProps empties each time the tool's values are shown.
 */
package merlin.mv.gui;

import javax.swing.JLabel;
import merlin.Intl;
import merlin.builders.PlanarGeomBuilder;
import merlin.data.MerlinData;
import merlin.gui.APropEditPanel;

/** The polygon tool's panel. */
public class NewPolyPanel extends APropEditPanel<PlanarGeomBuilder> {
    private final JLabel d_count = new JLabel();

    public NewPolyPanel(MerlinData data, int columns) {
        add(new JLabel(Intl.intl("Click the corners; click the first one again or double click to finish.")));
        add(d_count);
    }

    @Override
    protected void updateFromProps(PlanarGeomBuilder props) {
        d_count.setText("");
    }
}
