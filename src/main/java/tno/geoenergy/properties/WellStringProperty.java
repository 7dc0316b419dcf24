package tno.geoenergy.properties;

import java.util.Arrays;

/**
 * One text per well (name, group, open sections ...). A well added later gets its entry of the
 * default values or else the default text, numbered per well ("well_3") unless the property is
 * set to take the constant default (setInitConstAndReinitialize).
 */
public class WellStringProperty extends Property {

	protected String defaultString;
	protected String[] values;
	protected String[] defaultValues;
	protected boolean initConst = false;

	public WellStringProperty(String name, String units, Object grid, String defaultString, boolean isInput) {
		super(name, units, null, 0.0, isInput);
		geomType = 8;
		this.defaultString = defaultString;
		values = new String[0];
		updatewp();
	}

	public String[] getValues() {
		return values;
	}

	public void setValues(String[] values) {
		this.values = values.clone();
	}

	public void setDefaultValues(String[] defaultValues) {
		this.defaultValues = defaultValues.clone();
	}

	public String getDefaultString() {
		return defaultString;
	}

	/** Sets whether new wells get the constant default text, and recomputes all entries. */
	public void setInitConstAndReinitialize(boolean initConst) {
		this.initConst = initConst;
		values = new String[0];
		updatewp();
	}

	protected String defaultFor(int iwell) {
		if (defaultValues != null && iwell < defaultValues.length)
			return defaultValues[iwell];
		return initConst ? defaultString : defaultString + "_" + (iwell + 1);
	}

	@Override
	public void updatewp() {
		int n = PropertyFactory.getITYPEVECTOR();
		int old = values.length;
		values = Arrays.copyOf(values, n);
		for (int i = old; i < n; i++)
			values[i] = defaultFor(i);
	}

	@Override
	public String getInput() {
		return String.join(PropertyFactory.getXMLSEPARATOR(), values);
	}

	@Override
	public String toString() {
		return name + " = " + Arrays.toString(values);
	}
}
