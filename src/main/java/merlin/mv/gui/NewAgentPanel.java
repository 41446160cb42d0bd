/*
 * Lets the user pick the occupant profile and behavior that an occupant-placing tool gives to the
 * occupants it creates. Both combo boxes are refilled from the model's profile and behavior trees
 * each time the tool's values are shown. A user selection is written straight to the tool. A
 * shared flag mutes the listeners while the boxes are refilled.
 */
package merlin.mv.gui;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import merlin.Intl;
import merlin.builders.AgentDropper;
import merlin.data.MerlinData;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.scripting.Behavior;
import merlin.gui.APropEditPanel;

/** The occupant tool's panel: profile and behavior of new occupants. */
public class NewAgentPanel<T extends AgentDropper> extends APropEditPanel<T> {
    protected final MerlinData d_data;
    private final JComboBox<OccProfile> d_profile = new JComboBox<>();
    private final JComboBox<Behavior> d_behavior = new JComboBox<>();
    /**
     * Set while updateFromProps rebuilds the boxes. removeAllItems and addItem can fire action
     * events, which would otherwise write a passing or null selection into the tool.
     */
    private boolean d_updating;

    public NewAgentPanel(MerlinData data) {
        d_data = data;
        add(new JLabel(Intl.intl("Profile:")));
        add(d_profile);
        add(new JLabel(Intl.intl("Behavior:")));
        add(d_behavior);
        d_profile.addActionListener(e -> {
            if (!d_updating && getProps() != null)
                getProps().setProfile((OccProfile) d_profile.getSelectedItem());
        });
        d_behavior.addActionListener(e -> {
            if (!d_updating && getProps() != null)
                getProps().setBehavior((Behavior) d_behavior.getSelectedItem());
        });
    }

    @Override
    protected void updateFromProps(T props) {
        d_updating = true;
        // The model is read under beginRead. endRead sits in the finally block so that it still
        // runs if flattening throws.
        d_data.beginRead();
        try {
            d_profile.removeAllItems();
            for (OccProfile p : d_data.profiles.flatten(OccProfile.class))
                d_profile.addItem(p);
            d_behavior.removeAllItems();
            for (Behavior b : d_data.behaviors.flatten(Behavior.class))
                d_behavior.addItem(b);
            d_profile.setSelectedItem(props.getProfile());
            d_behavior.setSelectedItem(props.getBehavior());
        } finally {
            d_data.endRead();
            d_updating = false;
        }
    }
}
