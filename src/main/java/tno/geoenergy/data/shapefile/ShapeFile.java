/*
 * Wraps one shapefile's features for spatial queries by a simulation grid: point containment, how
 * much area of a cell or polygon each named feature covers, lines crossing a cell, and area shared
 * with another shapefile. A constructor only records paths and attribute column names. initialize
 * must then run once: it checks that the sidecar files exist, loads the feature collection and
 * sets the geometry format. Every query walks that shared collection, and the area queries collect
 * results in a ShapeFileOverlap. Static helpers copy all the sidecar files of a shapefile and drop
 * Z values from JTS geometries.
 */
package tno.geoenergy.data.shapefile;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Objects;

import javax.vecmath.Vector3d;

import logging.Slf4jLogConfiguration;

import org.apache.commons.io.FileUtils;
import org.geotools.data.DataUtilities;
import org.geotools.data.FileDataStore;
import org.geotools.data.FileDataStoreFinder;
import org.geotools.data.simple.SimpleFeatureCollection;
import org.geotools.data.simple.SimpleFeatureIterator;
import org.geotools.factory.CommonFactoryFinder;
import org.geotools.util.factory.GeoTools;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryCollection;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.LinearRing;
import org.locationtech.jts.geom.MultiLineString;
import org.locationtech.jts.geom.MultiPoint;
import org.locationtech.jts.geom.MultiPolygon;
import org.locationtech.jts.geom.Point;
import org.locationtech.jts.geom.Polygon;
import org.locationtech.jts.geom.TopologyException;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.filter.Filter;
import org.opengis.filter.FilterFactory2;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;

import tno.geoenergy.gui.ProgressTracker;

public class ShapeFile {
    private static final Logger logger = LoggerFactory.getLogger(ShapeFile.class);

    private final String filePath;

    private final FilterFactory2 filterFactory;

    /**
     * Stays null until initialize has loaded the features, so any query run before that fails when
     * it reads from this collection.
     */
    private SimpleFeatureCollection features;

    /**
     * Not final: setAttributeName can change it between queries. When it is null, every feature is
     * reported under the NOTSPECIFIED name.
     */
    private String nameAttributeCol;

    private final String secondaryAttributeCol;
    
    /**
     * Falls back to filePath when the constructor is given a null output name.
     */
    private final String outputName;

    
    /**
     * Marker with two uses: the name or attribute of a feature that has no configured column, and
     * a feature filter meaning "accept every feature".
     */
    public static final String  NOTSPECIFIED  =  "not specified" ;
    /**
     * Compared with upper-cased attribute tokens, so a feature whose secondary attribute lists
     * this value passes every feature filter.
     */
    private static final String ALL_AQUIFERS  =  "ALL_AQUIFERS" ; 

    // Buffer applied to a feature geometry before intersecting it with a polygon
    private static final double BUFFERSIZE = 0.01;
    
    /**
     * Sibling files that copy looks for, each found by replacing ".shp" in the path. Only the ones
     * that exist are copied.
     */
    protected static final  List<String>  EXTENSIONS_LIST =  Arrays.asList( ".shp", ".shx", ".dbf", ".prj", ".sbn", ".sbx", ".fbn", ".fbx", ".ain", ".aih", ".ixs", ".mxs", ".atx", ".cpg", ".qix" ) ;
    /**
     * The three files initialize requires to exist beside the .shp path before it opens the data
     * store.
     */
    protected static final  List<String>  MANDATORY_EXTENSIONS_LIST =  Arrays.asList( ".shp", ".shx", ".dbf"  ) ;

    public static final int        OUTSIDE     = 0;
    public static final int        INSIDE      = 1;
    public static final int        INTERSECTS  = 2;
    
    /**
     * Set by initialize. The LINE value blocks the area queries, and the POLYGON value blocks
     * crossesGridCell.
     */
    public static final String     POLYGON     = "polygon";      public String format = POLYGON ;
    public static final String     LINE        = "line";

    public ShapeFile(String filePath) {
        this(filePath, null);
    }

    public ShapeFile(String filePath, String nameAttributeCol) {
        this(filePath, nameAttributeCol, null);
    }

    public ShapeFile(String filePath, String nameAttributeCol, String outputName) {
        this(filePath, nameAttributeCol, outputName, null);
    }

    public ShapeFile(String filePath, String nameAttributeCol, String outputName,  String secondaryAttributeCol) {
        this.filePath               = filePath;
        this.nameAttributeCol       = nameAttributeCol;
        this.secondaryAttributeCol  = secondaryAttributeCol;
        this.outputName             = ( outputName == null )  ?  filePath  :  outputName;
        
        // One filter factory built with the default GeoTools hints. overlapShapefile reuses it to
        // build a spatial intersects filter for each feature.
        this.filterFactory          = CommonFactoryFinder.getFilterFactory2(GeoTools.getDefaultHints());
    }
    
    public void initialize( ) throws Exception {
        initialize( null, POLYGON );
    }

    public void initialize( String format ) throws Exception {
        initialize( null, format );
    }

    public void initialize( ProgressTracker progressTracker ) throws Exception {
        initialize( progressTracker, POLYGON );
    }

    /**
     * Stores the format before any check, so a failed initialize still leaves the requested format
     * in place. With a progress tracker, a wrong geometry type or a runtime read error is reported
     * to the tracker and the method returns normally. Without a tracker, both throw IOException.
     */
    public void initialize( ProgressTracker progresTracker, String format ) throws Exception {

        this.format  =  format ;

        // Check mandatory shapefile files exist
        for (String ext : MANDATORY_EXTENSIONS_LIST) {
            // Builds each sibling path by replacing ".shp" with the extension. If the path has no
            // ".shp" in it, the same file is checked all three times.
            File file = new File( filePath.replace(".shp", ext)  ) ;
            if ( !file.exists() ) {
                throw new IOException( "Mandatory shapefile file not found:\n" + file.getPath() );
            }
        }

        try {
            FileDataStore          store     = FileDataStoreFinder.getDataStore(new File(filePath));
            SimpleFeatureIterator      it          =  null;

            try {
                features =  store.getFeatureSource().getFeatures();
                it  =  features.features( );
                // Only the first feature's geometry is checked, so a file with mixed geometry
                // types passes if its first feature is a polygon. On an empty collection next()
                // throws NoSuchElementException, which the catch below turns into an "empty"
                // error.
                Object geometry =  it.next().getDefaultGeometry();           // Get the first feature
                if( format.equals( POLYGON ) && !( geometry instanceof MultiPolygon  || geometry instanceof Polygon ) ) {
                    if( progresTracker == null ) {
                        throw new IOException(  "Shapefile does not have 'Polygon' geometry: \n" + filePath + "\nIn QGIS a shapefile can be converted by: \n'Processing', 'Toolbox', 'Vector geometry', 'Polygonize'"   );
                    }
                    else {
                        progresTracker.setLogError( "Shapefile does not have 'Polygon' geometry: " + filePath + "\nIn QGIS a shapefile can be converted by: 'Processing', 'Toolbox', 'Vector geometry', 'Polygonize'" );
                    }
                }
            }
            catch ( NoSuchElementException e ) {
                // This IOException and the polygon-type one above are checked exceptions, so the
                // outer RuntimeException catch does not intercept them. They reach the caller even
                // when a progress tracker is given.
                logger.error("Ex", e);
                throw new IOException(  "Shapefile is empty: " + filePath, e  );
            }
            finally {
                if ( it != null ) it.close();
                store.dispose() ; // To unlock file for reading/writing
            }
        }
        catch ( RuntimeException e ) {
            // Reached for unchecked errors raised while opening or reading the store.
            logger.error("Ex", e);
            if( progresTracker == null ) {
                throw new IOException(  "Error reading shapefile: " + filePath, e );
            }
            else {
               progresTracker.setLogError(   "Error reading shapefile: " + filePath + "\n" + e  );
            }

        }
    }
    
    public void setAttributeName(String attributeName) {
        nameAttributeCol = attributeName;
    }

    public String getOutputName() {
        return outputName;
    }

    public boolean containsPoint( double x, double y) {
        return containsPoint(new Coordinate(x, y));
    }

    /**
     * Uses covers, so a point on a feature's boundary counts as inside. For example, with the
     * square 0..10 × 0..10, the point (10, 5) gives true. Returns true at the first feature that
     * covers the point, and false for an empty collection. The catch only logs and rethrows; only
     * unchecked exceptions can reach it, so the method needs no throws clause for it.
     */
    public boolean containsPoint( Coordinate coord ) throws UnsupportedOperationException {

        if (  Objects.equals( format, LINE )  ) throw new UnsupportedOperationException( "Shapefile: 'containsPoint' not possible for LINE format");

        try (SimpleFeatureIterator it = features.features() ) {
            while (it.hasNext() ) {
                SimpleFeature feature = it.next();
                Geometry shapeGeom = (Geometry) feature.getDefaultGeometry();
                Geometry pointGeom = new GeometryFactory().createPoint(coord);
                if (shapeGeom.covers(pointGeom)) {
                    return true;
                }
            }
        }
        catch ( Exception e ) {
            logger.error( "Ex", e);
            throw e;
        }
        return false;
    }
    
    /********************************************************************************
     * Check if the shapefile crosses a grid cell from a simulation model
     * 
     * @param vectors: An array of 4 Vector3d values representing the corners of the polygon
     * @return TRUE = grid cell crosses the shapefile
     * @throws UnsupportedOperationException 
     */
    public boolean crossesGridCell(Vector3d[] vectors) throws UnsupportedOperationException {
        
        if (  Objects.equals( format, POLYGON )  ) throw new UnsupportedOperationException( "Shapefile: 'crossesGridCell' not tested for POLYGON format");
        
        GeometryFactory geometryFactory = new GeometryFactory();
        // The cell is built from x and y of the four corners in the order given. The corners must
        // run around the cell, or the ring crosses itself.
        Polygon gridCellPolygon = ShapeFileOverlap.createGridCellPolygon(vectors);

        try (SimpleFeatureIterator it = features.features() ) {  // get features as a collection
            while (it.hasNext() ) {
                SimpleFeature feature = it.next();
                Geometry shapeGeom = (Geometry) feature.getDefaultGeometry();

                // Z values are dropped so the 3D shapefile geometry can be compared with the
                // planar cell polygon.
                Geometry shapeGeom2D = geometryTo2D(shapeGeom, geometryFactory);    // converting to 2D to allow intersection with 2D gridCell
                
                // JTS crosses between a line and an area holds only when the line runs both inside
                // and outside the area. A line lying wholly inside the cell gives false; a line
                // passing through one side and out another gives true.
                if (shapeGeom2D.crosses(gridCellPolygon)) {
                    return  true;
                }
            }
        }
        catch ( Exception e ) {
            logger.error( "Ex", e);
            throw e;
        }
        return false;
    }

    public SimpleFeatureCollection getFeatures() {
        return features;
    }

    /**
     * Returns the sum, in squared map units, of the intersection areas between each of this file's
     * features and the other file's features it intersects. Pieces are summed pair by pair, not
     * unioned, so overlapping features in the other file add their shared part once for each
     * feature.
     */
    public double overlapShapefile(ShapeFile otherShapeFile) {

        if (  Objects.equals( format, LINE )  ) throw new UnsupportedOperationException( "Shapefile: 'containsPoint' not possible for LINE format");

        SimpleFeatureCollection otherFeatures = otherShapeFile.getFeatures();
        double sumOverlap = 0.0;

        try (SimpleFeatureIterator it = features.features() ) {  // get features as a collection
            while (it.hasNext() ) {
                SimpleFeature feature = it.next();
                Geometry outerGeom = (Geometry) feature.getDefaultGeometry();

                // The geometry attribute name is read from the other file's schema, because the
                // filter is evaluated against that collection.
                String geomName = otherFeatures.getSchema().getGeometryDescriptor().getLocalName();
                // Builds a GeoTools intersects filter between the other file's geometry property
                // and this feature's geometry. subCollection then keeps only the candidates that
                // touch it.
                Filter filter = filterFactory.intersects(filterFactory.property(geomName), filterFactory.literal(outerGeom));
                SimpleFeatureCollection subOtherFeatures = otherFeatures.subCollection(filter);
                double area = outerGeom.getArea();

                try ( SimpleFeatureIterator innerIt = subOtherFeatures.features() ) {
                    // The size decides the branch. More than one candidate loops over all of them
                    // and logs each share, exactly one takes the first element directly, and zero
                    // adds nothing.
                    if (subOtherFeatures.size() > 1) {
                        while (innerIt.hasNext()) {
                            SimpleFeature feature2 = innerIt.next();
                            Geometry geom = (Geometry)feature2.getDefaultGeometry();
                            Geometry overlap = outerGeom.intersection(geom);

                            sumOverlap += overlap.getArea();

                            // Share of this feature's area inside the other feature, for the debug
                            // log. For example, an overlap of 50 over an area of 200 gives 25.00%.
                            double perc = (overlap.getArea() / area) * 100;
                            logger.debug(String.format("%6.2f%% of %s is in %s%n", perc, feature.getAttribute(nameAttributeCol), feature2.getAttribute(nameAttributeCol)));
                        }
                    } else if (subOtherFeatures.size() == 1) { // only one intersection
                        // Both branches read nameAttributeCol from this object when logging, so
                        // the other file's features must use the same column name.
                        SimpleFeature f2 = DataUtilities.first(subOtherFeatures);
                        sumOverlap += outerGeom.intersection((Geometry)f2.getDefaultGeometry()).getArea();
                        logger.debug("100.00% of " + feature.getAttribute(nameAttributeCol) + " is in " + f2.getAttribute(nameAttributeCol));
                    }
                }
            }
        }
        catch ( Exception e ) {
            logger.error( "Ex", e);
            throw e;
        }
        return sumOverlap;
    }
    
    /********************************************************************************
     * Determine which features of a shapefile overlap with a polygon.
     * 
     * This table property 'nameAttributeCol' can be defined by
     *   a) Setting it during the declaration of the ShapeFile object
     *   b) setting it with method 'setAttributeName'
     *   
     * 
     * @param polygon: Polygon to intersect with Shapefile
     * @return overlap:  ShapeFileOverlap for output
     * @throws Exception 
     */
    public ShapeFileOverlap overlapPolygon(Polygon polygon, String featureFilter) throws Exception {

        if (  Objects.equals( format, LINE )  ) throw new UnsupportedOperationException( "Shapefile: 'containsPoint' not possible for LINE format");
           
        ShapeFileOverlap overlap = new ShapeFileOverlap();
        
        try ( SimpleFeatureIterator it = features.features() ) {
            // Keeps the last name read, for the error messages below. Before the first feature it
            // holds the placeholder text.
            String featureName =  "not initialized" ;
            while (it.hasNext() ) {

                try {
                    SimpleFeature feature = it.next();
                    Geometry featureGeom = (Geometry) feature.getDefaultGeometry();

                    if ( nameAttributeCol == null ) {
                        featureName =  NOTSPECIFIED;
                    } else {
                        // getAttribute returns null both for an unknown column and for a null
                        // value, and both cases are reported as a missing column.
                        Object featureNameObject = feature.getAttribute( nameAttributeCol );
                        if ( featureNameObject == null ) {
                            String errorMessage =  "Error in shapefile: " + filePath + "\n   Attribute column does not exist: " + nameAttributeCol ;
                            IOException  ioE  =  new IOException( errorMessage );
                            logger.error( "Ex", ioE );
                            throw ioE;
                        }
                        featureName  =  featureNameObject.toString();
                    }

                    String  featureAttribute ;
                    if (  secondaryAttributeCol == null  ) {
                        featureAttribute = NOTSPECIFIED;
                    } else {
                        Object featureAttributeObject  =  feature.getAttribute( secondaryAttributeCol );
                        if ( featureAttributeObject == null ) {
                            String errorMessage =  "Error in shapefile: " + filePath + "\n   in feature: " + featureName + "\n      Attribute column does not exist: " + secondaryAttributeCol ;
                            IOException  ioE  =  new IOException( errorMessage );
                            logger.error( "Ex", ioE );
                            throw ioE;
                        }
                        featureAttribute = featureAttributeObject.toString();
                    }
                    // Normalises the secondary attribute into a token list: spaces are removed,
                    // the text is upper-cased and split on commas. For example, "aq1,
                    // all_aquifers" becomes [AQ1, ALL_AQUIFERS]. featureFilter is not normalised,
                    // so it only matches when given in upper case without spaces.
                    List<String> featureList  = Arrays.asList( featureAttribute.replaceAll( " ", "" ).toUpperCase().split( "," ) );

                    // A feature is kept when any one of the four conditions holds. Features that
                    // fail all of them add nothing to the result but are still logged below.
                    if  (     featureAttribute.contentEquals( NOTSPECIFIED )                    // feature attribute is 'not specified'
                           || featureFilter.contentEquals( NOTSPECIFIED )                       // no filter required
                           || featureList.contains ( featureFilter )                            // feature attribute list contains the filter value
                           || featureList.contains ( ALL_AQUIFERS )                             // feature applies to ALL aquifers
                       ) {

                        // When the feature covers the whole polygon, the polygon itself is
                        // recorded, which avoids an intersection step. Otherwise partial cases
                        // record the feature, grown by BUFFERSIZE, intersected with the polygon. A
                        // feature that only touches the polygon matches none of the tests and adds
                        // nothing.
                        if ( featureGeom.covers( polygon ) ) {
                            overlap.addOverlap( featureName, polygon, featureAttribute );
                        } else if ( featureGeom.contains( polygon ) || featureGeom.overlaps( polygon.getGeometryN(0) ) || polygon.covers( featureGeom ) ) {
                            overlap.addOverlap( featureName, featureGeom.buffer( BUFFERSIZE ).intersection(polygon), featureAttribute );
                        }
                    }

                    // The map value is the running total for this name, so features that share a
                    // name show their combined area so far.
                    double overlapM2  =  0 ;
                    if ( overlap.getOverlaps().containsKey( featureName ) )
                         overlapM2  =  overlap.getOverlaps().get( featureName );
                    logger.debug( String.format( "%.0f m2 of polygon is in '%s'%n", overlapM2, featureName) );
                }
                catch ( java.io.IOException ioe ) {
                    // IOExceptions are rethrown unchanged. Because this catch comes before the
                    // generic one, they keep their own messages instead of being wrapped.
                    throw ioe;
                }
                catch ( TopologyException te ) {
                        // Replaces the topology error with one that names the file and feature.
                        // The original stack trace is only logged.
                        String errorMessage =  "Error in shapefile: " + filePath + "\n   Error in feature: " + featureName ;
                      logger.error( "Ex", te  );
                      throw new TopologyException( errorMessage );
                }
                catch ( Exception e ) {
                    // Other failures are logged and replaced by a plain Exception that names the
                    // file and the last feature name read.
                    String errorMessage =  "Error in shapefile: " + filePath + "\n   Error in feature: " + featureName ;
                    logger.error( "Ex", e );
                    throw new Exception( errorMessage);
                }

            }
        }
        return overlap;
    }

    /**
     * Builds an axis-aligned cell centred on (x, y) and accepts every feature. For example, x =
     * 165000 and dx = 1000 span 164500 to 165500.
     */
    public ShapeFileOverlap gridCellOverlap(double x, double y, double dx, double dy) throws Exception {
        return overlapPolygon( ShapeFileOverlap.createGridCellPolygon(x, y, dx, dy), NOTSPECIFIED );
    }

    public ShapeFileOverlap gridCellOverlap(double x, double y, double dx, double dy, String featureFilter)  throws Exception {
        return overlapPolygon( ShapeFileOverlap.createGridCellPolygon(x, y, dx, dy), featureFilter );
    }

    /**
     * Fraction of the cell area covered by the union of all overlaps, so overlapping features are
     * not counted twice. For example, a 1,000,000 m2 cell with 250,000 m2 covered gives 0.25. A
     * zero-area cell gives NaN or infinity from the division.
     */
    public double gridCellOverlapFraction(Vector3d[] vectors)  throws Exception {

        if (  Objects.equals( format, LINE )  ) throw new UnsupportedOperationException( "Shapefile: 'containsPoint' not possible for LINE format");

        Polygon cellPolygon = ShapeFileOverlap.createGridCellPolygon( vectors);
        ShapeFileOverlap overlap = overlapPolygon( cellPolygon, NOTSPECIFIED );
        return overlap.getTotalOverlap() / cellPolygon.getArea();
    }

    /**
     * Copies a shapefile and every sibling file from EXTENSIONS_LIST that exists. Missing optional
     * files are skipped, and a failed copy throws IOException.
     */
    public static void copy(String filePathString, String destFilePathString) throws Exception {
        // Check the shapefile exists
        if ( !( new File( filePathString ) ).exists()  ) {
            throw new IOException( "File not found:\n" + filePathString );
        }
        
        // The destination path is derived the same way, so it should also end in ".shp" for each
        // sidecar to land beside it.
        for (String ext : EXTENSIONS_LIST) {
            File file = new File( filePathString.replace(".shp", ext)  ) ;
            if (  file.exists() ) {
                File destFile = new File(destFilePathString.replace(".shp", ext)  ) ;
                FileUtils.copyFile( file, destFile );  //  throws IOException if copy not possible
            }
        }
    }
    
    // Method to convert geometry to 2D
    public static Geometry geometryTo2D( Geometry geometry, GeometryFactory factory) {
        // The order of the tests matters. LinearRing is a LineString, so rings come back as plain
        // LineStrings. The Multi types are GeometryCollections, so they must be tested before the
        // generic collection branch, or they would lose their specific type.
        if (geometry instanceof Point) {
            return convertPoint((Point) geometry, factory);
        } else if (geometry instanceof LineString) {
            return convertLineString((LineString) geometry, factory);
        } else if (geometry instanceof Polygon) {
            return convertPolygon((Polygon) geometry, factory);
        } else if (geometry instanceof MultiPoint) {
            return convertMultiPoint((MultiPoint) geometry, factory);
        } else if (geometry instanceof MultiLineString) {
            return convertMultiLineString((MultiLineString) geometry, factory);
        } else if (geometry instanceof MultiPolygon) {
            return convertMultiPolygon((MultiPolygon) geometry, factory);
        } else if (geometry instanceof GeometryCollection) {
            return convertGeometryCollection((GeometryCollection) geometry, factory);
        } else {
            return geometry; // Return the original geometry if it's not recognized
        }
    }

    // Method to convert Point to 2D
    private static Point convertPoint(Point point, GeometryFactory factory) {
        // The two-argument Coordinate constructor leaves Z as NaN, which is how JTS marks a
        // missing ordinate.
        return factory.createPoint(new Coordinate(point.getX(), point.getY()));
    }

    // Method to convert LineString to 2D
    private static LineString convertLineString(LineString line, GeometryFactory factory) {
        Coordinate[] coords2D = convertCoordinates(line.getCoordinates());
        return factory.createLineString(coords2D);
    }

    // Method to convert Polygon to 2D
    private static Polygon convertPolygon(Polygon polygon, GeometryFactory factory) {
        // The shell and each hole are rebuilt from closed rings, so the new rings stay closed, as
        // createLinearRing requires.
        LinearRing shell2D = factory.createLinearRing(convertCoordinates(polygon.getExteriorRing().getCoordinates()));
        LinearRing[] holes2D = new LinearRing[polygon.getNumInteriorRing()];
        for (int i = 0; i < polygon.getNumInteriorRing(); i++) {
            holes2D[i] = factory.createLinearRing(convertCoordinates(polygon.getInteriorRingN(i).getCoordinates()));
        }
        return factory.createPolygon(shell2D, holes2D);
    }

    // Method to convert MultiPoint to 2D
    private static MultiPoint convertMultiPoint(MultiPoint multiPoint, GeometryFactory factory) {
        Point[] points2D = new Point[multiPoint.getNumGeometries()];
        for (int i = 0; i < multiPoint.getNumGeometries(); i++) {
            points2D[i] = convertPoint((Point) multiPoint.getGeometryN(i), factory);
        }
        return factory.createMultiPoint(points2D);
    }

    // Method to convert MultiLineString to 2D
    private static MultiLineString convertMultiLineString(MultiLineString multiLineString, GeometryFactory factory) {
        LineString[] lines2D = new LineString[multiLineString.getNumGeometries()];
        for (int i = 0; i < multiLineString.getNumGeometries(); i++) {
            lines2D[i] = convertLineString((LineString) multiLineString.getGeometryN(i), factory);
        }
        return factory.createMultiLineString(lines2D);
    }

    // Method to convert MultiPolygon to 2D
    private static MultiPolygon convertMultiPolygon(MultiPolygon multiPolygon, GeometryFactory factory) {
        Polygon[] polygons2D = new Polygon[multiPolygon.getNumGeometries()];
        for (int i = 0; i < multiPolygon.getNumGeometries(); i++) {
            polygons2D[i] = convertPolygon((Polygon) multiPolygon.getGeometryN(i), factory);
        }
        return factory.createMultiPolygon(polygons2D);
    }

    // Method to convert GeometryCollection to 2D
    private static GeometryCollection convertGeometryCollection(GeometryCollection geometryCollection, GeometryFactory factory) {
        Geometry[] geometries2D = new Geometry[geometryCollection.getNumGeometries()];
        for (int i = 0; i < geometryCollection.getNumGeometries(); i++) {
            // Each member goes back through geometryTo2D, so nested collections of any type are
            // flattened to 2D recursively.
            geometries2D[i] = geometryTo2D( geometryCollection.getGeometryN(i), factory );
        }
        return factory.createGeometryCollection(geometries2D);
    }

    // Method to convert Coordinate array to 2D
    private static Coordinate[] convertCoordinates(Coordinate[] coordinates) {
        // Builds new Coordinate objects instead of changing the input, so the source geometry
        // keeps its Z values.
        Coordinate[] coords2D = new Coordinate[coordinates.length];
        for (int i = 0; i < coordinates.length; i++) {
            coords2D[i] = new Coordinate(coordinates[i].x, coordinates[i].y);
        }
        return coords2D;
    }

    /********************************************************************************
     * MAIN TEST
     */
    public static void main( String[] args )  {
        // Manual run: turns on debug logging, loads one polygon shapefile without a name column,
        // prints the covered fraction of three 1000 × 1000 cells, then the elapsed time.
        Slf4jLogConfiguration  slf4JLogConfiguration  =  new Slf4jLogConfiguration() ;
        slf4JLogConfiguration.configure( Level.DEBUG, null, null );
        logger.debug("start");
        
        long start = System.currentTimeMillis();
        
        String dirString      =  "C:\\Users\\user\\Documents\\PROJECTS\\ThermoGIS\\ThermoGIS2.2\\Calculation_v1\\InputData\\";
        String fileNameString = "natura2000.shp";
  
        int x = 165000;
        int y = 405000;
        int dxdy = 1000;
        
        logger.debug("create shape file: " + new File( dirString + fileNameString ).getName() );
        
        ShapeFile shapeFile = new ShapeFile( dirString + fileNameString, null, "output_filename" );
        
        try {
            shapeFile.initialize();
            
            logger.debug("get overlap1");
            ShapeFileOverlap shapeOverlap = shapeFile.gridCellOverlap(x, y, dxdy, dxdy);
            logger.debug("get total overlap");
            // Dividing by dxdy twice turns the covered area into a fraction of the 1,000,000 m2
            // cell.
            double overlap = shapeOverlap.getTotalOverlap() / dxdy / dxdy;
            logger.debug("overlap: " + overlap);
                     
            x = 183000;
            y = 449000;
            logger.debug("get overlap2");
            ShapeFileOverlap shapeOverlap2 = shapeFile.gridCellOverlap(x, y, dxdy, dxdy);
            logger.debug("get total overlap");
            double overlap2 = shapeOverlap2.getTotalOverlap() / dxdy / dxdy;
            logger.debug("overlap: " + overlap2);
            
            x = 143000;
            y = 506000;
            logger.debug("get overlap3");
            ShapeFileOverlap shapeOverlap3 = shapeFile.gridCellOverlap(x, y, dxdy, dxdy);
            logger.debug("get total overlap");
            double overlap3 = shapeOverlap3.getTotalOverlap() / dxdy / dxdy;
            logger.debug("overlap: " + overlap3);
            
        } catch (Exception e) {
            logger.error("Ex", e);
    }
        
        
        /*******************************************************************************
        * Finish processing
        * printing processing time
        ********************************************************************************/
        long elapsed = System.currentTimeMillis() - start;
        // Splits the milliseconds into hours, minutes and seconds. For example, 3,725,000 ms
        // prints 1h : 02m : 05s.
        logger.debug( "FINISHED - " + String.format( "calculation time:  %dh : %02dm : %02ds", (int) ( elapsed         / 3600000 ),
                (int) ( elapsed / 60000 % 60  ),
                (int) ( elapsed / 1000  % 60  ) ) );
    }
    
}
