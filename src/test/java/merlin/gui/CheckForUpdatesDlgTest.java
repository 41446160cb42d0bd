/*
 * Tests the update check against a local server process started from source with the version it
 * should report. serve finds the server source, launches it and reads its URL from the first line
 * it prints. The test then points VersionUtil.URL_SETTING at that URL, and stop kills the process
 * and clears the setting after each test. The first test covers a newer version, the current
 * version and an unreachable server. The second opens the dialog from the menu action and checks
 * that OK stores the checkbox state in the preferences.
 */
package merlin.gui;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;

import javax.swing.JCheckBox;

import org.junit.After;
import org.junit.Test;

import merlin.AppFixture;
import merlin.MerlinApp;
import merlin.MerlinPrefs;
import merlin.actions.CheckForUpdatesAction;
import thunderheadeng.util.VersionUtil;

/** Check for Updates, against the update-server stand-in (stubs/updateserver) on a free local port. */
public class CheckForUpdatesDlgTest {
	/**
	 * Only the most recently started server is tracked, so each test destroys one before serving
	 * another.
	 */
	private Process d_server;

	/** Starts the stand-in server serving the version; returns its URL. */
	private String serve(String version) throws Exception {
		File src = null;
		// Tries the working directory and each class path entry, climbing every parent directory
		// until the source is found; src != null ends the climb.
		for (String p : (System.getProperty("user.dir") + File.pathSeparator + System.getProperty("java.class.path")).split(File.pathSeparator))
			for (File d = new File(p).getAbsoluteFile(); d != null && src == null; d = d.getParentFile())
				if (new File(d, "stubs/updateserver/UpdateServer.java").isFile())
					src = new File(d, "stubs/updateserver/UpdateServer.java");
		assertNotNull("update server source", src);
		// Runs the java launcher of the current runtime on the single source file, passing port 0
		// and the version to report.
		d_server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), src.getPath(), "0", version).start();
		// Blocks until the server prints its first line, so the URL is ready before the dialog
		// connects.
		return new BufferedReader(new InputStreamReader(d_server.getInputStream())).readLine();
	}

	@After
	public void stop() {
		if (d_server != null)
			d_server.destroy();
		System.clearProperty(VersionUtil.URL_SETTING);
	}

	private CheckForUpdatesDlg check(boolean checkOnStart) throws Exception {
		return Dialogs.onEdt(() -> new CheckForUpdatesDlg(null, checkOnStart));
	}

	@Test
	public void newerEqualAndNoServer() throws Exception {
		System.setProperty(VersionUtil.URL_SETTING, serve("2018.3.0101"));
		CheckForUpdatesDlg dlg = check(true);
		assertTrue(dlg.isConnected());
		assertFalse(dlg.isUpToDate());
		assertTrue(dlg.isCheckOnStart());
		assertTrue(Dialogs.text(dlg).contains("A new version is available: 2018.3.0101"));
		// waitFor makes sure the old process has exited before the next one starts.
		d_server.destroy();
		d_server.waitFor();

		System.setProperty(VersionUtil.URL_SETTING, serve("2018.2.0417"));
		dlg = check(false);
		assertTrue(dlg.isConnected());
		assertTrue(dlg.isUpToDate());
		assertFalse(dlg.isCheckOnStart());
		assertTrue(Dialogs.text(dlg).contains("You have the latest version."));
		d_server.destroy();
		d_server.waitFor();

		int port;
		// Binding port 0 gets a free port, and closing the socket leaves nothing listening there,
		// so the connection is refused.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		System.setProperty(VersionUtil.URL_SETTING, "http://localhost:" + port + "/version.json");
		dlg = check(true);
		assertFalse(dlg.isConnected());
		assertTrue(Dialogs.text(dlg).contains("could not be reached"));
		// With the setting cleared, the dialog also reports that it is not connected.
		System.clearProperty(VersionUtil.URL_SETTING);
		assertFalse(check(true).isConnected());
	}

	/** Help > Check for Updates: the dialog starts from the preference, and OK stores the box's new state. */
	@Test
	public void fromHelpMenuOkStoresCheckOnStart() throws Exception {
		MerlinApp app = AppFixture.app();
		System.setProperty(VersionUtil.URL_SETTING, serve("2018.3.0101"));
		app.getPrefs().set(MerlinPrefs.CHECK_VERSION_STARTUP, true);
		CheckForUpdatesAction.UI_HOOK.run(null);
		java.awt.Window w = Dialogs.waitFor(x -> x instanceof CheckForUpdatesDlg);
		Dialogs.onEdt(() -> {
			JCheckBox cb = Dialogs.all((CheckForUpdatesDlg) w, JCheckBox.class).get(0);
			assertTrue(cb.isSelected());
			cb.setSelected(false);
			return null;
		});
		Dialogs.press((CheckForUpdatesDlg) w, "OK");
		Dialogs.gone(w);
		// Runs an empty task on the event thread so the work queued by OK finishes before the
		// preference is read.
		Dialogs.onEdt(() -> null);
		assertFalse(app.getPrefs().getBoolean(MerlinPrefs.CHECK_VERSION_STARTUP));
		// Restores the preference for later tests that share the application.
		app.getPrefs().set(MerlinPrefs.CHECK_VERSION_STARTUP, true);
	}
}
