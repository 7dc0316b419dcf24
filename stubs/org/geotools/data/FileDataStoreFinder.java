package org.geotools.data;

import java.io.File;
import java.io.IOException;

/**
 * Stand-in for GeoTools' org.geotools.data.FileDataStoreFinder (not served by any registry here):
 * only the member the project calls. Knows shapefiles only.
 */
public class FileDataStoreFinder {

	/** The store of a .shp file (with its .dbf beside it); null for any other file, as in GeoTools. */
	public static FileDataStore getDataStore(File file) throws IOException {
		return file.getName().toLowerCase().endsWith(".shp") ? new FileDataStore(file) : null;
	}
}
