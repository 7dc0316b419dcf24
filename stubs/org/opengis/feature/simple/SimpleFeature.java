package org.opengis.feature.simple;

import java.util.Map;

/**
 * Stand-in for GeoAPI's org.opengis.feature.simple.SimpleFeature: a geometry and named attribute
 * values (the geometry is also an attribute, under the schema's geometry name).
 */
public class SimpleFeature {

	private final Object geometry;
	private final Map<String, Object> attributes;

	public SimpleFeature(Object geometry, Map<String, Object> attributes) {
		this.geometry = geometry;
		this.attributes = attributes;
	}

	/** The JTS geometry, or null for a null shape. */
	public Object getDefaultGeometry() {
		return geometry;
	}

	/** The value of the named attribute; null for an unknown name or an empty value. */
	public Object getAttribute(String name) {
		return attributes.get(name);
	}
}
