package org.geotools.geometry.jts;

import org.locationtech.jts.geom.GeometryFactory;

/** Stand-in for GeoTools' org.geotools.geometry.jts.JTSFactoryFinder: only getGeometryFactory(). */
public class JTSFactoryFinder {

	public static GeometryFactory getGeometryFactory() {
		return new GeometryFactory();
	}
}
