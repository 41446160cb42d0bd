/* Stand-in for the maker's thunderheadeng.gui.WarningDlg: a dialog listing the warnings of a WarningReport in a table,
   with a message, an action panel and the standard buttons; pressing OK, Cancel or Close disposes it. */
package thunderheadeng.gui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.table.AbstractTableModel;
import merlin.data.egress.SimError;
import thunderheadeng.util.IWarning;
import thunderheadeng.util.WarningReport;

public class WarningDlg extends guiDialog {
	public enum Severity { INFO, WARNING, ERROR }

	private final JLabel d_message;
	private final JPanel d_actionPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
	private final JTable d_table;
	private final List<Object> d_rows;
	private final WarningReport<?> d_report;

	public WarningDlg(Window owner, String title, String message, WarningReport<?> report, int buttonMask, Severity severity) {
		super(owner, title, buttonMask);
		d_report = report;
		d_rows = new ArrayList<>(report.getWarnings());
		d_message = new JLabel(message, UIManager.getIcon(severity == Severity.ERROR ? "OptionPane.errorIcon"
				: severity == Severity.WARNING ? "OptionPane.warningIcon" : "OptionPane.informationIcon"), JLabel.LEFT);
		d_table = new JTable(new AbstractTableModel() {
			@Override public int getRowCount() { return d_rows.size(); }
			@Override public int getColumnCount() { return d_report.getInfoTypes().length; }
			@Override public String getColumnName(int c) { return d_report.getInfoDescriptions()[c]; }

			@Override
			public Object getValueAt(int r, int c) {
				Object w = d_rows.get(r);
				return w instanceof IWarning ? ((IWarning) w).getInfo(d_report.getInfoTypes()[c]) : String.valueOf(w);
			}
		});
		getDialogPane().add(d_message, BorderLayout.NORTH);
		getDialogPane().add(new JScrollPane(d_table), BorderLayout.CENTER);
		getDialogPane().add(d_actionPanel, BorderLayout.SOUTH);
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
	}

	public JPanel getActionPanel() { return d_actionPanel; }
	public JTable getTable() { return d_table; }
	public void setMessage(String msg) { d_message.setText(msg); }

	/** the warnings of the selected rows */
	@SuppressWarnings("unchecked")
	public <W> List<W> getSelectedWarnings() {
		List<W> l = new ArrayList<>();
		for (int r : d_table.getSelectedRows())
			l.add((W) d_rows.get(d_table.convertRowIndexToModel(r)));
		return l;
	}

	/** drops the rows whose warning passes the test */
	public void removeIf(Predicate<? super SimError> test) {
		if (d_rows.removeIf(w -> w instanceof SimError && test.test((SimError) w)))
			((AbstractTableModel) d_table.getModel()).fireTableDataChanged();
	}

	@Override
	protected void buttonPressed(int id) {
		super.buttonPressed(id);
		if (id == OK || id == CANCEL || id == CLOSE)
			dispose();
	}
}
