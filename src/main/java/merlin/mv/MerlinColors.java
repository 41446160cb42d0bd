/*
 * Registers the model view's colours with the colour manager. Each entry gives a key, a translated
 * label and a default colour.
 */
package merlin.mv;

import java.awt.Color;
import merlin.Intl;
import thunderheadeng.gui.colorscheme.ColorManager;

/** The model view's colour scheme (background, axes, origin, snap grid), kept in the preferences. */
public class MerlinColors extends ColorManager {
    /**
     * Each constant is the key passed to define for one colour, so code that reads a colour must
     * use the same string. The background has two keys, one for the top and one for the bottom.
     */
    public static final String BACKGROUND_COLOR = "MV.background";
    public static final String BACKGROUND_COLOR2 = "MV.background2";
    public static final String AXIS_COLOR = "MV.axis";
    public static final String AXIS_BOX_COLOR = "MV.axisBox";
    public static final String AXIS_TEXT_COLOR = "MV.axisText";
    public static final String ORIGIN2D_COLOR = "MV.origin2d";
    public static final String SNAP_TO_GRID_COLOR = "MV.snapGrid";
    public static final String SNAP_TO_POINTS_COLOR = "MV.snapPoints";

    public MerlinColors() {
        // Order of definition follows the order the entries are defined in; the defaults are the
        // values used until a colour is set.
        define(BACKGROUND_COLOR, Intl.intl("Background (Top)"), new Color(0x20, 0x20, 0x30));
        define(BACKGROUND_COLOR2, Intl.intl("Background (Bottom)"), new Color(0x60, 0x60, 0x78));
        define(AXIS_COLOR, Intl.intl("Axes"), Color.WHITE);
        define(AXIS_BOX_COLOR, Intl.intl("Axes Box"), Color.GRAY);
        define(AXIS_TEXT_COLOR, Intl.intl("Axes Text"), Color.WHITE);
        define(ORIGIN2D_COLOR, Intl.intl("Origin (2D)"), Color.RED);
        define(SNAP_TO_GRID_COLOR, Intl.intl("Snap Grid"), new Color(0x80, 0x80, 0x80));
        define(SNAP_TO_POINTS_COLOR, Intl.intl("Snap Grid Points"), new Color(0xC0, 0xC0, 0xC0));
    }
}
