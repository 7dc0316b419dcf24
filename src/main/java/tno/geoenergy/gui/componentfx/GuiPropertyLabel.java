package tno.geoenergy.gui.componentfx;

import javafx.scene.control.Label;

import tno.geoenergy.properties.Property;

/**
 * The GuiPropertyLabel shows the value of a property as a read-only label.
 */
public class GuiPropertyLabel extends GuiPropertyField {

	public Label valueLabel = new Label();

	public GuiPropertyLabel(Property property) {
		super(property);
		valueLabel.setText(value);
		valueLabel.getStyleClass().addAll("input-number", "label-like-textbox", "input-ok");

		nameLabel.setText(name);
		unitsLabel.setText(units);
	}

	@Override
	public void updateValuesFromProperty(Property p) {
		super.updateValuesFromProperty(p);
		// Strips a trailing dot followed only by zeros: "12.000" becomes "12" and "3." becomes
		// "3", but "3.50" stays as it is. The constructor shows the value unstripped.
		valueLabel.setText(value.replaceAll("\\.0*$", ""));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void updateEnabled() {
		if (overridden) {
			nameLabel.setDisable(true);
			valueLabel.setDisable(true);
			unitsLabel.setDisable(true);
		} else {
			nameLabel.setDisable(!enabled);
			valueLabel.setDisable(!enabled);
			unitsLabel.setDisable(!enabled);
		}
	}

	/**
	 * Set the visibility status of this item
	 * 
	 * @param b true when the item should be made visible, false otherwise
	 */
	@Override
	public void setVisible(Boolean b) {
		super.setVisible(b);
		valueLabel.setVisible(b);
	}

	/** Copies the label text to the value. */
	@Override
	public void updatePropertyFromGui() {
		// The value is taken from the label, so it gets the stripped form shown there.
		value = valueLabel.getText();
	}

	/**
	 * Returns the enabled field of the item.
	 * 
	 * @return true when the name label is enabled.
	 */
	@Override
	public boolean isEnabled() {
		// The name label's disabled state stands for the whole item.
		return !nameLabel.isDisabled();
	}

	/**
	 * Set the Input field color to red when input is incomplete.
	 * 
	 * @param ok true when input is ok, otherwise false
	 */
	@Override
	public void setInputOk(boolean ok) {
		if (ok) {
			// Both state classes are removed first, so exactly one of them remains.
			valueLabel.getStyleClass().removeAll("input-ok", "input-missing");
			valueLabel.getStyleClass().addAll("input-ok");
		} else {
			valueLabel.getStyleClass().removeAll("input-ok", "input-missing");
			valueLabel.getStyleClass().addAll("input-missing");
		}
	}
}
