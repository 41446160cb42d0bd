/* Stand-in for the maker's thunderheadeng.io.ExampleFileFilter: a file chooser filter by extensions. */
package thunderheadeng.io;

import java.io.File;

import javax.swing.filechooser.FileFilter;

public class ExampleFileFilter extends FileFilter {
    private final String[] d_exts;
    private final String d_desc;

    public ExampleFileFilter(String[] extensions, String description) {
        d_exts = extensions;
        d_desc = description;
    }

    @Override
    public boolean accept(File f) {
        if (f.isDirectory()) return true;
        String ext = FilenameManager.getExtension(f.getName());
        for (String e : d_exts)
            if (e.equalsIgnoreCase(ext)) return true;
        return false;
    }

    @Override
    public String getDescription() {
        StringBuilder b = new StringBuilder(d_desc).append(" (");
        for (int i = 0; i < d_exts.length; i++)
            b.append(i > 0 ? ", " : "").append("*.").append(d_exts[i]);
        return b.append(')').toString();
    }
}
