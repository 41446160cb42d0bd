/* Stand-in for the maker's licence manager thunderheadeng.license3.LicenseManager (licence files and licence
   server). This replacement always refuses: no licence folder, server, key, date or setting authorizes it. */
package thunderheadeng.license3;

import java.util.Set;

import thunderheadeng.util.TeciProps;
import thunderheadeng.util.TypedProp;

public class LicenseManager {
    private final String d_product;
    private final String d_version;
    private String d_licenseDir = "";
    private String d_server = "";

    public LicenseManager(String product, String key, String version, Set<?> features) {
        d_product = product;
        d_version = version;
    }

    /** Looks for a licence in the folder and on the server named by the preferences. There is none: returns false. */
    public boolean startFromPrefs(TeciProps prefs, TypedProp<String> dirProp, TypedProp<String> serverProp) {
        d_licenseDir = prefs.getString(dirProp);
        d_server = prefs.getString(serverProp);
        return isAuthorized();
    }

    public boolean isAuthorized() {
        return false;
    }

    public String getDescription() {
        String where = d_server == null || d_server.isEmpty() ? "licence folder " + d_licenseDir : "licence server " + d_server;
        return d_product + " " + d_version + ": not licensed (no valid licence in " + where + ")";
    }

    public void closeLM() {
    }
}
