/*
 * Edits a rotate tool's centre and angle, and the button applies the rotation to the model. The
 * centre is edited one coordinate at a time through setCenter. The angle is shown in degrees while
 * the tool keeps it in radians.
 */
package merlin.mv.gui;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.vecmath.Point3d;
import merlin.Intl;
import merlin.data.MerlinData;
import merlin.gui.APropEditPanel;
import merlin.manip.RotateManip;

/** The rotate tool's panel: centre and angle (also set by three clicks) and Apply. */
public class RotatePanel extends APropEditPanel<RotateManip> {
    private final Fields.Num d_x, d_y, d_angle;

    public RotatePanel(MerlinData data) {
        add(new JLabel(Intl.intl("Click centre, from and to, or enter:")));
        d_x = new Fields.Num(Intl.intl("Centre X:"), -1e6, 1e6, 0.1, () -> getProps().getCenter().x, v -> setCenter(v, true));
        d_y = new Fields.Num(Intl.intl("Y:"), -1e6, 1e6, 0.1, () -> getProps().getCenter().y, v -> setCenter(v, false));
        // For example, a tool holding π/2 shows 90, and typing 45 stores about 0.785 radians.
        d_angle = new Fields.Num(Intl.intl("Angle (deg):"), -360, 360, 5, () -> Math.toDegrees(getProps().getAngle()),
                v -> getProps().setAngle(Math.toRadians(v)));
        add(d_x);
        add(d_y);
        add(d_angle);
        JButton apply = new JButton(Intl.intl("Rotate"));
        apply.addActionListener(e -> getProps().apply(data));
        add(apply);
    }

    private void setCenter(double v, boolean x) {
        // Changes one coordinate of the centre, then passes the point back through the tool's
        // setCenter so that the change goes through the tool's setter.
        Point3d c = getProps().getCenter();
        if (x) c.x = v; else c.y = v;
        getProps().setCenter(c);
    }

    @Override
    protected void updateFromProps(RotateManip props) {
        d_x.refresh();
        d_y.refresh();
        d_angle.refresh();
    }
}
