/*
 * Registers the simulator's settings with PropertyFactory and stores each returned index in a
 * static int field, so other code can fetch a property with PropertyFactory.getProperty(INDEX).
 * instantiateProperties first clears the factory, then registers every property with a label, a
 * unit, a geometry type code, an initial value and a boolean flag. It then collects a fixed subset
 * into inputDeckProperties and, by default, calls setDefaultProperties, which seeds the layer,
 * well and post-processing tables with a two-well example. updateAutoProperties derives the x and
 * y maxima, the layer count and the cell count from the grid settings and the layer table. It
 * needs the indices assigned by instantiateProperties, so it must run after that method. The
 * indices are static, so each call to instantiateProperties reassigns them for every user of this
 * class.
 */
package jaldavo.gui;

import java.time.LocalDate;
import java.util.List;
import java.util.Vector;

import jaldavo.gui.spreadsheet.FlowProfileRow;
import jaldavo.gui.spreadsheet.Model3DRow;
import jaldavo.gui.spreadsheet.PostProcSubsidencePropsRow;
import jaldavo.gui.spreadsheet.PostProcUniStressPropsRow;
import jaldavo.gui.spreadsheet.WellDeviationRow;

import tno.geoenergy.properties.Properties;
import tno.geoenergy.properties.Property;
import tno.geoenergy.properties.PropertyFactory;
import tno.geoenergy.properties.SpreadsheetProperty;
import tno.geoenergy.properties.WellProperty;
import tno.geoenergy.properties.WellSpreadsheetProperty;
import tno.geoenergy.properties.WellStringProperty;

/**
 * Class to instantiate and manage the simulator properties.
 *
 */
public class JaldavoProperties extends Properties {     
    
    /**
     * Each index stays -1 until instantiateProperties assigns it from generateProperty, so code
     * that reads a property before that call passes -1 to PropertyFactory.getProperty.
     */
    public static int IOUTPUTDIR=-1;
    public static int IOUTPUTSCENNAME=-1;
    public static int ISCENSILENTOVERWRITE=-1; // BOOL
    public static int IOPMRUNENV=-1; // Idx   
    public static int IXMIN=-1;
    public static int IDX=-1;
    public static int INX=-1;
    public static int IXMAX=-1;
    public static int IYMIN=-1;
    public static int IDY=-1;
    public static int INY=-1;
    public static int IYMAX=-1;
    public static int INZ=-1;
    public static int INUMBERGRIDCELLS=-1;
    public static int IINPUTDECKRESIN=-1;
    public static int IUSECUSTOMGRDECL=-1;
    public static int ICUSTOMGRDECLFILE=-1;
    public static int IMODEL3DTOPDEPTH=-1;
    public static int IMODEL3DDIR=-1;    
    public static int IMODEL3DLAYERS=-1;
    public static int IMODEL3DFAULTS=-1;
    public static int IINITREFDEPTH=-1;
    public static int IINITREFPRES=-1;
    public static int IWATERVISCTEMPDEP=-1;
    public static int IWATERDENSTEMPDEP=-1;
    public static int INOFLOWBOUNDARY=-1;
    public static int ITEMPTOPBOTTOMOPTION=-1;
    public static int IUSEWICALCVERTICALWELLS=-1;
    public static int IWELLCELLSINJTEMP=-1;
    public static int IDCNROFCALCINTERVALS=-1;
    public static int ICALCSUBSIDENCE=-1;
    public static int IFORCE9POINT=-1;
    public static int IDCADDITIONALOUTPUT=-1;
    public static int ILICENSESHAPEFILE=-1;
    public static int ISTARTDATE=-1;
    public static int IENDDATE=-1;
    public static int IREPORTINGSTEPTIMEUNIT=-1;  
    public static int IREPORTSTEPINCREMENT=-1;
    public static int IWELLNAME=-1;
    public static int IWELLGROUP=-1;
    public static int IWELLHEADX=-1;
    public static int IWELLHEADY=-1;
    public static int IWELLKELLYBUSHING=-1;
    public static int IOPENSECTIONOPTION=-1;
    public static int IWELLTOPOPENMDS=-1;
    public static int IWELLBASEOPENMDS=-1;
    public static int IWELLTOPOPENDEPTHS=-1;
    public static int IWELLBASEOPENDEPTHS=-1;
    public static int IWELLOPENLAYERNAMES=-1;
    public static int IWELLOPENLAYERMARGINS=-1;
    public static int IWELLDEVIATION=-1;
    public static int IWELLDIAMETER=-1;
    public static int IWELLSKIN=-1;
    public static int IWELLFLOWPROFILE=-1;
    public static int IWELLREFINETARGET=-1;
    public static int IWELLREFINERANGE=-1;
    public static int IFLOWSIMULATOROPTION=-1;
    public static int IOPMFLOWMODE=-1; //Idx
    public static int ICUSTOMOPMINPUTFILE=-1;
    public static int IOUTPUTRESIN3DMODEL=-1;
    public static int IOUTPUTRESINWELLS=-1;    
    public static int IPOSTPROCINPUTFILE=-1;
    public static int IPOSTPROCOUTPUTNAME=-1;
    public static int IPOSTPROCMODE=-1; //Idx   
    public static int IOUTPUTRESINPOSTPROC=-1;
    public static int ILAYERPOSTPROCUNISTRESSPROPS=-1;
    public static int IPOSTPROCUNISTRESSLITHGRAD=-1;
    public static int ILAYERPOSTPROCSUBSIDENCEPROPS=-1;
    public static int IPOSTPROCSUBSIDENCE_E=-1;
    public static int IPOSTPROCSUBSIDENCE_V=-1;
    public static int IPOSTPROCSUBSIDENCE_LOD=-1;
    
    /**
     * Holds the properties listed in inputDeckPropertiesInts, in that order, and is null until the
     * first instantiateProperties call. Settings such as silent overwrite, the run environment,
     * additional 3D output, the flow simulator and opm options, and every post-processing property
     * are registered but left out of this list.
     */
    public static Vector<Property> inputDeckProperties;
    
    /**
     * Same as instantiateProperties(true): registers every property and then applies
     * setDefaultProperties.
     */
    public void instantiateProperties()
    {
        instantiateProperties(true);        
    }
    
    /**
     * With setDefault false, the properties keep only the initial values passed to
     * generateProperty here. The well positions then stay 0, and the layer, deviation, flow
     * profile and post-processing tables keep the value 0 rather than the example rows.
     */
    public void instantiateProperties(boolean setDefault)
    {           
        // The factory is emptied before registering, so a second call starts from an empty
        // property set instead of adding to the properties of the first call.
        PropertyFactory.clearAllProperties();
        
        // property geometry type codes
        final int iscalar = 0;       
        // These codes must agree with the literals 5, 8 and 10 that updateAutoProperties uses to
        // pick the well properties. Changing a value here without changing it there means those
        // properties stop getting updatewp calls.
        final int ivector = 5;  
        final int ivecstring = 8;
        final int istring = 4;
        final int ispreadsheet = 9;
        final int iwellspreadsheet = 10;
        // Model top depth is the only property registered with the 2D grid code.
        final int igrid2d = 2;
        
        // Every property gets true as its final flag except four: x maximum, y maximum, z cell
        // count and total cell count. Those four are exactly the values updateAutoProperties
        // computes.
        IOUTPUTDIR = generateProperty("output (results) directory", "", istring, "none", true);
        IOUTPUTSCENNAME = generateProperty("select output scenario", "", istring, "scenario 1", true);
        ISCENSILENTOVERWRITE = generateProperty("silent overwrite scenario output", "", iscalar, 0, true);        
        IINPUTDECKRESIN = generateProperty("auto-show static model in resinsight", "", iscalar, 1, true);
        IUSECUSTOMGRDECL = generateProperty("use custom grdecl file", "", iscalar, 0, true);
        ICUSTOMGRDECLFILE = generateProperty("custom grdecl file", "", istring, "none", true);
        IOPMRUNENV = generateProperty("opm run environment", "", iscalar, 0, true);

        IXMIN = generateProperty("x minimum (edge of grid cell)", "m", iscalar, 0, true);        
        IDX = generateProperty("x spacing (grid cell size)", "m", iscalar, 50, true);
        INX = generateProperty("x number of cells", "-", iscalar, 60, true);
        // The initial 3000 matches autoXYZMAX(0, 50, 60) = 0 + 50*60 for the initial x minimum,
        // spacing and count. The y maximum on the next lines follows the same pattern.
        IXMAX = generateProperty("x maximum (edge of grid cell)", "m", iscalar, 3000, false);
        IYMIN = generateProperty("y minimum (edge of grid cell)", "m", iscalar, 0, true);
        IDY = generateProperty("y spacing (grid cell size)", "m", iscalar, 50, true);
        INY = generateProperty("y number of cells", "-", iscalar, 60, true);
        IYMAX = generateProperty("y maximum (edge of grid cell)", "m", iscalar, 3000, false);
        // The initial z count of 1 and cell count of 0 are placeholders. updateAutoProperties
        // replaces them with the layer total and nx*ny*nz.
        INZ = generateProperty("z number of cells", "-", iscalar, 1, false);
        INUMBERGRIDCELLS = generateProperty("number of grid cells (excluding grid refinement)", "-", iscalar, 0, false);
        IMODEL3DTOPDEPTH = generateProperty("model top depth", "m", igrid2d, 2000, true);
        IMODEL3DDIR = generateProperty("directory for layer grids (optional)", "", istring, "none", true);       
        // Spreadsheet properties start from the value 0. The layer table gets its real rows in
        // setDefaultProperties, and updateAutoProperties reads the z cell counts from those rows.
        IMODEL3DLAYERS = generateProperty("model3d layers", "", ispreadsheet, 0, true);
        IMODEL3DFAULTS = generateProperty("model3d faults", "", ispreadsheet, 0,true);
        IINITREFDEPTH = generateProperty("initialization reference depth", "m", iscalar, 2200, true);        
        IINITREFPRES = generateProperty("initialization reference pressure", "Bar",iscalar, 220, true);
        IWATERVISCTEMPDEP = generateProperty("temperature dependent viscosity", "", iscalar, 1, true);
        IWATERDENSTEMPDEP = generateProperty("temperature dependent density", "", iscalar, 1, true);
        INOFLOWBOUNDARY = generateProperty("no fluid flow boundary (doubletcalc)", "", iscalar, 1, true);
        IUSEWICALCVERTICALWELLS = generateProperty("use 'vertical wells' wicalc (faster)", "", iscalar, 0, true);
        ITEMPTOPBOTTOMOPTION = generateProperty("model top/bottom temperature (doubletcalc)", "", iscalar, 0, true);
        IWELLCELLSINJTEMP = generateProperty("set well grid cells to injection temperature", "", iscalar, 0, true);
        IDCNROFCALCINTERVALS = generateProperty("nr of calc intervals per timestep", "", iscalar, 1, true);
        ICALCSUBSIDENCE = generateProperty("calculate subsidence", "", iscalar, 0, true); 
        IFORCE9POINT = generateProperty("force 9point scheme", "", iscalar, 0, true); 
        IDCADDITIONALOUTPUT = generateProperty("additional 3D output", "", iscalar, 0, true);
        ILICENSESHAPEFILE = generateProperty("license shape file (optional)", "", istring, "none", true);
        // Both dates are stored as scalars holding the epoch-day count from LocalDate.toEpochDay,
        // that is, whole days since the Java epoch. Code reading them back has to convert with
        // LocalDate.ofEpochDay.
        ISTARTDATE = generateProperty("simulation start date", "", iscalar, LocalDate.of(2020, 1, 1).toEpochDay(), true);
        IENDDATE = generateProperty("simulation end date", "", iscalar, LocalDate.of(2050, 1, 1).toEpochDay(), true);
        // The time unit is a scalar selector that starts at 0. The increment is the number of
        // those units between reporting steps.
        IREPORTINGSTEPTIMEUNIT = generateProperty("reporting step time unit", "-", iscalar, 0, true);        
        IREPORTSTEPINCREMENT = generateProperty("reporting step increment (= doubletcalc calc step)", "-", iscalar, 1, true);               
        IWELLNAME = generateProperty("well name", "", ivecstring, "well", true);        
        // The group property and each open-section string property that follows are cast to
        // WellStringProperty before setInitConstAndReinitialize(true) is called. A
        // ClassCastException follows if the string-vector code ever yields another class.
        IWELLGROUP = generateProperty("well group", "", ivecstring, "G1", true);
        ((WellStringProperty)PropertyFactory.getProperty(IWELLGROUP)).setInitConstAndReinitialize(true);        
        // Vector-coded well properties start at 0 here. setDefaultProperties later overwrites the
        // head coordinates and kelly bushing with one value per example well.
        IWELLHEADX = generateProperty("x coordinate well head", "m", ivector, 0,true);
        IWELLHEADY = generateProperty("y coordinate well head", "m", ivector, 0,true);
        IWELLKELLYBUSHING = generateProperty("rotary kelly bushing (RKB height above msl)", "m", ivector, 0, true);
        IOPENSECTIONOPTION = generateProperty("open section selection mode", "", ivector, 0, true);        
        // The open-section values are text holding comma-separated numbers, so one well can list
        // several sections. For example, a top of "2200" and a base of "2250" give a single 50 m
        // section.
        IWELLTOPOPENMDS = generateProperty("top open section MD's, comma separated", "m", ivecstring, "2200", true);
        ((WellStringProperty)PropertyFactory.getProperty(IWELLTOPOPENMDS)).setInitConstAndReinitialize(true);
        IWELLBASEOPENMDS = generateProperty("base open section MD's, comma separated", "m", ivecstring, "2250", true);
        ((WellStringProperty)PropertyFactory.getProperty(IWELLBASEOPENMDS)).setInitConstAndReinitialize(true);
        IWELLTOPOPENDEPTHS = generateProperty("top open section depths, comma separated", "m", ivecstring, "2200", true);        
        ((WellStringProperty)PropertyFactory.getProperty(IWELLTOPOPENDEPTHS)).setInitConstAndReinitialize(true);
        IWELLBASEOPENDEPTHS = generateProperty("base open section depths, comma separated", "m", ivecstring, "2250", true);        
        ((WellStringProperty)PropertyFactory.getProperty(IWELLBASEOPENDEPTHS)).setInitConstAndReinitialize(true);        
        IWELLOPENLAYERNAMES = generateProperty("open section layer names, comma separated", "", ivecstring, "layer name", true);
        ((WellStringProperty)PropertyFactory.getProperty(IWELLOPENLAYERNAMES)).setInitConstAndReinitialize(true);
        IWELLOPENLAYERMARGINS = generateProperty("open section layer margins, comma separated", "m", ivecstring, "10", true);
        ((WellStringProperty)PropertyFactory.getProperty(IWELLOPENLAYERMARGINS)).setInitConstAndReinitialize(true);        
        // Deviation and flow profile use the well spreadsheet code, which gives one table per
        // well. updateAutoProperties picks them out by the same code of 10.
        IWELLDEVIATION = generateProperty("well deviation", "", iwellspreadsheet,0, true);        
        // The diameter is given in inches (8.5 here), while the other well lengths in this method
        // are in metres.
        IWELLDIAMETER = generateProperty("diameter", "inch", ivector,8.5, true);
        IWELLSKIN = generateProperty("skin", "-", ivector, 0, true);
        IWELLFLOWPROFILE = generateProperty("flow profile", "", iwellspreadsheet, 0, true);
        IWELLREFINETARGET = generateProperty("xy grid size target (0=no grid refinement)", "m", ivector, 0, true);
        IWELLREFINERANGE = generateProperty("grid refinement range", "grid cells", ivector, 3, true);
        // The flow simulator and opm options from here down are registered but left out of
        // inputDeckProperties.
        IFLOWSIMULATOROPTION = generateProperty("flow simulator option", "", iscalar, 0, true);
        IOPMFLOWMODE = generateProperty("opm flow mode", "", iscalar, 0, true);
        ICUSTOMOPMINPUTFILE = generateProperty("opm flow custom input deck file", "", istring, "none", true);
        IOUTPUTRESIN3DMODEL = generateProperty("auto-show 3D model in resinsight", "", iscalar, 1, true);
        IOUTPUTRESINWELLS = generateProperty("auto-show well plot in resinsight", "", iscalar, 1, true);        
        IPOSTPROCINPUTFILE = generateProperty("post processing input .egrid file", "", istring, "none", true);
        IPOSTPROCOUTPUTNAME = generateProperty("post processing output name", "", istring, "scenario_name_post_processed", true);
        IPOSTPROCMODE = generateProperty("post processing mode", "", iscalar, 0, true);
        IOUTPUTRESINPOSTPROC = generateProperty("auto-show results in resinsight", "", iscalar, 1, true);
        ILAYERPOSTPROCUNISTRESSPROPS = generateProperty("postproc unistress layer properties", "", ispreadsheet, 0, true);
        // The lithostatic gradient is given in MPa/km, with 24 as its initial value.
        IPOSTPROCUNISTRESSLITHGRAD = generateProperty("postproc unistress lithostatic gradient [MPa/km]", "", iscalar, 24, true);
        ILAYERPOSTPROCSUBSIDENCEPROPS = generateProperty("subsidence layer compaction properties", "", ispreadsheet, 0, true);
        IPOSTPROCSUBSIDENCE_E = generateProperty("subsidence Young's Modulus", "GPa", iscalar, 20, true);
        IPOSTPROCSUBSIDENCE_V = generateProperty("subsidence Poisson's Ratio", "-", iscalar, 0.35, true);
        // The subsidence settings are a Young's modulus in GPa, a Poisson's ratio of 0.35 and a
        // lump-sources flag that starts at 1.
        IPOSTPROCSUBSIDENCE_LOD = generateProperty("subsidence lump sources z-dir", "", iscalar, 1, true);
        
        // The order of this array fixes the order of inputDeckProperties. Each entry must be an
        // index already assigned above in this call, or getProperty receives -1.
        final int[] inputDeckPropertiesInts = {IOUTPUTDIR, IOUTPUTSCENNAME, IUSECUSTOMGRDECL, ICUSTOMGRDECLFILE, 
            IXMIN, IDX, INX, IXMAX, IYMIN, IDY, INY, IYMAX, INZ, INUMBERGRIDCELLS, IMODEL3DTOPDEPTH, IMODEL3DDIR, IMODEL3DLAYERS,
            IMODEL3DFAULTS, IINITREFDEPTH, IINITREFPRES, IWATERVISCTEMPDEP, IWATERDENSTEMPDEP, INOFLOWBOUNDARY, 
            ITEMPTOPBOTTOMOPTION, IUSEWICALCVERTICALWELLS, IWELLCELLSINJTEMP, IDCNROFCALCINTERVALS, ICALCSUBSIDENCE, IFORCE9POINT,  
            ILICENSESHAPEFILE, ISTARTDATE, IENDDATE, IREPORTINGSTEPTIMEUNIT, IREPORTSTEPINCREMENT, 
            IWELLNAME, IWELLGROUP, IWELLHEADX, IWELLHEADY, IWELLKELLYBUSHING, 
            IWELLTOPOPENMDS, IWELLBASEOPENMDS, IWELLTOPOPENDEPTHS, IWELLBASEOPENDEPTHS,
            IWELLOPENLAYERNAMES, IWELLOPENLAYERMARGINS, IWELLDEVIATION, IWELLDIAMETER, 
            IWELLSKIN, IWELLFLOWPROFILE, IWELLREFINETARGET, IWELLREFINERANGE};
        
        // A new Vector is built on every call, so the list always matches the properties of the
        // current factory.
        inputDeckProperties = new Vector<Property>();
        for (int iProp : inputDeckPropertiesInts) inputDeckProperties.add(PropertyFactory.getProperty(iProp));

        // Defaults are applied last because setDefaultProperties looks up the indices assigned
        // above.
        if (setDefault)
            setDefaultProperties();
        
    }
    
    
    /**
     * Set default property values
     */
    public void setDefaultProperties()
    {   
        ((SpreadsheetProperty)PropertyFactory.getProperty(IMODEL3DLAYERS)).setValues(Model3DRow.getNewProjectValues());      
        
        // These arrays describe two example wells, at (1025, 1525) and (1975, 1525). Both lie
        // inside the initial 0–3000 m grid, and every array holds one entry per well in the same
        // order. Each array goes to both setValues and setDefaultValues of its property. A third
        // well would need an entry added to every array.
        final double[] wellHeadXs = {1025, 1975};
        final double[] wellHeadYs = {1525, 1525};
        final double[] kellyBushings = {0, 0};
        final String[] topOpenMDs = {"2200", "2200"};
        final String[] baseOpenMDs = {"2250", "2250"};
        final String[] topOpenDepths = {"2200", "2200"};
        final String[] baseOpenDepths = {"2250", "2250"};      
        final String[] openLayerNames = {"default layer", "default layer"};
        final String[] openLayerMargins = {"10", "10"};
        
        ((WellProperty)PropertyFactory.getProperty(IWELLHEADX)).setValues(wellHeadXs);
        ((WellProperty)PropertyFactory.getProperty(IWELLHEADX)).setDefaultValues(wellHeadXs);
        ((WellProperty)PropertyFactory.getProperty(IWELLHEADY)).setValues(wellHeadYs);
        ((WellProperty)PropertyFactory.getProperty(IWELLHEADY)).setDefaultValues(wellHeadYs);
        ((WellProperty)PropertyFactory.getProperty(IWELLKELLYBUSHING)).setValues(kellyBushings);
        ((WellProperty)PropertyFactory.getProperty(IWELLKELLYBUSHING)).setDefaultValues(kellyBushings);
        ((WellStringProperty)PropertyFactory.getProperty(IWELLTOPOPENMDS)).setValues(topOpenMDs);
        ((WellStringProperty)PropertyFactory.getProperty(IWELLTOPOPENMDS)).setDefaultValues(topOpenMDs);
        ((WellStringProperty)PropertyFactory.getProperty(IWELLBASEOPENMDS)).setValues(baseOpenMDs);
        ((WellStringProperty)PropertyFactory.getProperty(IWELLBASEOPENMDS)).setDefaultValues(baseOpenMDs);
        ((WellStringProperty)PropertyFactory.getProperty(IWELLTOPOPENDEPTHS)).setValues(topOpenDepths);
        ((WellStringProperty)PropertyFactory.getProperty(IWELLTOPOPENDEPTHS)).setDefaultValues(topOpenDepths);
        ((WellStringProperty)PropertyFactory.getProperty(IWELLBASEOPENDEPTHS)).setValues(baseOpenDepths);
        ((WellStringProperty)PropertyFactory.getProperty(IWELLBASEOPENDEPTHS)).setDefaultValues(baseOpenDepths);
        ((WellStringProperty)PropertyFactory.getProperty(IWELLOPENLAYERNAMES)).setValues(openLayerNames);
        ((WellStringProperty)PropertyFactory.getProperty(IWELLOPENLAYERNAMES)).setDefaultValues(openLayerNames);
        ((WellStringProperty)PropertyFactory.getProperty(IWELLOPENLAYERMARGINS)).setValues(openLayerMargins);
        ((WellStringProperty)PropertyFactory.getProperty(IWELLOPENLAYERMARGINS)).setDefaultValues(openLayerMargins);
                
        ((WellSpreadsheetProperty)PropertyFactory.getProperty(IWELLDEVIATION)).setValues((List)WellDeviationRow.getNewProjectValues(true));       
         ((WellSpreadsheetProperty)PropertyFactory.getProperty(IWELLDEVIATION)).addRowValues((List)((List)WellDeviationRow.getNewProjectValues().get(0)).get(0));        
        ((WellSpreadsheetProperty)PropertyFactory.getProperty(IWELLFLOWPROFILE)).setValues((List)FlowProfileRow.getNewProjectValues());
        ((SpreadsheetProperty)PropertyFactory.getProperty(ILAYERPOSTPROCUNISTRESSPROPS)).setValues(PostProcUniStressPropsRow.getNewProjectValues());
        ((SpreadsheetProperty)PropertyFactory.getProperty(ILAYERPOSTPROCSUBSIDENCEPROPS)).setValues(PostProcSubsidencePropsRow.getNewProjectValues());        
    }
    
    
    /**
     * Update automatically set (grid) properties
     */
    public void updateAutoProperties()
    {
        // Scalar settings are read here through getDefaultValue, and the derived results below are
        // written back with setDefaultValue. These default slots therefore act as the working
        // values for the grid.
        final double xmin = PropertyFactory.getProperty(IXMIN).getDefaultValue();
        final double dx = PropertyFactory.getProperty(IDX).getDefaultValue();
        // The cell counts are stored as doubles and truncated by the int cast. For example, 60.0
        // gives 60.
        final int nx = (int)PropertyFactory.getProperty(INX).getDefaultValue();
        final double ymin = PropertyFactory.getProperty(IYMIN).getDefaultValue();
        final double dy = PropertyFactory.getProperty(IDY).getDefaultValue();
        final int ny = (int)PropertyFactory.getProperty(INY).getDefaultValue();
        
        // Each layer row is a list of strings, and column 1 holds that layer's number of z cells.
        final List<List<String>> modelLayersLists = ((SpreadsheetProperty)PropertyFactory.getProperty(IMODEL3DLAYERS)).getValues();        
        int nz = 0;
        for (List<String> modelLayerParamsList : modelLayersLists)
        {
           // Integer.parseInt throws NumberFormatException if that column holds text that is not
           // an integer, such as "3.5" or an empty cell. A table with no rows gives nz = 0.
           nz += Integer.parseInt(modelLayerParamsList.get(1));
        }
        
        // With layer rows holding 3 and 5 cells, nz is 8, and this replaces the placeholder z
        // count of 1.
        PropertyFactory.getProperty(INZ).setDefaultValue(nz);
        PropertyFactory.getProperty(IXMAX).setDefaultValue(autoXYZMAX(xmin, dx, nx));
        PropertyFactory.getProperty(IYMAX).setDefaultValue(autoXYZMAX(ymin, dy, ny));
        // Refined well cells are not counted here. With the initial 60 by 60 grid and nz = 8, the
        // result is 60*60*8 = 28800. The multiplication is done in int arithmetic before the value
        // is stored.
        PropertyFactory.getProperty(INUMBERGRIDCELLS).setDefaultValue(nx*ny*nz);
        
        // only well (vector, string vector and well spreadsheet) properties
        for (Property prop : PropertyFactory.getALLPROPERTIES())
            if (prop.getGeomType()==5 || prop.getGeomType()==8 || prop.getGeomType() == 10)
                    prop.updatewp();
    }  
    
    
    /**
     * Returns the far edge of the grid along one axis: the near edge plus the cell size times the
     * number of cells. For example, min 0, d 50 and n 60 give 3000. The method is static and reads
     * no property, so it can be called on its own.
     */
    public static double autoXYZMAX(double min, double d, int n)
    {
        return (min + d*n);
    }
    
    
    
}
