/* Stand-in for the maker's thunderheadeng.license3.LicensePrompt: warns when an authorized licence is about to
   expire. The stand-in licence manager never authorizes, so there is never anything to renew. */
package thunderheadeng.license3;

import java.awt.Window;

import javax.swing.Action;
import javax.swing.Icon;

public class LicensePrompt {
    private LicensePrompt() {}

    /** Returns true when a renewal prompt was shown. */
    public static boolean checkRenewPrompt(Window parent, LicenseManager lm, String product, String url, Icon icon,
            Action licenseAction, int daysWarning, Runnable onClose) {
        return false;
    }
}
