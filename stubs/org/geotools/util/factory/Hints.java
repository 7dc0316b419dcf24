package org.geotools.util.factory;

/** Stand-in for GeoTools' org.geotools.util.factory.Hints; the stand-ins take no hints. */
public class Hints {
}
