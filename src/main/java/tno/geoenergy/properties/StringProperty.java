package tno.geoenergy.properties;

/**
 * A text property (file or directory name, scenario name ...); the text is the input.
 */
public class StringProperty extends Property {

	public StringProperty(String name, String units, Object grid, String defaultString, boolean isInput) {
		super(name, units, null, 0.0, isInput);
		input = defaultString;
		geomType = 4;
	}

	@Override
	public String getInput() {
		return (String) input;
	}

	public void setInput(String s) {
		input = s;
	}

	@Override
	public String toString() {
		return name + " = " + input;
	}
}
