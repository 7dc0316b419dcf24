/*
 * Shows a property as one line with a name, a right-aligned text field and its units.
 * updateValuesFromProperty fills the field from the file name of a StringProperty, otherwise from
 * the value, and remembers which one it used. updatePropertyFromGui writes the text back to that
 * same field. The widgets are enabled only while the property is enabled and not overridden.
 */
package tno.geoenergy.gui.component;

import java.awt.Dimension;
import java.awt.Frame;

import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import tno.geoenergy.gui.panelutil.PanelsUtil;
import tno.geoenergy.properties.Property;
import tno.geoenergy.properties.StringProperty;
import tno.geoenergy.properties.guicomponents.GuiProperty;

/**
 * A dialog line with a name, a text field and units. A string property's text is its file name.
 */
public class GuiPropertyField extends GuiProperty {

	public JLabel pname = new JLabel("");
	public JTextField textValue = new JTextField("");
	public JLabel punits = new JLabel("");
	protected Frame parent;
	private boolean isString = false;

	public GuiPropertyField(Frame parent) {
		this.parent = parent;
		textValue.setHorizontalAlignment(SwingConstants.RIGHT);
		textValue.setPreferredSize(new Dimension(PanelsUtil.fieldwidth, PanelsUtil.fieldheight));
	}

	@Override
	public void updateValuesFromProperty(Property p) {
		super.updateValuesFromProperty(p);
		// isString decides which field the edited text returns to; the trailing-zero regex below
		// removes only a final dot with zeros, so "2.50" stays "2.50".
		isString = p instanceof StringProperty;
		// "5.0" and "5.00" show as "5"
		textValue.setText(isString ? toDisplayString(fileName) : value.replaceAll("\\.0*$", ""));
		pname.setText(name);
		punits.setText(units);
	}

	@Override
	public void updatePropertyFromGui() {
		// Follows the kind seen at the last load; before any load isString is false and the text
		// goes to value.
		if (isString)
			fileName = textValue.getText();
		else
			value = textValue.getText();
	}

	@Override
	public void updateEnabled() {
		boolean b = enabled && !overridden;
		pname.setEnabled(b);
		textValue.setEnabled(b);
		punits.setEnabled(b);
	}

	@Override
	public boolean isEnabled() {
		return enabled && !overridden;
	}

	@Override
	public void setVisible(Boolean b) {
		pname.setVisible(b);
		textValue.setVisible(b);
		punits.setVisible(b);
	}
}
