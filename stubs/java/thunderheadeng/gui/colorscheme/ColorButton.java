/* Stand-in for the maker's thunderheadeng.gui.colorscheme.ColorButton: a button showing a color swatch; a
 * click opens a color chooser, and a new color marks it modified and is told to its observers. */
package thunderheadeng.gui.colorscheme;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JColorChooser;

import thunderheadeng.gui.Modifiable;
import thunderheadeng.gui.guiPanel;

public class ColorButton extends JButton implements Modifiable {
	private final Observable d_obs = new Observable() {
		@Override
		public void notifyObservers(Object arg) {
			setChanged();
			super.notifyObservers(arg);
		}
	};
	private Color d_color = Color.WHITE;
	private boolean d_modified = false;

	/** @param style kept for callers; the swatch is always drawn the same way */
	public ColorButton(int style) {
		setIcon(new Icon() {
			public void paintIcon(Component c, Graphics g, int x, int y) {
				if (d_color == null) {
					g.setColor(Color.GRAY);
					g.drawLine(x, y + 11, x + 27, y);
				} else {
					g.setColor(d_color);
					g.fillRect(x, y, 28, 12);
				}
				g.setColor(Color.BLACK);
				g.drawRect(x, y, 27, 11);
			}

			public int getIconWidth() {
				return 28;
			}

			public int getIconHeight() {
				return 12;
			}
		});
		addActionListener(e -> {
			Color c = JColorChooser.showDialog(this, "Choose Color", d_color);
			if (c != null) {
				d_color = c;
				d_modified = true;
				repaint();
				guiPanel.fireModified(this);
				d_obs.notifyObservers(c);
			}
		});
	}

	public Color getColor() {
		return d_color;
	}

	public void setColor(Color c) {
		d_color = c;
		repaint();
	}

	public void addObserver(Observer o) {
		d_obs.addObserver(o);
	}

	public void deleteObserver(Observer o) {
		d_obs.deleteObserver(o);
	}

	public boolean isModified() {
		return d_modified;
	}

	public void setModified(boolean modified) {
		d_modified = modified;
	}
}
