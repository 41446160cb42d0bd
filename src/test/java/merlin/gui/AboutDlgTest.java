package merlin.gui;

import static org.junit.Assert.*;

import org.junit.Test;

import merlin.PathfinderLM;
import merlin.Version;

/** Help > About. */
public class AboutDlgTest {
	@Test
	public void showsNameVersionLicenceAndMemory() throws Exception {
		AboutDlg dlg = Dialogs.onEdt(() -> new AboutDlg(null, PathfinderLM.getInstance()));
		String text = Dialogs.onEdt(() -> Dialogs.text(dlg));
		assertEquals(Version.FULL_NAME, dlg.getTitle());
		assertTrue(text, text.contains("Revision: " + Version.REVISION));
		assertTrue(text, text.contains(PathfinderLM.getInstance().getDescription()));
		long max = Runtime.getRuntime().maxMemory() / 1024 / 1024;
		assertTrue(text, text.matches("(?s).*Free Java Memory:  \\d+ MB\nJava Memory Limit:  \\d+ MB\nJava Max Memory:  " + max + " MB.*"));
		Dialogs.onEdt(() -> {
			dlg.dispose();
			return null;
		});
	}
}
