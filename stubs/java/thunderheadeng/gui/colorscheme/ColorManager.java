/* Stand-in for the maker's colour-scheme manager (thunderheadeng.gui.colorscheme): named colors with
 * defaults, kept in the preferences as "Color.<key>" = RGBA hex, with change listeners. */
package thunderheadeng.gui.colorscheme;

import java.awt.Color;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import thunderheadeng.util.TeciProps;

public class ColorManager {
	private final Map<String, Color> d_defaults = new LinkedHashMap<>();
	private final Map<String, String> d_names = new LinkedHashMap<>();
	private final Map<String, Color> d_colors = new LinkedHashMap<>();
	private final List<ColorChangedListener> d_listeners = new ArrayList<>();

	/** Declares a color with its display name and default. */
	protected void define(String key, String name, Color def) {
		d_defaults.put(key, def);
		d_names.put(key, name);
		d_colors.put(key, def);
	}

	public List<String> getKeys() {
		return new ArrayList<>(d_defaults.keySet());
	}

	public String getName(String key) {
		return d_names.get(key);
	}

	public Color getColor(String key) {
		return d_colors.get(key);
	}

	public void setColor(String key, Color c) {
		d_colors.put(key, c);
		fire(key);
	}

	public void resetDefaults() {
		d_colors.putAll(d_defaults);
		fire(null);
	}

	public void addColorChangedListener(ColorChangedListener l) {
		d_listeners.add(l);
	}

	public void removeColorChangedListener(ColorChangedListener l) {
		d_listeners.remove(l);
	}

	protected void fire(String key) {
		ColorChangedEvent e = new ColorChangedEvent(this, key);
		for (ColorChangedListener l : new ArrayList<>(d_listeners))
			l.colorChanged(e);
	}

	public void load(TeciProps props) {
		for (String k : d_defaults.keySet()) {
			String v = props.getProperty("Color." + k);
			if (v != null) {
				try {
					d_colors.put(k, new Color((int) Long.parseLong(v, 16), true));
				} catch (NumberFormatException e) {
					d_colors.put(k, d_defaults.get(k));
				}
			}
		}
		fire(null);
	}

	public void store(TeciProps props) {
		for (Map.Entry<String, Color> e : d_colors.entrySet())
			props.setProperty("Color." + e.getKey(), Integer.toHexString(e.getValue().getRGB()));
	}
}
