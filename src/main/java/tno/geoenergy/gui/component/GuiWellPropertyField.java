/*
 * Shows a per-well property as a row of Swing text fields, one per well, whose count is fixed by
 * PropertyFactory.getITYPEVECTOR() at construction. updateValuesFromProperty splits the inherited
 * value string into the fields, and updatePropertyFromGui joins the field texts back into it.
 */
package tno.geoenergy.gui.component;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Label;
import java.util.Vector;
import java.util.regex.Pattern;

import javax.swing.JTextField;
import javax.swing.SwingConstants;

import tno.geoenergy.gui.panelutil.PanelsUtil;
import tno.geoenergy.properties.Property;
import tno.geoenergy.properties.PropertyFactory;
import tno.geoenergy.properties.guicomponents.GuiProperty;

/**
 * A per-well property: one text field per well (PropertyFactory.getITYPEVECTOR() when built).
 * The value holds the wells' values joined by the XML separator.
 */
public class GuiWellPropertyField extends GuiProperty {

	public Vector<JTextField> columndata = new Vector<JTextField>();
	public Label pname = new Label("");
	public Label punits = new Label("");

	public GuiWellPropertyField(Frame parent) {
		for (int i = 0; i < PropertyFactory.getITYPEVECTOR(); i++) {
			JTextField textValue = new JTextField("");
			textValue.setHorizontalAlignment(SwingConstants.RIGHT);
			textValue.setPreferredSize(new Dimension(PanelsUtil.fieldwidth, PanelsUtil.fieldheight));
			columndata.add(textValue);
		}
	}

	@Override
	public void updateValuesFromProperty(Property p) {
		super.updateValuesFromProperty(p);
		// The separator is quoted so it matches literally, and limit -1 keeps trailing empty
		// entries, so a blank well still keeps its position.
		String[] values = value.split(Pattern.quote(PropertyFactory.getXMLSEPARATOR()), -1);
		// Values past the last field, or fields past the last value, are skipped; a trailing ".0"
		// is dropped, so "250.0" shows as "250".
		for (int i = 0; i < columndata.size() && i < values.length; i++)
			columndata.get(i).setText(values[i].replaceAll("\\.0*$", ""));
		pname.setText(name);
		punits.setText(units);
	}

	@Override
	public void updatePropertyFromGui() {
		String[] values = new String[columndata.size()];
		for (int i = 0; i < values.length; i++)
			values[i] = columndata.get(i).getText();
		// Texts are joined as typed, without checks; a blank field becomes an empty entry.
		value = String.join(PropertyFactory.getXMLSEPARATOR(), values);
	}

	@Override
	public void updateEnabled() {
		boolean b = enabled && !overridden;
		pname.setEnabled(b);
		punits.setEnabled(b);
		for (JTextField f : columndata)
			f.setEnabled(b);
	}

	@Override
	public boolean isEnabled() {
		return enabled && !overridden;
	}

	@Override
	public void setVisible(Boolean b) {
		pname.setVisible(b);
		punits.setVisible(b);
		for (JTextField f : columndata)
			f.setVisible(b);
	}
}
