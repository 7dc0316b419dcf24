/*
 * Unlike GeoTools, where FileDataStore is an interface, this is a concrete class. It reads the
 * whole .shp and .dbf into memory each time getFeatureSource is called.
 */
package org.geotools.data;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.geotools.data.simple.SimpleFeatureCollection;
import org.geotools.data.simple.SimpleFeatureSource;
import org.locationtech.jts.algorithm.Orientation;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.LinearRing;
import org.locationtech.jts.geom.Point;
import org.locationtech.jts.geom.Polygon;
import org.opengis.feature.simple.SimpleFeature;

/**
 * Stand-in for GeoTools' org.geotools.data.FileDataStore as a shapefile store (own code, not
 * GeoTools'): reads the .shp geometries into JTS (null, point, polyline, polygon, multipoint and
 * their Z/M forms; M values are dropped) and the .dbf attributes (dBASE III C/N/F/L/D fields,
 * charset from a .cpg, deleted records skipped). As in GeoTools, polylines become
 * MultiLineStrings, polygons MultiPolygons with clockwise rings as shells and counterclockwise
 * rings as holes, and the geometry attribute is named "the_geom".
 */
public class FileDataStore {

	private static final String GEOMETRY_NAME = "the_geom";
	private final File shpFile;

	FileDataStore(File shpFile) {
		this.shpFile = shpFile;
	}

	/** Reads the whole file; the features stay valid after dispose. */
	public SimpleFeatureSource getFeatureSource() throws IOException {
		List<Geometry> geometries = readShp();
		List<Map<String, Object>> records = readDbf(geometries.size());
		List<SimpleFeature> features = new ArrayList<>();
		for (int i = 0; i < geometries.size(); i++) {
			Map<String, Object> attributes = records.get(i);
			if (attributes == null) continue; // deleted record
			attributes.put(GEOMETRY_NAME, geometries.get(i));
			features.add(new SimpleFeature(geometries.get(i), attributes));
		}
		SimpleFeatureCollection collection = new SimpleFeatureCollection(() -> () -> GEOMETRY_NAME, features);
		return () -> collection;
	}

	/** Nothing stays open between calls. */
	public void dispose() {
	}

	private File companion(String ext) {
		String path = shpFile.getPath();
		return new File(path.substring(0, path.length() - 4) + ext);
	}

	private List<Geometry> readShp() throws IOException {
		ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(shpFile.toPath()));
		if (b.capacity() < 100 || b.getInt(0) != 9994) throw new IOException("Not a shapefile: " + shpFile);
		GeometryFactory gf = new GeometryFactory();
		List<Geometry> geometries = new ArrayList<>();
		int end = Math.min(b.capacity(), 2 * b.getInt(24));
		int pos = 100;
		while (pos + 8 <= end) {
			int length = 2 * b.getInt(pos + 4);
			b.order(ByteOrder.LITTLE_ENDIAN).position(pos + 8);
			geometries.add(readShape(b, gf));
			b.order(ByteOrder.BIG_ENDIAN);
			pos += 8 + length;
		}
		return geometries;
	}

	private static Geometry readShape(ByteBuffer b, GeometryFactory gf) throws IOException {
		int type = b.getInt();
		boolean z = type == 11 || type == 13 || type == 15 || type == 18;
		switch (type % 10) {
		case 0:
			return null;
		case 1:
			Coordinate c = new Coordinate(b.getDouble(), b.getDouble());
			if (z) c.setZ(b.getDouble());
			return gf.createPoint(c);
		case 8:
			b.position(b.position() + 32);
			Coordinate[] pts = readPoints(b, b.getInt(), z);
			return gf.createMultiPointFromCoords(pts);
		case 3:
		case 5:
			b.position(b.position() + 32);
			int numParts = b.getInt(), numPoints = b.getInt();
			int[] starts = new int[numParts + 1];
			for (int i = 0; i < numParts; i++) starts[i] = b.getInt();
			starts[numParts] = numPoints;
			Coordinate[] all = readPoints(b, numPoints, z);
			List<Coordinate[]> parts = new ArrayList<>();
			for (int i = 0; i < numParts; i++) {
				Coordinate[] part = new Coordinate[starts[i + 1] - starts[i]];
				System.arraycopy(all, starts[i], part, 0, part.length);
				parts.add(part);
			}
			return type % 10 == 3 ? gf.createMultiLineString(parts.stream().map(gf::createLineString).toArray(LineString[]::new))
				: buildPolygons(parts, gf);
		default:
			throw new IOException("Unsupported shape type " + type);
		}
	}

	/** x,y pairs, then (for Z types) the z range and values; an M block after them is skipped. */
	private static Coordinate[] readPoints(ByteBuffer b, int n, boolean z) {
		Coordinate[] pts = new Coordinate[n];
		for (int i = 0; i < n; i++) pts[i] = new Coordinate(b.getDouble(), b.getDouble());
		if (z) {
			b.position(b.position() + 16);
			for (Coordinate p : pts) p.setZ(b.getDouble());
		}
		return pts;
	}

	/** Clockwise rings are shells; each counterclockwise ring is a hole of the smallest shell holding it. */
	private static Geometry buildPolygons(List<Coordinate[]> rings, GeometryFactory gf) {
		List<LinearRing> shells = new ArrayList<>(), holes = new ArrayList<>();
		for (Coordinate[] ring : rings) {
			if (ring.length < 4) continue;
			if (!ring[0].equals2D(ring[ring.length - 1])) {
				ring = java.util.Arrays.copyOf(ring, ring.length + 1);
				ring[ring.length - 1] = ring[0].copy();
			}
			(Orientation.isCCW(ring) ? holes : shells).add(gf.createLinearRing(ring));
		}
		if (shells.isEmpty()) { // only counterclockwise rings: take them as shells
			shells = holes;
			holes = new ArrayList<>();
		}
		List<List<LinearRing>> holesOfShell = new ArrayList<>();
		for (int i = 0; i < shells.size(); i++) holesOfShell.add(new ArrayList<>());
		for (LinearRing hole : holes) {
			Point inside = hole.getPointN(0);
			int best = -1;
			for (int i = 0; i < shells.size(); i++) {
				Polygon shell = gf.createPolygon(shells.get(i));
				if (shell.covers(inside) && (best < 0 || shell.getArea() < gf.createPolygon(shells.get(best)).getArea())) best = i;
			}
			if (best >= 0) holesOfShell.get(best).add(hole);
			else { // a hole outside every shell stands on its own
				shells.add(gf.createLinearRing(hole.reverse().getCoordinates()));
				holesOfShell.add(new ArrayList<>());
			}
		}
		Polygon[] polygons = new Polygon[shells.size()];
		for (int i = 0; i < polygons.length; i++) {
			polygons[i] = gf.createPolygon(shells.get(i), holesOfShell.get(i).toArray(new LinearRing[0]));
		}
		return gf.createMultiPolygon(polygons);
	}

	/** One attribute map per record, null for a deleted record; empty maps when there is no .dbf. */
	private List<Map<String, Object>> readDbf(int count) throws IOException {
		File dbf = companion(".dbf");
		List<Map<String, Object>> records = new ArrayList<>();
		if (!dbf.exists()) {
			for (int i = 0; i < count; i++) records.add(new LinkedHashMap<>());
			return records;
		}
		File cpg = companion(".cpg");
		Charset charset = cpg.exists() ? Charset.forName(Files.readString(cpg.toPath()).trim()) : StandardCharsets.ISO_8859_1;
		ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(dbf.toPath())).order(ByteOrder.LITTLE_ENDIAN);
		int numRecords = b.getInt(4), headerLength = b.getShort(8) & 0xffff, recordLength = b.getShort(10) & 0xffff;
		List<String> names = new ArrayList<>();
		List<int[]> fields = new ArrayList<>(); // type, offset, length, decimals
		int offset = 1;
		for (int p = 32; p + 32 <= headerLength && b.get(p) != 0x0D; p += 32) {
			int nameLength = 0;
			while (nameLength < 11 && b.get(p + nameLength) != 0) nameLength++;
			names.add(new String(b.array(), p, nameLength, StandardCharsets.ISO_8859_1));
			int length = b.get(p + 16) & 0xff;
			fields.add(new int[] { b.get(p + 11), offset, length, b.get(p + 17) });
			offset += length;
		}
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
		dateFormat.setLenient(false); // "00000000" is an empty date
		for (int r = 0; r < numRecords; r++) {
			int start = headerLength + r * recordLength;
			if (b.get(start) == '*') {
				records.add(null);
				continue;
			}
			Map<String, Object> attributes = new LinkedHashMap<>();
			for (int f = 0; f < fields.size(); f++) {
				int[] field = fields.get(f);
				String text = new String(b.array(), start + field[1], field[2], charset).trim();
				Object value;
				try {
					switch (field[0]) {
					case 'N':
					case 'F':
						double d = text.isEmpty() || text.startsWith("*") ? Double.NaN : Double.parseDouble(text);
						value = Double.isNaN(d) ? null : field[3] == 0 && field[0] == 'N' && d == Math.rint(d) ? (Object) (long) d : (Object) d;
						break;
					case 'L':
						value = "TtYy".contains(text) && !text.isEmpty() ? Boolean.TRUE : "FfNn".contains(text) && !text.isEmpty() ? Boolean.FALSE : null;
						break;
					case 'D':
						value = text.isEmpty() ? null : dateFormat.parse(text);
						break;
					default:
						value = text;
					}
				} catch (NumberFormatException | ParseException e) {
					value = null;
				}
				attributes.put(names.get(f), value);
			}
			records.add(attributes);
		}
		while (records.size() < count) records.add(new LinkedHashMap<>());
		return records;
	}
}
