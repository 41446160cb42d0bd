package merlin.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Optional;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileNameExtensionFilter;

import merlin.Intl;
import merlin.MerlinPrefs;
import thunderheadeng.gui.ImageBtn;
import thunderheadeng.gui.guiFileChooser;
import thunderheadeng.image.IImage;
import thunderheadeng.image.ImageManager;

/** Lets the user pick a new image file for an ImageBtn that is clicked. */
public class ImageBtnListener implements ActionListener {
	public static final ImageBtnListener INSTANCE = new ImageBtnListener();

	@Override
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() instanceof ImageBtn)
			chooseNewImage((ImageBtn) e.getSource());
	}

	/** Asks for an image file and shows it on the button; false if cancelled or unreadable. */
	public boolean chooseNewImage(ImageBtn btn) {
		guiFileChooser fc = guiUtil.getChooser(MerlinPrefs.OPEN_DIR_PREF, Optional.empty(),
				new FileNameExtensionFilter(Intl.intl("Image Files"), "png", "jpg", "jpeg", "gif", "bmp"));
		if (fc.showOpenDialog(SwingUtilities.getWindowAncestor(btn)) != JFileChooser.APPROVE_OPTION)
			return false;
		try {
			IImage img = ImageManager.getImage(fc.getSelectedFile().getPath(), 3, 0);
			if (img == null)
				return false;
			btn.setImage(img);
			return true;
		} catch (Exception ex) {
			guiUtil.showError(btn, Intl.intl("Error"), Intl.intl("Could not read the image."), ex);
			return false;
		}
	}
}
