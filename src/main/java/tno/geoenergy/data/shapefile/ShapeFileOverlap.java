/*
 * Collects the pieces of a query polygon that fall inside shapefile features. Each piece is added
 * under its feature name, and its area is added to a per-name running total. A list of geometries
 * is kept beside the totals, so getTotalOverlap can union the pieces and count shared area once,
 * while the map sums areas without merging them. Static factories build the rectangular or
 * four-corner cell polygons that callers intersect with.
 */
package tno.geoenergy.data.shapefile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.vecmath.Vector3d;

import org.geotools.geometry.jts.JTSFactoryFinder;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LinearRing;
import org.locationtech.jts.geom.Polygon;

public class ShapeFileOverlap {

    /**
     * Every geometry added, in order, including repeats for the same name. Only
     * getTotalOverlapGeometry reads it.
     */
    List<Geometry> overlappingGeometries;

    /**
     * Summed area per feature name. For example, two 100 m2 pieces under one name store 200, even
     * if they overlap.
     */
    private Map<String, Double> overlaps = new HashMap<>();


    /**
     * Only the first non-null attribute given for a name is kept. Later ones are ignored.
     */
    private Map<String, String> secondaryAttributes = new HashMap<>();

    GeometryFactory geometryFactory;

    public ShapeFileOverlap() {
	overlappingGeometries = new ArrayList<>();
	geometryFactory = JTSFactoryFinder.getGeometryFactory();
    }

    /**
     * Area of the union, so shared parts count once. For example, two 10 × 10 squares overlapping
     * by 5 × 10 give 150, while their map total is 200. With no overlaps added, the result is 0.0.
     */
    public double getTotalOverlap() {

        Geometry allGeom = getTotalOverlapGeometry();
        return allGeom == null ? 0.0 : allGeom.getArea();
    }

    public void addOverlap(String feature, Geometry overlapGeom) {
        addOverlap(feature, overlapGeom, null);
    }

    public void addOverlap(String feature, Geometry overlapGeom, String secondaryAttribute) {
	overlappingGeometries.add(overlapGeom);
	double prevOverlap = overlaps.containsKey(feature) ? overlaps.get(feature) : 0;
	overlaps.put(feature, prevOverlap + overlapGeom.getArea());

	if (secondaryAttribute != null && !secondaryAttributes.containsKey(feature) )
	    secondaryAttributes.put( feature, secondaryAttribute);
    }

    public Map<String, Double> getOverlaps() {
	return overlaps;
    }

    public Map<String, String> getSecondaryAttributes() {
	return secondaryAttributes;
    }

    public Geometry getTotalOverlapGeometry() {

	Geometry allGeom = null;
	for (Geometry overlappingGeom : overlappingGeometries) {
	    // The first geometry is copied with createGeometry, and every later one is unioned in. The
	    // result is null when the list is empty.
	    allGeom = allGeom == null ? geometryFactory.createGeometry(overlappingGeom) : allGeom.union(overlappingGeom);
	}
	return allGeom;
    }

    /********************************************************************************
     * Convert gridcell center to polygon
     ********************************************************************************/
    public static Polygon createGridCellPolygon( double x, double y, double dx, double dy ) {

	GeometryFactory geometryFactory = JTSFactoryFinder.getGeometryFactory();
	Coordinate[] coords = {
		new Coordinate((x - dx / 2.0), (y - dy / 2.0)),
		new Coordinate((x + dx / 2.0), (y - dy / 2.0)),
		new Coordinate((x + dx / 2.0), (y + dy / 2.0)),
		new Coordinate((x - dx / 2.0), (y + dy / 2.0)),
		new Coordinate((x - dx / 2.0), (y - dy / 2.0)),
	};

	LinearRing ring = geometryFactory.createLinearRing( coords );
	LinearRing holes[] = null; // use LinearRing[] to represent holes
	// A null hole array gives JTS a polygon with no holes. The ring repeats its first corner
	// because a LinearRing must be closed.
	Polygon polygon = geometryFactory.createPolygon(ring, holes);

	return polygon;
    }

    /**
     * Uses only x and y of the first four vectors, so Z is ignored. The vectors must have at least
     * four elements.
     */
    public static Polygon createGridCellPolygon(Vector3d[] vectors) {
        GeometryFactory geometryFactory = JTSFactoryFinder.getGeometryFactory();

        // Create an array of Coordinate objects from the Vector3d array
        Coordinate[] coords = new Coordinate[] {
                new Coordinate(vectors[0].x, vectors[0].y),
                new Coordinate(vectors[1].x, vectors[1].y),
                new Coordinate(vectors[2].x, vectors[2].y),
                new Coordinate(vectors[3].x, vectors[3].y),
                new Coordinate(vectors[0].x, vectors[0].y)  // Close the polygon by repeating the first coordinate
        };

        LinearRing ring = geometryFactory.createLinearRing(coords);
        LinearRing[] holes = null;  // Polygon has no holes
        Polygon polygon = geometryFactory.createPolygon(ring, holes);

        return polygon;
    }

    }
