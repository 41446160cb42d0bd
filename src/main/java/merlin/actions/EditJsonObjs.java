/*
 * Edits the JSON text of the first selected JsonObj, or writes a new one, in a modal text area.
 * The dialog loops until the text parses or the user cancels. Valid text is then applied under the
 * write lock as one undo step. A new object is appended to data.json under a unique name and
 * selected; an existing object first gets a restore entry and then has its text replaced.
 */
package merlin.actions;

import java.util.Collections;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.JsonObj;
import merlin.data.MerlinData;

/**
 * Model > Edit JSON (developers): edits the text of the selected JSON object passed to the simulator, or adds a new
 * one when none is selected. The text must be valid JSON.
 */
public class EditJsonObjs extends AMerlinOp {
	public static final UIHook UI_HOOK = new UIHook(new EditJsonObjs(),
			Intl.intl("Edit &JSON Objects...,-,Edit JSON objects passed to the simulator"), UIHook.AWT);

	@Override
	public void run(MerlinApp app, MerlinData data) {
		List<JsonObj> sel = ASelectionOp.selected(data, JsonObj.class);
		// With several JSON objects selected, only the first is edited.
		JsonObj obj = sel.isEmpty() ? null : sel.get(0);
		// A new object starts from an empty JSON object, which already parses.
		JTextArea text = new JTextArea(obj == null ? "{\n}" : obj.getJson(), 16, 50);
		// The same text area is shown on every pass, so the user's text survives a parse error and
		// can be corrected.
		while (true) {
			if (JOptionPane.showConfirmDialog(app.getActiveFrame(), new JScrollPane(text),
					obj == null ? Intl.intl("New JSON Object") : obj.getName(), JOptionPane.OK_CANCEL_OPTION,
					JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION) {
				return;
			}
			try {
				// The parse result is discarded; parsing serves only as the validity check that
				// ends the loop.
				new JSONParser().parse(text.getText());
				break;
			} catch (ParseException e) {
				JOptionPane.showMessageDialog(app.getActiveFrame(), Intl.intl("Invalid JSON: ") + e,
						Intl.intl("Edit JSON"), JOptionPane.ERROR_MESSAGE);
			}
		}
		data.beginWrite();
		try {
			Undo.begin(Intl.intl("Edit JSON"));
			if (obj == null) {
				obj = new JsonObj(NewObject.uniqueName(data.json, "JSON", null), text.getText());
				AddObject.add(data, data.json, data.json.size(), obj);
				data.selection.set(Collections.singletonList(obj));
			} else {
				// The restore entry is recorded before setJson, so undo brings back the old text.
				Undo.insertUndoEntry_restore(data, obj);
				obj.setJson(text.getText());
			}
			Undo.end(data);
		} finally {
			data.endWrite();
		}
	}
}
