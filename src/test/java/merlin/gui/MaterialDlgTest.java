/*
 * Tests the material manager through its buttons, as a user would. openAndImport opens the dialog,
 * presses Import..., selects image files in the file chooser and waits for the chooser to close.
 * The first test imports three images, applies an opacity change, removes the selected material,
 * and then removes unused materials while one is in use by a blockage and another has an unsaved
 * edit. The second cancels the save prompt, both when picking another material and when closing
 * the dialog, and shows that the edit and selection are kept until No is chosen.
 */
package merlin.gui;

import static org.junit.Assert.*;

import java.awt.Container;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.vecmath.Point3d;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import merlin.AppFixture;
import merlin.actions.ManageMaterials;
import merlin.actions.New;
import merlin.builders.NewCompUtil;
import merlin.data.MerlinData;
import merlin.data.egress.geom.EgressBlockage;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.RoomUtil;
import merlin.data.material.Material;
import thunderheadeng.scene3d.geom.IMatAttrs;
import thunderheadeng.scene3d.geom.MatChannel;

/** Model > Manage Materials: import images as materials, edit one, remove one, remove the unused ones. */
public class MaterialDlgTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Set at the start of each test; material reads from it.
	 */
	MerlinData d;

	File png(String name) throws Exception {
		File f = tmp.newFile(name);
		// Each image is an 8 x 8 RGB picture, enough for it to import as a texture.
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", f);
		return f;
	}

	Material material(String name) {
		for (Material m : d.materials.flatten(Material.class))
			if (m.getName().equals(name))
				return m;
		return null;
	}

	static JRadioButton radio(Container c, String text) {
		for (JRadioButton b : Dialogs.all(c, JRadioButton.class))
			if (text.equals(b.getText()))
				return b;
		throw new AssertionError(text);
	}

	/** Opens Model > Manage Materials and imports the images through its Import... button. */
	MaterialDlg openAndImport(File... files) throws Exception {
		ManageMaterials.UI_HOOK.run(null);
		MaterialDlg w = (MaterialDlg) Dialogs.waitFor(x -> x instanceof MaterialDlg);
		Dialogs.press(w, "Import...");
		// Waits for the window holding the file chooser that Import... opens.
		Window cw = Dialogs.waitFor(x -> !Dialogs.all((Container) x, JFileChooser.class).isEmpty());
		Dialogs.onEdt(() -> {
			JFileChooser fc = Dialogs.all(cw, JFileChooser.class).get(0);
			fc.setSelectedFiles(files);
			fc.approveSelection();
			return null;
		});
		Dialogs.gone(cw);
		// Flushes the event queue so the imported materials and the selection are in place before
		// returning.
		Dialogs.onEdt(() -> null);
		return w;
	}

	@Test
	public void importEditRemoveAndRemoveUnused() throws Exception {
		d = AppFixture.app().getData();
		New.reset(d);
		MaterialDlg w = openAndImport(png("brick.png"), png("tile.png"), png("wood.png"));
		List<String> names = new ArrayList<>();
		for (Material m : d.materials.flatten(Material.class))
			names.add(m.getName());
		// The material names come from the file names without extension, in the order given.
		assertEquals(Arrays.asList("brick", "tile", "wood"), names);
		Material brick = material("brick");
		assertNotNull(((IMatAttrs) brick.getAttributes()).getTexture(MatChannel.DIFFUSE));
		assertSame(brick, w.getSelectedEntry());
		assertTrue(radio(w, "Texture Image:").isSelected());

		// edit: half opacity, Apply
		Dialogs.onEdt(() -> {
			((JTextField) Dialogs.after(w, "Opacity:")).setText("50");
			return null;
		});
		Dialogs.press(w, "Apply");
		Dialogs.onEdt(() -> null);
		// An opacity of 50 stores 50% of 255, which is 127.5, as 127 in the opacity colour.
		assertEquals(127, ((IMatAttrs) brick.getAttributes()).getColor(MatChannel.OPACITY).getRed());

		// remove the selected one: the editor shows no material, as a colour
		Dialogs.press(w, "Remove...");
		Dialogs.answer("Are you sure", "Yes");
		// Polls for up to 5 s (100 x 50 ms), since the removal runs on the event thread after the
		// confirmation is answered.
		for (int i = 0; i < 100 && (material("brick") != null || w.getSelectedEntry() != null); i++)
			Thread.sleep(50);
		assertNull(material("brick"));
		Dialogs.onEdt(() -> null);
		assertNull(w.getSelectedEntry());
		assertTrue(Dialogs.onEdt(() -> radio(w, "Color:").isSelected()));

		// wood is in use by a blockage: Remove Unused removes tile only
		d.beginWrite();
		try {
			EgressRoom room = new EgressRoom("Room", RoomUtil.newPolygonModel(new Point3d[] { new Point3d(0, 0, 0), new Point3d(5, 0, 0), new Point3d(5, 5, 0), new Point3d(0, 5, 0) }), 0);
			NewCompUtil.addEgressComps(d, true, Arrays.asList(room));
			EgressBlockage b = new EgressBlockage("B", RoomUtil.newPolygonModel(new Point3d[] { new Point3d(1, 1, 0), new Point3d(2, 1, 0), new Point3d(2, 2, 0), new Point3d(1, 2, 0) }));
			// Using wood as the blockage's texture marks it in use, so Remove Unused keeps it.
			b.setProperty(EgressBlockage.TEXTURE, material("wood"));
			room.addBlockage(b);
		} finally {
			d.endWrite();
		}
		// an unsaved edit of wood stays while tile goes
		Dialogs.onEdt(() -> {
			Dialogs.all(w, JList.class).get(0).setSelectedValue(material("wood"), true);
			((JTextField) Dialogs.after(w, "Opacity:")).setText("40");
			return null;
		});
		Dialogs.press(w, "Remove Unused...");
		// Only tile is unused, so the prompt counts one object.
		Dialogs.answer("Are you sure you want to remove 1 object", "Yes");
		for (int i = 0; i < 100 && material("tile") != null; i++)
			Thread.sleep(50);
		assertNull(material("tile"));
		assertNotNull(material("wood"));
		// The unsaved opacity text for wood survives the removal of another material.
		assertEquals("40", Dialogs.onEdt(() -> ((JTextField) Dialogs.after(w, "Opacity:")).getText()));
		Dialogs.press(w, "Remove Unused...");
		// A second Remove Unused finds nothing to remove and only shows a message.
		Dialogs.answer("All unused materials are stored in the global database", "OK");
		Dialogs.press(w, "OK");
		Dialogs.gone(w);
	}

	/** Cancel on the save prompt, when another material is picked or the dialog is closed, keeps the unsaved edit. */
	@Test
	public void cancellingTheSavePromptKeepsTheEdit() throws Exception {
		d = AppFixture.app().getData();
		New.reset(d);
		MaterialDlg w = openAndImport(png("brick.png"), png("tile.png"));
		Material brick = material("brick"), tile = material("tile");
		Dialogs.onEdt(() -> {
			((JTextField) Dialogs.after(w, "Opacity:")).setText("30");
			return null;
		});
		JList<?> list = Dialogs.all(w, JList.class).get(0);
		// Queued because changing the selection with an unsaved edit brings up a modal prompt.
		SwingUtilities.invokeLater(() -> list.setSelectedValue(tile, true));
		Dialogs.answer("Save changes to", "Cancel");
		SwingUtilities.invokeLater(w::closePressed);
		Dialogs.answer("Save changes to", "Cancel");
		// After both cancels, brick is still selected and its unsaved opacity is kept.
		assertSame(brick, w.getSelectedEntry());
		assertEquals("30", Dialogs.onEdt(() -> ((JTextField) Dialogs.after(w, "Opacity:")).getText()));
		assertTrue(w.isVisible());
		SwingUtilities.invokeLater(w::closePressed);
		// Answering No discards the edit and lets the dialog close.
		Dialogs.answer("Save changes to", "No");
		Dialogs.gone(w);
	}
}
