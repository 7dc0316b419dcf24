package org.geotools.renderer;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.util.Map;

import org.geotools.geometry.jts.ReferencedEnvelope;
import org.geotools.map.MapContent;
import org.locationtech.jts.geom.Envelope;

/**
 * Definition of a Renderer object, exposing methods of interest to the GIS community.
 */
public interface GTRenderer {
    /**
     * Tells the renderer to stop any current drawing operation.
     */
    public void stopRendering();

    /**
     * This method adds the specified listener to this renderer.
     *
     * @param rl The listener to add.
     */
    public void addRenderListener(RenderListener rl);

    /**
     * This method removes the specified listener from those registered with this renderer.
     *
     * @param rl The listener to remove.
     */
    public void removeRenderListener(RenderListener rl);

    /**
     * Sets the Java2D hints used in the fast geometry paths.
     */
    public void setJava2DHints(RenderingHints hints);

    /** Returns the Java2D hints to be used for geometry painting */
    public RenderingHints getJava2DHints();

    /**
     * Sets the renderer specific hints.
     */
    public void setRendererHints(Map<?, ?> hints);

    /** Returns the renderer specific hints */
    public Map<Object, Object> getRendererHints();

    /** Sets the map content to be rendered */
    public void setMapContent(MapContent mapContent);

    /** Returns currently defined map content */
    public MapContent getMapContent();

    /**
     * Draws the map onscreen.
     *
     * @param graphics The graphics object to use for rendering.
     * @param paintArea The area of the graphics object that will receive the result. No
     *     verification against empty intersections with the intersection of clipBounds and the
     *     image bounds is performed, in order to avoid useless calculation on the caller part.
     * @param transform The transform that maps the world coordinates to screen coordinates
     */
    public void paint(Graphics2D graphics, Rectangle paintArea, AffineTransform transform);

    /**
     * Draws the map onscreen. The optimal AffineTransform will be created to transform the given
     * mapArea to the given paintArea.
     *
     * @param graphics The graphics object to use for rendering.
     * @param paintArea The area of the graphics object that will receive the result. No
     *     verification against empty intersections with the intersection of clipBounds and the
     *     image bounds is performed, in order to avoid useless calculation on the caller part.
     * @param mapArea The map extension, in world coordinates units
     */
    public void paint(Graphics2D graphics, Rectangle paintArea, Envelope mapArea);

    /**
     * Draws the map onscreen. The optimal AffineTransform will be created to transform the given
     * mapArea to the given paintArea.
     *
     * @param graphics The graphics object to use for rendering.
     * @param paintArea The area of the graphics object that will receive the result. No
     *     verification against empty intersections with the intersection of clipBounds and the
     *     image bounds is performed, in order to avoid useless calculation on the caller part.
     * @param mapArea The map extension, in world coordinates units
     */
    public void paint(Graphics2D graphics, Rectangle paintArea, ReferencedEnvelope mapArea);

    /**
     * Draws the map onscreen.
     *
     * @param graphics The graphics object to use for rendering.
     * @param paintArea The area of the graphics object that will receive the result. No
     *     verification against empty intersections with the intersection of clipBounds and the
     *     image bounds is performed, in order to avoid useless calculation on the caller part.
     * @param mapArea The map extension, in world coordinates units
     * @param worldToScreen The transform that maps the world coordinates to screen coordinates
     */
    public void paint(
            final Graphics2D graphics,
            final Rectangle paintArea,
            final Envelope mapArea,
            final AffineTransform worldToScreen);

    /**
     * Draws the map onscreen.
     *
     * @param graphics The graphics object to use for rendering.
     * @param paintArea The area of the graphics object that will receive the result. No
     *     verification against empty intersections with the intersection of clipBounds and the
     *     image bounds is performed, in order to avoid useless calculation on the caller part.
     * @param mapArea The map extension, in world coordinates units
     * @param worldToScreen The transform that maps the world coordinates to screen coordinates
     */
    public void paint(
            final Graphics2D graphics,
            final Rectangle paintArea,
            final ReferencedEnvelope mapArea,
            final AffineTransform worldToScreen);
}
