package org.geotools.data.simple;

import java.io.IOException;

/** Stand-in for GeoTools' org.geotools.data.simple.SimpleFeatureSource: only getFeatures(). */
public interface SimpleFeatureSource {

	SimpleFeatureCollection getFeatures() throws IOException;
}
