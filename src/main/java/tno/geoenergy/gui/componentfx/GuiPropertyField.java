/*
 * Edits one property as a name label, a restricted text field and a units label. The format passed
 * to the constructor, 1 by default, picks the text field restriction and decides whether
 * updatePropertyFromGui writes the text to fileName or to value. String properties show fileName,
 * and other properties show value with a trailing dot and zeros removed. setInputOk switches the
 * field between the input-ok and input-missing styles.
 */
package tno.geoenergy.gui.componentfx;

import javafx.scene.control.Label;
import javafx.scene.control.TextField;

import tno.geoenergy.gui.MainDialogFX;
import tno.geoenergy.properties.Property;
import tno.geoenergy.properties.StringProperty;
import tno.geoenergy.properties.guicomponents.GuiProperty;

/**
 * A dialog line with a name, a text field, and units.
 * Name and units should be fixed. Value is what changes.
 * */
public class GuiPropertyField extends GuiProperty{

	public TextField valueTextField = new TextField( "");
	public Label nameLabel = new Label("");
	public Label unitsLabel = new Label("");
	private int format;

	public GuiPropertyField(Property property) {
		this(property, 1);
	}

	public GuiPropertyField(Property property, int format) {
		super(property);
		MainDialogFX.register(property, this);
		this.format = format;
		// Replaces the text field built by the field initializer, so the restricted field is the
		// one callers see from here on.
		valueTextField = GuiUtils.getRestrictedTextField(format);
		nameLabel.setText(name);
		unitsLabel.setText(units);
	}

	@Override
	public void updateValuesFromProperty(Property p) {
		super.updateValuesFromProperty(p);
		if(p instanceof StringProperty){
			// A string property's text lives in fileName, and its style changes from number input
			// to text input.
			valueTextField.setText(fileName);
			valueTextField.getStyleClass().remove("input-number");
			valueTextField.getStyleClass().add("input-text");
		}else{
			// The pattern drops a final dot and any zeros after it: "5.0" and "5.00" become "5",
			// while "5.50" stays as it is.
			valueTextField.setText(value.replaceAll("\\.0*$", ""));
		}
		nameLabel.setText(name);
		unitsLabel.setText(units);
	}

	@Override
	public void updateEnabled() {
		if (overridden) {
			nameLabel.setDisable(true);
			valueTextField.setDisable(true);
			unitsLabel.setDisable(true);
		} else {
			nameLabel.setDisable(!enabled);
			valueTextField.setDisable(!enabled);
			unitsLabel.setDisable(!enabled);
		}
	}

	@Override
	public void setVisible(Boolean b) {
		valueTextField.setVisible(b);
		nameLabel.setVisible(b);
		unitsLabel.setVisible(b);
	}

	@Override
	public void updatePropertyFromGui() {
		// formats 0, 4 and 5 keep their text in fileName
		if(format == 0 || format == 4 || format == 5){
			fileName= valueTextField.getText();
		}else{
			value=valueTextField.getText();
		}		
	}
	
	public void setInputOk(boolean ok) {
	    if(ok) {
			// Both state classes are removed first, so exactly one of them remains afterwards.
			valueTextField.getStyleClass().removeAll("input-ok", "input-missing");
			valueTextField.getStyleClass().addAll("input-ok");
		}else{
            valueTextField.getStyleClass().removeAll("input-ok", "input-missing");
            valueTextField.getStyleClass().addAll("input-missing");
		}
	}

	@Override
	public boolean isEnabled() {
		return !nameLabel.isDisabled();
	}
}
