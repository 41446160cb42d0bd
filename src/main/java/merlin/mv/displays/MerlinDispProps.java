/*
 * Holds the model view's display options: the room colouring mode, plus bit masks for door and
 * stair decorations. Setters change only the fields, and update does nothing.
 */
package merlin.mv.displays;

import merlin.Intl;
import merlin.data.MerlinData;
import thunderheadeng.util.Events;

/**
 * The display options of the model view: how rooms are coloured and which door/stair
 * decorations are drawn.
 */
public class MerlinDispProps {
    public enum ColorBy {
        SET_COLOR(0, Intl.intl("Default"), Intl.intl("Color rooms with their own colors")),
        FLOOR(1, Intl.intl("By Floor"), Intl.intl("Color rooms by the floor they are on")),
        SPEED_MODIFIER(2, Intl.intl("By Speed Modifier"), Intl.intl("Color rooms by their speed modifier"));

        /**
         * prefId is fixed per constant. Here it equals the ordinal (0, 1, 2).
         */
        public final int prefId;
        public final String desc;
        public final String longDesc;

        ColorBy(int prefId, String desc, String longDesc) {
            this.prefId = prefId;
            this.desc = desc;
            this.longDesc = longDesc;
        }
    }

    /** Door draw option: show the direction of one-way doors. */
    public static final int DOOR_ONEWAY = 1;
    /** Stair draw option: show the direction arrow of stairs and ramps. */
    public static final int STAIR_DIRECTION = 2;

    private final MerlinData d_data;
    private ColorBy d_colorBy = ColorBy.SET_COLOR;
    /**
     * Both masks start with their single shown option switched on. The door and stair masks are
     * independent of each other.
     */
    private int d_doorOptions = DOOR_ONEWAY;
    private int d_stairOptions = STAIR_DIRECTION;

    public MerlinDispProps(MerlinData data) {
        d_data = data;
    }

    public MerlinData getData() {
        return d_data;
    }

    public void update(Events events) {
    }

    public ColorBy getColorBy() {
        return d_colorBy;
    }

    public void setColorBy(ColorBy colorBy) {
        d_colorBy = colorBy;
    }

    public void setDoorDrawOptions(int options, boolean on) {
        // Sets or clears the given bits and leaves the others alone. For example, options=1 and
        // on=false with a mask of 1 give 1 & ~1 = 0.
        d_doorOptions = on ? d_doorOptions | options : d_doorOptions & ~options;
    }

    public boolean getDoorDrawOption(int option) {
        // True if any of the given bits is set, not only when all of them are.
        return (d_doorOptions & option) != 0;
    }

    public void setStairDrawOptions(int options, boolean on) {
        d_stairOptions = on ? d_stairOptions | options : d_stairOptions & ~options;
    }

    public boolean getStairDrawOption(int option) {
        return (d_stairOptions & option) != 0;
    }
}
