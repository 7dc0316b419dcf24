/*
 * Computes connection factors between wells and the 3D grid and stores them as COMPDAT lines on
 * each JaldavoWell. wiCalcJaldavoWells walks each open interval as straight segments through one
 * shared EclipseGridIntersect, which collects the cells hit. It scores each active cell with the
 * vector form of transmFactorPetrel. wiCalcJaldavoWellsVerticalOnly overlaps the first open
 * section's depth range with every layer of the wellhead's hex grid column, and uses the scalar
 * form. Both methods update maxNrOfConnectionsPerWell and nrOfWellsInGrid on the shared
 * JaldavoData.
 */
package tno.geoenergy.data.jaldavo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.vecmath.Vector3d;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tno.geoenergy.data.eclipsegrid.EclipseGrid;
import tno.geoenergy.data.eclipsegrid.EclipseGridIntersect;
import tno.geoenergy.gui.ProgressTracker;
import tno.geoenergy.hexgrid.HexGrid2dCell;
import tno.geoenergy.hexgrid.HexNode;

public class WiCalc {
	private final static Logger logger = LoggerFactory.getLogger(WiCalc.class);
	private final static double LARGECWC = 1.0;

	/*
	 * Intersects the open intervals of each well with the 3D grid and creates a
	 * COMPDAT line for every active cell that is hit.
	 */
	public static void wiCalcJaldavoWells(JaldavoData jaldavoData, ProgressTracker progressTracker) throws Exception {
		EclipseGrid eg = jaldavoData.eclipseGrid;

		// Property arrays are indexed [k][j][i], layer first, as every lookup below uses them.
		float actnumValues[][][] = eg.getPropertyVoxet("ACTNUM").getValues();
		float ntgValues[][][] = eg.getPropertyVoxet("NTG").getValues();

		float permxValues[][][] = eg.getPropertyVoxet("PERMX").getValues();
		float permyValues[][][] = eg.getPropertyVoxet("PERMY").getValues();
		float permzValues[][][] = eg.getPropertyVoxet("PERMZ").getValues();

		EclipseGridIntersect egIntersect = new EclipseGridIntersect(eg);

		for (JaldavoWell jaldavoWell : jaldavoData.wells) {
			int nrOfConnections = 0;
			jaldavoWell.compdatLines = new ArrayList<CompdatLine>();

			for (List<WellDeviationPoint> wdp : jaldavoWell.openIntervals) {

				// The intersector keeps its hits between findintersect calls, so clearing it per
				// interval stops cells from an earlier interval or well being added again.
				egIntersect.getCellWells().clear();

				// Consecutive deviation points form the segments: xs is null on the first point,
				// so n points give n-1 segments numbered by iseg, and an interval with one point
				// adds no connections.
				Vector3d xs = null;
				int iseg = 0;
				for (WellDeviationPoint wd : wdp) {
					Vector3d xe = new Vector3d(wd.x, wd.y, wd.z);

					if (xs != null) {
						egIntersect.findintersect(xs, xe, iseg);
						iseg++;
					}
					xs = xe;
				}

				Map<Integer, CellWell> cellWells = egIntersect.getCellWells();
				Map<Integer, CellWell> cellWellsSorted = CellWell.sortValues(cellWells);
				for (CellWell cw : cellWellsSorted.values()) {
					int i = cw.getI();
					int j = cw.getJ();
					int k = cw.getK();
					int[] ijk = eg.getCompoundIndexReverse(eg.getCompoundIndex(i, j, k));
					logger.debug("well adding compdat i,j,k: {},{},{} is equal to {},{},{}", ijk[0], ijk[1], ijk[2], i,
							j, k);

					// Inactive cells that the path crosses add no line and are not counted.
					if (actnumValues[k][j][i] > 0) {
						double[] kxyz = new double[] { permxValues[k][j][i], permyValues[k][j][i], permzValues[k][j][i] };
						Vector3d[] basevec = eg.getBaseVec(i, j, k);
						// Copying before sub leaves the CellWell's end point untouched; xsxe is
						// the part of the segment lying inside this cell.
						Vector3d xsxe = new Vector3d(cw.getXe());
						xsxe.sub(cw.getXs());
						double connFact = transmFactorPetrel(basevec, ntgValues[k][j][i], xsxe, kxyz, jaldavoWell.diameter,
								jaldavoWell.skin);

						// Indices become 1-based and the layer range is the single layer k+1.
						jaldavoWell.compdatLines.add(new CompdatLine(jaldavoWell.name, i + 1, j + 1, k + 1, k + 1, "OPEN",
								"1*", (float) connFact, (float) jaldavoWell.diameter));
						nrOfConnections++;
					}
				}
			}

			// The error is only logged: the well still counts in nrOfWellsInGrid, with an empty
			// compdatLines list.
			if (nrOfConnections == 0) {
				progressTracker.setLogError("Well '%s' does not have any connections with the 3D grid.\nPlease check the well coordinates and depth of the open section.\n".formatted(jaldavoWell.name));
			}

			// A running maximum over all wells processed so far; this method never lowers it.
			jaldavoData.maxNrOfConnectionsPerWell = Math.max(jaldavoData.maxNrOfConnectionsPerWell, nrOfConnections);

			jaldavoData.nrOfWellsInGrid++;
		}
	}

	public static void wiCalcJaldavoWellsVerticalOnly(JaldavoData jaldavoData, ProgressTracker progressTracker)
			throws Exception {
		if (jaldavoData.hexGrid2d == null) {
			progressTracker.setLogError("WiCalc for vertical wells is not (yet) implemented for custom grids.");
		}
		// Reset here, whereas wiCalcJaldavoWells only increments the count.
		jaldavoData.nrOfWellsInGrid = 0;

		EclipseGrid eclipseGrid = jaldavoData.eclipseGrid;

		float[][][] ntgValues = eclipseGrid.getPropertyVoxet("NTG").getValues();
		float[][][] permxValues = eclipseGrid.getPropertyVoxet("PERMX").getValues();
		float[][][] permyValues = eclipseGrid.getPropertyVoxet("PERMY").getValues();

		for (JaldavoWell jaldavoWell : jaldavoData.wells) {
			if (jaldavoWell.openSectionOption != 0) {
				progressTracker.setLogError(
						"Incompatible 'open section mode' found for 'wicalc with vertical wells only' for well '"
								+ jaldavoWell.name + "'. This function only works with 'Along hole MD'.");
			}
			// Only index 0 of the top and base MD lists is used below, so further sections are
			// ignored after the message.
			if (jaldavoWell.topOpenSectionMDs.size() > 1) {
				progressTracker.setLogError("Multiple open sections found for well '" + jaldavoWell.name
						+ "'. The option 'wicalc with vertical wells only' only works with a single open section.");
			}

			int nrOfConnections = 0;
			jaldavoWell.compdatLines = new ArrayList<CompdatLine>();

			// Subtracting the kelly bushing from MD gives the depths compared with the layer
			// depths below, treating the hole as vertical; top MD 2010 with kelly bushing 10 gives
			// 2000.
			double topPerfZ = jaldavoWell.topOpenSectionMDs.get(0) - jaldavoWell.kellyBushing;
			double basePerfZ = jaldavoWell.baseOpenSectionMDs.get(0) - jaldavoWell.kellyBushing;

			// Only the wellhead XY locates the column, so every layer connection of this well uses
			// the same i, j.
			HexGrid2dCell hexGrid2dCell = jaldavoData.hexGrid2d.findCell(new HexNode(
				new Vector3d(jaldavoWell.wellHeadX, jaldavoWell.wellHeadY, 0)));
			if (hexGrid2dCell == null)
			{
				throw new Exception("Well not found in grid: '" + jaldavoWell.name + "'");
			}
			int i = hexGrid2dCell.icel;
			int j = hexGrid2dCell.jcel;

			// zcornLine entries hold each layer's top corner depths at index 2k and its base at
			// 2k+1.
			for (int k = 0; k < eclipseGrid.nz; k++) {
				// average depth of the four corners at the top and at the base of the cell
				double topCellDepth = 0.25 * (eclipseGrid.zcornLine[i][j].zc1[2 * k] + eclipseGrid.zcornLine[i][j].zc2[2 * k]
						+ eclipseGrid.zcornLine[i][j].zc3[2 * k] + eclipseGrid.zcornLine[i][j].zc4[2 * k]);
				double baseCellDepth = 0.25
						* (eclipseGrid.zcornLine[i][j].zc1[2 * k + 1] + eclipseGrid.zcornLine[i][j].zc2[2 * k + 1]
								+ eclipseGrid.zcornLine[i][j].zc3[2 * k + 1] + eclipseGrid.zcornLine[i][j].zc4[2 * k + 1]);
				double cellWellThickness = 0;
				// The overlap of the open section with the layer, clipped at both ends;
				// perforation 2000-2030 and layer 2020-2040 give 2030 - 2020 = 10, while a layer
				// 1980-2000 that only touches the top gives 0.
				double topInterval = Math.max(topPerfZ, topCellDepth);
				if (topInterval >= baseCellDepth) {
					// the open section starts below this cell
					cellWellThickness = 0;
				} else {
					double baseInterval = Math.min(basePerfZ, baseCellDepth);
					if (baseInterval <= topCellDepth) {
						// the open section ends above this cell
						cellWellThickness = 0;
					} else {
						cellWellThickness = baseInterval - topInterval;
					}
				}

				if (cellWellThickness > 0) {
					double dx = hexGrid2dCell.p[1].x - hexGrid2dCell.p[0].x;
					double dy = hexGrid2dCell.p[2].y - hexGrid2dCell.p[0].y;
					// Only horizontal permeabilities enter the factor, and unlike the deviated
					// path no ACTNUM test is made here.
					double connFact = transmFactorPetrel(dx, dy, cellWellThickness, ntgValues[k][j][i],
							permxValues[k][j][i], permyValues[k][j][i], jaldavoWell.diameter, jaldavoWell.skin);

					jaldavoWell.compdatLines.add(new CompdatLine(jaldavoWell.name, i + 1, j + 1, k + 1, k + 1, "OPEN", "1*",
							(float) connFact, (float) jaldavoWell.diameter));
					nrOfConnections++;
				}
			}

			jaldavoData.maxNrOfConnectionsPerWell = Math.max(jaldavoData.maxNrOfConnectionsPerWell, nrOfConnections);

			jaldavoData.nrOfWellsInGrid++;
		}
	}

	/*
	 * CWC is liquid connection factor
	 */
	public static double calcCWC(double dx, double dy, double rw, double tx, double tY, double skin) {
		double r0;
		double cwc = LARGECWC; // if CWC < 0 use large CWC
		double dx2 = Math.pow(dx, 2);
		double dy2 = Math.pow(dy, 2);

		// Transmissibilities within 0.1% of each other take the isotropic branch; main's 1800 and
		// 1800 do.
		if (Math.abs(1 - tx / tY) < 0.001) {
			r0 = 0.14 * Math.pow((dx2 + dy2), 0.5);

			// Equals 2*PI*tx / (ln(r0/rw) + skin); with main's inputs r0 = 0.14 * 70.71 = 9.90,
			// ln(9.90/0.1088) = 4.51 and cwc is about 2507.
			cwc = 1 / (Math.log(r0 / rw) / (2 * Math.PI * tx) + skin / (2 * Math.PI * tx));
		} else {
			double txTy = tx / tY;
			double tyTx = tY / tx;
			double sqrtTxTy = Math.pow(txTy, 0.5);
			double sqrtTyTx = Math.pow(tyTx, 0.5);
			r0 = 0.28 * Math.pow(dx2 * sqrtTyTx + dy2 * sqrtTxTy, 0.5)
					/ (Math.pow(tyTx, 0.25) + Math.pow(txTy, 0.25));

			cwc = 1 / (Math.log(r0 / rw) / (2 * Math.PI * Math.pow(tx * tY, 0.5))
					+ skin / (2 * Math.PI * Math.pow(tx * tY, 0.5)));
		}

		// A negative value arises when ln(r0/rw) + skin is negative, which for zero skin means a
		// well radius larger than r0.
		if (cwc < 0) {
			cwc = LARGECWC;
		}
		return cwc;
	}

	/*
	 * Connection factor of a well segment in a cell, computed per cell axis and
	 * combined into one value.
	 */
	public static double transmFactorPetrel(Vector3d dxyz[], double ntg, Vector3d xsxe, double[] kxyz, double diameter,
			double skin) {
		double Pi = Math.PI;
		double theta = 2 * Pi;
		double c = 0.008527;
		double[] r0 = new double[3];
		double[] tw = new double[3];

		for (int i = 0; i < 3; i++) {
			// lp is the segment's projection coefficient on base vector i, so lx is the length of
			// the segment along that cell axis; a segment perpendicular to base vectors 0 and 1
			// leaves only tw[2].
			double lp = dxyz[i].dot(xsxe) / dxyz[i].dot(dxyz[i]);
			Vector3d lxv = new Vector3d(dxyz[i]);
			lxv.scale(lp);
			double lx = lxv.length();
			// The term for axis i uses the permeabilities and cell sizes of the two other axes,
			// taken cyclically; a zero permeability makes r0 non-finite.
			int i1 = (i + 1) % 3;
			int i2 = (i + 2) % 3;
			double kx = kxyz[i1];
			double ky = kxyz[i2];
			double dx2 = dxyz[i1].dot(dxyz[i1]);
			double dy2 = dxyz[i2].dot(dxyz[i2]);
			double kH = Math.pow(kx * ky, 0.5) * lx;
			// NTG only scales the z-axis term.
			if (i == 2) {
				kH *= ntg;
			}

			r0[i] = dx2 * Math.pow(ky / kx, 0.5) + dy2 * Math.pow(kx / ky, 0.5);
			r0[i] = 0.28 * Math.pow(r0[i], 0.5);
			r0[i] /= Math.pow(ky / kx, 0.25) + Math.pow(kx / ky, 0.25);

			// 2*r0/diameter equals r0 over the well radius.
			tw[i] = c * theta * kH / (Math.log(2 * r0[i] / diameter) + skin);

		}

		// combine the per-axis factors as the length of the vector
		double twsum = 0;
		for (int i = 0; i < 3; i++) {
			twsum += tw[i] * tw[i];
		}
		return Math.pow(twsum, 0.5);
	}

	/*
	 * Connection factor of a vertical well segment of the given height in a cell.
	 */
	public static double transmFactorPetrel(double dx, double dy, double segmentHeight, double ntg, double kx, double ky,
			double diameter, double skin) {
		double Pi = Math.PI;
		double theta = 2 * Pi;
		double c = 0.008527;
		double r0;

		// With kx = ky, r0 reduces to 0.14*sqrt(dx^2+dy^2) and the result equals c times calcCWC
		// with tx = kx*h*ntg, so main's two logged values agree at about 21.4.
		double kH = segmentHeight * ntg * Math.pow(kx * ky, 0.5);
		r0 = Math.pow(dx, 2) * Math.pow(ky / kx, 0.5) + Math.pow(dy, 2) * Math.pow(kx / ky, 0.5);
		r0 = 0.28 * Math.pow(r0, 0.5);
		r0 /= Math.pow(ky / kx, 0.25) + Math.pow(kx / ky, 0.25);

		double tw = c * theta * kH / (Math.log(2 * r0 / diameter) + skin);
		return tw;
	}

	public static void main(String[] args) {
		/*
		 * test for calculation of CWC
		 */
		double permx = 400;
		double permy = 400;
		double ntg = 0.9;
		double dx = 50;
		double dy = 50;
		double h = 5;
		double skin = 0;
		double rw = 0.1088;
		double cwc;
		cwc = calcCWC(dx, dy, rw, permx * h * ntg, permy * h * ntg, skin);
		logger.debug("cwc: {}", cwc * 0.008527);
		/*
		 * test for calculation of transmissibility
		 */
		double transmFactor = transmFactorPetrel(dx, dy, h, ntg, permx, permy, rw * 2, skin);
		logger.debug("transmFactor: {}", transmFactor);
	}
}
