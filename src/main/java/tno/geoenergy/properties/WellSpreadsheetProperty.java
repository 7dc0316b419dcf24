package tno.geoenergy.properties;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * One table per well (deviation survey, flow profile). A well added later gets a copy of the
 * first well's table as it was set (setValues, addRowValues).
 */
public class WellSpreadsheetProperty extends Property {

	protected Vector<List<List<String>>> values = new Vector<>();
	protected List<List<String>> template = new ArrayList<>();

	public WellSpreadsheetProperty(String name, String units, Object grid, double defaultValue, boolean isInput) {
		super(name, units, null, defaultValue, isInput);
		geomType = 10;
		updatewp();
	}

	public Vector<List<List<String>>> getValues() {
		return values;
	}

	/** Replaces the tables by copies of the given ones (a list of tables, one per well). */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void setValues(List wellTables) {
		values = new Vector<>();
		for (Object table : wellTables)
			values.add(copy((List<List<String>>) table));
		template = values.isEmpty() ? new ArrayList<>() : copy(values.get(0));
		updatewp();
	}

	/** Appends a copy of the row to the table of every well (and of wells added later). */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void addRowValues(List row) {
		for (List<List<String>> table : values)
			table.add(new ArrayList<>((List<String>) row));
		template.add(new ArrayList<>((List<String>) row));
	}

	private static List<List<String>> copy(List<List<String>> table) {
		List<List<String>> c = new ArrayList<>();
		for (List<String> row : table)
			c.add(new ArrayList<>(row));
		return c;
	}

	@Override
	public void updatewp() {
		int n = PropertyFactory.getITYPEVECTOR();
		while (values.size() > n)
			values.remove(values.size() - 1);
		while (values.size() < n)
			values.add(copy(template));
	}

	@Override
	public String toString() {
		return name + " = " + values;
	}
}
