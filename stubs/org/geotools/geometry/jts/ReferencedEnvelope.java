package org.geotools.geometry.jts;

import org.locationtech.jts.geom.Envelope;

/**
 * Stand-in for GeoTools' org.geotools.geometry.jts.ReferencedEnvelope, named by GTRenderer: a JTS
 * Envelope (its coordinate reference system is not kept).
 */
public class ReferencedEnvelope extends Envelope {
	private static final long serialVersionUID = 1L;
}
