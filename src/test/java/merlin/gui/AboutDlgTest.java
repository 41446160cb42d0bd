/*
 * Tests the About dialog. It is built and read on the event thread, and the test checks its title,
 * revision, licence description and memory lines. A second test sets open.command to a missing
 * program, clicks the web link and answers the error message that results.
 */
package merlin.gui;

import static org.junit.Assert.*;

import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

import org.junit.Test;

import merlin.PathfinderLM;
import merlin.Version;
import thunderheadeng.gui.guiURLLabel;

/** Help > About. */
public class AboutDlgTest {
	@Test
	public void showsNameVersionLicenceAndMemory() throws Exception {
		AboutDlg dlg = Dialogs.onEdt(() -> new AboutDlg(null, PathfinderLM.getInstance()));
		String text = Dialogs.onEdt(() -> Dialogs.text(dlg));
		assertEquals(Version.FULL_NAME, dlg.getTitle());
		assertTrue(text, text.contains("Revision: " + Version.REVISION));
		assertTrue(text, text.contains(PathfinderLM.getInstance().getDescription()));
		// Integer division turns the byte count into whole megabytes, matching the dialog's
		// figure.
		long max = Runtime.getRuntime().maxMemory() / 1024 / 1024;
		// (?s) lets .* cross line breaks. Only the maximum is fixed, since free memory and the
		// limit vary.
		assertTrue(text, text.matches("(?s).*Free Java Memory:  \\d+ MB\nJava Memory Limit:  \\d+ MB\nJava Max Memory:  " + max + " MB.*"));
		Dialogs.onEdt(() -> {
			dlg.dispose();
			return null;
		});
	}

	/** The web address goes to the program that opens web addresses (open.command); its failure is reported. */
	@Test
	public void webLinkGoesToTheOpenCommand() throws Exception {
		System.setProperty("open.command", "/nonexistent/browser");
		try {
			AboutDlg dlg = Dialogs.onEdt(() -> new AboutDlg(null, PathfinderLM.getInstance()));
			guiURLLabel link = Dialogs.all(dlg, guiURLLabel.class).get(0);
			// The click is queued rather than run directly because the error it raises is a modal
			// dialog that would block this call.
			SwingUtilities.invokeLater(() -> link.dispatchEvent(new MouseEvent(link, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false)));
			Dialogs.answer("Unable to open http://www.bluepine.example", "OK");
			SwingUtilities.invokeAndWait(dlg::dispose);
		} finally {
			// The property is cleared in finally, so later tests never run with the missing
			// program set.
			System.clearProperty("open.command");
		}
	}
}
