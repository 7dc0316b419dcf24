package org.geotools.coverage.grid;

import java.awt.image.RenderedImage;

import org.opengis.geometry.Envelope;

/**
 * Stand-in for GeoTools' GridCoverage2D: an image with its georeferenced 2D envelope, as made by
 * the GeoTiffReader stand-in. Only the members GeotiffGridIO calls.
 */
public class GridCoverage2D {

	private final RenderedImage image;
	private final double minx, miny, spanx, spany;

	public GridCoverage2D(RenderedImage image, double minx, double miny, double spanx, double spany) {
		this.image = image;
		this.minx = minx;
		this.miny = miny;
		this.spanx = spanx;
		this.spany = spany;
	}

	public Envelope getEnvelope2D() {
		return new Envelope() {
			@Override
			public double getMinimum(int d) {
				return d == 0 ? minx : miny;
			}

			@Override
			public double getSpan(int d) {
				return d == 0 ? spanx : spany;
			}
		};
	}

	public RenderedImage getRenderedImage() {
		return image;
	}
}
