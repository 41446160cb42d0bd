/* Stand-in for the maker's thunderheadeng.util.WarningReport: a list of warnings of one class, with the columns
   (info types and their descriptions) that a warning dialog shows. */
package thunderheadeng.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class WarningReport<W> {
    private final Class<W> d_class;
    private final int[] d_infoTypes;
    private final String[] d_infoDescs;
    private final int d_sortColumn;
    private final List<W> d_warnings = new ArrayList<>();

    public WarningReport(Class<W> clazz, int[] infoTypes, String[] infoDescs, int sortColumn) {
        d_class = clazz;
        d_infoTypes = infoTypes;
        d_infoDescs = infoDescs;
        d_sortColumn = sortColumn;
    }

    public void addWarning(W w) {
        d_warnings.add(w);
    }

    public List<W> getWarnings() {
        return Collections.unmodifiableList(d_warnings);
    }

    public int size() {
        return d_warnings.size();
    }

    public boolean isEmpty() {
        return d_warnings.isEmpty();
    }

    public Class<W> getWarningClass() {
        return d_class;
    }

    public int[] getInfoTypes() {
        return d_infoTypes;
    }

    public String[] getInfoDescriptions() {
        return d_infoDescs;
    }

    public int getSortColumn() {
        return d_sortColumn;
    }
}
