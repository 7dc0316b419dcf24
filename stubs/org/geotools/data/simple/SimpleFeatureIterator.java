package org.geotools.data.simple;

import java.util.Iterator;

import org.opengis.feature.simple.SimpleFeature;

/**
 * Stand-in for GeoTools' org.geotools.data.simple.SimpleFeatureIterator: hasNext/next, and a close
 * that throws nothing checked, for try-with-resources.
 */
public interface SimpleFeatureIterator extends Iterator<SimpleFeature>, AutoCloseable {

	@Override
	void close();
}
