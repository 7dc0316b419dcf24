package org.geotools.data.simple;

import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;
import org.opengis.filter.Filter;

/**
 * Stand-in for GeoTools' org.geotools.data.simple.SimpleFeatureCollection: an in-memory list of
 * features with their schema; only the members the project calls.
 */
public class SimpleFeatureCollection {

	private final SimpleFeatureType schema;
	private final List<SimpleFeature> features;

	public SimpleFeatureCollection(SimpleFeatureType schema, List<SimpleFeature> features) {
		this.schema = schema;
		this.features = features;
	}

	/** A new iterator over the features; next() on an exhausted one throws NoSuchElementException. */
	public SimpleFeatureIterator features() {
		Iterator<SimpleFeature> it = features.iterator();
		return new SimpleFeatureIterator() {
			public boolean hasNext() { return it.hasNext(); }
			public SimpleFeature next() { return it.next(); }
			public void close() { }
		};
	}

	public int size() {
		return features.size();
	}

	/** The features that pass the filter. */
	public SimpleFeatureCollection subCollection(Filter filter) {
		return new SimpleFeatureCollection(schema, features.stream().filter(filter::evaluate).collect(Collectors.toList()));
	}

	public SimpleFeatureType getSchema() {
		return schema;
	}
}
