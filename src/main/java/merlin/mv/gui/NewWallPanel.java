/*
 * Shows a hint and a wall thickness field for a builder typed only as PlanarGeomBuilder. The
 * thickness getter and setter cast the builder to WallSubBuilder.
 */
package merlin.mv.gui;

import javax.swing.JLabel;
import merlin.Intl;
import merlin.builders.PlanarGeomBuilder;
import merlin.builders.WallSubBuilder;
import merlin.data.MerlinData;
import merlin.gui.APropEditPanel;

/** The thick wall tool's panel: the wall thickness. */
public class NewWallPanel extends APropEditPanel<PlanarGeomBuilder> {
    private final Fields.Num d_thickness;

    public NewWallPanel(MerlinData data) {
        add(new JLabel(Intl.intl("Click the two ends of the wall.")));
        d_thickness = new Fields.Num(Intl.intl("Thickness (m):"), 0.01, 100, 0.05,
                () -> ((WallSubBuilder) getProps()).getThickness(), v -> ((WallSubBuilder) getProps()).setThickness(v));
        add(d_thickness);
    }

    @Override
    protected void updateFromProps(PlanarGeomBuilder props) {
        // When the current builder is not a WallSubBuilder, the field is hidden and not refreshed,
        // because the getter's cast would throw ClassCastException.
        d_thickness.setVisible(props instanceof WallSubBuilder);
        if (props instanceof WallSubBuilder)
            d_thickness.refresh();
    }
}
