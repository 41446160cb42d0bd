/*
 * Builds the selection editor's two occupant sections, one combo box for the profile and one for
 * the behavior, and hands them out as a list. Each section links its combo box to an occupant
 * property through a ComboPropConn, which carries the undo label for the change.
 */
package merlin.mv.gui;

import java.util.Arrays;
import java.util.List;
import merlin.Intl;
import merlin.actions.CompElementActions.DefProp;
import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.scripting.Behavior;
import merlin.gui.MerlinComboBox;
import thunderheadeng.gui.GridBagHelper;

/** The selection editor's sections for occupants: their profile and their behavior. */
public class OccEditorPanel {
    /**
     * Generic over the kind of model object listed in the combo box. The prop key is wrapped in a
     * DefProp and passed to the connection together with the undo label, and GridBagHelper lays
     * out the label and box as one row.
     */
    private static class ComboSect<T> extends SelectionEditorPanel.EditorPanel {
        ComboSect(MerlinData data, String label, String undo, Object prop, Class<T> type) {
            MerlinComboBox<T> cb = new MerlinComboBox<>(data, type);
            addConnection(new SelectionEditorPanel.ComboPropConn<T>(undo, new DefProp<>(prop), cb));
            new GridBagHelper(this).addRow(label, cb);
        }
    }

    private final SelectionEditorPanel.EditorPanel d_profileSect;
    private final SelectionEditorPanel.EditorPanel d_behaviorSect;

    public OccEditorPanel(MerlinData data) {
        d_profileSect = new ComboSect<>(data, Intl.intl("Profile:"), Intl.intl("Set Profile"), EgressAgent.PROFILE, OccProfile.class);
        d_behaviorSect = new ComboSect<>(data, Intl.intl("Behavior:"), Intl.intl("Set Behavior"), EgressAgent.BEHAVIOR, Behavior.class);
    }

    public List<SelectionEditorPanel.EditorPanel> getPanels() {
        return Arrays.asList(d_profileSect, d_behaviorSect);
    }
}
