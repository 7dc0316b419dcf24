/*
 * Estimates surface subsidence over a 2D aquifer grid from pressure and temperature changes. Each
 * grid cell, or block of cells, becomes a point stress source whose strength comes from compaction
 * coefficients times pressure plus thermal compaction times temperature change. The source set
 * then computes displacements at surface observation points, and the vertical component, times
 * 1000, is written into the subsidence property array. Inputs and outputs go through static arrays
 * and shared static source and observation collections, so concurrent calls would overwrite each
 * other.
 */
package quamevan;

import static properties.AquiferProperties.*;
import static tno.geoenergy.properties.PropertyFactory.*;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;

import javax.vecmath.Vector3d;

import selrabex.DC3D0;
import selrabex.DCCON0;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tno.geoenergy.data.grid.Grid;

import wrapper.ObservationPoint;
import wrapper.ObservationPointData;
import wrapper.PointSource;
import wrapper.SourceFactory;
import wrapper.StressSource;

public class AquiferCalculateSubsidence {

	private static final Logger logger = LoggerFactory.getLogger(AquiferCalculateSubsidence.class);

	/**
	 * The elastic and compaction constants are read from the property defaults once, when the
	 * class loads; later changes to those defaults do not reach them unless these fields are
	 * reassigned.
	 */
	public static double E=getProperty(IROCKYOUNGSMODULUS).getDefaultValue();
	public static double v=getProperty(IROCKPOISSONSRATIO).getDefaultValue();
	public static double cm=getProperty(IROCKCOMPACTION).getDefaultValue();
	public static double ct=getProperty(IROCKTHERMALCOMPACTION).getDefaultValue();

	public static double[][] pres=null;
	public static double[][] tmodel=null;
	public static double[][] tinitial=null;
	public static double[][] topdepth=null;
	public static double[][] h=null;
	public static double[][] subsidence=null;
	/**
	 * Holds one observation point per coarse grid node, in row-major (i, then j) order, so that
	 * the list index matches the node counter used when the results are read back.
	 */
	public static ObservationPointData opd = new ObservationPointData();

	/**
	 * Works only when the geometry type is 2, and LOD must be at least 1, because it is used as a
	 * divisor. Each coarse node averages a block of LOD by LOD fine cells into one source, then
	 * the coarse result is interpolated back onto the fine grid. Source positions and strengths
	 * are also written to filename as lines of "x y z area*thickness*strain".
	 */
	public static void calculate2D(double orx, double ory, double dx, double dy, int LOD,String filename) {
		PointSource.setStressParameters(E, v);
		int igeom = getITYPEGEOM();
		if (igeom==2) {

			pres = getValues(getProperty(IMODELPRESSURE));
			tmodel = getValues(getProperty(IMODELTEMPERATURE));
			tinitial = getValues(getProperty(IINITIALTEMPERATURE));
			topdepth = getValues(getProperty(IAQUIFERDEPTH));		
			h = getValues(getProperty(ITHICKNESS));
			subsidence = getValues(getProperty(ISUBSIDENCE));

			int nx = pres.length;
			int ny = pres[0].length;

			double dx2 = dx;
			dx2 = LOD * dx;
			int lod = LOD;
			double dy2 = dy * lod;
			// The coarse grid still spans the first and last fine nodes: with nx=101 and LOD=4,
			// nx2 is 100/4+1=26, and node 25 sits at 100*dx.
			int nx2 = ((nx-1)/lod) + 1;
			int ny2 = ((ny-1)/lod) + 1;
			Grid gsubs = DC3D0.getGrid(orx, ory, dx2, dy2, nx2, ny2, "test");

			// first clear all existing point- & line sources
			SourceFactory.getStressSourceData().clear();

			// then add all sources
			opd.clear(); boolean fillopd = (opd.size()==0); fillopd=true; PrintStream pos=null;
			try { pos = new PrintStream(new BufferedOutputStream(new FileOutputStream(filename)));
			int icount=0;
			for (int i = 0;i<nx2;i++) {
				for (int j = 0;j<ny2;j++) {
					// The block is centred on the coarse node: with LOD=4, node 0 covers fine
					// cells -2..1, of which only 0 and 1 exist, and node 1 covers 2..5; with
					// LOD=1, each block is exactly cell i.
					int ihmin = (int)Math.ceil(i*lod-0.5*lod); int ihmax = ihmin + lod; int jhmin = (int)Math.ceil(j*lod-0.5*lod); int jhmax = jhmin + lod;

					int iarea = 0; double area=0; double top=0; double hh=0; double unistrain=0;
					for (int ih=ihmin;ih<ihmax;ih++) {
						for (int jh=jhmin;jh<jhmax;jh++) {
							if (ih>=0 && ih<nx && jh>=0 && jh<ny) {
								iarea++; area+=dx*dy; hh+=h[ih][jh]; top+=topdepth[ih][jh]; 
								double dt = tmodel[ih][jh] - tinitial[ih][jh];
								// Pressure is used as it is, as a change relative to the initial
								// state, while the temperature change is taken against the initial
								// temperature grid.
								unistrain+=(cm * pres[ih][jh] + ct * dt);
							}
						}
					} // ih

					if (iarea>0) {
						// Dividing by the count of in-range cells makes edge nodes average only
						// the existing cells, while area keeps the summed in-range area.
						top/=iarea; hh/=iarea; unistrain/=iarea;
						// The source sits at the mid-depth of the aquifer, with z negative
						// downward.
						Vector3d x = new Vector3d(orx + i * dx2, ory + j * dy2, -(top + 0.5 * hh));
						Vector3d u = new Vector3d(0, 0, 0);
						// The block is represented as a square with the same total area.
						double arearoot = Math.sqrt(area);
						// Blocks with averaged strain of 1e-5 or less get no source, but they
						// still get an observation point below.
						if (Math.abs(unistrain) > 1.e-5) {
							// The strain is scaled by 2 plus the ratio of the two Lamé constants
							// from DCCON0 before being passed as source strength.
							SourceFactory.createSource(StressSource.SOURCE_POINT, x, 0.,0., arearoot, arearoot, hh, u, unistrain*(2.+DCCON0.LAMBDA/DCCON0.MYU), true);
							pos.println(x.x+" "+x.y+" "+x.z+" "+(area*hh*unistrain));
						} // if		
					} // if
					if (fillopd) {
						Vector3d o = new Vector3d(orx + i * dx2, ory + j * dy2, 0.);
						ObservationPoint op = new ObservationPoint(o);
						opd.add(op);
					}
					icount++;
				}
			}

			// then do the calculations for the postion
			SourceFactory.getStressSourceData().calculateAll(opd);

			// store the calculated vertical displacement in the coarse grid
			icount = 0;
			for (int i = 0; i < nx2; i++)
				for (int j = 0; j < ny2; j++) {
					// outputs[1].z is taken as the vertical displacement; multiplying by 1000
					// gives the millimetres named in the comment.
					gsubs.values[i][j] = (float) (1000 * opd.get(icount).outputs[1].z); // mm
					icount++;
				}	

			for (int i = 0;i<nx;i++) {				
				for (int j = 0;j<ny;j++) {
					// Bilinear-style lookup in the coarse grid, so every fine cell gets a value
					// even when LOD is greater than 1.
					subsidence[i][j]=gsubs.getValueAtxy((float)(orx + i * dx), (float) (ory + j*dy));
				}
			}
			
			pos.close();
			} catch (Exception e) { logger.error("Ex: ",e); } finally { if (pos!=null) pos.close(); }
		}
	}

	/**
	 * Uses one source and one observation point per fine cell instead of averaged blocks.
	 * Positions are i*dx and j*dy without the origin, and results go straight into the subsidence
	 * array.
	 */
	public static void calculate2DOLD(double orx, double ory, double dx, double dy) {
		PointSource.setStressParameters(E, v);
		int igeom = getITYPEGEOM();
		if (igeom==2) {

			pres = getValues(getProperty(IMODELPRESSURE));
			tmodel = getValues(getProperty(IMODELTEMPERATURE));
			tinitial = getValues(getProperty(IINITIALTEMPERATURE));
			topdepth = getValues(getProperty(IAQUIFERDEPTH));		
			h = getValues(getProperty(ITHICKNESS));
			subsidence = getValues(getProperty(ISUBSIDENCE));

			int nx = pres.length;
			int ny = pres[0].length;

			// make a coarser grid for the subsidence
			// find level of detail
			double dx2 = dx; 
			while (dx2<100) dx2+=dx; // dx2 at least 100
			int lod = (int)(dx2/dx);
			double dy2 = dy*lod; // lod
			int nx2 = nx*lod; int ny2 = ny*lod;
			Grid gsubs = DC3D0.getGrid(orx, ory, dx2, dy2, nx2, ny2, "test");

			// first clear all existing point- & line sources
			SourceFactory.getStressSourceData().clear();

			// then add all sources
			opd.clear(); boolean fillopd = (opd.size()==0); fillopd=true;
			int icount=0;
			for (int i = 0;i<nx;i++) 
				for (int j = 0;j<ny;j++) {
					Vector3d x = new Vector3d(i*dx,j*dy,-(topdepth[i][j]+0.5*h[i][j]));
					Vector3d o = new Vector3d(i*dx,j*dy,0);		

					double dt = tmodel[i][j]-tinitial[i][j]; 
					if (Math.abs(dt)>10) dt-=1.e-4;
					if (Math.abs(pres[i][j])>1.) {double p = 0.*pres[i][j]; p=pres[i][j]; pres[i][j]*=1.;}
					double unistrain=cm*pres[i][j]+ct*dt;

					Vector3d u = new Vector3d(0,0,0);
					if (Math.abs(unistrain)>1.e-5) {
						SourceFactory.createSource(StressSource.SOURCE_POINT, x, 0.,0., dx, dy, h[i][j], u, unistrain*(2.+DCCON0.LAMBDA/DCCON0.MYU), true);
					}
					if (fillopd) {					
						ObservationPoint op = new ObservationPoint(o);
						opd.add(op);
					}
					icount++;
				}

			// then do the calculations for the postion
			opd.clearOutput();
			SourceFactory.getStressSourceData().calculateAll(opd);

			// store the calculated vertical displacement
			icount = 0;
			for (int i = 0; i < nx; i++)
				for (int j = 0; j < ny; j++) {
					subsidence[i][j] = 1000 * opd.get(icount).outputs[1].z; // mm
					icount++;
				}		
		}
	}

	public static void main(String[] args) {
	}
}
