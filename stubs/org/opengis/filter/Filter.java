package org.opengis.filter;

/** Stand-in for GeoAPI's org.opengis.filter.Filter: only evaluate(). */
public interface Filter {

	boolean evaluate(Object object);
}
