/*
 * Shows a per-well numeric or string property as one JavaFX line per well: name label, restricted
 * text field and units label. fill grows the controls to PropertyFactory.getITYPEVECTOR() wells
 * and shows the property's values; updatePropertyFromGui joins the field texts back into value. A
 * line is enabled only while the property is enabled and not overridden and its well flag, set by
 * a coupled GuiWellPropertyCombo through setWellEnabled, is on.
 */
package tno.geoenergy.gui.componentfx;

import java.util.Vector;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;

import tno.geoenergy.gui.MainDialogFX;
import tno.geoenergy.properties.Property;
import tno.geoenergy.properties.PropertyFactory;
import tno.geoenergy.properties.WellProperty;
import tno.geoenergy.properties.WellStringProperty;
import tno.geoenergy.properties.guicomponents.GuiProperty;

/**
 * A dialog line per well (name, text field, units) for a WellProperty or WellStringProperty.
 */
public class GuiWellPropertyField extends GuiProperty {

	public Vector<Label> nameLabelsVector = new Vector<>();
	public Vector<Label> unitsLabelsVector = new Vector<>();
	public Vector<TextField> valueTextFieldsVector = new Vector<>();
	private final Property property;
	private final int format;
	private final EventHandler<ActionEvent> eventHandler;
	/** Per well: false when a coupled combo of that well switches the line off. */
	private final Vector<Boolean> wellEnabled = new Vector<>();

	public GuiWellPropertyField(Property property) {
		// Format 1 picks the second entry of GuiProperty.FILTER_REGEXES for the typing filter.
		this(property, 1, null);
	}

	public GuiWellPropertyField(Property property, int format) {
		this(property, format, null);
	}

	/** The handler runs when a value is entered (Enter or leaving the field). */
	public GuiWellPropertyField(Property property, EventHandler<ActionEvent> eventHandler) {
		this(property, 1, eventHandler);
	}

	private GuiWellPropertyField(Property property, int format, EventHandler<ActionEvent> eventHandler) {
		super(property);
		MainDialogFX.register(property, this);
		this.property = property;
		this.format = format;
		this.eventHandler = eventHandler;
		fill();
	}

	private String[] texts() {
		if (property instanceof WellStringProperty)
			return ((WellStringProperty) property).getValues();
		double[] values = ((WellProperty) property).getValues();
		String[] texts = new String[values.length];
		for (int i = 0; i < values.length; i++)
			texts[i] = Double.toString(values[i]).replaceAll("\\.0*$", "");
		return texts;
	}

	/** Makes the controls of each well and shows the property's values. */
	private void fill() {
		while (valueTextFieldsVector.size() < PropertyFactory.getITYPEVECTOR()) {
			TextField textField = GuiUtils.getRestrictedTextField(format);
			// The restricted field comes with the number style; a string property swaps it for the
			// text style.
			if (property instanceof WellStringProperty) {
				textField.getStyleClass().remove("input-number");
				textField.getStyleClass().add("input-text");
			}
			if (eventHandler != null) {
				textField.setOnAction(eventHandler);
				textField.focusedProperty().addListener((obs, was, now) -> {
					// GuiUtils.prevString holds this field's text from when it got the focus, so
					// leaving fires the handler only if the text was changed.
					if (!now && !textField.getText().equals(GuiUtils.prevString))
						eventHandler.handle(new ActionEvent(textField, textField));
				});
			}
			valueTextFieldsVector.add(textField);
			nameLabelsVector.add(new Label(name));
			unitsLabelsVector.add(new Label(units));
			// The flag must exist before updateEnabled reads it for the new well.
			wellEnabled.add(true);
			updateEnabled(valueTextFieldsVector.size() - 1);
		}
		String[] texts = texts();
		// Bounded by both lengths: a well with no stored value keeps its current text.
		for (int i = 0; i < valueTextFieldsVector.size() && i < texts.length; i++) {
			valueTextFieldsVector.get(i).setText(texts[i]);
			nameLabelsVector.get(i).setText(name);
			unitsLabelsVector.get(i).setText(units);
		}
	}

	@Override
	public void updateValuesFromProperty(Property p) {
		super.updateValuesFromProperty(p);
		fill();
	}

	/** Joins the texts of the wells into value; an unfinished number ("", "-") keeps the well's value. */
	@Override
	public void updatePropertyFromGui() {
		String[] texts = new String[valueTextFieldsVector.size()];
		String[] old = texts();
		for (int i = 0; i < texts.length; i++) {
			texts[i] = valueTextFieldsVector.get(i).getText();
			if (property instanceof WellProperty) {
				try {
					// Parsed only as a test; a valid number is kept as typed.
					Double.parseDouble(texts[i]);
				} catch (NumberFormatException e) {
					// Example: a field left at "-" takes the well's stored value, or the property
					// default when the well has none yet.
					texts[i] = i < old.length ? old[i] : Double.toString(property.getDefaultValue());
				}
			}
		}
		value = String.join(PropertyFactory.getXMLSEPARATOR(), texts);
	}

	/** Drops the controls of a well whose tab was closed. */
	public void removeWell(int index) {
		nameLabelsVector.remove(index);
		unitsLabelsVector.remove(index);
		valueTextFieldsVector.remove(index);
		// All four vectors drop the same index so they stay aligned per well.
		wellEnabled.remove(index);
	}

	/** Switches the line of one well on or off (a coupled per-well combo). */
	public void setWellEnabled(int index, boolean b) {
		wellEnabled.set(index, b);
		updateEnabled(index);
	}

	private void updateEnabled(int i) {
		// The well flag can only switch a line off; it never enables a disabled or overridden
		// property.
		boolean off = overridden || !enabled || !wellEnabled.get(i);
		nameLabelsVector.get(i).setDisable(off);
		valueTextFieldsVector.get(i).setDisable(off);
		unitsLabelsVector.get(i).setDisable(off);
	}

	@Override
	public void updateEnabled() {
		for (int i = 0; i < valueTextFieldsVector.size(); i++)
			updateEnabled(i);
	}

	@Override
	public void setVisible(Boolean b) {
		for (int i = 0; i < valueTextFieldsVector.size(); i++) {
			nameLabelsVector.get(i).setVisible(b);
			valueTextFieldsVector.get(i).setVisible(b);
			unitsLabelsVector.get(i).setVisible(b);
		}
	}

	@Override
	public boolean isEnabled() {
		return enabled && !overridden;
	}
}
