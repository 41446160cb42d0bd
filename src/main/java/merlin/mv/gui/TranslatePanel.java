/*
 * Edits a move tool's offset vector, whether it moves or copies, and how many copies it makes.
 * Apply runs the tool on the model. Each offset field writes one component through set.
 * updateFromProps pushes every value from the tool back into the three fields, the checkbox and
 * the copy count.
 */
package merlin.mv.gui;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.vecmath.Vector3d;
import merlin.Intl;
import merlin.data.MerlinData;
import merlin.gui.APropEditPanel;
import merlin.manip.TranslateManip;

/** The move tool's panel: the offset (also set by two clicks), move or copy and the number of copies, and Apply. */
public class TranslatePanel extends APropEditPanel<TranslateManip> {
    private final Fields.Num d_x, d_y, d_z, d_copies;
    private final JCheckBox d_copy = new JCheckBox(Intl.intl("Copy"));

    public TranslatePanel(MerlinData data) {
        add(new JLabel(Intl.intl("Click two points, or enter the offset:")));
        d_x = new Fields.Num("X:", -1e6, 1e6, 0.1, () -> getProps().getOffset().x, v -> set(0, v));
        d_y = new Fields.Num("Y:", -1e6, 1e6, 0.1, () -> getProps().getOffset().y, v -> set(1, v));
        d_z = new Fields.Num("Z:", -1e6, 1e6, 0.1, () -> getProps().getOffset().z, v -> set(2, v));
        add(d_x);
        add(d_y);
        add(d_z);
        d_copy.addActionListener(e -> getProps().setCopy(d_copy.isSelected()));
        add(d_copy);
        // Copies run from 1 to 1000. The spinner's double is truncated to an int, so 3.0 becomes
        // 3.
        d_copies = new Fields.Num(Intl.intl("Copies:"), 1, 1000, 1, () -> getProps().getCopyCount(), v -> getProps().setCopyCount((int) v));
        add(d_copies);
        JButton apply = new JButton(Intl.intl("Apply"));
        apply.addActionListener(e -> getProps().apply(data));
        add(apply);
    }

    /**
     * i selects the component: 0 for x, 1 for y, and any other value for z. The vector is passed
     * back through setOffset so that the change goes through the tool's setter.
     */
    private void set(int i, double v) {
        Vector3d o = getProps().getOffset();
        if (i == 0) o.x = v; else if (i == 1) o.y = v; else o.z = v;
        getProps().setOffset(o);
    }

    @Override
    protected void updateFromProps(TranslateManip props) {
        d_x.refresh();
        d_y.refresh();
        d_z.refresh();
        d_copy.setSelected(props.isCopy());
        d_copies.refresh();
    }
}
