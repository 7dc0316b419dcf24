/*
 * Edits a text property in a wrapping JavaFX text area. The text lives in the inherited fileName
 * field, which updateValuesFromProperty copies into the area and updatePropertyFromGui copies
 * back.
 */
package tno.geoenergy.gui.componentfx;

import javafx.scene.control.Label;
import javafx.scene.control.TextArea;

import tno.geoenergy.gui.MainDialogFX;
import tno.geoenergy.properties.Property;
import tno.geoenergy.properties.guicomponents.GuiProperty;

/**
 * A dialog line with a name and a text area of a given number of rows, for a text property.
 */
public class GuiTextArea extends GuiProperty {

	public Label nameLabel = new Label();
	public TextArea textArea = new TextArea();

	public GuiTextArea(Property property, int nrRows) {
		super(property);
		MainDialogFX.register(property, this);
		textArea.setPrefRowCount(nrRows);
		textArea.setWrapText(true);
		textArea.getStyleClass().add("input-text");
		textArea.setText(fileName);
		nameLabel.setText(name);
	}

	@Override
	public void updateValuesFromProperty(Property p) {
		super.updateValuesFromProperty(p);
		textArea.setText(fileName);
		nameLabel.setText(name);
	}

	@Override
	public void updatePropertyFromGui() {
		fileName = textArea.getText();
	}

	@Override
	public void updateEnabled() {
		// Label and area are disabled together when an override applies or the property is
		// switched off.
		nameLabel.setDisable(overridden || !enabled);
		textArea.setDisable(overridden || !enabled);
	}

	@Override
	public void setVisible(Boolean b) {
		nameLabel.setVisible(b);
		textArea.setVisible(b);
	}

	@Override
	public boolean isEnabled() {
		// Reads the label's disabled state, so the answer follows the last updateEnabled call.
		return !nameLabel.isDisabled();
	}
}
