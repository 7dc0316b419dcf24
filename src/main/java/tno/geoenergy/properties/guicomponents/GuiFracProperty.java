package tno.geoenergy.properties.guicomponents;

import tno.geoenergy.properties.FracProperty;
import tno.geoenergy.properties.Property;

/**
 * The toolkit-neutral part of a GUI component showing a per-fracture-set property: name, units
 * and one value text per set.
 */
public class GuiFracProperty {

	public String name = "";
	public String units = "";
	public String[] value = new String[0];
	protected FracProperty property;

	/** Shows the values of a FracProperty. */
	public void updateValuesFromProperty(Property p) {
		property = (FracProperty) p;
		name = p.getName();
		units = p.getUnits();
		double[] v = property.getValues();
		value = new String[v.length];
		for (int i = 0; i < v.length; i++)
			value[i] = Double.toString(v[i]);
	}

	/** Writes the value texts into the property shown last (texts that are no number keep the value). */
	public void updatePropertyFromGui() {
		if (property == null)
			return;
		double[] v = property.getValues().clone();
		for (int i = 0; i < Math.min(v.length, value.length); i++) {
			try {
				v[i] = Double.parseDouble(value[i].trim());
			} catch (NumberFormatException e) {
				// keep the value
			}
		}
		property.setValues(v);
	}

	public void setEnabled(Boolean b) {
	}
}
