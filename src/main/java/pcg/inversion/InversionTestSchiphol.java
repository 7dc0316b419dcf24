/*
 * Holds two drivers. resampleInput coarsens four voxets in x and y and writes them back. It then
 * maps each point of a tab-separated file onto the coarse grid, keeping each distinct i,j,k cell
 * once. mainLITH builds the PCG3DBand grid with 35 layers, loads observations with morethanone
 * set, and adds a ModelBaseHF parameter with LOD 8. It writes that parameter's grid before and
 * after the Kalman run, plus the full grids before and after.
 */
package pcg.inversion;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pcg.PCG3DBand;
import pcg.PCGBand;

import tno.geoenergy.data.InputXyzPropData;
import tno.geoenergy.data.Voxet;
import tno.geoenergy.data.VoxetReader;
import tno.geoenergy.data.VoxetWriter;
import tno.geoenergy.data.grid.Grid;

public class InversionTestSchiphol {
	private static final Logger 				logger = LoggerFactory.getLogger(InversionTestSchiphol.class);
	
	/**
	 * Each voxet is upscaled with the same 750 by 750 settings and the suffix "u". The file is
	 * then reread line by line. The first three tab-separated fields give x, y and z, which are
	 * turned into cell indices of the upscaled kx voxet. Any parse or read error stops the loop
	 * and is logged.
	 */
	public static void resampleInput() {
		// read voxets
		String dir = "D:/temp/sandbox/pcg";
		Voxet kx=VoxetReader.read(dir+"/KH.vo");
		Voxet ky=VoxetReader.read(dir+"/KH.vo");
		Voxet kz=VoxetReader.read(dir+"/KV.vo");
		Voxet A=VoxetReader.read(dir+"/A.vo");
		
		// read points
		new InputXyzPropData(dir+"/wells_includingSchipholS1_RD_boxed.txt");

		// upscale
		Voxet kxu = kx.upscaleVoxetXY(750,750, "u");
		VoxetWriter.write(kxu);
		Voxet kyu = ky.upscaleVoxetXY(750,750, "u");
		VoxetWriter.write(kyu);
		Voxet kzu = kz.upscaleVoxetXY(750,750, "u");
		VoxetWriter.write(kzu);
		Voxet Au = A.upscaleVoxetXY(750,750, "u");
		VoxetWriter.write(Au);
		
		// change points
		ArrayList<int[]> indexlist=new ArrayList<int[]>();
		try (InputStreamReader fis = new InputStreamReader(new FileInputStream(dir+"/wells_includingSchipholS1_RD_boxed.txt"));
			BufferedReader br = new BufferedReader(fis)) {
			String thisLine;
			int count=0;
			while ((thisLine = br.readLine()) != null) {
				String[] coord = thisLine.split("\t");
				int[] ijk = new int[3];
				ijk[0]=kxu.getI(Double.parseDouble(coord[0]));
				ijk[1]=kxu.getJ(Double.parseDouble(coord[1]));
				ijk[2]=kxu.getK(Double.parseDouble(coord[2]));
				// Several points that fall in the same coarse cell produce equal triples, so only
				// the first is added.
				if(!containsIndex(indexlist, ijk)){
					indexlist.add(ijk);
				}
				count++;
			}
		} catch (Exception e) {
			logger.error("Ex", e);
		}
		
		
	}
	
	/**
	 * Arrays.equals compares contents. ArrayList.contains would use int[] equality, which compares
	 * references, so it would never match a new triple. The scan is linear, so building the list
	 * is quadratic in the number of distinct cells.
	 */
	private static boolean containsIndex(ArrayList<int[]> list, int[] ijk) {
		for (int[] e : list) {
			if (Arrays.equals(e, ijk)) return true;
		}
		return false;
	}
	
	public static void mainLITH() {
		PCG3DBand g = new PCG3DBand();
		
		KalmanFilterPCG3DBand km = new KalmanFilterPCG3DBand(g);
		final double DATA_UNCERTAINTY = 5.0;
		String dir = "C:/Users/Public/modeller/geothermie/1.image/thermalmodels/schiphol/temperature_model/pcg";
		Voxet kx=VoxetReader.read(dir+"/KH.vo");
		Voxet ky=VoxetReader.read(dir+"/KH.vo");
		Voxet kz=VoxetReader.read(dir+"/KV.vo");
		Voxet A=VoxetReader.read(dir+"/A.vo");
		
		InputXyzPropData bcd =new InputXyzPropData(dir+"/wells_includingSchipholS1_RD_boxed.txt");
		double rhocp=2.7e6;
		double rhocpscale=1;
		PCGBand.DIAGSCALE=1;
		PCGBand.DIRICHMULT=1;

		// With NZclip equal to NZ1 and DZ2 zero, this overload gets the same 35-layer count in
		// both places.
		final int NZ1 = 35;  
		final double DZ2 = 0.;
		final int NZclip = NZ1;
		g.initGeometryProp(kx,ky,kz,A,
			 rhocpscale,rhocp,NZ1,DZ2,NZclip);
		g.initializeValTemperatureBASEHF0();
		
		g.setDefaultvalue(1);
		g.initializeDirichlet(null);
		
		// set first Kalman filter constraints
		final int IMINDISTDATA = 0;  //if 0 then this is ignored
		final double tempgradient = 0.031; //this is used to constrain data measurement point with depth
		final boolean morethanone = true;
		km.setObservationsfromdata(bcd, DATA_UNCERTAINTY, morethanone, IMINDISTDATA, tempgradient);
		
		g.initializeDefaultValue();
		g.setDefaultvalue(0.);
		g.setupstartvalue();
		g.outputAsGrids(kx,true);
		
		// ---- TEST set up second Kalman filter constraint
		final int LOD = 8;
		
		ModelBaseHF mp = new ModelBaseHF(g, 0.05, null, 2e-2, 5000, LOD);
		km.addModelParameter(mp);
		
		// The template XY grid gives the layout for writing the model parameter as an ASCII grid.
		Grid sm = g.getTemplateXYGrid().m_Grid;
		
		// output prior
		mp.outputGrid(dir,"modelHF_Prior.asc",sm,km.getM0());
		
		// calculate posterior 
		km.doKalman(true);
		
		// output posterior
		mp.outputGrid(dir,"modelHF_Posterior.asc",sm,km.getM0());

		g.outputAsGrids(kx,false);
	}

	
	public static void main(String[] args) {
		mainLITH();
			
	}

}
