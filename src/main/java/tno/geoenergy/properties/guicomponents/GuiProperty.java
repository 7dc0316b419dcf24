package tno.geoenergy.properties.guicomponents;

import java.util.Arrays;

import tno.geoenergy.properties.Grid2DProperty;
import tno.geoenergy.properties.Grid3DProperty;
import tno.geoenergy.properties.Property;
import tno.geoenergy.properties.PropertyFactory;
import tno.geoenergy.properties.StringProperty;
import tno.geoenergy.properties.WellProperty;
import tno.geoenergy.properties.WellStringProperty;

/**
 * The toolkit-neutral part of a GUI component showing one property (base of the Swing and the
 * JavaFX components). It holds the property's name, units, value (the default value as text, e.g.
 * "2.0"; per-well values joined by PropertyFactory's XML separator), file name (the grid file, or
 * the text of a string property; "none" when unset) and use-grid switch. Subclasses copy their
 * widgets to these fields in updatePropertyFromGui and from them in updateValuesFromProperty;
 * PropertyFactory.setGuiProperty then writes the fields into the property.
 */
public class GuiProperty {

	/**
	 * Allowed text per input format: 0 any text, 1 real number, 2 integer >= 0, 3 integer > 0, 4
	 * and 5 text without the XML separator, 6 a name without spaces, 7 comma-separated numbers.
	 * Partial input (as typed) must match too.
	 */
	public static String[] FILTER_REGEXES = { ".*", "-?[0-9]*\\.?[0-9]*([eE][-+]?[0-9]*)?", "[0-9]*",
			"([1-9][0-9]*)?", "[^;]*", "[^;]*", "[^\\s;]*", "[-+0-9.,eE ]*" };

	public String name = "";
	public String units = "";
	public String value = "";
	public String fileName = "none";
	public boolean enabled = true;
	public boolean overridden = false;
	public boolean useGrid = false;
	/** a component this one is coupled to (e.g. the grid chooser whose file it refers to) */
	public GuiProperty coupled;

	public GuiProperty() {
	}

	public GuiProperty(Property p) {
		copyFrom(p);
	}

	private void copyFrom(Property p) {
		name = p.getName();
		units = p.getUnits();
		useGrid = p.isUsegrid();
		fileName = "none";
		String sep = PropertyFactory.getXMLSEPARATOR();
		if (p instanceof StringProperty) {
			value = fileName = ((StringProperty) p).getInput();
		} else if (p instanceof WellStringProperty) {
			value = String.join(sep, ((WellStringProperty) p).getValues());
		} else if (p instanceof WellProperty) {
			double[] v = ((WellProperty) p).getValues();
			String[] t = new String[v.length];
			for (int i = 0; i < v.length; i++)
				t[i] = Double.toString(v[i]);
			value = String.join(sep, t);
		} else {
			value = Double.toString(p.getDefaultValue());
			if (p instanceof Grid2DProperty || p instanceof Grid3DProperty)
				fileName = p.getFileName();
		}
	}

	/** Shows the property's values. */
	public void updateValuesFromProperty(Property p) {
		copyFrom(p);
	}

	/** Copies what the widgets show into the fields; the widgets override it. */
	public void updatePropertyFromGui() {
	}

	/** Writes the fields into the property (value texts that are no number are ignored). */
	public void updateProperty(Property p) {
		String sep = java.util.regex.Pattern.quote(PropertyFactory.getXMLSEPARATOR());
		if (p instanceof StringProperty) {
			((StringProperty) p).setInput(fileName);
		} else if (p instanceof WellStringProperty) {
			((WellStringProperty) p).setValues(value.split(sep, -1));
		} else if (p instanceof WellProperty) {
			try {
				((WellProperty) p).setValues(
						Arrays.stream(value.split(sep, -1)).mapToDouble(s -> Double.parseDouble(s.trim())).toArray());
			} catch (NumberFormatException e) {
				// keep the values
			}
		} else {
			try {
				p.setDefaultValue(Double.parseDouble(value.trim()));
			} catch (NumberFormatException e) {
				// keep the value
			}
			p.setUsegrid(useGrid);
			if (p instanceof Grid2DProperty)
				((Grid2DProperty) p).setFileName(fileName);
			else if (p instanceof Grid3DProperty)
				((Grid3DProperty) p).setFileName(fileName);
		}
	}

	public void updateEnabled() {
	}

	public void setEnabled(Boolean b) {
		enabled = b;
		updateEnabled();
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setVisible(Boolean b) {
	}

	/** Enables or disables the components coupled to this one. */
	public void updateCoupled() {
	}

	/** Shows whether the grid or the value is used. */
	public void updateUseGrid() {
	}

	/** Whether this component only selects a geometry (for the components coupled to it). */
	public boolean isGeometryOnly() {
		return false;
	}

	/** The text to show for a value or file name: "" for "none" or null. */
	public String toDisplayString(String s) {
		return s == null || s.equals("none") ? "" : s;
	}
}
