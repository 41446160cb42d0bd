/* Stand-in for the maker's thunderheadeng.util.VersionUtil: the update check. It reads a version file from the
   update server and compares the latest version with the running one.
   The server URL is a setting: the system property "thunderheadeng.update.url" (for example
   -Dthunderheadeng.update.url=http://localhost:8765/version.json). The URL written in the program is not used;
   without the setting the check reports "not connected".
   The version file is JSON keyed by product: {"Pathfinder": {"version": "2018.3.0101", "url": "...", "notes": "..."}}
   ("url" and "notes" are optional). */
package thunderheadeng.util;

import java.awt.GridLayout;
import java.awt.Window;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import thunderheadeng.gui.guiDialog;
import thunderheadeng.license3.LicenseManager;

public class VersionUtil {
    public static final String URL_SETTING = "thunderheadeng.update.url";

    /** Where the version file is read from, and the product whose entry is wanted. */
    public static class URLVersionSource {
        public final String url;
        public final String product;

        public URLVersionSource(String url, String product) {
            this.url = url;
            this.product = product;
        }

        /** The product's entry of the version file at the URL of the setting; null without the setting. */
        public JSONObject fetch() throws Exception {
            String u = System.getProperty(URL_SETTING);
            if (u == null || u.isEmpty()) return null;
            URLConnection c = new URL(u).openConnection();
            c.setConnectTimeout(5000);
            c.setReadTimeout(5000);
            try (InputStream in = c.getInputStream()) {
                JSONObject all = (JSONObject) new JSONParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8));
                Object entry = all.get(product);
                if (!(entry instanceof JSONObject)) throw new IllegalArgumentException("No entry for " + product);
                return (JSONObject) entry;
            }
        }
    }

    /** The result of an update check, shown as a few lines of text. */
    public static class UpdatePanel extends JPanel {
        private static final long serialVersionUID = 1L;
        public final boolean connected;
        public final boolean upToDate;
        public final String latestVersion;

        UpdatePanel(boolean connected, boolean upToDate, String latestVersion, String... lines) {
            super(new GridLayout(0, 1));
            this.connected = connected;
            this.upToDate = upToDate;
            this.latestVersion = latestVersion;
            for (String l : lines)
                if (l != null) add(new JLabel(l));
        }
    }

    /** Compares dotted version numbers part by part (numbers numerically). */
    public static int compareVersions(String a, String b) {
        String[] pa = a.split("\\."), pb = b.split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            String x = i < pa.length ? pa[i] : "0", y = i < pb.length ? pb[i] : "0";
            int c;
            try {
                c = Long.compare(Long.parseLong(x), Long.parseLong(y));
            } catch (NumberFormatException e) {
                c = x.compareTo(y);
            }
            if (c != 0) return c;
        }
        return 0;
    }

    /** Checks the source for a newer version than the current one and describes the result. */
    public static UpdatePanel buildPanel(LicenseManager lm, String currentVersion, URLVersionSource src) {
        JSONObject entry;
        try {
            entry = src.fetch();
        } catch (Exception e) {
            entry = null;
        }
        String current = "Installed version: " + currentVersion;
        if (entry == null || entry.get("version") == null)
            return new UpdatePanel(false, false, null, current, "Not connected: the update server could not be reached.");
        String latest = entry.get("version").toString();
        if (compareVersions(latest, currentVersion) <= 0)
            return new UpdatePanel(true, true, latest, current, "You have the latest version.");
        Object url = entry.get("url"), notes = entry.get("notes");
        return new UpdatePanel(true, false, latest, current, "A new version is available: " + latest,
                notes == null ? null : notes.toString(), url == null ? null : "Download: " + url);
    }

    /** The update dialog: the result panel (made by init) and a "check on start" box. */
    public static abstract class ACheckForUpdatesDlg extends guiDialog {
        private static final long serialVersionUID = 1L;
        protected UpdatePanel d_updates;
        protected final JCheckBox d_checkOnStartCB = new JCheckBox("Check for updates on start");

        public ACheckForUpdatesDlg(Window parent, String title, boolean doCheck) {
            super(parent, title, OK);
            init(doCheck);
        }

        /** Builds d_updates and lays out the dialog. */
        protected abstract void init(boolean doCheck);

        public boolean isConnected() {
            return d_updates != null && d_updates.connected;
        }

        public boolean isUpToDate() {
            return d_updates != null && d_updates.upToDate;
        }

        public boolean isCheckOnStart() {
            return d_checkOnStartCB.isSelected();
        }
    }
}
