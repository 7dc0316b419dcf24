package org.opengis.filter.expression;

/** Stand-in for GeoAPI's org.opengis.filter.expression.Expression: only evaluate(). */
public interface Expression {

	Object evaluate(Object object);
}
