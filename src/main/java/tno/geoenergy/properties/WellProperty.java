package tno.geoenergy.properties;

import java.util.Arrays;

/**
 * One value per well; the number of wells is PropertyFactory.getITYPEVECTOR(). A well added
 * later gets its entry of the default values, or the scalar default beyond them.
 */
public class WellProperty extends Property {

	protected double[] values;
	protected double[] defaultValues;

	public WellProperty(String name, String units, Object grid, double defaultValue, boolean isInput) {
		super(name, units, null, defaultValue, isInput);
		geomType = 5;
		values = new double[0];
		updatewp();
	}

	public double[] getValues() {
		return values;
	}

	public void setValues(double[] values) {
		this.values = values.clone();
	}

	public void setDefaultValues(double[] defaultValues) {
		this.defaultValues = defaultValues.clone();
	}

	protected double defaultFor(int iwell) {
		if (defaultValues != null && iwell < defaultValues.length)
			return defaultValues[iwell];
		return defaultValue;
	}

	@Override
	public void updatewp() {
		int n = PropertyFactory.getITYPEVECTOR();
		int old = values.length;
		values = Arrays.copyOf(values, n);
		for (int i = old; i < n; i++)
			values[i] = defaultFor(i);
	}

	/** The value of well i. */
	@Override
	public double getValue(int i, int j, int k) {
		return values[i];
	}

	@Override
	public String toString() {
		return name + " [" + units + "] = " + Arrays.toString(values);
	}
}
