/*
 * Adds to the occupant panel a count field from 1 to 100000, bound to the tool's occupant count.
 * The spinner's double is truncated to an int when it is written.
 */
package merlin.mv.gui;

import merlin.Intl;
import merlin.builders.AgentRectDropper;
import merlin.data.MerlinData;

/** The occupants-in-a-rectangle tool's panel: profile, behavior and number of occupants. */
public class NewAgentRectPanel extends NewAgentPanel<AgentRectDropper> {
    private final Fields.Num d_count;

    public NewAgentRectPanel(MerlinData data) {
        super(data);
        d_count = new Fields.Num(Intl.intl("Number:"), 1, 100000, 1, () -> getProps().getCount(), v -> getProps().setCount((int) v));
        add(d_count);
    }

    @Override
    protected void updateFromProps(AgentRectDropper props) {
        // The base class refills the profile and behavior boxes; only the count needs refreshing
        // here.
        super.updateFromProps(props);
        d_count.refresh();
    }
}
