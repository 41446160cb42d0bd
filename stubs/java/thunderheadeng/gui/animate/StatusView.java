/* Stand-in for the maker's thunderheadeng.gui.animate library: controls and readouts of an animation session. */
package thunderheadeng.gui.animate;

import java.awt.Component;
import javax.swing.JLabel;
import thunderheadeng.animate.IAnimSession;
import thunderheadeng.gui.guiStatusBar;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

/** Shows the time, state, speed and range of an animation session in four panes of a status bar. */
public class StatusView implements IAnimView, IEventObserver {
    /** The status bar and the indices of its four panes (time, state, speed, range). */
    public static class BarInfo {
        public final guiStatusBar bar;
        public final int time, state, speed, range;

        public BarInfo(guiStatusBar bar, int time, int state, int speed, int range) {
            this.bar = bar;
            this.time = time;
            this.state = state;
            this.speed = speed;
            this.range = range;
        }
    }

    private final IAnimSession d_display;
    private final BarInfo d_info;

    public StatusView(IAnimSession control, IAnimSession display, BarInfo info) {
        d_display = display;
        d_info = info;
    }

    @Override
    public void connect() {
        d_display.getEvents().addObserver(this);
        refresh();
    }

    @Override
    public void disconnect() {
        d_display.getEvents().removeObserver(this);
    }

    @Override
    public Component getViewUI() {
        return d_info.bar;
    }

    @Override
    public void update(Events events) {
        refresh();
    }

    private void setText(int pane, String text) {
        Component c = d_info.bar.getPane(pane);
        if (c instanceof JLabel)
            ((JLabel) c).setText(text);
    }

    private void refresh() {
        setText(d_info.time, String.format("t = %.1f s", d_display.get(IAnimSession.TIME)));
        setText(d_info.state, String.valueOf(d_display.get(IAnimSession.STATE)));
        setText(d_info.speed, String.format("%.2g X", d_display.get(IAnimSession.SPEED)));
        double[] r = d_display.get(IAnimSession.TIME_RANGE);
        setText(d_info.range, r == null ? "" : String.format("%.1f - %.1f s", r[0], r[1]));
    }
}
