/*
 * Reads a GeoTIFF through GeoTools into a Grid, taking origin and cell size from the coverage
 * envelope and the no-data value from the image's GC_NODATA property, and refuses to write.
 * readGridFromFile opens the stream, builds the coverage, copies the first band into values with
 * rows flipped, and releases the reader and stream whether it succeeds or fails. Every failure
 * surfaces as an IOException.
 */
package tno.geoenergy.data.grid;

import java.awt.Image;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.geotools.coverage.grid.GridCoverage2D;
import org.geotools.gce.geotiff.GeoTiffReader;
import org.opengis.geometry.Envelope;

public class GeotiffGridIO implements GridIO {

	@Override
	public void writeGridToFile(Grid grid, String filename) throws IOException {
		// Writing always fails, so callers must pick another GridIO for output.
		throw new IOException(".tiff and .tif Grid file format not supported for writing, Grid formats currently accepted for writing grids: .zmap, .asc, .nc");
	}

	@Override
	public Grid readGridFromFile(String filename) throws IOException {

		File tiffFile = new File(filename);
		FileInputStream fis = new FileInputStream(tiffFile);
		GeoTiffReader reader = null;
		try {
			reader = new GeoTiffReader(fis);
			GridCoverage2D coverage = reader.read(null);
			Envelope envelope = coverage.getEnvelope2D();

			Raster raster = coverage.getRenderedImage().getData();
			int nx = raster.getWidth();
			int ny = raster.getHeight();

			float originx = (float) envelope.getMinimum(0);
			float originy = (float) envelope.getMinimum(1);
			// Cell size is the envelope span divided by the pixel count, e.g. a 1000 m wide
			// envelope over 200 pixels gives dx = 5.
			float dx = (float) (envelope.getSpan(0) / nx);
			float dy = (float) (envelope.getSpan(1) / ny);

			RenderedImage image = coverage.getRenderedImage();
			// When present, the no-data text is cut after singleValue= and its closing bracket
			// removed, so a value ending in singleValue=-9999.0] parses to -9999.0; otherwise
			// -99999 is used.
			Object noDataProperty = image.getProperty("GC_NODATA");
			float unknown;
			if (noDataProperty != null && noDataProperty != Image.UndefinedProperty) {
				String noData = noDataProperty.toString();
				String noDataString = noData.split("singleValue=")[1];
				noDataString = noDataString.replace("]", "");
				unknown = Float.parseFloat(noDataString);
			} else
				unknown = -99999f;

			Grid grid = new Grid(originx, originy, 0, dx, dy, nx, ny, unknown);

			grid.checkDimension(nx, ny);

			grid.values = new float[nx][ny];
			// Raster row 0 is the top of the image while grid j = 0 is the minimum y, so rows are
			// read bottom-up: with ny = 100, j = 0 takes raster row 99. Only band 0 is read.
			for (int x = 0; x < nx; x++)
				for (int y = 0; y < ny; y++)
					grid.values[x][y] = (float) raster.getSampleDouble(x, ny - y - 1, 0);

			reader.dispose();
			return grid;
		} catch (Exception e) {
			// The reader is disposed on the failure path too, and the cause is wrapped in an
			// IOException.
			if (reader != null)
				reader.dispose();
			throw new IOException(e);

		} finally {
			// The input stream is closed on every path, after the reader is disposed.
			fis.close();
		}
	}

}
