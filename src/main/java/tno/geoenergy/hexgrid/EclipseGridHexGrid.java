/*
 * Builds an Eclipse corner-point grid, with pillars, corner depths, ACTNUM, bulk volumes and cell
 * properties, over the nodes of a 2D hex grid. setupGrid builds it from 2D depth, thickness and
 * actnum surfaces with vertical pillars. It runs once per model layer and keeps zcorn,
 * overallXytop, dz, actnum_f and bulkvolume_f between calls, so the layers must be passed in k
 * order. Pillars, ZcornLines and the derived cell data are built only on the call that reaches the
 * last layer. setupGridandProp instead interpolates pillars and corner depths from a reference
 * EclipseGrid through a refined-to-original cell map, then copies its properties cell by cell. The
 * JaldavoData constructor refines the hex grid around each well's centre perforation and then
 * picks one of the two paths.
 */
package tno.geoenergy.hexgrid;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.stream.Collectors;

import javax.vecmath.Vector3d;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tno.geoenergy.data.Voxet;
import tno.geoenergy.data.eclipsegrid.CoordLine;
import tno.geoenergy.data.eclipsegrid.EclipseGrid;
import tno.geoenergy.data.eclipsegrid.EclipseGridIntersect;
import tno.geoenergy.data.eclipsegrid.EclipseGridRefineInterface;
import tno.geoenergy.data.eclipsegrid.ZcornLine;
import tno.geoenergy.data.jaldavo.CellWell;
import tno.geoenergy.data.jaldavo.ModelLayer;
import tno.geoenergy.data.jaldavo.JaldavoData;
import tno.geoenergy.data.jaldavo.JaldavoWell;
import tno.geoenergy.data.jaldavo.WellDeviationPoint;
import tno.geoenergy.properties.Grid2DProperty;

/** isolate EclipseGrid class from the HexGrid independent/dependent elements for the main grid 
 */

public class EclipseGridHexGrid extends EclipseGrid {

    private static final Logger logger = LoggerFactory.getLogger(EclipseGridHexGrid.class);

    /**
     * This is static, so every instance sees it. The JaldavoData constructor sets it to true and
     * nothing here sets it back, which changes the pillar extent and bulk volume of all grids
     * built afterwards.
     */
    public static boolean JALDAVO_MODE = false;

    /**
     * Top surface nodes of the first layer, kept so the pillars built at the last layer start from
     * the overall top.
     */
    private Vector3d[][] overallXytop;
    /**
     * Corner depths indexed [2*i+di][2*j+dj][2*k+dk]. Each cell owns its own eight corners, so
     * neighbouring cells can differ at a shared pillar.
     */
    private double[][][] zcorn;
	
	public EclipseGridHexGrid(String filename){
		super(filename);
	}
	/**
	 * Wraps the scalar depth and thickness in Grid2DProperty objects, uses 1 for actnum, and
	 * builds a single layer.
	 */
	public EclipseGridHexGrid(HexGrid2d hg2d, double mindistpillar,
			double resDepth, int nz, double dz){
		this(hg2d,mindistpillar,new Grid2DProperty(resDepth), new Grid2DProperty(dz),new Grid2DProperty(1.),nz);
	}

	/**
	 * Sets the static JALDAVO_MODE before any grid is built, so both branches below use the
	 * JALDAVO pillar extent and bulk volume rule.
	 */
	public EclipseGridHexGrid(JaldavoData jaldavoData, boolean useEclipsGridForHex) { 

		// assumes constant z nodes 
        JALDAVO_MODE = true;


        //get center perforation position of each well
        int nwells = jaldavoData.wells.size();
        // Per-well arrays, filled in well order, that feed the near-well refinement in either
        // branch.
        double[] x = new double[nwells];
        double[] y = new double[nwells];
        double[] targetres = new double[nwells];
        int[] ijrange = new int[nwells];
        int iWell = 0;

        for (JaldavoWell well : jaldavoData.wells) {            
            //calculate mid pos in well
            // TODO improve this position based on open interval
            WellDeviationPoint wdp = well.getCenterPerforationPoint();
            x[iWell] = wdp.x;
            y[iWell] = wdp.y;
            targetres[iWell] = well.refinement_targetres;
            ijrange[iWell] = well.refinement_ijrange;
            iWell++;
        }
        
        if (!useEclipsGridForHex) {    
            
            // Rectangle corners from the origin to origin + d*n. For example, originX 0, dx 100
            // and nx 10 give xMax 1000.
            Vector3d[][] P = new Vector3d[2][2];   
            //create 2d grid 
            double xMax = jaldavoData.originX + jaldavoData.dx * jaldavoData.nx;
            double yMax = jaldavoData.originY + jaldavoData.dy * jaldavoData.ny;
            P[0][0] = new Vector3d(jaldavoData.originX, jaldavoData.originY, 0.);
            P[1][0] = new Vector3d(xMax, jaldavoData.originY, 0.);
            P[1][1] = new Vector3d(xMax, yMax, 0.);
            P[0][1] = new Vector3d(jaldavoData.originX, yMax, 0.);                    
            // Gives nx+1 by ny+1 nodes, so the grid has nx by ny cells before refinement.
            jaldavoData.hexGrid2d = new HexGrid2d(P, jaldavoData.nx + 1, jaldavoData.ny + 1);

            //refine near wells
            double defaultres = jaldavoData.hexGrid2d.getResolution();
            // Refinement radius per well is its ij range times the unrefined resolution. For
            // example, ijrange 3 at resolution 100 gives 300.
            double [] range = new double[targetres.length];
            for (int icount = 0; icount < targetres.length; icount++) {
                range[icount] = ijrange[icount] * defaultres;
            }
            jaldavoData.hexGrid2d.refine(x, y, targetres, defaultres, range);
            double mindistpillar = 0.09;
            
            //loop through layers in model
            int layerFirstK = 0;
            // Each layer fills k from layerFirstK to layerFirstK+nz-1. The layer nz values must
            // add up to jaldavoData.nz, or setupGrid never reaches its last-layer step and no
            // pillars or ZcornLines are built.
            for (ModelLayer modelLayer : jaldavoData.modelLayers) {
                //TODO -> use 2d property in jaldavo data?
                Grid2DProperty topDepthProp = modelLayer.topDepthProp;
                Grid2DProperty thickProp = modelLayer.thicknessProp;
                Grid2DProperty actnumProp = modelLayer.actnumProp;

                // Passes the total nz together with this layer's first k and layer count, so
                // setupGrid fills k from layerFirstK to layerFirstK+modelLayer.nz-1.
                setupGrid(jaldavoData.hexGrid2d, mindistpillar, topDepthProp, thickProp, actnumProp, jaldavoData.nz, layerFirstK, modelLayer.nz);
                
                layerFirstK += modelLayer.nz;
            }
        }else{
            // TODO refactor and test for multiple layers

            //get average k target from JaldaVo data by determining mean active cell k values
            int ktarget=getKtargetFromWellCells(jaldavoData);
            // Hex grid taken from the reference Eclipse grid at layer ktarget, so its xy nodes
            // follow the reference pillars at that depth.
            jaldavoData.hexGrid2d=new HexGrid2d(jaldavoData.eclipseGrid,ktarget,null);

            //for selecting of cells for refinement
            ArrayList<HexNode> xy=new ArrayList<HexNode>();
            for (int i=0;i<x.length;i++){
                Vector3d wloc=new Vector3d(x[i], y[i],0.0);
                xy.add(new HexNode(wloc));
                x[i]=wloc.x;
                y[i]=wloc.y;
            }
            for(HexNode h : xy) {
                // Locates the hex cell that holds each well location.
                HexGrid2dCell scell=jaldavoData.hexGrid2d.findCell(h);
                int iwell=scell.icel;
                int jwell=scell.jcel;
                new EclipseGridRefineInterface(jaldavoData.eclipseGrid,iwell,jwell);
                int i=3;                
            }
            //refine near the wells
            double defaultres = jaldavoData.hexGrid2d.getResolution();
            double [] range = new double[targetres.length];
            for (int icount = 0; icount < targetres.length; icount++) {
                range[icount] = ijrange[icount] * defaultres;
            }
            jaldavoData.hexGrid2d.refine(x, y, targetres, defaultres, range);
            //use this when egref has already grid coordinates
            HexGrid2d hexGridorig=new HexGrid2d(jaldavoData.eclipseGrid,ktarget,null);
            HexGrid2dCell[][] cellsmap=jaldavoData.hexGrid2d.getMatchingCells(hexGridorig);
            
            // Copies the reference grid's map axes so the new grid stays in the same coordinate
            // frame.
            use_mapaxes=true;
            mapaxes_origin=jaldavoData.eclipseGrid.mapaxes_origin;
            mapaxes_unit_x=jaldavoData.eclipseGrid.mapaxes_unit_x;
            mapaxes_unit_y=jaldavoData.eclipseGrid.mapaxes_unit_y;
            // Passes a null origin offset, so the interpolated pillars are not shifted.
            setupGridandProp(jaldavoData.hexGrid2d,cellsmap,jaldavoData.eclipseGrid, null);
        }
        
	}
	
	
	/**
	 * Returns the integer mean k of all reference cells crossed by the wells' open intervals. A
	 * cell counts once per well that crosses it.
	 */
	public int getKtargetFromWellCells(JaldavoData jaldavoData){
		//get the mean k value of the global grid over the open intervals of the wells.
		EclipseGrid eg=jaldavoData.eclipseGrid;//global grid
		// One intersector is reused for all wells. Its cell map is cleared per well, so cells from
		// earlier wells are not counted again.
		EclipseGridIntersect egIntersect = new EclipseGridIntersect(eg);
		int ncount = 0;
		int ksum = 0;
		for (JaldavoWell jaldavoWell : jaldavoData.wells) {
			egIntersect.getCellWells().clear();
			// Each open interval is intersected on its own, so no segment is intersected between
			// the end of one interval and the start of the next.
			List<List<WellDeviationPoint>> intervals = jaldavoWell.openIntervals.stream()
					.map(manyWdp -> manyWdp.stream().collect(Collectors.toList()))
					.collect(Collectors.toList());
			Vector3d xs = null;
			Vector3d xe = null;
			// Segment counter that keeps counting across intervals and across wells.
			int iseg = 0;
			for (List<WellDeviationPoint> wdp : intervals) {
				xs = null;
				for (WellDeviationPoint wd : wdp) {//find cells where the trajectory goes through
					// Consecutive deviation points form the segments. The first point of each
					// interval only sets the start, because xs is reset for every interval.
					xe = new Vector3d(wd.x, wd.y, wd.z);
					if (xs != null) {
						egIntersect.findintersect(xs, xe, iseg);
						iseg++;
					}
					xs = xe;
				}
			}
			Map<Integer, CellWell> cellWells = egIntersect.getCellWells();
			Map<Integer, CellWell> cellWellsSorted = CellWell.sortValues(cellWells);
			for (CellWell cw : cellWellsSorted.values()) {
				int k = cw.getK();
				ksum += k;
				ncount++;
			}
		}
		
		// Falls back to the middle layer when no well crosses any cell. For example, nz 25 gives
		// 12. With hits at k 3, 4 and 6, the result is 13/3 = 4.
		int ktarget = eg.nz / 2;
		if (ncount > 0) {
			ktarget = ksum / ncount;
		}
		return ktarget;
	}

	/**
	 * Builds the grid as one layer that is both first and last, so the whole grid is finished in
	 * this single call.
	 */
	public EclipseGridHexGrid(HexGrid2d hg2d, double mindistpillar,
			Grid2DProperty depthProp, Grid2DProperty thickProp,
			Grid2DProperty actnumProp, int nz){
		//initialize basic data structures
		setupGrid(hg2d,mindistpillar,depthProp,thickProp,actnumProp,nz,0,nz);
	}

//setup HexGrid with properties interpolated from a ref grid
	public void setupGridandProp(HexGrid2d hg2d,HexGrid2dCell[][] cellsmap,EclipseGrid egref, Vector3d orxyz )
	{
		keywords=new Vector<String>();
		// The hex grid counts nodes, so the cell counts are one less in each direction.
		nx=hg2d.N_x-1;
		ny=hg2d.M_y-1;
		nz=egref.nz;
		zcornLine=new ZcornLine[nx][ny];
		coordLine=new CoordLine[nx+1][ny+1];
		//interpolate coordinates
		for (int i=0;i<nx+1;i++)
			for (int j=0;j<ny+1;j++){
				// There are nx+1 by ny+1 pillar nodes but only nx by ny mapped cells. Nodes on the
				// last row or column therefore use the weights of the cell before them.
				int ic=i,jc=j;//non-ghost cell centers..
				int iv=0,jv=0;
				if (i==nx) ic=i-1;
				if (j==ny) jc=j-1;
				HexGrid2dCell egrefcel=cellsmap[ic][jc];
				// Four weights of this node inside the mapped reference cell. They are checked for
				// range 0..1 and sum 1, but a bad value is only logged and still used.
				double weights[]=egrefcel.getCellWeights(hg2d.getVertex(i,j).x);
				double sumw=0.;
				for (int iww=0;iww<4;iww++){
					sumw+=weights[iww];
					if (weights[iww]<-1e-7 || weights[iww]>1.0000001){
						logger.debug("EclipsHexGrid: error with weights"+weights[iww]);
					}
				}
				if (Math.abs(sumw-1.0)>1e-7) logger.debug("EclipsHexGrid: error with weights (sum!=1) "+sumw);

				//The four nodes of the cell in windex order
				int wind[][]={{0,0},{1,0},{1,1},{0,1}};
				Vector3d p1=new Vector3d(),p2=new Vector3d();
				for (int iw=0;iw<4;iw++){
					int ii=egrefcel.icel+wind[iw][0],jj=egrefcel.jcel+wind[iw][1];
					// Each pillar end is the weighted sum of the same end of the reference cell's
					// four pillars.
					Vector3d padd=new Vector3d(egref.coordLine[ii][jj].p1);padd.scale(weights[iw]);p1.add(padd);
					padd=new Vector3d(egref.coordLine[ii][jj].p2);padd.scale(weights[iw]);p2.add(padd);
				}
				coordLine[i][j]=new CoordLine(p1.x,p1.y,p1.z,p2.x,p2.y,p2.z);
			}
		//now get zcorn of this model by means of the coordLine from EclipseGrid
		//top and base surfaces keep their z-value
		//so far assumes that cell.thickness == zcorn[..][kup+1] - zcorn[..][kup]
		zcornLine=new ZcornLine[nx][ny];
		// A fresh array starts at zero, which the += accumulation below depends on.
		zcorn=new double[nx*2][ny*2][nz*2];
		int [][] wind={{0,0},{1,0},{1,1},{0,1}};
		// Maps each weight index to the reference ZcornLine corner index, whose order (00, 10, 01,
		// 11) is the order used to build ZcornLines further down.
		int [] zcind={0,1,3,2};
		//first zcorn along geometric overlay cell (times weights)
		for (int j=0;j<ny;j++)
			for (int i=0;i<nx;i++){
				HexGrid2dCell egrefcel=cellsmap[i][j];

				for (int iv=0;iv<4;iv++){
					int ii=i+wind[iv][0];
					int jj=j+wind[iv][1];
					// Each corner of hex cell (i,j) is weighted inside that cell's own mapped
					// reference cell. Two cells sharing a pillar can therefore get slightly
					// different depths there.
					double weights[]=egrefcel.getCellWeights(hg2d.getVertex(ii,jj).x);
					for (int k=0;k<egref.nz;k++){
						int ioff=i*2,joff=j*2,koff=k*2;
						for (int iw=0;iw<4;iw++){
							ZcornLine zcornline=egref.getZcornLine()[egrefcel.icel][egrefcel.jcel];
							// Both the top (koff) and base (koff+1) corner of layer k are
							// accumulated from the four reference corners.
							zcorn[ioff+wind[iv][0]][joff+wind[iv][1]][koff]+=zcornline.zc[zcind[iw]][koff]*weights[iw];
							zcorn[ioff+wind[iv][0]][joff+wind[iv][1]][koff+1]+=zcornline.zc[zcind[iw]][koff+1]*weights[iw];
						}
					}
				}

			}

		//round
		double roundfactor=10000.;
		for (int j=0;j<ny;j++)
			for (int i=0;i<nx;i++)
				for (int k=0;k<egref.nz;k++){
					zcorn[i*2][j*2][k*2]	= (double)Math.round(zcorn[i*2][j*2][k*2]*roundfactor)/roundfactor;
					zcorn[i*2+1][j*2][k*2]	= (double)Math.round(zcorn[i*2+1][j*2][k*2]*roundfactor)/roundfactor;
					zcorn[i*2+1][j*2+1][k*2]= (double)Math.round(zcorn[i*2+1][j*2+1][k*2]*roundfactor)/roundfactor;
					zcorn[i*2][j*2+1][k*2]	= (double)Math.round(zcorn[i*2][j*2+1][k*2]*roundfactor)/roundfactor;

					zcorn[i*2][j*2][k*2+1]	= (double)Math.round(zcorn[i*2][j*2][k*2+1]*roundfactor)/roundfactor;
					zcorn[i*2+1][j*2][k*2+1]	= (double)Math.round(zcorn[i*2+1][j*2][k*2+1]*roundfactor)/roundfactor;
					zcorn[i*2+1][j*2+1][k*2+1]= (double)Math.round(zcorn[i*2+1][j*2+1][k*2+1]*roundfactor)/roundfactor;
					zcorn[i*2][j*2+1][k*2+1]	= (double)Math.round(zcorn[i*2][j*2+1][k*2+1]*roundfactor)/roundfactor;
				}
		
		// Neighbouring corners that differ by less than tiny are snapped together. The value of
		// the cell at lower i or j is copied to the next cell. For example, 2000.1234 and
		// 2000.1300 both become 2000.1234, while a gap of 0.01 or more is kept as an offset.
		double tiny=0.01;
		for (int j=0;j<ny;j++)
			for (int i=0;i<nx;i++)
				for (int k=0;k<egref.nz;k++)
					for (int ik=0;ik<2;ik++){
				double z1,z2;
				if (i<nx-1){
				//I,J wrt I+1,J
				z1=zcorn[(i)*2+1][(j)*2][k*2+ik];z2=zcorn[(i+1)*2][(j)*2][k*2+ik];
				if (z1!=z2 && Math.abs(z1-z2)<tiny) zcorn[(i+1)*2][(j)*2][k*2+ik]=zcorn[(i)*2+1][(j)*2][k*2+ik];
				//I,J+1 wrt I+1,J+1
				z1=zcorn[(i)*2+1][(j)*2+1][k*2+ik];z2=zcorn[(i+1)*2][(j)*2+1][k*2+ik];
				if (z1!=z2 && Math.abs(z1-z2)<tiny) zcorn[(i+1)*2][(j)*2+1][k*2+ik]=zcorn[(i)*2+1][(j)*2+1][k*2+ik];
				}
				// The last row has no j+1 neighbour, so only the i-direction comparisons apply
				// there.
				if (j==ny-1) continue;
				//I,J wrt I,J+1
				z1=zcorn[(i)*2][(j)*2+1][k*2+ik];z2=zcorn[(i)*2][(j+1)*2][k*2+ik];
				if (z1!=z2 && Math.abs(z1-z2)<tiny) zcorn[(i)*2][(j+1)*2][k*2+ik]=zcorn[(i)*2][(j)*2+1][k*2+ik];
				//I+1,J wrt I+1,J+1
				z1=zcorn[(i)*2+1][(j)*2+1][k*2+ik];z2=zcorn[(i)*2+1][(j+1)*2][k*2+ik];
				if (z1!=z2 && Math.abs(z1-z2)<tiny) zcorn[(i)*2+1][(j+1)*2][k*2+ik]=zcorn[(i)*2+1][(j)*2+1][k*2+ik];				
			}

		
		// This pass changes nothing. It only logs corner pairs that still differ by less than
		// tiny, over all but the last row and column.
		for (int j=0;j<ny-1;j++)
			for (int i=0;i<nx-1;i++)
				for (int k=0;k<egref.nz;k++)
					for (int ik=0;ik<2;ik++){
				double z1,z2;
				//I,J wrt I+1,J
				z1=zcorn[(i)*2+1][(j)*2][k*2+ik];z2=zcorn[(i+1)*2][(j)*2][k*2+ik];
				if (z1!=z2 && Math.abs(z1-z2)<tiny) logger.debug("unexpected disconnected zcorn I,J - I+1,J : "+i+","+j+","+k);
				//I,J+1 wrt I+1,J+1
				z1=zcorn[(i)*2+1][(j)*2+1][k*2+ik];z2=zcorn[(i+1)*2][(j)*2+1][k*2+ik];
				if (z1!=z2 && Math.abs(z1-z2)<tiny) logger.debug("unexpected disconnected zcorn I,J+1 - I+1,J+1 : "+i+","+j+","+k);
				//I,J wrt I,J+1
				z1=zcorn[(i)*2][(j)*2+1][k*2+ik];z2=zcorn[(i)*2][(j+1)*2][k*2+ik];
				if (z1!=z2 && Math.abs(z1-z2)<tiny) logger.debug("unexpected disconnected zcorn I,J+1 - I,J : "+i+","+j+","+k);
			}
		//zcornlines
		for (int j=0;j<ny;j++)
			for (int i=0;i<nx;i++)
				zcornLine[i][j]=new ZcornLine(nz,zcorn[2*i][2*j],zcorn[2*i+1][2*j],zcorn[2*i][2*j+1],zcorn[2*i+1][2*j+1]);

		//orrigin corrections
		if (orxyz!=null)
			for (int j=0;j<ny+1;j++)
				for (int i=0;i<nx+1;i++){
					CoordLine cl=coordLine[i][j];
					if (orxyz!=null){cl.p1.add(orxyz);cl.p2.add(orxyz);};
				}
		//make actnum property
		actnum_f=mapProperty(cellsmap,egref,"ACTNUM");
		keywords.add("ACTNUM");
		initActnumInt();

		//calc cell dx,dy,dz,volume,permxyz and neighbours and reorder first two grid properties
		calcBulkVolmes();
		initVprops();
		calcdxdyandtopgrid();
		calc_centers();
		constructActnumFlow();
		constructConnectivityMatrices();
		
		int kfirst = -1;
		int klast = 0;
		float factor = 1f;

		// If any property fails to map, the remaining properties in this list are skipped and the
		// error is logged. The constants below are still added.
		try {
			addPropFrom3DGridProperty("NTG", mapProperty(cellsmap,egref,"NTG"),factor,kfirst,klast);
			addPropFrom3DGridProperty("PORO", mapProperty(cellsmap,egref,"PORO"),factor,kfirst,klast);
			addPropFrom3DGridProperty("PERMX", mapProperty(cellsmap,egref,"PERMX"),factor,kfirst,klast);
			addPropFrom3DGridProperty("PERMY", mapProperty(cellsmap,egref,"PERMY"),factor,kfirst,klast);
			addPropFrom3DGridProperty("PERMZ", mapProperty(cellsmap,egref,"PERMZ"),factor,kfirst,klast);
			addPropFrom3DGridProperty("THCROCK", mapProperty(cellsmap, egref, "THCROCK"), factor, kfirst, klast);
			addPropFrom3DGridProperty("THCWATER", mapProperty(cellsmap, egref, "THCWATER"), factor, kfirst, klast);
			addPropFrom3DGridProperty("SALINITY", mapProperty(cellsmap, egref, "SALINITY"), factor, kfirst, klast);
			addPropFrom3DGridProperty("TEMPI", mapProperty(cellsmap, egref, "TEMPI"), factor, kfirst, klast);
			// The current temperature starts as a copy of the initial temperature.
			copyValuesFromOtherProp("TEMP", "TEMPI", kfirst, klast);
		} catch (Exception e) {
			logger.error("Ex", e);
		}


		// Fixed per-grid values. Every cell gets the same number.
		float rockDensity = 2700;//by grid constant : replace by prop if required
		addPropConstant("ROCKDENSITY", rockDensity, factor, kfirst, klast);
		addPropConstant("SATNUM", 1f, factor, kfirst, klast);
		addPropConstant("PVTNUM", 1f, factor, kfirst, klast);
		addPropConstant("PRESSURE", 0f, factor, kfirst, klast);
		addPropConstant("SWAT", 1f, factor, kfirst, klast);
		addPropConstant("SGAS", 0f, factor, kfirst, klast);

	}
	
    /**
     * Selects how overNz and kOverNz split a column's thickness into cells. dzFixed and thick feed
     * the two non-proportional modes.
     */
    private int layeringMode = PROPORTIONAL;
    public static final int PROPORTIONAL = 0;
    public static final int FOLLOW_TOP = 1;
    public static final int FOLLOW_BASE = 2;
    /**
     * At 0, any positive leftover thickness still gets a cell of its own.
     */
    public static final double FOLLOW_MIN_CELL_FRACTION = 0;
    private double dzFixed;
    private double [][] thick; 
    
    private double[] getThicknessFractions(int i, int j) {
        double[] fracs = new double[nz];

        if (layeringMode == PROPORTIONAL) {
            for (int k = 0; k < nz; k++) {
                fracs[k] = 1 / nz;
            }

        } else if (layeringMode == FOLLOW_TOP) {
            for (int k = 0; k < nz; k++) {

            }



        } else if (layeringMode == FOLLOW_BASE) {

        }

        return fracs;
    }
    
    /**
     * Returns the fraction of the column thickness at node (i,j) that cell k takes. In
     * PROPORTIONAL mode nz 4 gives 0.25. In FOLLOW_TOP mode with thick 25 and dzFixed 10, k=0 and
     * k=1 give 0.4, k=2 takes the remaining 5 (0.2), and k=3 gives 0.
     */
    private double overNz(int i, int j, int k, int nz) {
        double overNz=0.0;
        
        if (layeringMode == PROPORTIONAL) {
            overNz = 1 / (double)nz;
            
        } else if (layeringMode == FOLLOW_TOP) {
            
            // Thickness left below cell k if it were a full dzFixed cell. A negative value means
            // cell k only partly fits.
            double remaining = thick[i][j] - (k+1) * dzFixed;
            if (remaining > FOLLOW_MIN_CELL_FRACTION * dzFixed) {
                overNz = dzFixed / thick[i][j];
            } else if (dzFixed + remaining > FOLLOW_MIN_CELL_FRACTION * dzFixed) {
                overNz = (dzFixed + remaining) / thick[i][j] ;
            }else{
                overNz = 0.;
            }
            
        } else if (layeringMode == FOLLOW_BASE) {
            
            double remaining = thick[i][j] - (double)(nz-k) * dzFixed;
            if (remaining > FOLLOW_MIN_CELL_FRACTION * dzFixed) {
                overNz = dzFixed / thick[i][j];
            } else if (dzFixed + remaining > FOLLOW_MIN_CELL_FRACTION * dzFixed) {
                overNz = (dzFixed + remaining) / thick[i][j] ;
            }else{
                overNz = 0.;
            }
        }
        
        return overNz;
    }
    
        /**
         * Returns the fraction of the column thickness above the top of cell k. Used with overNz,
         * it places each cell's top and base. In FOLLOW_TOP mode with thick 25 and dzFixed 10, k=2
         * gives 0.8, so that cell spans 20 to 25.
         */
        private double kOverNz(int i, int j, int k, int nz) {
        double kOverNz=0.0;
   
        if (layeringMode == PROPORTIONAL) {
            kOverNz = (double)k / (double)nz;
            
        } else if (layeringMode == FOLLOW_TOP) {
           
            // A cell with zero thickness is placed at the column base (fraction 1), so empty cells
            // collapse onto the base.
            if(overNz(i,j,k,nz)==0.){
                kOverNz = 1.0;
            }else
                kOverNz = k * dzFixed / thick[i][j];

        } else if (layeringMode == FOLLOW_BASE) {
          
            if(overNz(i,j,k,nz)==0.){
                kOverNz = 1.0;
            }else
                kOverNz = (double) (nz-k) * dzFixed / thick[i][j];  
        }
        
        return kOverNz;
    }
    
//recreates grid from 2d grid, one model layer at a time
	  public void setupGrid(HexGrid2d hg2d, double mindistpillar,
	            Grid2DProperty depthProp, Grid2DProperty thickProp,
                Grid2DProperty actnumProp, int nz, int layerFirstK, int layerNz) {

        // A call is first when it starts at k 0 and last when its range reaches the total nz. Only
        // these calls allocate or finalise the shared arrays.
        boolean isFirstLayer = layerFirstK == 0;
        boolean isLastLayer = layerFirstK + layerNz == nz;

        //
        // GRID GEOMETRY
        //
        use_mapaxes = false;
        keywords = new Vector<String>();
        nx = hg2d.N_x - 1;
        ny = hg2d.M_y - 1;
        this.nz = nz;

        //pillars are vertical
        double faultDip = 90;

        // faultDip 90 gives the unit vector (0,0,1), so every pillar runs along +z.
        Vector3d pillarUnit = new Vector3d(faultDip == 90. ? 0 : Math.cos(faultDip * Math.PI / 180.), 0., Math.sin(faultDip * Math.PI / 180.));

        // With a thickness grid, dzmax is the largest thickness sampled at any node, but it never
        // falls below 1. Without a grid, the default value is used as it is.
        double dzmax = 1.;
        //scan for max thickness in cell corners
        if (!thickProp.isUsegrid()) {
            dzmax = thickProp.getDefaultValue();
        } else {
            for (int j = 0; j < ny + 1; j++) {
                for (int i = 0; i < nx + 1; i++) {
                    Vector3d x = new Vector3d(hg2d.getVertex(i, j).x.x, hg2d.getVertex(i, j).x.y, hg2d.getVertex(i, j).x.z);
                    double thick = thickProp.getInput().m_Grid.getValueAtxy((float) x.x, (float) x.y);
                    if (thick > dzmax) {
                        dzmax = thick;
                    }
                }
            }
        }

        // dz adds up each layer's maximum thickness, so the pillar length at the last layer is the
        // sum. For example, layer maxima of 30 and 50 give 80.
        if (isFirstLayer) {
            this.dz = dzmax;
        } else {
            //increase by layer
            this.dz += dzmax;
        }

        double lengthpillar = this.dz;

        Vector3d[][] xytop = new Vector3d[nx + 1][ny + 1];
        double[][] thick = new double[nx + 1][ny + 1];

        //create top surface data for entire grid
        for (int j = 0; j < ny + 1; j++) {
            for (int i = 0; i < nx + 1; i++) {
                Vector3d x = new Vector3d(hg2d.getVertex(i, j).x.x, hg2d.getVertex(i, j).x.y, hg2d.getVertex(i, j).x.z);
                double resDepth;
                if (!depthProp.isUsegrid()) {
                    resDepth = depthProp.getDefaultValue();
                } else {
                    resDepth = depthProp.getInput().m_Grid.getValueAtxy((float) x.x, (float) x.y);
                }
                x.z = resDepth;
                // A node closer than mindistpillar to the previous node in i, or in j for the
                // check below, is nudged by mindistpillar. The distance includes the depth
                // difference, since z is already set.
                if (i > 0) {//make sure there is no overlap
                    Vector3d xdif = new Vector3d(xytop[i - 1][j]); xdif.sub(x);
                    if (xdif.length() < mindistpillar) x.x += mindistpillar;
                }
                if (j > 0) {//make sure there is no overlap
                    Vector3d xdif = new Vector3d(xytop[i][j - 1]); xdif.sub(x);
                    if (xdif.length() < mindistpillar) x.y += mindistpillar;
                }

                xytop[i][j] = x;

                //TODO - we might pass the entire 2d grid here instead of creating new grid arrays
                if (!thickProp.isUsegrid()) {
                    thick[i][j] = thickProp.getDefaultValue();
                } else {
                    // Thickness is sampled at the position after any nudge, so it matches the
                    // stored node.
                    thick[i][j] = thickProp.getInput().m_Grid.getValueAtxy((float) x.x, (float) x.y);
                }
            }
        }

        //persist overall top
        if (isFirstLayer) {
            this.overallXytop = new Vector3d[nx + 1][ny + 1];
            for (int j = 0; j < ny + 1; j++) {
                for (int i = 0; i < nx + 1; i++) {
                    this.overallXytop[i][j] = (Vector3d) xytop[i][j].clone();
                }
            }
        }

        //create coordLines for entire grid
        if (isLastLayer) {
            coordLine = new CoordLine[nx + 1][ny + 1];
            for (int j = 0; j < ny + 1; j++) {
                for (int i = 0; i < nx + 1; i++) {
                    // Pillars start from the first layer's top, not from this layer's top.
                    Vector3d p1 = new Vector3d(this.overallXytop[i][j]);

                    // Outside JALDAVO_MODE a pillar runs from half a length above the top to 1.5
                    // lengths below it. With top 2000 and length 100 that is 1950 to 2150, against
                    // 2000 to 2100 in JALDAVO_MODE.
                    if (!JALDAVO_MODE) {
                        Vector3d dp = new Vector3d(pillarUnit);
                        dp.scale(-0.5 * lengthpillar);
                        p1.add(dp);
                    }

                    Vector3d p2 = new Vector3d(this.overallXytop[i][j]);
                    Vector3d dp = new Vector3d(pillarUnit);
                    if (JALDAVO_MODE) {
                        dp.scale(lengthpillar);
                    } else {
                        dp.scale(1.5 * lengthpillar);
                    }
                    p2.add(dp);
                    coordLine[i][j] = new CoordLine(p1.x, p1.y, p1.z, p2.x, p2.y, p2.z);

                }
            }
        }

        if (layeringMode != PROPORTIONAL) {
            // Outside PROPORTIONAL mode, the passed nz is used as the fixed cell thickness and the
            // count is derived from dzmax. For example, dzmax 100 with nz 10 gives dzFixed 10 and
            // 11 cells.
            dzFixed = nz;
            nz = (int) dzmax / nz + 1;
            this.nz = nz;
        }

        // Replaced on every call and filled only on the last layer, so only the final call leaves
        // usable ZcornLines.
        zcornLine = new ZcornLine[nx][ny];
        if (isFirstLayer) {
            // Allocated once at the first layer with the total nz. Later layers write only into
            // their own k range.
            zcorn = new double[nx * 2][ny * 2][nz * 2];
        }
        // overNz and kOverNz read this field, so it must be set before the corner loop.
        this.thick = thick;
        for (int j = 0; j < ny; j++) {
            for (int i = 0; i < nx; i++) {
                for (int k = layerFirstK; k < layerFirstK + layerNz; k++) {
                    int ioff = i * 2, joff = j * 2, koff = k * 2;

                    int kInLayer = k - layerFirstK;
                    // A cell top is this layer's top depth plus the thickness fraction above k.
                    // For example, top 2000, thickness 30 and 3 cells give tops at 2000, 2010 and
                    // 2020.
                    zcorn[ioff][joff][koff] = xytop[i][j].z +
                            thick[i][j] * kOverNz(i, j, kInLayer, layerNz);
                    zcorn[ioff][joff + 1][koff] = xytop[i][j + 1].z +
                            thick[i][j + 1] * kOverNz(i, j + 1, kInLayer, layerNz);
                    zcorn[ioff + 1][joff][koff] = xytop[i + 1][j].z +
                            thick[i + 1][j] * kOverNz(i + 1, j, kInLayer, layerNz);
                    zcorn[ioff + 1][joff + 1][koff] = xytop[i + 1][j + 1].z +
                        thick[i + 1][j + 1] * kOverNz(i + 1, j + 1, kInLayer, layerNz);
                    // A cell base is its top plus the cell's own share of the thickness, which is
                    // 2010 for the first cell in the example above.
                    zcorn[ioff][joff][koff + 1] = zcorn[ioff][joff][koff] +
                            thick[i][j] * overNz(i, j, kInLayer, layerNz);
                    zcorn[ioff][joff + 1][koff + 1] = zcorn[ioff][joff + 1][koff] +
                        thick[i][j + 1] * overNz(i, j + 1, kInLayer, layerNz);
                    zcorn[ioff + 1][joff][koff + 1] = zcorn[ioff + 1][joff][koff] +
                        thick[i + 1][j] * overNz(i + 1, j, kInLayer, layerNz);
                    zcorn[ioff + 1][joff + 1][koff + 1] = zcorn[ioff + 1][joff + 1][koff] +
                        thick[i + 1][j + 1] * overNz(i + 1, j + 1, kInLayer, layerNz);
                }
            }
        }
        if (isLastLayer) {
            for (int j = 0; j < ny; j++) {
                for (int i = 0; i < nx; i++) {
                    zcornLine[i][j] = new ZcornLine(nz, zcorn[2 * i][2 * j], zcorn[2 * i + 1][2 * j], zcorn[2 * i][2 * j + 1], zcorn[2 * i + 1][2 * j + 1]);
                }
            }
        }
        if (isFirstLayer) {
            //actnum
            actnum_f = new float[nz][ny][nx];
        }
        for (int j = 0; j < ny; j++) {
            for (int i = 0; i < nx; i++) {
                for (int k = layerFirstK; k < layerFirstK + layerNz; k++) {
                    // Actnum is sampled at the cell's (i,j) corner node, not at its centre, and
                    // the same value is used for every k in the layer.
                    Vector3d x = new Vector3d(hg2d.getVertex(i, j).x.x, hg2d.getVertex(i, j).x.y, hg2d.getVertex(i, j).x.z);
                    if (!actnumProp.isUsegrid()) {
                        actnum_f[k][j][i] = (float) actnumProp.getDefaultValue();
                    } else {
                        actnum_f[k][j][i] = actnumProp.getInput().m_Grid.getValueAtxy((float) x.x, (float) x.y);
                    }
                }
            }
        }

        if (isFirstLayer) {
            bulkvolume_f = new float[nz][ny][nx];
        }

        //bulk volume from cell area and thickness
        for (int j = 0; j < ny; j++) {
            for (int i = 0; i < nx; i++) {
                for (int k = layerFirstK; k < layerFirstK + layerNz; k++) {
                    // Bulk volume is the cell's 2D area times the mean of its four corner heights.
                    // For example, an area of 100 with corner thicknesses of 30 and 3 cells gives
                    // 100 * 10 = 1000.
                    HexGrid2dCell cell = hg2d.getCell(i, j);
                    double area = cell.area();
                    double dz;
                    if (JALDAVO_MODE) {
                        int ioff = i * 2, joff = j * 2, koff = k * 2;
                        // In JALDAVO mode the height is read from the corner depths written above,
                        // so zcorn must already hold this layer.
                        dz = .25 * (
                            zcorn[ioff][joff][koff + 1] + zcorn[ioff + 1][joff][koff + 1] +
                            zcorn[ioff + 1][joff + 1][koff + 1] + zcorn[ioff][joff + 1][koff + 1] -
                            zcorn[ioff][joff][koff] - zcorn[ioff + 1][joff][koff] +
                            -zcorn[ioff + 1][joff + 1][koff] + -zcorn[ioff][joff + 1][koff]
                            );
                        bulkvolume_f[k][j][i] = (float) (area * dz);
                    } else {
                        int kInLayer = k - layerFirstK;
                        // Otherwise the same mean height is derived from the thickness fractions
                        // rather than from zcorn.
                        dz = .25 * (thick[i][j] * overNz(i, j, kInLayer, layerNz) + thick[i + 1][j] * overNz(i + 1, j, kInLayer, layerNz)
                            + thick[i + 1][j + 1] * overNz(i + 1, j + 1, kInLayer, layerNz) + thick[i][j + 1] * overNz(i, j + 1, kInLayer, layerNz));
                        bulkvolume_f[k][j][i] = (float) (area * dz);
                    }
                }
            }
        }

        //initialize cell props

        if (isLastLayer) {
            // Derived cell data is computed only once all layers are filled, from the full zcorn,
            // actnum and bulk volume arrays.
            initVprops();
            calcdxdyandtopgrid();
            calc_centers();
            constructActnumFlow();
            constructConnectivityMatrices();

        }
    }


	
	//Returns the property based on the properties mapped of an EclipseGrid via cells elements cellsmap 
	public float[][][] mapProperty(HexGrid2dCell[][] cellsmap,EclipseGrid egref,String propname)
	{
		// Each hex cell takes the whole k column of its mapped reference cell, with no
		// interpolation. This relies on nz and the reference nz being equal, as setupGridandProp
		// sets them.
		float[][][] v=new float[nz][ny][nx];
		// Voxet values are indexed [k][j][i] in reference-grid cells, which is why the mapped icel
		// and jcel are swapped into place.
		Voxet voxet=egref.getPropertyVoxet(propname);
		for (int j=0;j<ny;j++)
			for (int i=0;i<nx;i++){
				HexGrid2dCell egrefcel=cellsmap[i][j];
				int ii=egrefcel.icel,jj=egrefcel.jcel;
				for (int k=0;k<egref.nz;k++)
					v[k][j][i]=voxet.getValues()[k][jj][ii];
			}
		return v;
	}

}
