package tno.geoenergy.data.jaldavo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.vecmath.Vector3d;

import tno.geoenergy.TnoWaterProperties;
import tno.geoenergy.Units;
import tno.geoenergy.ViscosityMode;
import tno.geoenergy.data.eclbin.EclBinIO;
import tno.geoenergy.data.eclbin.EclBinKeywordContainer;
import tno.geoenergy.data.eclbin.EclKeywordCreator;
import tno.geoenergy.data.eclipsegrid.EclipseGrid;
import tno.geoenergy.data.grid.Grid;
import tno.geoenergy.data.shapefile.ShapeFile;
import tno.geoenergy.gui.ProgressTracker;
import tno.geoenergy.hexgrid.EclipseGridHexGrid;
import tno.geoenergy.hexgrid.HexGrid2d;
import tno.geoenergy.properties.Grid2DProperty;

/**
 * All Jaldavo grid properties are kept in an EclipseGrid instance (class EclipseGrid). This grid is either read from a
 * Grid-decl file or built up from many 2D and 3D properties, stored in the ModelLayer instances.
 */
public class JaldavoData implements Serializable
{

    /**
     * Stored in files written by writeDoubletCalcInputFile and compared with the class's value
     * when those files are read.
     */
    private static final long serialVersionUID = 1L;

    // The progress tracker of the calling gui, used here to report progress in the log and errors:
    public transient ProgressTracker progressTracker;

    // The model grid dimensions:
    public int nx, ny, nz;

    // Counter for the layer Id:
    public int layerId;

    // Number of layers above each layer:
    public int topKLayer;

    // Model grid cell dimensions:
    public double dx, dy;

    // Coordinates of the lower left corner of the model grid, in m:
    public double originX, originY;

    // Potential waters with a temperature of over 20 deg C usually have a viscosity and
    // density different from those of pure water.
    // This Enum specifies how this is treated:
    public final ViscosityMode viscosityMode = ViscosityMode.KESTIN;

    // Property specifying the 3D grid's top-depth map:
    public transient Grid2DProperty modelTopDepthProperty;

    // Directory with 3D grid as grid files (optional method for specifying the model layers; the other is
    // to apply the Layertable worksheet):
    public transient File model3DDir;

    // List of ModelLayer instances
    public transient List<ModelLayer> modelLayers;

    // List of fault shapefiles:
    public transient List<JaldavoFault> faults;

    // Grid structure used to define the Eclipse model grid; 2D layer of 2D equilateral (hexagonal)
    // grid cells, vertically stacked for all model layers:
    public transient HexGrid2d hexGrid2d;

    // ModelLayer data loaded into an eclipse-style grid (i.e., with corner-point cells):
    public transient EclipseGrid eclipseGrid;
    
    // The initial pressure distribution:
    public transient double[][][] initPres3D;

    // Boolean specifying if the user wants to use a custom GRID-decl file (instead of create one using
    // the input .xml /Excel):
    public boolean useCustomGrdecl;

    // Boolean, when true, implying that the viscosity of the injected water needs to be taken temperature dependent:
    public boolean waterViscTempDep;

    // Boolean, when true, implying that the density of the injected water needs to be taken temperature dependent:
    public boolean waterDensTempDep;

    // Boolean, when true, implying that a "wall" of the model grid (i.e., the cells
    // at the boundaries of modelgrid layer 1) must be included:
    public boolean includeWall;

    // Boolean, when true, implying that the Opm Eclipse-style file must include the keywords needed for the
    // Opm "HeatflowVertical" keyword:
    public boolean includeHeatflowvertical;

    // Boolean, when true, implying that the flow boundary condition is around the grid:
    public boolean noFlowBoundary;

    // In case of false insulating top and bottom, or true top and bottom default temperature gradients (gradienttb):
    public boolean tempTopBottomOption;

    // Boolean to indicate wheter a subsidence calculation is done:
    public boolean calcSubsidence;

    // When true, the injection temperature is applied to the well cells:
    public boolean wellCellsInjTemp;

    // When true, the 9 point discretization scheme will be used instead of the default 5 point scheme:
    public boolean force9point;

    // When true, the the Opm DC-related keywords will be added to the *.data file:
    public boolean dcAdditionalOutput;

    // List of keywords to expect in the custom grid-decl file:
    public List<String> customGrdeclRequiredKeywords = Arrays.asList("ACTNUM", "HEATCR", "NTG", "PERMX", "PERMY", "PERMZ", "PORO", "ROCKDENSITY", "SALINITY", "TEMPI", "THCROCK", "THCWATER");

    // Initialization reference depth in meters and reference pressure in bar:
    public double initRefDepth, initRefPres;

    // Start and End dates of the simulation:
    public LocalDate startDate, endDate;

    // List of all wells (JaldavoWell instances):
    public List<JaldavoWell> wells;
    public int nrOfWellsInGrid=0;
    public int maxNrOfConnectionsPerWell=0;

    // Use wicalc for vertical Jaldavo wells:
    public boolean useWicalcVerticalWells=true;

    // Time unit and increment for the default report step procedure:
    public int reportStepTimeUnit=0, reportStepIncr=1;
    /**
     * These values index timeUnitOptions and select the branch in getReportDates, so their order
     * must match that array.
     */
    public final static int YEAR=0;
    public final static int MONTH=1;
    public final static int WEEK=2;
    public final static int DAY=3;
    public static String[] timeUnitOptions={"year", "month", "week", "day"};

    // Nr of calc intervals for the dc calculation
    public int dcNrOfCalcIntervals;

    // Optional license shape file:
    public transient File licenseShapeFile=null;

    /**
     * Variable holding the values from the 'getOnInsideOutsideShapefileValues'
     * method for the license shape file:
     *      value 0: outside
     *      value 1: inside
     *      value 2: crosses border
     */
    public transient float[][] licenseInOutOnValues=null;

    // Maximum number of timesteps to obtain all unrst keywords in memory (set to -1 by default, implying
    // several keywords only):
    public int sequentialNrOfTimeStepsInMemory=-1;

    /**
     * Layer ids start at 1, and modelLayers and faults stay null until the first one is added.
     */
    public JaldavoData(ProgressTracker progressTracker)
    {
        this.progressTracker = progressTracker;
        wells = new ArrayList<>();
        this.layerId=1;
    }

    /**
     * Replaces any earlier layer list with a single layer covering the whole file. Missing
     * required keywords are only logged, and each of them is then still requested from the grid
     * below.
     */
    public void addCustomGrdeclFile(File grdeclFile) throws Exception
    {
        eclipseGrid = new EclipseGridHexGrid(grdeclFile.getAbsolutePath());

        // Check for presence of required 3D properties:
        if(!eclipseGrid.keywords.containsAll(customGrdeclRequiredKeywords))
            progressTracker.setLogError("One or more required 3D property keywords are missing.\n"
            +"- Required 3D property keywords: "+customGrdeclRequiredKeywords.toString()+"\n"
                    + "- ACTNUM must be the first 3D property keyword");
        // Check if required 3D properties can be obtained:
        for (String keyWordNameString:customGrdeclRequiredKeywords)
            eclipseGrid.getPropertyVoxet(keyWordNameString);
        // Remove the generated keywords 'ACTNUMFLOW' and 'ACTNUMTEMP':
        eclipseGrid.keywords.remove("ACTNUMFLOW");
        eclipseGrid.keywords.remove("ACTNUMTEMP");

        // Create one ModelLayer instance, stored in an ArrayList:
        modelLayers=new ArrayList<>();
        // Create model layer:
        modelLayers.add(new ModelLayer(grdeclFile.getName(), eclipseGrid, this));
        // nz and topKLayer come from that single layer here, not from updateNz.
        nz = modelLayers.get(0).nz;
        this.topKLayer=0;
    }

    /**
     * Method that adds a model layer to the overall model structure.
     * The top depth of the new layer is the base depth of the previous layer (or the model top depth for the
     * first layer).
     * @param modelLayerParamsList A List including the parameters needed to create a model layer.
     */
    public void addModelLayer(List<String> modelLayerParamsList) throws Exception
    {
        Grid2DProperty layerTopDepthProperty;
        // The first layer hangs from the model top depth and each later one from the previous
        // base, so layers must be added top-down.
        if(modelLayers==null || modelLayers.isEmpty())
        {
            modelLayers=new ArrayList<>();
            layerTopDepthProperty = modelTopDepthProperty;
        }
        else
            layerTopDepthProperty = this.modelLayers.get(modelLayers.size()-1).baseDepthProp;
        // Try to create model layer:
        try
        {
            // topKLayer is passed before it is advanced, so it equals the k-cell count of all
            // layers above. Example: layers with nz 3 and 5 give 8 for the third layer.
            ModelLayer modelLayer = new ModelLayer(modelLayerParamsList, layerTopDepthProperty, layerId, topKLayer, this);
            modelLayers.add(modelLayer);
            layerId++;
            // layerId and topKLayer advance only after a successful add, so a failed layer leaves
            // both unchanged.
            topKLayer=topKLayer+modelLayer.nz;
        }
        catch (Exception e)
        {
            // The error is logged, not rethrown, and the next layer then stacks on the base of the
            // last layer that succeeded.
            progressTracker.setLogError(e.getMessage());
        }

        // Update the total nz value for the model:
        updateNz();
    }

    /**
     * Method that obtains a layer using its name.
     * @param layerName Layer name.
     * @return ModelLayer instance with a matching name or NULL if none is found.
     */
    public ModelLayer getModelLayerByName(String layerName)
    {
        // The match is exact and case-sensitive, and the first layer in list order wins, unlike
        // getAquiferModelLayer, which ignores case.
        for (ModelLayer modelLayer : modelLayers)
            if (Objects.equals(modelLayer.name, layerName))
                return modelLayer;

        return null;
    }

    /**
     * Method that converts the spreadsheet input strings for a fault to a 'JaldavoFault' instance and adds it to
     * the list of faults.
     * @param faultParamsList String input list from the spreadsheet; the list should be of size 5:
     *  [0] Name
     *  [1] shapefile
     *  [2] porosity
     *  [3] permeability
     *  [4] matrix thermal conductivity
     * @throws Exception Error message in case of failures.
     */
    public void addFault(List<String> faultParamsList) throws Exception
    {
        // Check if the layer grids directory has been set:
        if(model3DDir.getPath().equals(""))
            throw new IOException("A fault shape file(s) seems to be specified in the 'faults (optional)'"
                + " spreadsheet, but the 'directory layer for grids (optional)' "
                + "is not set.");


        String faultName = faultParamsList.get(0);
        // The shapefile name is resolved relative to model3DDir, so that directory must be
        // non-null and non-empty, as checked above.
        File shapeFile = new File(model3DDir, faultParamsList.get(1));
        new ShapeFile(shapeFile.getPath()).initialize("line"); // Checks that the shapefile can be read

        // Get all 3 float values:
        float porosity = getFloatFromFaultInput(faultName, faultParamsList.get(2));
        // Values are parsed in list order. The first empty or non-numeric entry aborts the call,
        // and no fault is added.
        float permeability = getFloatFromFaultInput(faultName, faultParamsList.get(3));
        float matrixThermalConduct = getFloatFromFaultInput(faultName, faultParamsList.get(4));

        // Add fault to List of faults:
        if(faults==null)
            faults = new ArrayList<>();
        // The list is created lazily, so faults stays null when no fault is given.
        faults.add(new JaldavoFault(
                faultName,
                shapeFile,
                porosity,
                permeability,
                matrixThermalConduct,
                progressTracker,
                this));
    }

    /**
     * Private helper method that obtains a float number from a String input, with some error handling.
     * @param faultName Name of the fault: only used for error message creation.
     * @param string String number to convert.
     * @return Converted output float value.
     * @throws IOException Error message in case the given input string is empty.
     * @throws NumberFormatException Error message in case of conversion problems (e.g. illegal text input).
     */
    private float getFloatFromFaultInput(String faultName, String string) throws IOException, NumberFormatException
    {
        // Only an exactly empty string gets this message naming the fault. Whitespace-only or
        // other bad text fails in Float.parseFloat with NumberFormatException.
        if (string.equals(""))
                throw new IOException("For fault '"+faultName+"' empty input found.");
        return Float.parseFloat(string);
    }

    /**
     * Re-calculates the total nz value for the model (this by adding up the ModelLayer 'nz's).
     */
    public void updateNz()
    {
        // Starting from zero keeps repeated calls from accumulating. Requires modelLayers to be
        // non-null.
        this.nz = 0;
        for(ModelLayer modelLayer:modelLayers)
            this.nz = this.nz+modelLayer.nz;
    }


    /**
     * This method builds grid properties for the EclipseGrid instance in this
     * class, by filling it with the properties of each model layer.
     * @throws java.lang.Exception
     */
    public void buildEclipseGrid() throws Exception
    {
        // Only do this if the eclipseGrid property is null 
        // It will not be null if it was read from grdecl file
        if(eclipseGrid==null)
            eclipseGrid = new EclipseGridHexGrid(this, false);
        
        // Fill the EclipseGrid with the properties of each model layer:
        int layerFirstK=0;
        // Layers fill consecutive k ranges in list order, with an inclusive end index. Example: nz
        // 3 then 5 gives k 0-2 and 3-7.
        for(ModelLayer modelLayer:modelLayers)
        {
            // Fill the eclipseGrid:
            modelLayer.fillEclipseGridProps(layerFirstK, layerFirstK+modelLayer.nz-1);
            layerFirstK=layerFirstK+modelLayer.nz;
        }

    }
    
    /**
     * Method that sets the initial pressures in a 3D array, based on the initial reference pressure/depth and
     * salinity.
     */
    public void calcInitPressures() throws Exception
    {
        // Obtain ref PRESSURE values:
        float[][][] presValues = eclipseGrid.getPropertyVoxet("PRESSURE").getValues();
        // Get the depth values:
        float[][][] depthsKji = eclipseGrid.getCenterz_f();
        // Get the depth range of the model:
        Grid topGrid = eclipseGrid.getTopGrid();
        // The allowed range runs from the shallowest top-grid value to the deepest base-grid
        // value.
        Grid baseGrid = eclipseGrid.getBaseGrid(topGrid);
        double minDepth = topGrid.getMinValue();
        double maxDepth = baseGrid.getMaxValue();
        
        // A reference depth outside the model is only logged, and the pressures are still computed
        // from it.
        if (initRefDepth<minDepth || initRefDepth>maxDepth)
            progressTracker.setLogError("The initialization reference depth"
                    + " (Other Settings Tab) '"+initRefDepth
                    +"' should be inside the depth range of the 3D model: '"
                    +minDepth+"'-'"+maxDepth+"'.");
        
        // Get the salinity (assuming only one salinity "layer"):
        double salinity=eclipseGrid.getPropertyVoxet("SALINITY").getValues()[0][0][0];
        
        // Calculate the reference PRES values:
        initPres3D = new double[eclipseGrid.nx][eclipseGrid.ny][eclipseGrid.nz];
        // The loop writes arrays with opposite index order: initPres3D is [i][j][k], while the
        // depths and the voxet values are [k][j][i]. Pressure grows linearly from initRefPres with
        // depth below initRefDepth, using one water density for every cell (1e5 Pa, 15 deg C,
        // salinity times 1e-6). Example: density 1000 kg/m3 and a cell 100 m below the reference
        // depth gives initRefPres + 100*1000*9.80665*1e-5, which is about initRefPres + 9.81 bar.
        // Cells above the reference depth get less.
        for (int i=0; i<eclipseGrid.nx; i++)
        for (int j=0; j<eclipseGrid.ny; j++)
        for (int k=0; k<eclipseGrid.nz; k++)
        {
            // Hydrostatic pressure, assuming gravity = 9.80665 m/s2:
            double waterDensity = TnoWaterProperties.Density(1e5, 15., salinity*1e-6);
            // Convert the Pa values to bar:
            initPres3D[i][j][k] = initRefPres + ((depthsKji[k][j][i] - this.initRefDepth)*waterDensity*Units.GRAV_CONSTANT*Units.SI_BAR);
            // The same value, cast to float, goes into the array obtained from the PRESSURE voxet.
            presValues[k][j][i] = (float)initPres3D[i][j][k];
        }

    }


    public JaldavoWell addWell(String name, String group, double wellHeadX, double wellHeadY, double kellyBushing, double diameterInch, double skin, double refineTarget, int refineRange) throws Exception
    {
        JaldavoWell well = new JaldavoWell(name, group, wellHeadX, wellHeadY, kellyBushing, diameterInch, skin, refineTarget, refineRange, this.progressTracker);
        this.wells.add(well);
        return well;
    }

    /**
     * Duplicates are reported through setLogError rather than thrown here, and the set is rebuilt
     * from all names seen so far for every well.
     */
    public void checkWellNameDuplicates() throws Exception {
        List<String> names = new ArrayList<>();
        for (JaldavoWell opmWell: wells)
        {
            names.add(opmWell.name);
            Set<String> namesSet = new HashSet<String>(names.subList(0, names.size()-1));
            if (namesSet.contains(opmWell.name))
                    this.progressTracker.setLogError("Duplicate well name: '"+opmWell.name+"'");
        }
    }


    public JaldavoWell findEclWell(String name)
    {
        // The first well whose name matches exactly, case-sensitive, is returned.
        for (JaldavoWell opmWell: wells)
        if (opmWell.name.contentEquals(name))
        {
            return opmWell;
        }
        return null;
    }

    
    public int getNrOfWellsInGrid ()
    {
        return this.nrOfWellsInGrid;
    }

    public List<LocalDate> getConstraintDates()
    {
        List<LocalDate> constraintDatesList = new ArrayList<>();

        // Collects each distinct constraint date of all wells and sorts them ascending. The list
        // is empty when no well has constraints.
        for (JaldavoWell opmWell: wells)
        for (LocalDate date: opmWell.constraintsMap.keySet())
            if (!constraintDatesList.contains(date))
                constraintDatesList.add(date);

        constraintDatesList.sort(LocalDate::compareTo);

        return constraintDatesList;
    }

    public void calcXYZMdPerfs() throws Exception
    {
        for (JaldavoWell opmWell: wells)
        {
            // For each well, measured-depth positions are computed before its open intervals.
            opmWell.calcXYZMDs();
            opmWell.calcOpenIntervals();
        }
    }



    public List<LocalDate> getReportDates()
    {
        List<LocalDate> reportDatesList = new ArrayList<>();

        LocalDate date = startDate;
        // Dates run from startDate to endDate, both inclusive, and each step is added to the
        // previous date. reportStepIncr must be positive: with zero the date never moves and the
        // loop never ends. With MONTH steps a day-of-month that a shorter month lacks is clamped,
        // and the clamped day carries into later steps.
        while (!date.isAfter(endDate))
        {
            reportDatesList.add(date);
            switch (reportStepTimeUnit)
            {
                case YEAR -> date = date.plusYears(reportStepIncr);
                case MONTH -> date = date.plusMonths(reportStepIncr);
                case WEEK -> date = date.plusWeeks(reportStepIncr);
                case DAY -> date = date.plusDays(reportStepIncr);
                default -> throw new IllegalStateException("Unexpected value: " + reportStepTimeUnit);
            }
        }
        // Constraint dates are merged without duplicates, but only those strictly before endDate.
        // A constraint on endDate appears only if the regular steps land on it, and constraints
        // before startDate are kept. Example: yearly steps of 1 over 2.5 years give 3 dates, and a
        // constraint halfway through the second year adds a fourth once sorted.
        for (LocalDate constraintDate : getConstraintDates())
        if (!reportDatesList.contains(constraintDate) && constraintDate.isBefore(endDate))
            reportDatesList.add(constraintDate);

        Collections.sort(reportDatesList);
        return reportDatesList;
    }

    public int getMaxNumberOfGridBlocksInAnyWell()
    {
        int maxNumberOfGridBlocks = 0;
        // Wells without compdatLines are skipped, and the result is 0 when no well has any.
        for (JaldavoWell opmWell: wells)
        if (opmWell.compdatLines!=null)
        {
            maxNumberOfGridBlocks = Math.max(opmWell.compdatLines.size(), maxNumberOfGridBlocks);
        }
        return maxNumberOfGridBlocks;
    }

    public float getPropertyValue(String propertyName, int i, int j, int k)
    {
        // Voxet values are indexed [k][j][i], the reverse of the argument order.
        return eclipseGrid.getPropertyVoxet(propertyName).getValues()[k][j][i];
    }

    public void wiCalcAllWells() throws Exception
    {
        // The flag starts true, so the vertical-only calculation is the default.
        if(useWicalcVerticalWells)
            WiCalc.wiCalcJaldavoWellsVerticalOnly(this, progressTracker);
        else
            WiCalc.wiCalcJaldavoWells(this, progressTracker);
    }
    
    /**
     * Calculates the inside/outside/on values of the license shape file for the hex grid cells.
     * @throws Exception 
     */
    public void calcLicenseInOutOnValues() throws Exception
    {
        // licenseShapeFile and hexGrid2d must be set before this call.
        licenseInOutOnValues = this.getOnInsideOutsideShapefileValues(licenseShapeFile, "polygon");
    }

    /**
     * This method obtains a flag (a float) for each grid cell in the 2D hex
     * grid, based on its position relative to a shape file.
     * For a polygon shape file, grid cells that are outside of the shape
     * file, within the shapefile or cross its border will be assigned
     * value 0, 1, and 2, respectively.
     * For a line shape file, grid cells crossed by the line are assigned
     * value 2, all others value 0.
     * Note that a non-overlapping shapefile will return a 2D grid with all
     * float values 0.
     * @param shapefile
     * @param shapefileFormat "polygon" or "line"
     */
    public float[][] getOnInsideOutsideShapefileValues(File shapefile, String shapefileFormat) throws Exception
    {
       progressTracker.addLogText("Processing shapefile: "+shapefile.getName()+" ...\n");
       // A missing file is only logged, and construction of the ShapeFile follows anyway.
       if (!shapefile.exists())
            progressTracker.setLogError("The 'license shape file' (Other Settings tab) cannot be found: "+this.licenseShapeFile.getPath());
       ShapeFile shape = new ShapeFile(shapefile.getAbsolutePath());
       shape.initialize(progressTracker, shapefileFormat);
       // There is one entry for each i below N_x-1 and each j below M_y-1, and all start at 0. A
       // format other than "polygon" or "line" leaves every entry 0.
       float[][] gridValues = new float[this.hexGrid2d.N_x-1][this.hexGrid2d.M_y-1];
        // cellShapePosition is a flag for the relative positioning of the cell corner to the
        // shapefile:
       int cellShapePosition=-1;
       for(int i=0; i<this.hexGrid2d.N_x-1;i++)
       for(int j=0; j<this.hexGrid2d.M_y-1;j++)
       {
            // Check the position of each cell corner relative to the shapefile:
            if (shapefileFormat.equals("polygon"))
            {
               //      value 0: outside
               //      value 1: inside
               //      value 2: crosses border
               boolean firstCorner=true;
               for ( Vector3d vector:this.hexGrid2d.getCellVectors(i, j))
               {
                    // check whether the point lies inside the shapefile:
                    boolean cornerInside = shape.containsPoint(vector.x, vector.y);
                    // check for cells on the edges of the shapefile: if the corners differ with these locations
                    // give value 2:
                    if (firstCorner)
                    {
                        // The first corner sets 0 or 1, and any later corner that differs sets 2.
                        // Once set, 2 is kept, because later tests compare only against 0 and 1. A
                        // cell with no corner vectors keeps the previous cell's value, or -1 for
                        // the first cell.
                        cellShapePosition=cornerInside?1:0;
                        firstCorner=false;
                    }
                    else if ((cornerInside&&cellShapePosition==0)||(!cornerInside&&cellShapePosition==1))
                        cellShapePosition=2;
               }
               gridValues[i][j] = (float)cellShapePosition;
            } 
            else if (shapefileFormat.equals("line"))
            {
               if (shape.crossesGridCell(this.hexGrid2d.getCellVectors(i, j)))         
                   gridValues[i][j] = 2;
               else
                   gridValues[i][j] = 0;
            }          
        }
       return gridValues;
    }


    
    /**
     * Writes this instance as a serialized object to the given file, for later use in a
     * doublet (DC) calculation.
     * @param file Output file.
     */
    public void writeDoubletCalcInputFile(File file) throws Exception
    {
        try (FileOutputStream fileOutputStream = new FileOutputStream(file);
             ObjectOutputStream objectOutputStream = new ObjectOutputStream(fileOutputStream))
        {
            // Only non-transient fields are written: dimensions, flags, dates, settings and wells, so
            // JaldavoWell must be serializable. Layers, faults, grids, the tracker and initial pressures
            // are null after reading back.
            objectOutputStream.writeObject(this);
        }
    }


    /**
     * This method specifies a number of new initialization properties for the
     * aquifer layer and for the first two wells, so that the results of a DC
     * calculation can be compared with the results of calculations in the
     * Thermogis tool, in which the aquifer and wells are parameterized by the
     * following parameters.
     * @param depth
     * @param h
     * @param tres
     * @param ntg
     * @param phi
     * @param k
     * @param anisotropy
     * @param salinity
     * @param wellDistance
     * @param filterFraction
     * @throws Exception In case an attempt is made to change the properties of a non-existing layer.
     *
     */
    public void setAquiferPropsForThermogisATES(
            double depth,
            double h,
            double tres,
            double ntg,
            double phi,
            double k,
            double anisotropy,
            double salinity,
            double wellDistance,
            double filterFraction) throws Exception
    {
        double overburdenThickness=0;
        ModelLayer aquiferModelLayer = getAquiferModelLayer();
        // Overburden is the summed default thickness of the layers listed before the aquifer.
        // Example: layers of 100 m and 200 m above an aquifer at 1000 m put the model top at 700
        // m, and depth/10 gives a reference pressure of 100 bar.
        for (ModelLayer modelLayer:modelLayers)
        {
            if (modelLayer==aquiferModelLayer)
                break;
            overburdenThickness = overburdenThickness+modelLayer.thicknessProp.getDefaultValue();
        }
        // Set the model top depth so that the aquifer top lies at the given depth:
        modelTopDepthProperty.setDefaultValue(depth-overburdenThickness);
        // Set the aquifer thickness:
        aquiferModelLayer.thicknessProp.setDefaultValue(h);
        
        // Reset the initialization reference depth to the aquifer top depth:
        this.initRefDepth=depth;
        // Set the approximate reference pressure:
        this.initRefPres = depth/10.;
        
        // Reset all layer depths to take into account the new depth of the aquifer:
        Grid2DProperty layerTopDepthProp = modelTopDepthProperty;
        // Rebuilds the depth chain top-down. Each layer's top is the previous base, and its base
        // is a new copy of its top plus its thickness.
        for (ModelLayer modelLayer:modelLayers)
        {
            modelLayer.topDepthProp=layerTopDepthProp;
            modelLayer.baseDepthProp = layerTopDepthProp.copy();
            modelLayer.baseDepthProp.setGridValuesToAtimesThisPropPlusBtimesOtherProp(1f, 1f, modelLayer.thicknessProp);
            layerTopDepthProp = modelLayer.baseDepthProp;
        }
        


        // Set the initial temperature such that tres is reached at the aquifer center depth:
        double tempGradient = aquiferModelLayer.tempGradientProp.getDefaultValue();
        // The gradient is per km, and the stored value is the temperature extrapolated to zero
        // depth. Example: tres 60, gradient 30, depth 1000 m and h 100 m give 60 - 30*1050/1e3 =
        // 28.5.
        aquiferModelLayer.tempInitProp.setDefaultValue(tres-tempGradient*(depth+(h/2))/1e3);
        aquiferModelLayer.ntgProp.setDefaultValue(ntg);
        aquiferModelLayer.poroProp.setDefaultValue(phi);
        aquiferModelLayer.permXProp.setDefaultValue(k);
        aquiferModelLayer.permYProp.setDefaultValue(k);
        // Example: k 500 and anisotropy 10 give a vertical permeability of 50.
        aquiferModelLayer.permZProp.setDefaultValue(k/anisotropy);

        // Set the aquifer salinity:
        aquiferModelLayer.salinity = salinity;

        // Adjust the well position and open sections of the first two wells:
        double topBottomClosedSection = (h*(1-filterFraction))/2;
        // At least two wells are required. Only the second well's x moves, and its y is unchanged.
        this.wells.get(1).wellHeadX = this.wells.get(0).wellHeadX+wellDistance;
        this.wells.get(0).openSectionOption=0;
        // Measured depths treat the wells as vertical: depth plus kelly bushing, moved inward by
        // the closed section at each end. Example: h 100 and filterFraction 0.8 close 10 m at the
        // top and 10 m at the bottom. openSectionOption is set for the first well only.
        this.wells.get(0).topOpenSectionMDs = List.of(depth+this.wells.get(0).kellyBushing+topBottomClosedSection);
        this.wells.get(0).baseOpenSectionMDs = List.of(depth+h+this.wells.get(0).kellyBushing-topBottomClosedSection);
        this.wells.get(1).topOpenSectionMDs = List.of(depth+this.wells.get(1).kellyBushing+topBottomClosedSection);
        this.wells.get(1).baseOpenSectionMDs = List.of(depth+h+this.wells.get(1).kellyBushing-topBottomClosedSection);

        // Clearing the grid makes buildEclipseGrid construct a new one from the changed layers.
        this.eclipseGrid = null;
    }

    /**
     * 
     * @return double array containing the rock density as first and the rock
     * heat capacity as second element.
     * @throws java.lang.NullPointerException
     */
    public double[] getAquiferRockDensHeatCap() throws NullPointerException
    {
        double[] rockDensHeatCap = new double[2];
        ModelLayer aquiferModelLayer = getAquiferModelLayer();
        rockDensHeatCap[0]=aquiferModelLayer.rockDensity;
        rockDensHeatCap[1]=aquiferModelLayer.rockHeatCapacity;
        return rockDensHeatCap;
    }
    
    /**
     * 
     * @return ModelLayer with the name 'aquifer'.
     * @throws NullPointerException
     */
    private ModelLayer getAquiferModelLayer() throws NullPointerException
    {
        // The name match ignores case and the first match wins. If no layer matches, a
        // NullPointerException with a message is thrown rather than returning null.
        ModelLayer aquiferModelLayer=null;
        for (ModelLayer modelLayer:modelLayers)
        if (modelLayer.name.equalsIgnoreCase("aquifer"))
        {
            aquiferModelLayer=modelLayer;
            break;
        }
        if (aquiferModelLayer==null)
            throw new NullPointerException("No layer found with name 'aquifer':"
                    + " such a layer has to exist in the input JALDAVO .xml file");
        return aquiferModelLayer;
    }
    
    /**
     * Write the ECLIPSE-style files, without printing keywords.
     * @param file to output the files
     * @throws Exception
     */
    public void writeEgrid(File file) throws Exception
    {
        // With maxValuesToPrint at zero nothing is printed, and only the files are written.
        writeEgrid(file, 0, 0, 0, null);
    }

    /**
     * Print the ECLIPSE-style binary and ASCII files (calls a more generic Opm
     * method).
     * @param file to output the files
     * @param maxKeywordsToPrint max nr of keywords to print to the logging.
     * @param maxValuesToPrint max nr of 3D property values to print to the
     * Logger. If zero, no keywords are printed.
     * @param maxReportStepsToPrint max nr of keyword report step blocks to print
     * to the Logger.
     * @param keywordsToPrint list with keywords that should be printed.
     * @throws Exception
     */
    public void writeEgrid(File file, int maxKeywordsToPrint, int maxValuesToPrint, int maxReportStepsToPrint, List<String> keywordsToPrint) throws Exception
    {
        // Get the keywords:
        EclKeywordCreator eclKeywordCreator = new EclKeywordCreator(this);
        EclBinKeywordContainer eclBinKeywordContainer = eclKeywordCreator.getKeywordContainer();
        
        // Write ECLIPSE-style keywords to files:
        EclBinIO.writeAllEclFiles(file, eclBinKeywordContainer);
        
        // Print the keywords in the console if requested:
        if (maxValuesToPrint>0)
            EclBinIO.printAllKeywords(eclBinKeywordContainer, maxKeywordsToPrint, maxValuesToPrint, maxReportStepsToPrint, keywordsToPrint);
    }
}
