package org.opengis.filter;

import org.locationtech.jts.geom.Geometry;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.filter.expression.Expression;

/**
 * Stand-in for GeoAPI's org.opengis.filter.FilterFactory2: the property, literal and intersects
 * members the project calls, evaluated on SimpleFeatures with JTS.
 */
public class FilterFactory2 {

	/** The value of the named attribute of a feature. */
	public Expression property(String name) {
		return f -> ((SimpleFeature) f).getAttribute(name);
	}

	public Expression literal(Object value) {
		return f -> value;
	}

	/** True when both expressions give geometries that intersect. */
	public Filter intersects(Expression geometry1, Expression geometry2) {
		return f -> {
			Object g1 = geometry1.evaluate(f), g2 = geometry2.evaluate(f);
			return g1 instanceof Geometry && g2 instanceof Geometry && ((Geometry) g1).intersects((Geometry) g2);
		};
	}
}
