/*
 * Turns a reservoir simulation run into per-cell vertical strain, column compaction and surface
 * subsidence for each restart step, and writes them as three new keywords next to the input
 * keywords. Either calculate() (scenario properties, optional viewer) or calculateBatch()
 * (explicit paths) must first fill the input file, per-layer coefficient maps and keyword
 * container through checkAndSetInputValues, because calculateBase reads all of them. calculateBase
 * builds the geometry, per-cell SATNUM and plan areas, then loops over steps and calls
 * calculateSubs, which places point stress sources and evaluates them at one observation point per
 * column. The nx, ny, nz fields are set by calculateBase and used by calculateSubs and
 * get1DFloatArrayValuesForEgrid.
 */
package jaldavo.calc;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import logging.Slf4jLogConfiguration;

import selrabex.DCCON0;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;

import jaldavo.JALDAVOBatch;
import jaldavo.gui.JaldavoFilesUtil;
import jaldavo.gui.JaldavoProperties;

import tno.geoenergy.data.Triangle;
import tno.geoenergy.data.eclbin.EclBinIO;
import tno.geoenergy.data.eclbin.EclBinKeyword;
import tno.geoenergy.data.eclbin.EclBinKeywordContainer;
import tno.geoenergy.data.eclipsegrid.EclipseGrid;
import tno.geoenergy.gui.Calculation;
import tno.geoenergy.gui.ProgressTracker;
import tno.geoenergy.gui.ProgressTrackerConsole;
import tno.geoenergy.properties.PropertyFactory;
import tno.geoenergy.properties.SpreadsheetProperty;

import wrapper.ObservationPoint;
import wrapper.ObservationPointData;
import wrapper.PointSource;
import wrapper.SourceFactory;
import wrapper.StressSource;

public class PostProcSubsidenceCalc implements Calculation
{
	private static final Logger logger = LoggerFactory.getLogger(PostProcSubsidenceCalc.class);
	private final ProgressTracker progressTracker;
	private File egridInputFile;
	private File egridOutputFile;
	private EclBinKeywordContainer eclKeywordContainer;
	private boolean showInResInsight;
	/**
	 * Per-layer coefficients keyed by layer number starting at 1, one entry per spreadsheet row;
	 * cmMap uses column 0 and ctMap column 1.
	 */
	private Map<Integer, Double>	cmMap;
	private Map<Integer, Double>	ctMap;

	/**
	 * Keyword names padded with spaces to eight characters, the same width as the "TEMP    " name
	 * read in calculateBase.
	 */
	public final static String	SUBS	= "SUBS    ";
	public final static String	COMPAC	= "COMPAC  ";
	public final static String	EZZ		= "EZZ     ";

	public PostProcSubsidenceCalc(ProgressTracker progressTracker)
	{
		this.progressTracker = progressTracker;
	}

	// make the source data instance a public static field of the class
	// so we can clear the sources and reuse it
	public static final ObservationPointData opd = new ObservationPointData();
	/**
	 * Grid dimensions taken from the actnum array shape in calculateBase; every 3D array here is
	 * indexed [k][j][i].
	 */
	int nx, ny, nz;

	/**
	 * Strain per cell is ezz = (dt*ct + dp*cm)*1e-5. For example dt=0, dp=-50 and cm=2 give ezz =
	 * -1e-3. Column sums are ezz*cv (volume) and ezz*cv/area (roughly ezz times thickness): with
	 * cv=1000 and area=100 that cell adds -1 and -0.01. The three output arrays are filled in
	 * place.
	 */
	private void calculateSubs(float[][][] actnum,float[][][] satnum, float[][][] tempini, float[][][] tempValuesDouble,
			float[][][] initialPres, float[][][] presValuesDouble, Map<Integer, Double> rockCm, Map<Integer, Double> rockCt,
			double esoil, double vsoil, float[][][] cx, float[][][] cy, float[][][] cz, float[][][] cv, float[][][] area, 
			float[][][] ezzvalues, float[][][] compactvalues, float[][][] subsvalues, boolean docum)
	{
		// Both containers are shared statics, so they are emptied first or sources and points from
		// the previous step would add to this one.
		SourceFactory.getStressSourceData().clear();
		opd.clear(); // remove observation points

    	// first create ObservationPoint grid based on centers of voxets
		ObservationPoint[][] opgrid = new ObservationPoint[nx][ny];
		float[][][] ezzcumvalues = new float[nz][ny][nx];
		// Layer 1 is used for every cell when satnum is null; a layer number with no map entry
		// makes the unboxing of rockCm.get throw NullPointerException.
		int ilayer=1;
		for(int i= 0; i<nx; i++)
		{
			for(int j= 0; j<ny; j++)
			{
				// cumulative EZZ at (i,j)
				double ezzcumval = 0.;
				double compactval = 0.;
				for(int k= 0; k<nz; k++)
				{
					if (satnum!=null) ilayer = (int)satnum[k][j][i];
					double dt = tempValuesDouble[k][j][i]-tempini[k][j][i];
					double cm = rockCm.get(ilayer);
					double ct = rockCt.get(ilayer);
					double dp = presValuesDouble[k][j][i]- initialPres[k][j][i] ;
					
					// compacion coefficent is defined for (delta sigma, not delta P)
					// ct is not a voxet property but a layer property
					double ezz= dt*ct*1E-5 +  dp*cm*1E-5;
					ezzvalues[k][j][i] = (float) ezz;
					ezzcumval += ezz*cv[k][j][i];
					// Cells with area 0, such as inactive cells that calculateBase never measured,
					// add nothing to compaction.
					if (area[k][j][i]>0) compactval += ezz*cv[k][j][i]/area[k][j][i];
				}
				// Every layer of the column gets the same totals, so later code can read layer 0
				// as the column value.
				for(int k= 0; k<nz; k++)
				{
					ezzcumvalues[k][j][i] = (float) ezzcumval;
					compactvalues[k][j][i] = (float) compactval;
				}

			}
		}
		// Soil stiffness and Poisson ratio are set statically before any source is created.
		PointSource.setStressParameters(esoil, vsoil);

		// create an ObservationPoint at the mean x,y of each column
		for(int i= 0; i<nx; i++)
		{
			for(int j= 0; j<ny; j++)
			{
				// for each i,j set the ObservationPoint in the center x,y
				double x=0;
				double y=0;
				for(int k= 0; k<nz; k++)
				{
					x+=cx[k][j][i];
					y+=cy[k][j][i];

				}
				// The x,y mean runs over all nz layers, inactive ones included, and the point is
				// placed at z=0.
				x/=nz;y/=nz;

				Vector3d o = new Vector3d(x,y,0.0);
				ObservationPoint op = new ObservationPoint(o);

				opgrid[i][j] = op;
				opd.add(op);
			}
		}
		// Zero vector and unit sizes shared by every source created below.
		Vector3d u = new Vector3d(0,0,0);
		double wl=1.0;
		double h=1;
		for(int i= 0; i<nx; i++)
		{
			for(int j= 0; j<ny; j++)
			{
				Vector3d xcum = new Vector3d(0,0,0);
				double weightcum=0.;
				for(int k= 0; k<nz; k++)
				{
					double unistrain = ezzvalues[k][j][i];
					
					Vector3d x = new Vector3d(cx[k][j][i], cy[k][j][i], cz[k][j][i]);
					x.z = -x.z; // wrapper takes z = down positive
					if (x.z>0f)
					{
						logger.debug("ERROR positive z is not allowed for point source");
					}
					double cvolume = cv[k][j][i];
					// Per-cell mode: each cell with |ezz| above 1e-5 becomes one point source of
					// strength ezz*(2+LAMBDA/MYU)*volume.
					if (!docum && Math.abs(ezzvalues[k][j][i]) >1e-5)
					{
						// source strength is the unit strain times the cell volume
					    SourceFactory.createSource(StressSource.SOURCE_POINT, x, 0.0d, 0.0d, wl, wl, h, u, unistrain*(2.0+DCCON0.LAMBDA/DCCON0.MYU)*cvolume, false);
					}
					else if (docum && Math.abs(ezzvalues[k][j][i]) >1e-5)
					{
						// Lumped mode: the column position is a weighted mean with weight
						// |volume*ezz|. Two cells with weights 1 and 3 at depths 100 and 200 give
						// a depth of (100+300)/4 = 175.
						double w=Math.abs(cvolume*ezzvalues[k][j][i]);
						x.scale(w); // scaled x with mass weight factor
						weightcum+=w;
						xcum.add(x);
					}
				}
				// Columns whose total weight is 0.001 or less get no source.
				if (docum && weightcum>0.001)
				{
					xcum.scale(1./weightcum);
					if (xcum.z>0f)
					{
						logger.debug("ERROR positive z is not allowed for point source");
					}
					// ezzcumvalues already holds the column sum of ezz*volume, so unlike per-cell
					// mode no volume factor is applied; the source uses 0.01 times it and
					// ten-times-larger width parameters.
					double unistrain = ezzcumvalues[0][j][i];					
					// first assign layer 1 of the cumulativevalues for source strengt
				    SourceFactory.createSource(StressSource.SOURCE_POINT, xcum, 0.0d, 0.0d, wl*10, wl*10, h, u, 0.01*unistrain*(2.0+DCCON0.LAMBDA/DCCON0.MYU), false);
				}
			}
		}

		// do all the calculations
		SourceFactory.getStressSourceData().calculateAll(opd);
		for(int i= 0; i<nx; i++)
		{
			for(int j= 0; j<ny; j++)
			{
				for(int k= 0; k<nz; k++)
				{
					
					// Only active cells receive the column result; inactive cells keep 0, and all
					// active cells of one column share the same value.
					int iact = (int)actnum[k][j][i];
					if (iact>0)
					{
						// outputs  m -> mm
						subsvalues[k][j][i] = (float)opgrid[i][j].outputs[1].z*1000f;
						
					}
				}
			}			
		}		
	}	
	
	/**
	 * Resolves the scenario output directory, the input file and the output file name from
	 * properties, reports a missing or empty input path through the progress tracker, then loads
	 * the coefficients and keywords.
	 */
	@Override
	public void readPropertyValues() throws Exception
	{
		File projectOutputDir = new File(PropertyFactory.getProperty(JaldavoProperties.IOUTPUTDIR).getInput()
				.toString());
		String scenName = PropertyFactory.getProperty(JaldavoProperties.IOUTPUTSCENNAME).getInput().toString();
		File scenDir = new File(projectOutputDir, scenName + ".jaldavo");

		String postProcOutputName = PropertyFactory.getProperty(JaldavoProperties.IPOSTPROCOUTPUTNAME).getInput()
				.toString();

		String egridInputFilePath = PropertyFactory.getProperty(JaldavoProperties.IPOSTPROCINPUTFILE).getInput()
				.toString();
		if (Objects.equals(egridInputFilePath, ""))
		{
			progressTracker.setLogError("Select a post processing input file.");
		}

		egridInputFile = new File(egridInputFilePath);
		if (!egridInputFile.exists())
		{
			progressTracker.setLogError("The post processing input file does not exist:\n"
					+ egridInputFile.getAbsolutePath());
		}

		File outputDir = JaldavoFilesUtil.getPostProcDir(scenDir, scenName);
		// The post-processing directory is created before the output file inside it is used.
		outputDir.mkdir();
		egridOutputFile = JaldavoFilesUtil.getPostProcEgridFile(scenDir, scenName, postProcOutputName);

		checkAndSetInputValues();

		// The viewer flag is read from the property default value and is true only when that
		// equals 1.0.
		showInResInsight = PropertyFactory.getProperty(JaldavoProperties.IOUTPUTRESINPOSTPROC).getDefaultValue() == 1.0;
	}

	/**
	 * Reads every simulation file next to the input into a fresh keyword container and fills cmMap
	 * and ctMap from the spreadsheet. With 3 rows the keys become 1, 2 and 3. A row count that
	 * differs from the highest SATNUM is reported as an error, and a nonzero cm in the first or
	 * last layer raises a warning.
	 */
	private void checkAndSetInputValues() throws Exception
	{
		cmMap = new HashMap<>();
		ctMap = new HashMap<>();
		
		@SuppressWarnings("unchecked")
		List<List<String>> postProcPropList = ((SpreadsheetProperty<String>) PropertyFactory
				.getProperty(JaldavoProperties.ILAYERPOSTPROCSUBSIDENCEPROPS)).getValues();
 
		eclKeywordContainer = new EclBinKeywordContainer();
		EclBinIO.readAllEclFiles(egridInputFile, eclKeywordContainer);

		EclBinKeyword satnumKeyword = eclKeywordContainer.findKeyword("SATNUM", "INIT");
		// An empty SATNUM array makes getAsInt throw NoSuchElementException.
		int maxSatnum = Arrays.stream(satnumKeyword.valuesInteger.get(0)).max().getAsInt();
		if (maxSatnum != postProcPropList.size())
		{
			String errorMessage = "The number of layers in 'layer properties' is " + "not equal to the number of layers in the 3D static model: " + maxSatnum;
			if (progressTracker == null)
			{
				logger.error(errorMessage);
			}
			else
			{
				progressTracker.setLogError(errorMessage);
			}
		}
		for (int iLayer = 0; iLayer < postProcPropList.size(); iLayer++)
		{
			// A spreadsheet cell that is not a number makes Double.valueOf throw
			// NumberFormatException.
			cmMap.put(iLayer+1, Double.valueOf(postProcPropList.get(iLayer).get(0)));
			ctMap.put(iLayer+1, Double.valueOf(postProcPropList.get(iLayer).get(1)));
		}
		
		// An empty spreadsheet leaves key 1 absent, so the unboxing here throws
		// NullPointerException.
		if (cmMap.get(1)>0.0)
		{
			String warningMessage = "The top layer has a compaction coefficient value > 0: the compaction coefficient of non reservoir layers should be set to zero.";
			if (progressTracker == null)
			{
				logger.warn(warningMessage);
			}
			else
			{
				progressTracker.addLogWarning(warningMessage);
			}
		}
		// The keys run from 1 without gaps, so the map size is the key of the bottom layer.
		if ( cmMap.get(cmMap.size())>0.0)
		{
			String warningMessage = "The bottom layer has a compaction coefficient value > 0: the compaction coefficient of non reservoir layers should be set to zero.";
			if (progressTracker == null)
			{
				logger.warn(warningMessage);
			}
			else
			{
				progressTracker.addLogWarning(warningMessage);
			}
		}		
	}
	
	/**
	 * Flattens a grid in k, j, i order with i fastest, skipping inactive cells, which gives the
	 * order the keyword container expects. nactnum must equal the number of active cells: more
	 * active cells overflow the array, fewer leave trailing zeros.
	 */
	public float[] get1DFloatArrayValuesForEgrid(float[][][] values, float[][][] actnum, int nactnum)
	{
		float[] values1DFloat = new float[nactnum];
		int floatIndex = 0;
		for(int k=0; k<nz; k++)
		{
			for(int j=0; j<ny; j++)
			{
				for(int i=0; i<nx; i++)
				{
					if(actnum[k][j][i]>0)
					{
						values1DFloat[floatIndex] = values[k][j][i];
						floatIndex++;
					}
				}
			}
		}
		return values1DFloat;
	}


	@Override
	public void calculate() throws Exception
	{
		// Properties must be read before calculateBase, which uses the files and maps they set.
		readPropertyValues();
		calculateBase();
		if (showInResInsight)
		{
			ViewModel viewModel = new ViewModel(progressTracker);
			viewModel.setInput(egridOutputFile, true, false);
			viewModel.calculate();
		}
		if (progressTracker != null)
			progressTracker.setLogFinished();
	}

	/**
	 * Batch run: takes the paths directly and skips directory creation and the viewer.
	 */
	public void calculateBatch(String egridInput, String egridOutput) throws Exception
	{
		getGuiInputBatch(egridInput, egridOutput);
		calculateBase();
	}

	/**
	 * Sets both files and loads coefficients and keywords; it must run before calculateBase.
	 */
	public void getGuiInputBatch(String egridInput, String egridOutput) throws Exception
	{
		egridInputFile = new File(egridInput);

		egridOutputFile = new File(egridOutput);

		checkAndSetInputValues();
	}

	private void calculateBase() throws Exception
	{
		EclipseGrid egr = new EclipseGrid();
		egr.readGeomFromEGRID(egridInputFile.getPath());
		// Report 0 of PRESSURE is the reference state, so ntimesteps counts only the later
		// reports.
		EclBinKeyword eclBinKeyword = eclKeywordContainer.findKeyword("PRESSURE", "UNRST");
		int ntimesteps = eclBinKeyword.valuesFloat.size()-1;

		float[][][] depth = egr.getCenterz_f();
		float[][][] actnum = egr.getActnum_f();
		float[][][] cx = egr.getCenterx_f();
		float[][][] cy = egr.getCentery_f();
		// Bulk volumes must be computed before getBulkvolume_f returns them.
		egr.calcBulkVolmes();  // fill ECLIPSEgrid.bulkvolume 
		float[][][] cv= egr.getBulkvolume_f();
		 

		nz = actnum.length;
		ny = actnum[0].length;
		nx = actnum[0][0].length;
		// satnum needed to determine cm and ct for each grid centre
		int[] satnumValues = eclKeywordContainer.findKeyword("SATNUM", "INIT").valuesInteger.get(0);
		float[][][] satnum = new float[nz][ny][nx];
		for(int k=0; k<nz; k++)
		{
			for(int j=0; j<ny; j++)
			{
				for(int i=0; i<nx; i++)
				{
					// SATNUM is stored flat with i fastest. With nx=10 and ny=5, cell i=2, j=1,
					// k=3 is index 3*50+1*10+2 = 162.
					satnum[k][j][i] = satnumValues[k*ny*nx+ j*nx+ i];
				}
			}
		}
		// element areas needed for each gridcell (approx which is ok as the dimension L is removed)
		float[][][] area = new float[nz][ny][nx];
		int[] kMinMaxRef = new int[]{0,1};
		for(int k=0; k<nz; k++)
		{
			// Only reports an abort message; the loop goes on afterwards.
			checkInterrupted();
			for(int j=0; j<ny; j++)
			{
				for(int i=0; i<nx; i++)
				{

					if (actnum[k][j][i]>0)
					{
						int[] centerijk  = new int[3];
						centerijk[0] = i;
						centerijk[1] = j;
						centerijk[2] = k;
						// determineXi returns the cell's eight corner points.
						Point3d[] xi = egr.determineXi( centerijk, kMinMaxRef); // array of 8 corner points
						
						 
						// note that if not all gridcells in top is active 
						// xi of layer below should be used
	
						Vector3d[] xv = new Vector3d[8]; 
						for (int ix = 0; ix < 8; ix++)
						{
							// skip z
							xv[ix] = new Vector3d(xi[ix].x,xi[ix].y,0);
						}					
						
						
						// Corners 0 to 3 and 4 to 7 are each split into two triangles projected to
						// z=0. The two face areas are summed and halved, so faces of 100 and 120
						// give 110.
						Triangle[] tr = new Triangle[4];
						
						tr[0] = new Triangle(xv[0], xv[1], xv[2]);
						tr[1] = new Triangle(xv[0], xv[2], xv[3]);
						tr[2] = new Triangle(xv[4], xv[5], xv[6]);
						tr[3] = new Triangle(xv[4], xv[6], xv[7]);
						double a = 0.;
						for (int it = 0; it < 4; it++)
						{
							a += tr[it].getArea();
						}
						area[k][j][i] =(float)(0.5*a); 
						
					}
				}
			}
		}
					
				
		float[][][] presinitial = null;
		float[][][] tempinitial = null;

		//Stress parameters
		double eSoil = 1e9*PropertyFactory.getProperty(JaldavoProperties.IPOSTPROCSUBSIDENCE_E).getDefaultValue();
		double vSoil = PropertyFactory.getProperty(JaldavoProperties.IPOSTPROCSUBSIDENCE_V).getDefaultValue();
		boolean docum =PropertyFactory.getProperty(JaldavoProperties.IPOSTPROCSUBSIDENCE_LOD).getDefaultValue()==1.0;

		
		// The bound is inclusive, so the reference report 0 is visited as well.
		for (int it=0; it<=ntimesteps; it++)
		{
			String[] keyWordNames = {"PRESSURE","TEMP    "};
			String[] outputKeyWordNames = {"PRES"+it,"TEMP"+it};		
			// The restart file path is the input path with "EGRID" replaced by "UNRST".
			egr.readGridPropsFromBin(egridInputFile.getPath().replace("EGRID", "UNRST"),keyWordNames, it, outputKeyWordNames);
			float[][][] pres = egr.getPropertyVoxet(outputKeyWordNames[0]).getValues();
			float[][][] temp = egr.getPropertyVoxet(outputKeyWordNames[1]).getValues();

			// Report 0 becomes the reference for pressure and temperature, and the three output
			// keywords are added only once.
			if (it == 0 )
			{				
				presinitial = pres; 
				tempinitial = temp;
				eclKeywordContainer.addNew4DKeyword(EZZ);
				eclKeywordContainer.addNew4DKeyword(COMPAC);
				eclKeywordContainer.addNew4DKeyword(SUBS);
			}
			float[][][] ezzvalues = new float[nz][ny][nx];
			float[][][] compacvalues = new float[nz][ny][nx];
			float[][][] subsvalues = new float[nz][ny][nx];
			
			// On report 0 calculateSubs is skipped, so zero arrays are written for that step.
			if (it!=0)
			{
				if(progressTracker != null)
				{
					// Progress is the step divided by ntimesteps+1, counting the reference report.
					progressTracker.setProgress1((double)it/(ntimesteps+1));
					progressTracker.addLogText("calculating subsidence timestep "+ it + " (of "+ ntimesteps+ ")" + "\n");
				}
				calculateSubs(actnum,satnum,tempinitial,temp,presinitial,pres,cmMap, ctMap, eSoil, vSoil, 
						cx, cy, depth, cv, area, ezzvalues,compacvalues,subsvalues, docum);
			}
			int nactnum = egr.getNactnum();

			// The last argument is false only for report 0.
			eclKeywordContainer.setValuesLastReportStep(get1DFloatArrayValuesForEgrid(ezzvalues, actnum, nactnum), EZZ, it!=0);
			eclKeywordContainer.setValuesLastReportStep(get1DFloatArrayValuesForEgrid(compacvalues, actnum, nactnum), COMPAC, it!=0);
			eclKeywordContainer.setValuesLastReportStep(get1DFloatArrayValuesForEgrid(subsvalues, actnum, nactnum), SUBS, it!=0);

		}
		// All steps are written in a single pass at the end.
		EclBinIO.writeAllEclFiles(egridOutputFile, eclKeywordContainer);
	}

	/**
	 * Reports an abort when the thread is interrupted; isInterrupted leaves the flag set and
	 * nothing is thrown.
	 */
	private void checkInterrupted() throws Exception
	{
		if (Thread.currentThread().isInterrupted())
		{
			if (progressTracker != null)
			{
				progressTracker.setLogError("Aborted by User");
			}
			else
			{
				logger.error("Aborted by User");
			}
		}
	}

	/**
	 * Returns null until checkAndSetInputValues has run; after calculateBase it also holds EZZ,
	 * COMPAC and SUBS.
	 */
	public EclBinKeywordContainer getEclKeywordContainer()
	{
		return eclKeywordContainer;
	}


	/**
	 * With four arguments args[1] is ignored, with three they are used in order, and with any
	 * other count the built-in paths apply. Properties are created and a project is loaded from
	 * the XML file before the batch calculation runs.
	 */
	public static void main(String[] args) throws Exception
	{		
		Slf4jLogConfiguration slf4JLogConfiguration = new Slf4jLogConfiguration();
		slf4JLogConfiguration.configure(Level.DEBUG, null, null);
		logger.debug("PostProcUniStressCalc");

		String xmlFilePath = "\\\\fileserver.example\\data\\projects\\example\\" +
				"users\\someuser\\batch_stress_MSD.xml";
		String egridInput = "\\\\fileserver.example\\data\\projects\\example\\" +
				"\\users\\someuser\\MSD\\MSD.EGRID";
		String egridOutput = "\\\\fileserver.example\\data\\projects\\example\\" +
				"\\users\\someuser\\MSD\\MSDOUT.EGRID";

		if (args.length == 4)
		{
			xmlFilePath = args[0];
			egridInput = args[2];
			egridOutput = args[3];
		}
		else if (args.length == 3)
		{
			xmlFilePath = args[0];
			egridInput = args[1];
			egridOutput = args[2];
		}

		logger.debug("xml:{}", xmlFilePath);
		logger.debug("egridInput:{}", egridInput);
		logger.debug("egridOutput:{}", egridOutput);

		File file = new File(xmlFilePath);
		JALDAVOBatch.createJaldavoProperties();
		JALDAVOBatch.getJaldavoProperties().instantiateProperties();
		PropertyFactory.setXMLSEPARATOR(";");
		// The project is built from the XML file before the calculation, and the object is not
		// kept.
		new JaldavoProject(file);

		ProgressTracker progressTracker = new ProgressTrackerConsole();		
		PostProcSubsidenceCalc calc = new PostProcSubsidenceCalc(progressTracker);
		calc.calculateBatch(egridInput, egridOutput);	
	}
}
