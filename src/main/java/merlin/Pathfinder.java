package merlin;

/** Starts Pathfinder: the main window of a MerlinApp made with the command-line arguments. */
public class Pathfinder {
	public static void main(String[] args) {
		javax.swing.SwingUtilities.invokeLater(() -> new MerlinApp(args).getMainFrame().setVisible(true));
	}
}
