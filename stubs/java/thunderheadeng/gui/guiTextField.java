/* Stand-in for the maker's thunderheadeng.gui.guiTextField: a text field whose value is its text. */
package thunderheadeng.gui;

public class guiTextField extends guiValueField<String> {
	public guiTextField() {
		setEmptyAllowed(true);
	}

	@Override
	protected String parse(String text) {
		return text;
	}

	@Override
	public String getValue() {
		String s = getText();
		return s.isEmpty() ? null : s;
	}
}
