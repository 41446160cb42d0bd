/*
 * Shows two lists: library profiles in d_libModel, and model profiles in d_mdlModel, refreshed
 * from the model under a read lock. Opening reads one serialized List of OccProfile, and creating
 * writes an empty list. Adding to the library replaces same-name entries with parent-free copies
 * and rewrites the file at once. Adding to the model clones, renames and relinks vehicle shapes in
 * one undo step under the write lock. The last library opened or created is stored in the
 * preferences and reopened by the constructor.
 */
package merlin.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.filechooser.FileNameExtensionFilter;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.MerlinPrefs;
import merlin.actions.AddObject;
import merlin.actions.NewObject;
import merlin.actions.Undo;
import merlin.data.MerlinData;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.VehicleShape;
import merlin.io.MerlinOIS;
import merlin.io.MerlinOOS;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiFileChooser;
import thunderheadeng.gui.guiLabel;

/**
 * Model > Edit Profile Libraries: a profile library is a file of profiles (written like a model file). The
 * dialog shows a library beside the model's profiles and copies profiles from one to the other. The last
 * library used is kept in the preferences.
 */
public class LibraryDlg extends guiDialog {
	/**
	 * The extension has no dot; it is appended when a new library's name lacks it.
	 */
	private static final String EXT = "pflib";

	private final MerlinData d_md;
	private final Runnable d_onChange;
	private final guiLabel d_libLabel = new guiLabel();
	private final DefaultListModel<OccProfile> d_libModel = new DefaultListModel<>();
	private final DefaultListModel<OccProfile> d_mdlModel = new DefaultListModel<>();
	private final JList<OccProfile> d_libList = new JList<>(d_libModel);
	private final JList<OccProfile> d_mdlList = new JList<>(d_mdlModel);
	/**
	 * Null until a library is opened or created; while it is null, addToLibrary does nothing.
	 */
	private File d_libFile;

	public LibraryDlg(JFrame owner, MerlinData md) {
		this(owner, md, null);
	}

	public LibraryDlg(JFrame owner, MerlinData md, Runnable onChange) {
		super(owner, Intl.intl("Profile Libraries"), CLOSE);
		d_md = md;
		d_onChange = onChange;
		// One renderer serves both lists and shows each profile's name, or empty text for a null
		// cell.
		javax.swing.ListCellRenderer<Object> ren = new javax.swing.DefaultListCellRenderer() {
			@Override
			public java.awt.Component getListCellRendererComponent(JList<?> l, Object v, int i, boolean s, boolean f) {
				return super.getListCellRendererComponent(l, v == null ? "" : ((OccProfile) v).getName(), i, s, f);
			}
		};
		d_libList.setCellRenderer(ren);
		d_mdlList.setCellRenderer(ren);

		JButton openBtn = new JButton(Intl.intl("Open Library..."));
		openBtn.addActionListener(e -> chooseLibrary(false));
		JButton newBtn = new JButton(Intl.intl("New Library..."));
		newBtn.addActionListener(e -> chooseLibrary(true));
		JButton toModel = new JButton(Intl.intl("Add to Model >>"));
		toModel.addActionListener(e -> addToModel(d_libList.getSelectedValuesList()));
		JButton toLib = new JButton(Intl.intl("<< Add to Library"));
		toLib.addActionListener(e -> addToLibrary(d_mdlList.getSelectedValuesList()));

		JPanel files = new JPanel(new GridLayout(1, 2, 6, 0));
		files.add(openBtn);
		files.add(newBtn);
		JPanel mid = new JPanel(new GridLayout(2, 1, 0, 6));
		mid.add(toModel);
		mid.add(toLib);
		JScrollPane ls = new JScrollPane(d_libList), ms = new JScrollPane(d_mdlList);
		ls.setPreferredSize(new Dimension(200, 250));
		ms.setPreferredSize(new Dimension(200, 250));

		GridBagHelper h = new GridBagHelper(getDialogPane());
		h.addRow(Intl.intl("Library:"), d_libLabel, 1.0, 0);
		h.addRow(files, 0);
		h.addRow(Intl.intl("Library Profiles"), "", Intl.intl("Model Profiles"), 0);
		h.addRow(ls, new double[] { 1, 1 }, mid, ms, new double[] { 1, 1 }, 0);
		getDialogPane().setPreferredSize(new Dimension(600, 380));
		// The middle buttons keep their preferred size and sit centred instead of stretching to
		// fill their cell.
		GridBagConstraints c = ((java.awt.GridBagLayout) getDialogPane().getLayout()).getConstraints(mid);
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.CENTER;
		((java.awt.GridBagLayout) getDialogPane().getLayout()).setConstraints(mid, c);

		// The previous library is reopened only if its file still exists; otherwise the label
		// shows "[none]" and the library list stays empty.
		String last = MerlinPrefs.get(MerlinPrefs.LIB_DLG_LAST_LIB);
		if (last != null && new File(last).exists())
			openLibrary(new File(last));
		else
			d_libLabel.setText(Intl.intl("[none]"));
		// The model list is filled whether or not a library was opened.
		refreshModel();
	}

	/** The profiles of the library (empty if there is none). */
	public List<OccProfile> getLibraryProfiles() {
		// A new list is built on each call, so changing it does not affect the dialog.
		List<OccProfile> ret = new ArrayList<>();
		for (int i = 0; i < d_libModel.size(); i++)
			ret.add(d_libModel.get(i));
		return ret;
	}

	public File getLibraryFile() {
		return d_libFile;
	}

	private void chooseLibrary(boolean create) {
		guiFileChooser fc = guiUtil.getChooser(MerlinPrefs.LIB_DLG_OPEN_DIR_PREF, Optional.empty(),
				new FileNameExtensionFilter(Intl.intl("Profile Libraries") + " (*." + EXT + ")", EXT));
		// Creating uses a save dialog, so the user can type the name of a file that does not exist
		// yet.
		int r = create ? fc.showSaveDialog(this) : fc.showOpenDialog(this);
		if (r != JFileChooser.APPROVE_OPTION)
			return;
		File f = fc.getSelectedFile();
		if (create) {
			// Example: "staff" becomes "staff.pflib". The check is case-sensitive.
			if (!f.getName().endsWith("." + EXT))
				f = new File(f.getPath() + "." + EXT);
			// d_libFile must be set before saveLibrary, which writes to it. The label and the
			// preference change only if that write succeeds.
			d_libFile = f;
			d_libModel.clear();
			if (saveLibrary())
				setLibrary(f);
		} else
			openLibrary(f);
	}

	/** Reads a library file. */
	@SuppressWarnings("unchecked")
	public boolean openLibrary(File f) {
		try (InputStream in = new FileInputStream(f)) {
			// The stream must hold a single List. The generic cast is unchecked, so a
			// non-OccProfile element fails in the loop below with ClassCastException, which is
			// caught.
			List<OccProfile> profs = (List<OccProfile>) new MerlinOIS(in, null).readObject();
			// The list is cleared only after readObject and the List cast have succeeded, so an
			// I/O or format failure leaves the shown library unchanged.
			d_libModel.clear();
			for (OccProfile p : profs)
				d_libModel.addElement(p);
			setLibrary(f);
			return true;
		} catch (IOException | ClassNotFoundException | ClassCastException e) {
			// On failure the user sees the error, and d_libFile, the label and the preference stay
			// as they were.
			guiUtil.showError(this, Intl.intl("Error"), Intl.intl("Could not read the library: ") + f, e);
			return false;
		}
	}

	private void setLibrary(File f) {
		d_libFile = f;
		d_libLabel.setText(f.getPath());
		MerlinPrefs.set(MerlinPrefs.LIB_DLG_LAST_LIB, f.getPath());
	}

	private boolean saveLibrary() {
		try (OutputStream out = new FileOutputStream(d_libFile)) {
			MerlinOOS oos = new MerlinOOS(out);
			// An ArrayList is written, matching the single List that openLibrary reads back.
			oos.writeObject(new ArrayList<>(getLibraryProfiles()));
			// The object stream buffers data, and try-with-resources closes only the file stream,
			// so this flush is what gets the bytes into the file.
			oos.flush();
			return true;
		} catch (IOException e) {
			guiUtil.showError(this, Intl.intl("Error"), Intl.intl("Could not write the library: ") + d_libFile, e);
			return false;
		}
	}

	private void refreshModel() {
		d_mdlModel.clear();
		// The model's profiles are walked under the read lock.
		d_md.beginRead();
		try {
			for (OccProfile p : d_md.profiles.flatten(OccProfile.class))
				d_mdlModel.addElement(p);
		} finally {
			d_md.endRead();
		}
	}

	/** Copies model profiles into the library (replacing ones of the same name) and saves it. */
	public void addToLibrary(List<OccProfile> profs) {
		// Nothing is done without a library file or a selection.
		if (d_libFile == null || profs.isEmpty())
			return;
		// flatCopy reads the model profiles' values, so the read lock is held while copying.
		d_md.beginRead();
		try {
			for (OccProfile p : profs) {
				OccProfile c = flatCopy(p);
				// Decrementing i makes the loop re-check the entry that shifts into slot i. This
				// removes every same-name entry, and the copy goes at the end; for example, [A, B,
				// A] plus a new A gives [B, A].
				for (int i = 0; i < d_libModel.size(); i++)
					if (d_libModel.get(i).getName().equals(c.getName()))
						d_libModel.remove(i--);
				d_libModel.addElement(c);
			}
		} finally {
			d_md.endRead();
		}
		// The whole library file is rewritten after each addition.
		saveLibrary();
	}

	/** Copies library profiles into the model (renamed if the name is taken) as one undo step. */
	public void addToModel(List<OccProfile> profs) {
		// An empty selection returns before taking the lock, so no undo step is made.
		if (profs.isEmpty())
			return;
		d_md.beginWrite();
		try {
			// Undo.begin and Undo.end group all the additions into one step, "Add From Library".
			Undo.begin(Intl.intl("Add From Library"));
			for (OccProfile p : profs) {
				OccProfile c = p.clone();
				// The clone's name comes from NewObject.uniqueName, starting from the library name
				// and checked against the model's profiles.
				c.setName(NewObject.uniqueName(d_md.profiles, p.getName(), null));
				VehicleShape vs = c.getProperty(OccProfile.PROP_VEHICLE_SHAPE);
				// The library's shape object is replaced by the model's shape with the same name,
				// the last one if there are several. If the model has no shape by that name,
				// VehicleShape.NONE is used.
				if (vs != null && vs != VehicleShape.NONE) {
					VehicleShape same = null;
					for (VehicleShape m : d_md.vehicleShapes.flatten(VehicleShape.class))
						if (m.getName().equals(vs.getName()))
							same = m;
					c.setProperty(OccProfile.PROP_VEHICLE_SHAPE, same != null ? same : VehicleShape.NONE);
				}
				// Each clone is appended after the model's existing profiles.
				AddObject.add(d_md, d_md.profiles, d_md.profiles.size(), c);
			}
			Undo.end(d_md);
		} finally {
			d_md.endWrite();
		}
		// The list is refreshed, and onChange run, only after the write lock is released.
		refreshModel();
		if (d_onChange != null)
			d_onChange.run();
	}

	/** A copy of the profile holding its inherited values itself (no parent). */
	private static OccProfile flatCopy(OccProfile p) {
		OccProfile c = new OccProfile();
		// Each IPropertySet.Prop key is read through getProperty and stored on the copy, so the
		// copy holds the values itself; the name is set last.
		for (Object key : p.getPropTypes(0))
			if (key instanceof thunderheadeng.util.IPropertySet.Prop)
				c.setProperty(key, p.getProperty(key));
		c.setName(p.getName());
		return c;
	}

	@Override
	public int doModal() {
		int r = super.doModal();
		// After the modal dialog returns, onChange runs, but only while MerlinApp has an instance.
		if (MerlinApp.getApp() != null && d_onChange != null)
			d_onChange.run();
		return r;
	}
}
