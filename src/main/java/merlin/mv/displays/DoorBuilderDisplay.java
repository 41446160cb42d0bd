package merlin.mv.displays;

import java.awt.Color;
import merlin.builders.DoorBuilder;
import merlin.mv.ModelView;

/** The door tool's display (the door is made on the click; nothing is shown before). */
public class DoorBuilderDisplay implements IPropsDisplay<DoorBuilder> {
    private final ModelView d_view;
    private final PointsDisplay d_display = new PointsDisplay(Color.MAGENTA);

    public DoorBuilderDisplay(ModelView view) {
        d_view = view;
    }

    @Override
    public IMerlinDisplay getDisplay() {
        return d_display;
    }

    @Override
    public void setProps(DoorBuilder props) {
    }
}
