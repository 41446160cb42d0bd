/* Stand-in for the maker's thunderheadeng.gui.animate library: controls and readouts of an animation session. */
package thunderheadeng.gui.animate;

import java.awt.BorderLayout;
import java.awt.Component;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JSlider;
import thunderheadeng.animate.IAnimSession;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

/** A play/pause button and a time slider for an animation session. */
public class TimeView implements IAnimView, IEventObserver {
    private static final int STEPS = 1000;
    private final IAnimSession d_control;
    private final IAnimSession d_display;
    private final JPanel d_panel = new JPanel(new BorderLayout());
    private final JButton d_play = new JButton();
    private final JSlider d_slider = new JSlider(0, STEPS, 0);
    private boolean d_updating;

    public TimeView(IAnimSession control, IAnimSession display, int flags) {
        d_control = control;
        d_display = display;
        d_panel.add(d_play, BorderLayout.WEST);
        d_panel.add(d_slider, BorderLayout.CENTER);
        d_play.addActionListener(e -> d_control.set(IAnimSession.STATE,
                d_control.get(IAnimSession.STATE) == IAnimSession.State.PLAYING ? IAnimSession.State.PAUSED : IAnimSession.State.PLAYING));
        d_slider.addChangeListener(e -> {
            double[] r = d_control.get(IAnimSession.TIME_RANGE);
            if (!d_updating && r != null)
                d_control.set(IAnimSession.TIME, r[0] + (r[1] - r[0]) * d_slider.getValue() / STEPS);
        });
        refresh();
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
        return d_panel;
    }

    @Override
    public void update(Events events) {
        refresh();
    }

    private void refresh() {
        d_updating = true;
        try {
            d_play.setText(d_display.get(IAnimSession.STATE) == IAnimSession.State.PLAYING ? "Pause" : "Play");
            double[] r = d_display.get(IAnimSession.TIME_RANGE);
            if (r != null && r[1] > r[0])
                d_slider.setValue((int) Math.round((d_display.get(IAnimSession.TIME) - r[0]) / (r[1] - r[0]) * STEPS));
        } finally {
            d_updating = false;
        }
    }
}
