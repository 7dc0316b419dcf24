package tno.geoenergy.properties;

import java.util.ArrayList;
import java.util.List;

/**
 * A table: rows of cells (the layers of the 3D model, the faults ...). getValues() is the live
 * table, edited in place by the spreadsheet widgets.
 *
 * @param <T> the cell type (String)
 */
public class SpreadsheetProperty<T> extends Property {

	protected List<List<T>> values = new ArrayList<>();

	public SpreadsheetProperty(String name, String units, Object grid, double defaultValue, boolean isInput) {
		super(name, units, null, defaultValue, isInput);
		geomType = 9;
	}

	public List<List<T>> getValues() {
		return values;
	}

	/** Replaces the table by a copy of the given rows. */
	@SuppressWarnings("unchecked")
	public void setValues(List<List<String>> rows) {
		values = new ArrayList<>();
		for (List<String> row : rows)
			values.add(new ArrayList<>((List<T>) row));
	}

	@Override
	public String toString() {
		return name + " = " + values;
	}
}
