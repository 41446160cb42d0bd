/*
 * Saves the model view's main panel as a PNG file: run asks for a file and adds the extension, and
 * write paints the panel into an offscreen image and encodes it.
 */
package merlin.actions;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileNameExtensionFilter;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;

/** File > Screenshot: saves what the model view shows as a PNG image. */
public class Screenshot extends AMerlinOp {
	public static final UIHook UI_HOOK = new UIHook(new Screenshot(),
			Intl.intl("Save &Screenshot...,-,Save an image of the model view"), UIHook.AWT);

	@Override
	public void run(MerlinApp app, MerlinData data) {
		JFileChooser fc = new JFileChooser();
		fc.setFileFilter(new FileNameExtensionFilter(Intl.intl("PNG Image"), "png"));
		if (fc.showSaveDialog(app.getActiveFrame()) != JFileChooser.APPROVE_OPTION) {
			return;
		}
		File f = fc.getSelectedFile();
		// The check ignores case, so "plan.PNG" is kept while "plan" becomes "plan.png".
		if (!f.getName().toLowerCase().endsWith(".png")) {
			f = new File(f.getPath() + ".png");
		}
		try {
			write(app.getModelView().getMainPanel(), f);
		} catch (IOException e) {
			JOptionPane.showMessageDialog(app.getActiveFrame(), e.getMessage(), Intl.intl("Screenshot"),
					JOptionPane.ERROR_MESSAGE);
		}
	}

	/** Paints c into an image and writes it as PNG. */
	public static void write(JComponent c, File f) throws IOException {
		// Each size is at least 1 because BufferedImage rejects a zero width or height, as a panel
		// not yet laid out would have.
		BufferedImage img = new BufferedImage(Math.max(1, c.getWidth()), Math.max(1, c.getHeight()),
				BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics2D g = img.createGraphics();
		c.paint(g);
		// The graphics context is released before encoding, once painting is done.
		g.dispose();
		ImageIO.write(img, "png", f);
	}
}
