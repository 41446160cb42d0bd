package merlin.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.GrayFilter;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.MerlinPrefs;
import merlin.data.MerlinData;
import merlin.data.material.Material;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiFileChooser;
import thunderheadeng.image.IImage;
import thunderheadeng.scene3d.geom.MatChannel;
import thunderheadeng.scene3d.geom.Texture;
import thunderheadeng.util.TypedProp;

/**
 * The program's Swing helpers: its icons (classpath folder merlin/icons), file choosers that remember their
 * folder in a preference, mutually exclusive menu and tool bar items, and material icons.
 */
public class guiUtil extends thunderheadeng.gui.guiUtil {

	public static Icon loadMerlinIcon(String name) {
		return loadIcon("merlin/icons/" + name);
	}

	/** The icon, at size x size pixels. */
	public static Icon loadMerlinIcon(String name, int size) {
		Icon icon = loadMerlinIcon(name);
		if (!(icon instanceof ImageIcon) || (icon.getIconWidth() == size && icon.getIconHeight() == size))
			return icon;
		return new ImageIcon(((ImageIcon) icon).getImage().getScaledInstance(size, size, Image.SCALE_SMOOTH));
	}

	/** Adds toggle buttons for the actions, only one of which is selected at a time. */
	public static void addMEToolbarItems(JToolBar bar, Action... actions) {
		ButtonGroup g = new ButtonGroup();
		for (Action a : actions) {
			AbstractButton b = createToolbarToggleButton(a);
			g.add(b);
			bar.add(b);
		}
	}

	/** Adds radio items for the actions, only one of which is selected at a time. */
	public static void addMEMenuItems(JMenu menu, Action... actions) {
		ButtonGroup g = new ButtonGroup();
		for (Action a : actions) {
			JRadioButtonMenuItem item = new JRadioButtonMenuItem(a);
			g.add(item);
			menu.add(item);
		}
	}

	public static void addMEMenuItems(JMenu menu, List<? extends Action> actions) {
		addMEMenuItems(menu, actions.toArray(new Action[0]));
	}

	/** Adds a check item bound to the action's selected state. */
	public static void addSelectableMenuItem(JMenu menu, Action action) {
		menu.add(new javax.swing.JCheckBoxMenuItem(action));
	}

	/** A tool bar toggle button bound to the action's selected state, showing its icon only. */
	public static AbstractButton createToolbarToggleButton(Action action) {
		JToggleButton b = new JToggleButton(action);
		if (b.getIcon() != null)
			b.setHideActionText(true);
		b.setFocusable(false);
		return b;
	}

	/** A combo box of two values shown by their labels. */
	public static <T> guiComboBox<T> newCombo(T v1, String l1, T v2, String l2) {
		guiComboBox<T> cb = new guiComboBox<>(Arrays.asList(v1, v2));
		cb.setRenderer(new javax.swing.DefaultListCellRenderer() {
			@Override
			public Component getListCellRendererComponent(javax.swing.JList<?> l, Object v, int i, boolean s, boolean f) {
				return super.getListCellRendererComponent(l, v == null ? "" : v.equals(v1) ? l1 : l2, i, s, f);
			}
		});
		return cb;
	}

	/** A chooser opened in the folder kept in the preference (or the given file's); approving stores the folder back. */
	public static guiFileChooser getChooser(TypedProp<String> dirPref, Optional<?> init, FileFilter... filters) {
		guiFileChooser fc = new guiFileChooser();
		String dir = MerlinPrefs.get(dirPref);
		if (init.isPresent())
			fc.setCurrentDirectory(new File(init.get().toString()), true);
		else if (dir != null && !dir.isEmpty())
			fc.setCurrentDirectory(new File(dir), false);
		for (FileFilter f : filters)
			fc.addChoosableFileFilter(f);
		if (filters.length > 0)
			fc.setFileFilter(filters[0]);
		fc.addActionListener(e -> {
			if (JFileChooser.APPROVE_SELECTION.equals(e.getActionCommand()) && fc.getSelectedFile() != null) {
				File f = fc.getSelectedFile();
				MerlinPrefs.set(dirPref, (f.isDirectory() ? f : f.getAbsoluteFile().getParentFile()).getPath());
			}
		});
		return fc;
	}

	public static guiFileChooser getChooser(TypedProp<String> dirPref, Optional<?> init, String ext, String desc) {
		return getChooser(dirPref, init, new FileNameExtensionFilter(desc + " (*." + ext.toLowerCase() + ")", ext, ext.toLowerCase()));
	}

	/** Asks for a file to save, proposing the name; adds the extension and asks before overwriting. Null if cancelled. */
	public static File getSaveFile(MerlinApp app, MerlinData data, TypedProp<String> dirPref, String name, String ext, String desc) {
		guiFileChooser fc = getChooser(dirPref, Optional.empty(), ext, desc);
		if (name != null)
			fc.setSelectedFile(new File(fc.getCurrentDirectory(), new File(name).getName()));
		while (fc.showSaveDialog(app == null ? null : app.getActiveFrame()) == JFileChooser.APPROVE_OPTION) {
			File f = fc.getSelectedFile();
			if (!f.getName().toLowerCase().endsWith("." + ext.toLowerCase()))
				f = new File(f.getPath() + "." + ext);
			if (!f.exists() || JOptionPane.showConfirmDialog(fc, String.format(Intl.intl("%s already exists. Replace it?"), f.getName()),
					Intl.intl("Confirm Save"), JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
				return f;
		}
		return null;
	}

	/** The pixels of an image, or null if it cannot be read. */
	public static BufferedImage getBufferedImage(IImage img) {
		return img == null ? null : img.getBufferedImage();
	}

	/** Icons of a material (its texture scaled, else its color), one per filter. */
	public static Icon[] getIcons(Material m, int w, int h, int flags, ImageFilter[] filters) {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		Texture t = m == null ? null : m.getAttributes().getTexture(MatChannel.DIFFUSE);
		BufferedImage tex = t == null ? null : getBufferedImage(t.image);
		if (tex != null) {
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			g.drawImage(tex, 0, 0, w, h, null);
		} else {
			Color c = m == null ? null : m.getAttributes().getColor(MatChannel.DIFFUSE);
			g.setColor(c == null ? Color.WHITE : new Color(c.getRGB()));
			g.fillRect(0, 0, w, h);
		}
		g.setColor(Color.DARK_GRAY);
		g.drawRect(0, 0, w - 1, h - 1);
		g.dispose();
		Icon[] icons = new Icon[filters.length];
		for (int i = 0; i < filters.length; i++)
			icons[i] = new ImageIcon(filters[i] == ImageFilter.DISABLED ? GrayFilter.createDisabledImage(img) : img);
		return icons;
	}

	/** Makes the button show the material's icon, with its name as tooltip. */
	public static void initButton(AbstractButton b, Material m, int w, int h) {
		Icon[] icons = getIcons(m, w, h, 0, new ImageFilter[] { ImageFilter.NORMAL, ImageFilter.DISABLED });
		b.setIcon(icons[0]);
		b.setDisabledIcon(icons[1]);
		b.setToolTipText(m == null ? null : m.getName());
	}
}
