/* Stand-in for the maker's thunderheadeng.util.Warning: a plain warning (message and description), listed in a WarningReport. */
package thunderheadeng.util;

import java.io.Serializable;

public class Warning implements IWarning, Serializable {
    private static final long serialVersionUID = 1L;

    private final String d_message;
    private final String d_description;

    public Warning(String message, String description) {
        d_message = message;
        d_description = description;
    }

    /** 0 = message, 1 = description. */
    @Override
    public String getInfo(int infoType) {
        return infoType == 0 ? d_message : d_description;
    }

    /** The columns a WarningReport shows for a Warning: 0 = message, 1 = description. */
    public static int[] getWarningInfoTypes() {
        return new int[] { 0, 1 };
    }

    public static String[] getWarningInfoDescriptions() {
        return new String[] { "Message", "Description" };
    }

    @Override
    public String toString() {
        return d_message;
    }
}
