package org.opengis.feature.type;

/** Stand-in for GeoAPI's org.opengis.feature.type.GeometryDescriptor: only getLocalName(). */
public interface GeometryDescriptor {

	/** Name of the geometry attribute, e.g. "the_geom" for shapefiles. */
	String getLocalName();
}
