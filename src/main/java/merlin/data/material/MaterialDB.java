package merlin.data.material;

import java.io.File;

import merlin.Intl;
import merlin.actions.Undo;
import merlin.data.Composite;
import merlin.data.MerlinData;

/** The model's materials (a flat list that may hold groups). */
public class MaterialDB extends Composite<Material> {
    static final long serialVersionUID = 1L;

    /** The folder of the material library, or null. */
    private final File d_libDir;

    public MaterialDB(File libDir) {
        super(Intl.intl("Materials"));
        d_libDir = libDir;
    }

    /** Adds the materials the active model uses that this database lacks. */
    public void scan() {
        MerlinData d = MerlinData.getActive();
        if (d == null || d.materials != this) return;
        for (Material m : d.getMaterialsInUse())
            if (m != null && !containsDeep(m)) add(m);
    }

    /** True if the material belongs to this model's database (not only to a library). */
    public boolean isLocal(Material m) { return containsDeep(m); }

    /** Materials that cannot be deleted (none in this database). */
    public boolean isPermanent(Material m) { return false; }

    /** Records a change of a material (the database keeps no files of its own). */
    public void updateFile(Material m) throws java.io.IOException { m.changedEvt(); }

    /** The image files a material can be imported from. */
    public javax.swing.filechooser.FileFilter[] getFileFilters() {
        return new javax.swing.filechooser.FileFilter[] {
            new javax.swing.filechooser.FileNameExtensionFilter(Intl.intl("Image files"), "png", "jpg", "jpeg", "bmp", "gif") };
    }

    /** Registers an imported material with the database (adds it if it is not there yet). */
    public void importToDB(Material m) {
        if (!containsDeep(m)) add(m);
    }

    /** Removes the material, with an undo entry if undoable. */
    public boolean remove(Material m, boolean undoable) {
        Composite<?> parent = findParent(this, m);
        if (parent == null) return false;
        if (undoable && MerlinData.getActive() != null) Undo.insertUndoEntry_add(MerlinData.getActive(), m);
        return parent.remove(m);
    }
}
