package org.opengis.geometry;

/**
 * Stand-in for OpenGIS (GeoAPI) org.opengis.geometry.Envelope, which no Maven Central artifact
 * serves with GeoTools: only the members GeotiffGridIO calls.
 */
public interface Envelope {

	/** lowest coordinate along dimension 0 (x) or 1 (y) */
	double getMinimum(int dimension);

	/** extent along dimension 0 (x) or 1 (y) */
	double getSpan(int dimension);
}
