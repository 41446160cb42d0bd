/* Stand-in for the maker's thunderheadeng.gui.ImageBtn: a button showing a thumbnail of an image (or "None");
 * a new image is told to its IObservers. What a click does is up to its ActionListeners. */
package thunderheadeng.gui;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JButton;

import thunderheadeng.image.IImage;
import thunderheadeng.util.IObservable;
import thunderheadeng.util.IObserver;

public class ImageBtn extends JButton implements IObservable {
	private final List<IObserver> d_observers = new ArrayList<>();
	private IImage d_image;

	public ImageBtn() {
		setPreferredSize(new Dimension(72, 72));
		setImage(null);
	}

	public IImage getImage() {
		return d_image;
	}

	public void setImage(IImage image) {
		d_image = image;
		BufferedImage bi = image == null ? null : image.getBufferedImage();
		if (bi != null) {
			setIcon(new ImageIcon(bi.getScaledInstance(64, 64, Image.SCALE_SMOOTH)));
			setText(null);
		} else {
			setIcon(null);
			setText(image == null ? "None" : new File(String.valueOf(image.getFilename())).getName());
		}
		for (IObserver o : new ArrayList<>(d_observers))
			o.update(this, image);
	}

	@Override
	public void addObserver(IObserver o, boolean notifyNow) {
		d_observers.add(o);
		if (notifyNow)
			o.update(this, d_image);
	}

	@Override
	public void removeObserver(IObserver o) {
		d_observers.remove(o);
	}
}
