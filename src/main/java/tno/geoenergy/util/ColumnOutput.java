/*
 * Formats numbers and strings as tab-terminated text cells, padded with spaces to one minimum
 * width shared by every caller.
 */
package tno.geoenergy.util;

import java.math.BigDecimal;

public class ColumnOutput {

	private static double minColumnWidth = 0;

	public static void setMinColumnWidth(double width) {
		minColumnWidth = width;
	}

	public static String toColumn(int i) {
		return toColumn(Integer.toString(i));
	}
	
	public static String toColumn(double d, int decimals) {
		double factor = Math.pow(10, decimals);
		// Example: 3.14159 with 2 decimals becomes round(314.159) / 100 = 3.14.
		double roundD = Math.round(d * factor) / factor;
		// Zero decimals print as a whole number without ".0"; values Double.toString would write
		// in E notation are printed plainly.
		String doubleString = decimals == 0 ? String.format("%d", (long) roundD)
				: Double.toString(roundD).contains("E") ? BigDecimal.valueOf(roundD).stripTrailingZeros().toPlainString()
				: String.format("%s", roundD);
		return toColumn(doubleString);
	}

	public static String toColumn(String string) {
		StringBuilder sb = new StringBuilder();
		sb.append(string);
		// Longer strings are never cut; only shorter ones are padded.
		for (int i = sb.length(); i < minColumnWidth; i++) {
			sb.append(" ");
		}
		sb.append("\t");
		return sb.toString();
	}
}
