package org.opengis.feature.simple;

import org.opengis.feature.type.GeometryDescriptor;

/** Stand-in for GeoAPI's org.opengis.feature.simple.SimpleFeatureType: only getGeometryDescriptor(). */
public interface SimpleFeatureType {

	GeometryDescriptor getGeometryDescriptor();
}
