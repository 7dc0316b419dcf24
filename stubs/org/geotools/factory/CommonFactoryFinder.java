/*
 * Returns a new FilterFactory2 and ignores the hints, unlike GeoTools, which chooses its factory
 * by them.
 */
package org.geotools.factory;

import org.geotools.util.factory.Hints;
import org.opengis.filter.FilterFactory2;

/** Stand-in for GeoTools' org.geotools.factory.CommonFactoryFinder: only getFilterFactory2. */
public class CommonFactoryFinder {

	public static FilterFactory2 getFilterFactory2(Hints hints) {
		return new FilterFactory2();
	}
}
