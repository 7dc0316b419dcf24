package tno.geoenergy.gui.component;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Label;
import java.util.Vector;

import javax.swing.JTextField;
import javax.swing.SwingConstants;

import tno.geoenergy.gui.panelutil.PanelsUtil;
import tno.geoenergy.properties.FracProperty;
import tno.geoenergy.properties.Property;
import tno.geoenergy.properties.PropertyFactory;
import tno.geoenergy.properties.guicomponents.GuiFracProperty;

/**
* Holds fracture properties in the Graphical User Interface.
* The length of a fracture property (i.e., the number of fracture sets) is not fixed
* A fracture property has no grid
*/

public class GuiFracPropertyField extends GuiFracProperty {
	
	/**
	 * Holds one field per fracture set, sized from getITYPEFRAC() when initialize() runs. value
	 * must not be longer than this list, or get(i) throws.
	 */
	public Vector <JTextField> columndata = new Vector <JTextField> (); //nfrac entries
	public Label pname = new Label(""); //for printed name
	public Label punits = new Label(""); //for printed units	
	
	public GuiFracPropertyField(Frame parent) {
		initialize();
		pname.setText(name);
		punits.setText(units);
	}
			
// Initializes nfrac colums of textvalues in which the property values are displayed	
	public void initialize() {
		// Clearing first lets initialize() run again after the set count changes, rebuilding the
		// fields at the new size.
		columndata.clear();
		for (int i = 0; i < PropertyFactory.getITYPEFRAC(); i++) {
			JTextField textValue = new JTextField("");
			textValue.setHorizontalAlignment(SwingConstants.RIGHT);
			textValue.setBackground(Color.GREEN);
			textValue.setPreferredSize(new Dimension(PanelsUtil.fieldwidth,PanelsUtil.fieldheight));
			columndata.add(textValue);
		}
	}
	
// Sets the values of the Property type fracture (GuiFracPropertyField) to the corresponding values of a FracProperty
	@Override
	public void updateValuesFromProperty(Property p) {
		// p must be a FracProperty, or the cast throws ClassCastException.
		super.updateValuesFromProperty((FracProperty)p);
		for (int i=0;i<value.length;i++) {
		    columndata.get(i).setText(value[i]);
		}
		pname.setText(name);
		punits.setText(units);
	}

// Updates the values vector (GuiFracPropertyField) from values displayed in the Graphical User Interface
	@Override
	public void updatePropertyFromGui() {
		for (int i=0;i<value.length;i++)   value[i] = columndata.get(i).getText();
	}

// Updates the values vector from a string vector
	public void updateProperty(String [] newvalues) {
		// newvalues needs at least value.length entries; extra entries are ignored.
		for (int i=0;i<value.length;i++)   value[i] = newvalues[i];
	}
	
//Sets whether the property can be changed or not	
	@Override
	public void setEnabled(Boolean b) {
		for (int i=0; i<columndata.size(); i++) {
		    columndata.get(i).setEnabled(b);
		    // Green marks an editable field and light gray a locked one, matching the green that
		    // initialize() gives new fields.
		    if (b) columndata.get(i).setBackground(Color.GREEN);
		    else   columndata.get(i).setBackground(Color.LIGHT_GRAY);
		}
	}
	
}
