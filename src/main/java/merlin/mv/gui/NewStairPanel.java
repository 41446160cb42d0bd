package merlin.mv.gui;

import merlin.builders.CorridorBuilder;

/** The panel of a stair tool: the same fields as a ramp tool's (width, and for one point, length and rise). */
public class NewStairPanel extends NewRampPanel {

    public NewStairPanel(CorridorBuilder.Mode mode) {
        super(mode);
    }
}
