/*
 * Contract for writing a Grid to a named file and reading one back.
 */
package tno.geoenergy.data.grid;

import java.io.IOException;

public interface GridIO {

	public void writeGridToFile(Grid gridToWrite, String fileName) throws IOException;
	
	public Grid readGridFromFile(String fileName) throws IOException;
	
}
