package tno.geoenergy.tableutil;

/**
 * A named block of table rows, from rowStart to rowEnd.
 */
public class DataBlock {

	private final String key;
	private final int rowStart;
	private final int rowEnd;

	public DataBlock(String key, int rowStart, int rowEnd) {
		this.key = key;
		this.rowStart = rowStart;
		this.rowEnd = rowEnd;
	}

	public String getKey() {
		return key;
	}
}
