package org.geotools.util.factory;

/** Stand-in for GeoTools' org.geotools.util.factory.GeoTools: only getDefaultHints(). */
public class GeoTools {

	public static Hints getDefaultHints() {
		return new Hints();
	}
}
