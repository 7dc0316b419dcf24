package org.geotools.map;

/** Stand-in for GeoTools' org.geotools.map.MapContent, named by GTRenderer; nothing renders maps here. */
public class MapContent {
}
