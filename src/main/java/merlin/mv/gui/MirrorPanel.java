/*
 * Gives the mirror tool one instruction label asking for two points on the mirror line, with no
 * editable fields.
 */
package merlin.mv.gui;

import javax.swing.JLabel;
import merlin.Intl;
import merlin.data.MerlinData;
import merlin.gui.APropEditPanel;
import merlin.manip.MirrorManip;

/** The mirror tool's panel. */
public class MirrorPanel extends APropEditPanel<MirrorManip> {
    public MirrorPanel(MerlinData data) {
        add(new JLabel(Intl.intl("Click two points on the mirror line.")));
    }
}
