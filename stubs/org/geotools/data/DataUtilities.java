package org.geotools.data;

import org.geotools.data.simple.SimpleFeatureCollection;
import org.geotools.data.simple.SimpleFeatureIterator;
import org.opengis.feature.simple.SimpleFeature;

/** Stand-in for GeoTools' org.geotools.data.DataUtilities: only first(). */
public class DataUtilities {

	/** The first feature of the collection, or null when it is empty. */
	public static SimpleFeature first(SimpleFeatureCollection collection) {
		try (SimpleFeatureIterator it = collection.features()) {
			return it.hasNext() ? it.next() : null;
		}
	}
}
