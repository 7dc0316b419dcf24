package tno.geoenergy.properties;

import java.util.Arrays;

/**
 * One value per fracture set; the number of sets is PropertyFactory.getITYPEFRAC(). New sets get
 * the default value.
 */
public class FracProperty extends Property {

	protected double[] values = new double[0];

	public FracProperty(String name, String units, Object grid, double defaultValue, boolean isInput) {
		super(name, units, null, defaultValue, isInput);
		geomType = 7;
		updatefrac();
	}

	public double[] getValues() {
		return values;
	}

	public void setValues(double[] values) {
		this.values = values.clone();
	}

	@Override
	public void updatefrac() {
		int n = PropertyFactory.getITYPEFRAC();
		int old = values.length;
		values = Arrays.copyOf(values, n);
		for (int i = old; i < n; i++)
			values[i] = defaultValue;
	}

	/** The value of fracture set i. */
	@Override
	public double getValue(int i, int j, int k) {
		return values[i];
	}

	@Override
	public String toString() {
		return name + " [" + units + "] = " + Arrays.toString(values);
	}
}
