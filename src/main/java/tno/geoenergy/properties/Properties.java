package tno.geoenergy.properties;

/**
 * Base of the property sets of the programs (AquiferProperties, JaldavoProperties): creates each
 * property by its geometry type code and registers it in PropertyFactory.
 */
public class Properties {

	/**
	 * Creates a property, registers it and returns its index for PropertyFactory.getProperty.
	 *
	 * @param geomType 0 scalar, 1 1D model (as a scalar), 2 2D grid, 3 3D grid (voxet), 5 per-well value, 7 per-fracture-set
	 *            value, 9 spreadsheet, 10 per-well spreadsheet
	 * @param isInput false for values the program computes
	 */
	public static int generateProperty(String name, String units, int geomType, double defaultValue,
			boolean isInput) {
		Property p;
		switch (geomType) {
		case 0:
		case 1: // the 1D (radial) models read only the default value
			p = new Property(name, units, null, defaultValue, isInput);
			break;
		case 2:
			p = new Grid2DProperty(name, units, null, defaultValue, -999999.25, isInput);
			break;
		case 3:
			p = new Grid3DProperty(name, units, null, defaultValue, isInput);
			break;
		case 4:
			p = new StringProperty(name, units, null, Double.toString(defaultValue), isInput);
			break;
		case 5:
			p = new WellProperty(name, units, null, defaultValue, isInput);
			break;
		case 7:
			p = new FracProperty(name, units, null, defaultValue, isInput);
			break;
		case 8:
			p = new WellStringProperty(name, units, null, Double.toString(defaultValue), isInput);
			break;
		case 9:
			p = new SpreadsheetProperty<String>(name, units, null, defaultValue, isInput);
			break;
		case 10:
			p = new WellSpreadsheetProperty(name, units, null, defaultValue, isInput);
			break;
		default:
			throw new IllegalArgumentException("Unknown geometry type " + geomType + " of property " + name);
		}
		return PropertyFactory.addProperty(p);
	}

	/**
	 * Creates a text property (geometry type 4, or 8 for one text per well), registers it and
	 * returns its index.
	 */
	public static int generateProperty(String name, String units, int geomType, String defaultString,
			boolean isInput) {
		Property p;
		switch (geomType) {
		case 4:
			p = new StringProperty(name, units, null, defaultString, isInput);
			break;
		case 8:
			p = new WellStringProperty(name, units, null, defaultString, isInput);
			break;
		default:
			throw new IllegalArgumentException("Geometry type " + geomType + " of property " + name + " takes no text");
		}
		return PropertyFactory.addProperty(p);
	}
}
