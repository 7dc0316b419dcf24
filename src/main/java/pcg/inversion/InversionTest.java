/*
 * Runs one inversion from start to finish. It loads four voxets and a point data file, builds the
 * PCG3DBand grid from them, and registers the points as Kalman filter observations. It then adds a
 * ModelBaseHF parameter, runs the filter, and writes the grids before and after.
 */
package pcg.inversion;

import pcg.PCG3DBand;
import pcg.PCGBand;

import tno.geoenergy.data.InputXyzPropData;
import tno.geoenergy.data.Voxet;
import tno.geoenergy.data.VoxetReader;

public class InversionTest {
	
	public static void mainLITH() {
		PCG3DBand g = new PCG3DBand();
		
		KalmanFilterPCG3DBand km = new KalmanFilterPCG3DBand(g);
		final double DATA_UNCERTAINTY = 2.0;
		String dir = "C:/Users/Public/modeller/data/papers/thermalmodel3D/pcgtest";
		// kx and ky are read from the same file, so both horizontal directions share one voxet.
		Voxet kx=VoxetReader.read(dir+"/KH.vo");
		Voxet ky=VoxetReader.read(dir+"/KH.vo");
		Voxet kz=VoxetReader.read(dir+"/KV.vo");
		Voxet A=VoxetReader.read(dir+"/A.vo");
		
		InputXyzPropData bcd =new InputXyzPropData(dir+"/wellnewDBnew3_ZED01_AAPGcorrectedV2.txt");
		double rhocp=2.7e6;
		double rhocpscale=1;
		PCGBand.DIAGSCALE=1;
		PCGBand.DIRICHMULT=1;

		g.initGeometryProp(kx,ky,kz,A,null,rhocpscale,rhocp,30);
		g.initializeValTemperatureBASEHF0();
		
		// The default value is 1 while Dirichlet cells and observations are set up. It is then
		// reset and switched to 0 before the start value is built.
		g.setDefaultvalue(1);
		g.initializeDirichlet(null);
		
		// set first Kalman filter constraints
		final int IMINDISTDATA = 0;  //if 0 then this is ignored
		final double tempgradient = 0.031; //this is used to constrain data measurement point with depth
		km.setObservationsfromdata(bcd, DATA_UNCERTAINTY, false, IMINDISTDATA, tempgradient);
		
		g.initializeDefaultValue();
		g.setDefaultvalue(0.);
		g.setupstartvalue();
		g.outputAsGrids(kx,true);
		
		// ---- TEST set up second Kalman filter constraint
		final int LOD = 2;
		
		// LOD here is 2, against 8 in the other test driver.
		ModelBaseHF mp = new ModelBaseHF(g, 0.05, null, 2e-2, 1e5, LOD);
		km.addModelParameter(mp);
		
		km.doKalman(true);	
		g.outputAsGrids(kx,false);
	}

	
	public static void main(String[] args) {
		mainLITH();
			
	}

}
