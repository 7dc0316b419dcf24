/*
 * Writes a tab-separated well geometry file: a header, then one line per segment of each well's
 * first open interval giving both end points, both MDs, radius and skin. When a 2D hex grid is
 * present, points are first moved sideways away from cell faces. A segment whose two ends fall in
 * the same 3D cell is also shifted vertically onto a face. These edits change the
 * WellDeviationPoint objects held in jaldavoData, so later users see the moved coordinates, and
 * each edit is reported as a warning through progressTracker.
 */
package tno.geoenergy.data.jaldavo;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import javax.vecmath.Vector3d;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tno.geoenergy.data.Quadrangle;
import tno.geoenergy.data.eclipsegrid.DeckWriter;
import tno.geoenergy.gui.ProgressTracker;
import tno.geoenergy.hexgrid.HexGrid2dCell;
import tno.geoenergy.hexgrid.HexNode;

public class WicalcWellGeomWriter extends DeckWriter
{
	private static final Logger logger = LoggerFactory.getLogger(WicalcWellGeomWriter.class);

	ProgressTracker progressTracker;

	private JaldavoData jaldavoData;
	
	/** Minimum distance from grid lines plus or minus this number (in m) */
	public static final double MINDISTFROMGRIDLINE = 1.;

	public WicalcWellGeomWriter(String filename, JaldavoData jaldavoData, ProgressTracker progressTracker)
	{
		this.progressTracker = progressTracker;
		this.filename = filename;
		this.jaldavoData = jaldavoData;
	}

	@Override
	public void writeFile() throws Exception
	{

		// This open file method always writes to filename. (super.filename)
		openFileOutput();

		strBuff.append("# well name	x1	y1	z1	x2	y2	z2	MD1	MD2	radius	skin");

		for (JaldavoWell opmWell : jaldavoData.wells)
		{
			addWell(opmWell);
		}

		closeFileOutput();
	}

	private void addWell(JaldavoWell opmWell) throws Exception
	{
		DecimalFormat singleDecimal = new DecimalFormat("#0.0");
		// English symbols keep the decimal point a '.' in messages whatever the default locale.
		singleDecimal.setDecimalFormatSymbols(DecimalFormatSymbols.getInstance(Locale.ENGLISH));

		// Only the first open interval is written.
		for (int iDevPoint = 0; iDevPoint < opmWell.openIntervals.get(0).size(); iDevPoint++)
		{
			WellDeviationPoint wdp = opmWell.openIntervals.get(0).get(iDevPoint);									
			HexGrid2dCell hexGrid2dCell = null;
			if (jaldavoData.hexGrid2d != null)
			{
				hexGrid2dCell = jaldavoData.hexGrid2d.findCell(new HexNode(new Vector3d(wdp.x, wdp.y, 0)));
				if (hexGrid2dCell == null)
				{
					progressTracker.setLogError("For well '" + opmWell.name + "' the point 'x=" + singleDecimal.format(wdp.x) + ",y=" + singleDecimal.format(wdp.y) +
						",z=" + singleDecimal.format(wdp.z) + ",md=" + singleDecimal.format(wdp.md) + "' is outside the grid XY extent");					
					// The segment ending at this point is not written, but the point is still the
					// start of the next segment.
					continue;
				}

				double dx = hexGrid2dCell.p[1].x - hexGrid2dCell.p[0].x;
				double dy = hexGrid2dCell.p[2].y - hexGrid2dCell.p[0].y;

				// Clamped to half the cell width, so in a 1.5 m cell the margin is 0.75 m.
				double xMinDistFromGridLine = dx / 2 > MINDISTFROMGRIDLINE ? MINDISTFROMGRIDLINE : dx / 2;
				double yMinDistFromGridLine = dy / 2 > MINDISTFROMGRIDLINE ? MINDISTFROMGRIDLINE : dy / 2;
				
				double xDistToGridLine = wdp.x - hexGrid2dCell.p[0].x;
				// Signed distance to the nearer x face: positive from the low face, negative
				// toward the high one. With p[0].x = 100 and dx = 50, x = 149.4 gives -0.6 and x =
				// 100.3 gives 0.3.
				xDistToGridLine = xDistToGridLine < dx - xDistToGridLine ? xDistToGridLine : xDistToGridLine - dx;
				double yDistToGridLine = wdp.y - hexGrid2dCell.p[0].y;
				yDistToGridLine = yDistToGridLine < dy - yDistToGridLine ? yDistToGridLine : yDistToGridLine - dy;
				double wdpXOrig = wdp.x;
				double wdpYOrig = wdp.y;
				double newX = 0;
				double newY = 0;
				boolean xUpdated = false;
				boolean yUpdated = false;
				if (Math.abs(xDistToGridLine) < xMinDistFromGridLine)
				{
					// Moves the point to exactly the margin inside the cell: 149.4 becomes 149.4 -
					// 1 + 0.6 = 149.0, and 100.3 becomes 101.0.
					newX = xDistToGridLine < 0 ? wdp.x - xMinDistFromGridLine - xDistToGridLine : wdp.x + xMinDistFromGridLine - xDistToGridLine;
					// Only a real change sets the flag, so unchanged points give no warning.
					if (wdp.x != newX)
					{					
						xUpdated = true;
						wdp.x = newX;
					}
				}
				if (Math.abs(yDistToGridLine) < yMinDistFromGridLine)
				{
					newY = yDistToGridLine < 0 ? wdp.y - yMinDistFromGridLine - yDistToGridLine : wdp.y + yMinDistFromGridLine - yDistToGridLine;
					if (wdp.y != newY)
					{					
						yUpdated = true;
						wdp.y = newY;
					}
				}					

				if (xUpdated | yUpdated)
				{					
					progressTracker.addLogWarning("For well '" + opmWell.name + "' the point 'x=" + singleDecimal.format(wdpXOrig) + ",y=" + singleDecimal.format(wdpYOrig) +
						",z=" + singleDecimal.format(wdp.z) + ",md=" + singleDecimal.format(wdp.md) + "' was moved to x=" + singleDecimal.format(wdp.x) + 
						",y=" + singleDecimal.format(wdp.y) + " to avoid having the point on, or very near, a grid cell face");
				}					
			}		

			if (iDevPoint > 0)
			{
				WellDeviationPoint wdpPrev = opmWell.openIntervals.get(0).get(iDevPoint-1);

				if (jaldavoData.hexGrid2d != null)
				{
					int[] ijk = null;
					int[] ijkprev = null;

					jaldavoData.eclipseGrid.initBoundingBox();
					ijk = jaldavoData.eclipseGrid.findCell(wdp.x, wdp.y, wdp.z, 100000, -hexGrid2dCell.icel, -hexGrid2dCell.jcel);

					if (ijk != null)
					{
						ijkprev = jaldavoData.eclipseGrid.findCell(wdpPrev.x, wdpPrev.y, wdpPrev.z, 100000, -hexGrid2dCell.icel, -hexGrid2dCell.jcel);

						// Both ends lie in the same cell, so the segment is shifted vertically by
						// one amount, keeping its shape, until the end point meets a cell face.
						// Past the first segment the start point was already written as the end of the
						// previous segment, so it stays and only the end point moves.
						if (ijkprev != null && ijk[0] == ijkprev[0] && ijk[1] == ijkprev[1] && ijk[2] == ijkprev[2])
						{
							logger.debug("ijk: " + ijk[0] + ", " + ijk[1] + ", " + ijk[2]);
							int[] singleCellK = new int[] {0, 1};						
							double[] intersections = Quadrangle.intersections(jaldavoData.eclipseGrid.getQuadrangles(ijk, singleCellK), wdp.x, wdp.y);

							// Moves the end point to intersections[1], one of the depths returned
							// for this cell's faces at the point's XY.
							double zShift = intersections[1] - wdp.z;
							double zShiftPrev = iDevPoint == 1 ? zShift : 0;
							progressTracker.addLogWarning("For well '" + opmWell.name + "' the section from 'x=" + singleDecimal.format(wdpPrev.x) + ",y=" 
								+ singleDecimal.format(wdpPrev.y) + ",z=" + singleDecimal.format(wdpPrev.z) + ",md=" + singleDecimal.format(wdpPrev.md) 
								+ "' to 'x=" + singleDecimal.format(wdp.x) +
								",y=" + singleDecimal.format(wdp.y) + ",z=" + singleDecimal.format(wdp.z) + ",md=" + singleDecimal.format(wdp.md) + "' was moved to z=" 
								+ singleDecimal.format(wdpPrev.z + zShiftPrev) + " and z=" + singleDecimal.format(wdp.z + zShift) + " to avoid a WICALC bug occurring when a well section does not touch any grid cell faces");

							// Update MD accordingly, by the segment's MD per z before the shift
							double mdFactor = wdp.z != wdpPrev.z ? (wdp.md - wdpPrev.md) / (wdp.z - wdpPrev.z) : 0;
							// A segment with equal z at both ends keeps its MDs because mdFactor
							// is 0; a vertical one shifts MD by the same amount as z.
							wdpPrev.z += zShiftPrev;
							wdp.z += zShift;						
							wdpPrev.md += mdFactor * zShiftPrev;
							wdp.md += mdFactor * zShift;
						}


					}
				}
				
				// Radius is half the diameter; coordinates and MDs are written with Java's default
				// double text, not the one-decimal format.
				strBuff.append("\n" + opmWell.name + "	" + wdpPrev.x + "	" + wdpPrev.y + "	" + wdpPrev.z + "	" +
						wdp.x + "	" + wdp.y + "	" + wdp.z + "	" + wdpPrev.md + "	" + wdp.md + "	" + opmWell.diameter / 2 + "	" + opmWell.skin);
			}					
		}
			
		return;
	}
}
