package tno.geoenergy.gui.componentfx;

import javafx.scene.control.TextField;
import javafx.scene.input.KeyEvent;

import tno.geoenergy.properties.guicomponents.GuiProperty;

/**
 * Helpers for the JavaFX input widgets.
 */
public class GuiUtils {

	/** The text of the latest restricted field when it got the focus (restored on an empty entry). */
	public static String prevString = "";

	private GuiUtils() {
	}

	public static TextField getRestrictedTextField(int format) {
		return getRestrictedTextField(format, "");
	}

	/**
	 * A text field that drops each typed character after which its text no longer matches
	 * GuiProperty.FILTER_REGEXES[format], as typing into a spreadsheet cell does.
	 */
	public static TextField getRestrictedTextField(int format, String init) {
		TextField textField = new TextField(init);
		textField.getStyleClass().add("input-number");
		textField.addEventFilter(KeyEvent.KEY_TYPED, e -> {
			String c = e.getCharacter();
			if (c.isEmpty() || Character.isISOControl(c.charAt(0)))
				return;
			String text = textField.getText();
			int start = textField.getSelection().getStart();
			int end = textField.getSelection().getEnd();
			String newText = text.substring(0, start) + c + text.substring(end);
			if (!newText.matches(GuiProperty.FILTER_REGEXES[format]))
				e.consume();
		});
		textField.focusedProperty().addListener((obs, was, now) -> {
			if (now)
				prevString = textField.getText();
		});
		return textField;
	}
}
