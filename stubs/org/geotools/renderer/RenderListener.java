package org.geotools.renderer;

/** Stand-in for GeoTools' org.geotools.renderer.RenderListener, named by GTRenderer. */
public interface RenderListener {
}
