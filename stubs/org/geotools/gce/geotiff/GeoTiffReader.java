package org.geotools.gce.geotiff;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.plugins.tiff.TIFFDirectory;
import javax.imageio.plugins.tiff.TIFFField;
import javax.imageio.plugins.tiff.TIFFImageReadParam;
import javax.imageio.stream.ImageInputStream;

import org.geotools.coverage.grid.GridCoverage2D;

/**
 * Stand-in for GeoTools' GeoTiffReader (not on Maven Central): reads the first image of a GeoTIFF
 * with the JDK's javax.imageio TIFF reader, its envelope from the ModelPixelScale and
 * ModelTiepoint tags (pixel corners; PixelIsPoint rasters are shifted half a pixel, as GeoTools
 * does) and the GDAL_NODATA tag, exposed as image property "GC_NODATA". Only the members
 * GeotiffGridIO calls.
 */
public class GeoTiffReader {

	private static final int MODEL_PIXEL_SCALE = 33550;
	private static final int MODEL_TIEPOINT = 33922;
	private static final int GEO_KEY_DIRECTORY = 34735;
	private static final int GDAL_NODATA = 42113;
	private static final int GT_RASTER_TYPE = 1025;
	private static final int RASTER_PIXEL_IS_POINT = 2;

	private final ImageInputStream input;
	private final ImageReader reader;

	/** input: a File or an InputStream */
	public GeoTiffReader(Object input) throws IOException {
		this.input = ImageIO.createImageInputStream(input);
		Iterator<ImageReader> readers = this.input == null ? null : ImageIO.getImageReadersByFormatName("tiff");
		if (readers == null || !readers.hasNext()) throw new IOException("No TIFF reader for " + input);
		reader = readers.next();
		reader.setInput(this.input);
	}

	/** params: read parameters; not used */
	public GridCoverage2D read(Object[] params) throws IOException {
		// unknown tags (such as GDAL_NODATA) are only kept when asked for
		TIFFImageReadParam param = new TIFFImageReadParam();
		param.setReadUnknownTags(true);
		BufferedImage image = reader.read(0, param);
		TIFFDirectory dir = TIFFDirectory.createFromMetadata(reader.getImageMetadata(0));
		TIFFField scale = dir.getTIFFField(MODEL_PIXEL_SCALE);
		TIFFField tie = dir.getTIFFField(MODEL_TIEPOINT);
		if (scale == null || tie == null) throw new IOException("No ModelPixelScale/ModelTiepoint tags: not a GeoTIFF");
		double sx = scale.getAsDouble(0), sy = scale.getAsDouble(1);
		double minx = tie.getAsDouble(3) - tie.getAsDouble(0) * sx;
		double maxy = tie.getAsDouble(4) + tie.getAsDouble(1) * sy;
		TIFFField keys = dir.getTIFFField(GEO_KEY_DIRECTORY);
		if (keys != null) {
			for (int k = 4; k + 3 < keys.getCount(); k += 4) {
				if (keys.getAsInt(k) == GT_RASTER_TYPE && keys.getAsInt(k + 1) == 0
						&& keys.getAsInt(k + 3) == RASTER_PIXEL_IS_POINT) {
					minx -= 0.5 * sx;
					maxy += 0.5 * sy;
				}
			}
		}
		Hashtable<String, Object> props = new Hashtable<String, Object>();
		TIFFField nodata = dir.getTIFFField(GDAL_NODATA);
		if (nodata != null) {
			String s = nodata.getAsString(0).trim();
			props.put("GC_NODATA", "NoDataContainer [singleValue=" + (s.equalsIgnoreCase("nan") ? "NaN" : s) + "]");
		}
		BufferedImage withProps = new BufferedImage(image.getColorModel(), image.getRaster(),
				image.isAlphaPremultiplied(), props);
		double spanx = image.getWidth() * sx, spany = image.getHeight() * sy;
		return new GridCoverage2D(withProps, minx, maxy - spany, spanx, spany);
	}

	public void dispose() {
		reader.dispose();
		try {
			input.close();
		} catch (IOException e) {
			// nothing left to release
		}
	}
}
