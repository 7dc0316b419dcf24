/*
 * Builds the text of an OPM Flow simulation deck for a JaldavoData model by appending keywords to
 * the inherited strBuff between the inherited openFileOutput and closeFileOutput calls. writeFile
 * first writes a comment header, then calls the section writers in deck order: RUNSPEC, GRID,
 * PROPS, REGIONS, SOLUTION, SUMMARY, SCHEDULE. Each PROPS keyword writes one record or table per
 * model layer. Those table writers read per-layer pressure, temperature and salinity arrays that
 * addPropsSection fills before calling them. The SCHEDULE loop walks report dates and adds a well
 * control keyword only when some well has a matching constraint; WTEMP and WELOPEN depend on a
 * per-well flag set by the production and injection writers. A flowVersion of 1 adds oil and gas
 * phases with fixed tables, and the deck type chooses between all report dates and a single date.
 */
package tno.geoenergy.data.eclipsegrid;

import java.io.File;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import tno.geoenergy.TnoWaterProperties;
import tno.geoenergy.ViscosityMode;
import tno.geoenergy.data.Voxet;
import tno.geoenergy.data.VoxetWriter;
import tno.geoenergy.data.jaldavo.CompdatLine;
import tno.geoenergy.data.jaldavo.ModelLayer;
import tno.geoenergy.data.jaldavo.JaldavoData;
import tno.geoenergy.data.jaldavo.JaldavoWell;
import tno.geoenergy.data.jaldavo.WellConstraint;

/**
 * Writes an OPM Flow input deck for jaldavoData into the inherited strBuff, one section after
 * another, driven from writeFile.
 */
public class OpmDeckWriter extends DeckWriter {
    /**
     * Source of the layers, grid, wells and dates read by nearly every section writer. Its
     * modelLayers size sets how many tables each per-layer keyword gets, and the TABDIMS counts
     * must match that number.
     */
    private final JaldavoData jaldavoData;
    /**
     * Used twice: its file name appears in the header, and the whole value follows './' in the
     * GRID INCLUDE record, so it is expected to be a path relative to the deck.
     */
    private final String grdeclRelFilePath;
    private final String projectName;
    /**
     * Per-layer arrays indexed like jaldavoData.modelLayers. They stay null until addPropsSection
     * fills them, so the table writers that read them only work when called from there.
     */
    private double[] layersRefPres;
    private double[] layersRefTemp;
	private double[] layersSalinity;

    /**
     * Temperature column for the WATVISCT and SPECHEAT tables: 21 values from 0 to 200 in steps of
     * 10. Each layer's table in those keywords therefore has 21 rows, below the 30 entries written
     * as the TABDIMS maximum.
     */
    private final double[] tableTemps = new double[]{0,10,20,30,40,50,60,70,80,90,100,110,120,130,140,150,160,170,180,190,200};

    /**
     * Written as both table-entry maxima in TABDIMS (items 3 and 4). The longest tables written
     * here are the 21-row temperature tables.
     */
    private final String TABDIMS_maxNrOfTableEntries = "30";

    /**
     * Second VISCREF item, repeated in every layer record.
     */
    private final String VISCREF_RS = "0.5";

    /**
     * PVTW items that are the same for every layer; only the reference pressure and the viscosity
     * vary per layer.
     */
    private final String PVTW_Bw = "1.0";
    private final String PVTW_wComp = "4.41E-5";
    private final String PVTW_wViscomp = "0.0";

    /**
     * PVCDO values are identical for every layer and are written only when flowVersion is 1.
     */
    private final String PVCDO_refPres = "50.0";
    private final String PVCDO_Bo = "1.0";
    private final String PVCDO_oComp = "0.0";
    private final String PVCDO_oVisc = "1";
    private final String PVCDO_oViscomp = "0.0";

    /**
     * Parallel arrays giving the rows of each layer's PVDG table: index i supplies the pressure,
     * formation volume factor and viscosity of row i. The loop runs over PVDG_refPres, so all
     * three arrays must keep its length.
     */
    private final String[] PVDG_refPres = new String[]{"1.0", "100"};
    private final String[] PVDG_gfvf = new String[]{"1.0", "0.99"};
    private final String[] PVDG_gVisc = new String[]{"0.008", "0.386"};

    /**
     * Oil and gas columns of SPECHEAT, constant across temperature; only the water column is
     * computed.
     */
    private final String SPECHEAT_oilSHeat = "0.5";
    private final String SPECHEAT_gasSHeat = "0.25";
    
    /**
     * Parallel columns of each layer's SWOF table, indexed together up to the length of SWOF_sWat,
     * giving three rows per layer.
     */
    private final String[] SWOF_sWat = new String[]{"0.1", "0.9", "1.0"};
    private final String[] SWOF_krw = new String[]{"0", "0.9", "1.0"};
    private final String[] SWOF_kro = new String[]{"0.3", "0", "0"};
    private final String[] SWOF_pcwo = new String[]{"0", "0", "0"};

    /**
     * Parallel columns of the SGOF rows, driven by the length of SGOF_sGas, giving two rows per
     * layer.
     */
    private final String[] SGOF_sGas = new String[]{"0", "0.6"};
    private final String[] SGOF_krg = new String[]{"0", "0.3"};
    private final String[] SGOF_kro = new String[]{"0.3", "0"};
    private final String[] SGOF_pcog = new String[]{"0", "0"};

    private final String DENSITY_oilDen = "859.5";
    /**
     * Pressure and temperature at which water density is evaluated for DENSITY, using each layer's
     * salinity. They are public, so other code can use the same surface conditions.
     */
    public static final double DENSITY_pres_standcond = 1.0;
    public static final double DENSITY_temp_standcond = 15.0;
    private final String DENSITY_gasDen = "0.854";

    private final String ROCK_refPres = "50.0";
    private final String ROCK_rComp = "1E-5";

    /**
     * Two temperature rows per layer in SPECROCK. Both rows carry the same heat value, so rock
     * heat is constant over this range.
     */
    private final String[] SPECROCK_temp = new String[]{"0", "100"};

    /**
     * EQUIL items 3 to 9, the same for any model; only datum depth and pressure come from
     * jaldavoData.
     */
    private final String EQUIL_watCont = "0.01";
    private final String EQUIL_watCap = "0.0";
    private final String EQUIL_gasCont = "0.0";
    private final String EQUIL_gasCap = "0.0";
    private final String EQUIL_eqlOpt1 = "1";
    private final String EQUIL_eqlOpt2 = "0";
    private final String EQUIL_eqlOpt3 = "-5";

    private final String RPTRST_basic = "BASIC=2";

    /**
     * Values for the mode argument of writeFile(int,int). FULL writes one DATES block per report
     * date; FLOW_CHECK writes a single block at startDate.
     */
    public static final int DECK_TYPE_FULL = 0;
    public static final int DECK_TYPE_FLOW_CHECK = 1;
	
	/**
	 * Indexes into opmModesTexts: 0 and 1 select its two labels in that order.
	 */
	public static final int OPM_MODE_FLOW_ONEPHASE_ENERGY = 0;
	public static final int OPM_MODE_FLOW = 1;
	
	public static String[] opmModesTexts = new String[] {"flow_onephase_energy", "flow (3 phase)"};

    /**
     * Delegates with the project name "OPM", which then appears in the header, the TITLE and the
     * project line.
     */
    public OpmDeckWriter(final String filename, final String grdeclRelFilePath, final JaldavoData jaldavoData) {
        this(filename, grdeclRelFilePath, jaldavoData, "OPM");
    }

    /**
     * filename is the inherited field; the header and TITLE use it with ".DATA" removed.
     */
    public OpmDeckWriter(final String filename, final String grdeclRelFilePath, final JaldavoData jaldavoData, final String projectName) {
        this.filename = filename;
        this.grdeclRelFilePath = grdeclRelFilePath;
        this.jaldavoData = jaldavoData;
        this.projectName = projectName;
    }

    /**
     * Writes a full deck with flowVersion 0, so only water is declared and no oil or gas tables
     * are written.
     */
    public void writeFile() {
        writeFile(DECK_TYPE_FULL, 0);
    }

    /**
     * addPropsSection must run before any per-layer table is written, because it fills the layer
     * arrays those tables read. mode must be DECK_TYPE_FULL or DECK_TYPE_FLOW_CHECK. flowVersion 1
     * adds the BLACKOIL phases and their PROPS tables; any other value keeps water only.
     */
    public void writeFile(final int mode, int flowVersion) {
        openFileOutput();

        addHeaderSection();
        addRunspecSection(mode, flowVersion);
        addGridSection();
        addPropsSection(flowVersion);
        addRegionsSection();
        // Solution
        addSolutionSection();
        // Summary
        addSummarySection();
        // Schedule
        addScheduleSection(mode);

        closeFileOutput();
    }

    private void addHeaderSection() {
        // The FULL localized style's time part includes a time-zone name, which a LocalDateTime
        // lacks. withZone supplies the system default zone so formatting can complete.
        final DateTimeFormatter dtf = DateTimeFormatter
                .ofLocalizedDateTime(FormatStyle.FULL)
                .withZone(ZoneId.systemDefault());

        strBuff.append("-- Generated [ \r\n");
        strBuff.append("-- Format           : " + projectName + " properties (ASCII) " + "\r\n");
        strBuff.append("-- Exported by      : " + projectName + " deck generator " + "\r\n");
        strBuff.append("-- Date             : " + dtf.format(LocalDateTime.now()) + "\r\n");
        // replace removes every ".DATA" in the file name, so "CASE.DATA" becomes "CASE"; a
        // lowercase ".data" is left in place.
        strBuff.append("-- Project          : " + projectName + " project - " + new File(filename).getName().replace(".DATA", "") + "\r\n");
        strBuff.append("-- Grid File Needed :  " + new File(grdeclRelFilePath).getName() + "\r\n");
        strBuff.append("-- Generated ] \r\n\r\n");
    }

    private void addRunspecSection(final int mode, final int flowVersion) {
        strBuff.append("-- -------------------------------------------------------------------------\r\n");
        strBuff.append("RUNSPEC\r\n");
        strBuff.append("-- -------------------------------------------------------------------------\r\n\r\n");
        strBuff.append("TITLE\r\n");
        strBuff.append(" " + projectName + " - " + new File(filename).getName().replace(".DATA", "") + "\r\n" + "\r\n");
        
        // EQLDIMS is given an empty record, so all its dimensions take defaults; one EQUIL record
        // is written later in SOLUTION.
        strBuff.append("EQLDIMS\r\n/\r\n\r\n");
        
        addTABDIMS();

        // The THERMAL keyword produces a fully thermal simulation, using the energy equation
        strBuff.append("THERMAL\r\n");
		// Only flowVersion 1 declares oil and gas. addPropsSection uses the same test to add
		// PVCDO, PVDG, SWOF and SGOF, so the two checks must stay in step.
		if (flowVersion == 1) {
			strBuff.append("BLACKOIL\r\n\r\n");
			strBuff.append("GAS\r\n");
			strBuff.append("OIL\r\n");
		}
        strBuff.append("WATER\r\n\r\n");
        strBuff.append("METRIC\r\n\r\n");

        strBuff.append("UNIFOUT\r\n\r\n");

        // START reads jaldavoData.startDate and WELLDIMS reads the well counts; both are written
        // here so RUNSPEC is complete before GRID begins.
        addSTART();

        addWELLDIMS();
    }

    private void addGridSection() {
        strBuff.append("-- -------------------------------------------------------------------------\r\n");
        strBuff.append("GRID\r\n");
        strBuff.append("-- -------------------------------------------------------------------------\r\n\r\n");
        strBuff.append("INIT\r\n\r\n");
        strBuff.append("INCLUDE\r\n");
        // The grid file is pulled in through INCLUDE, quoted with a leading './', and the record
        // is closed by '/'.
        strBuff.append(" './" + grdeclRelFilePath + "' /").append("\r\n").append("\r\n");
    }

    private void addPropsSection(final int flowVersion) {
        strBuff.append("-- -------------------------------------------------------------------------\r\n");
        strBuff.append("PROPS\r\n");
        strBuff.append("-- -------------------------------------------------------------------------\r\n\r\n");
        
        // These static TnoWaterProperties flags stay true while the table writers below call
        // viscosity, HeatCapacity and Density, and are set back to false at the end of the method.
        // Because they are static, any other use of TnoWaterProperties during this time also sees
        // them set.
        TnoWaterProperties.presInputInBar = true;
        TnoWaterProperties.salinityInputInPpm = true;
        TnoWaterProperties.viscosityOutputInCp = true;
        
        // One entry per model layer: pressure and temperature are averages taken over
        // jaldavoData.eclipseGrid, and salinity is copied from the layer. Index iLayer later
        // becomes table number iLayer+1 in each keyword.
        layersRefPres = new double[jaldavoData.modelLayers.size()];
        layersRefTemp = new double[jaldavoData.modelLayers.size()];
        layersSalinity = new double[jaldavoData.modelLayers.size()];
        for (int iLayer=0; iLayer<jaldavoData.modelLayers.size(); iLayer++) {
        	layersRefPres[iLayer] = jaldavoData.modelLayers.get(iLayer).getAveragePressure(jaldavoData.eclipseGrid);
        	layersRefTemp[iLayer] = jaldavoData.modelLayers.get(iLayer).getAverageTemperature(jaldavoData.eclipseGrid);
        	layersSalinity[iLayer] = jaldavoData.modelLayers.get(iLayer).salinity;
        }

        // PVTW is written for every run. Temperature-dependent viscosity is added through VISCREF
        // and WATVISCT only when waterViscTempDep is set.
        addPVTW(jaldavoData.viscosityMode);
        if (jaldavoData.waterViscTempDep) {
            addVISCREF();
            addWATVISCT(jaldavoData.viscosityMode);
        }
        // WATDENT, with all its items defaulted, is added only when waterDensTempDep is set.
        if (jaldavoData.waterDensTempDep) {
            addWATDENT();
        }
		if (flowVersion == 1) {
			addPVCDO();
			addPVDG();
			addSWOF();
			addSGOF();
		}
        addSPECHEAT();
        addDENSITY();
        addROCK();
        addSPECROCK();
        
        TnoWaterProperties.presInputInBar = false;
        TnoWaterProperties.salinityInputInPpm = false;
        TnoWaterProperties.viscosityOutputInCp = false;
    }

    private void addRegionsSection() {
        strBuff.append("-- -------------------------------------------------------------------------\r\n");
        strBuff.append("REGIONS\r\n");
        strBuff.append("-- -------------------------------------------------------------------------\r\n\r\n");

        // Both region keywords come from grid property voxets of the same names; these select, per
        // cell, which of the per-layer tables applies.
        addSATNUM();
        addPVTNUM();
    }

    private void addSolutionSection() {
        strBuff.append("-- -------------------------------------------------------------------------\r\n");
        strBuff.append("SOLUTION\r\n");
        strBuff.append("-- -------------------------------------------------------------------------\r\n\r\n");
        addEQUIL();
        addRTEMPVD();
    }

    private void addSummarySection() {
        strBuff.append("-- -------------------------------------------------------------------------\r\n");
        strBuff.append("SUMMARY\r\n");
        strBuff.append("-- -------------------------------------------------------------------------\r\n\r\n");
        addOutputData();
    }

    private void addScheduleSection(final int mode) {
        strBuff.append("-- -------------------------------------------------------------------------\r\n");
        strBuff.append("SCHEDULE\r\n");
        strBuff.append("-- -------------------------------------------------------------------------\r\n\r\n");
        addRPTRST();
        addWELSPECS();
        addCOMPDAT();
        // dates stays null for any mode other than the two DECK_TYPE values, and the loop below
        // then throws a NullPointerException.
        List<LocalDate> dates = null;
		if (mode == DECK_TYPE_FLOW_CHECK) {
            dates = new ArrayList<>();
            dates.add(jaldavoData.startDate); // No matter for this mode
		} else if (mode == DECK_TYPE_FULL) {
            dates = jaldavoData.getReportDates();
        }
        // For each date, the control keywords follow the DATES block. WTEMP and WELOPEN come after
        // WCONPROD and WCONINJE because they only consider wells whose wconInitiated flag those
        // two set, including at this same date.
        for (LocalDate date : dates) {
            addDATE(date);
            addWCONPROD(date);
            addWCONINJE(date);
            addWTEMP(date);
            addWELOPEN(date);
        }
        strBuff.append("END\r\n");
    }

    private void addSTART() {
        // START is one day before startDate, so a startDate on the first of a month gives the last
        // day of the previous month. The month is written as its three-letter US English
        // abbreviation, in upper case and in quotes.
        LocalDate date = jaldavoData.startDate.minusDays(1);
        strBuff.append("START\r\n");
        strBuff.append(date.getDayOfMonth()).append(" ").append("'").append(date.getMonth().getDisplayName(TextStyle.SHORT, Locale.US).toUpperCase()).append("' ").append(date.getYear()).append(" ");
        strBuff.append("/\r\n\r\n");
    }


    private void addTABDIMS() {
        strBuff.append("TABDIMS\r\n");
        String comment =
                "-- Maximum number of tables for a given table type dataset.\r\n" +
                "-- Item (1) rel perm maximum number of table sets (SATNUM)\r\n" +
                "--      (2) fluid property maximum number of table sets (PVTNUM)\r\n" +
                "--      (3) maximum number of rel perm table entries (SATNUM)\r\n" +
                "--      (4) maximum number of fluid property table entries (PVTNUM)\r\n" +
                "-- MAX    MAX   MAX    MAX   MAX   MAX   E300\r\n" +
                "-- NTSFUN NTPVT NSSFUN NPPVT NTFIP NRPVT BLANK NTEND";
        strBuff.append(comment).append("\r\n");
        // NTSFUN and NTPVT equal the layer count, because SWOF, SGOF and every PVT-type keyword
        // get one table per layer.
        strBuff.append(jaldavoData.modelLayers.size()).append(" ");
        strBuff.append(jaldavoData.modelLayers.size()).append(" ");
        strBuff.append(TABDIMS_maxNrOfTableEntries).append(" ");
        strBuff.append(TABDIMS_maxNrOfTableEntries).append(" ");
        // Three defaulted items (NTFIP, NRPVT and the blank slot) keep NTEND in the eighth
        // position, where it is written as 1.
        strBuff.append("1* ");
        strBuff.append("1* ");
        strBuff.append("1* ");
        strBuff.append(1).append(" ");
        strBuff.append("/\r\n\r\n");
    }

    private void addVISCREF() {
        strBuff.append("VISCREF\r\n");
        String comment =
                "-- Water properties for various regions in the model.\r\n" +
                "-- Item (1) reference pressure for the viscosity and temperature tables (Barsa)\r\n" +
                "--      (2)  reference gas-oil ratio for when the model contains gas dissolved(-)\r\n" +
                "-- REFPRES   REFGOR";
        strBuff.append(comment).append("\r\n");

        // One record per layer. The pressure comes from layersRefPres, so it matches the PVTW
        // reference pressure of the same layer.
        for (int iLayer=0; iLayer<jaldavoData.modelLayers.size(); iLayer++) {
            strBuff.append(layersRefPres[iLayer]).append(" ");
            strBuff.append(VISCREF_RS).append(" ");
            strBuff.append("/\r\n");
        }

        strBuff.append("\r\n");
    }

    private void addPVTW(final ViscosityMode viscosityCalculationMode) {
        strBuff.append("PVTW\r\n");
        String comment = "-- Water properties for various regions in the model.\r\n" +
                "-- Item (1) water reference pressure (barsa)\r\n" +
                "--      (2) water formation volume factor (Bw) at the water reference pressure. (rm3/sm3)\r\n" +
                "--      (3): WCOMP is a real number defining the water compressibility (Cw) at the water reference pressure default is 0.00004 (1/barsa)\r\n" +
                "--      (4): water viscosity (mu w) at the water reference pressure (cP)\r\n" +
                "--      (5): water viiscosibility (mu wc) at the water reference pressure, default is 0 (1/barsa)\r\n" +
                "-- REFPRES   BW      CW     VISC   VISC\r\n" +
                "--  BAR     RB/STB  1/BAR  CPOISE  GRAD";
        strBuff.append(comment).append("\r\n");

        // Each layer record holds the layer's average pressure as reference pressure, constant Bw
        // and compressibility, and viscosity computed at that layer's average pressure,
        // temperature and salinity, followed by viscosibility.
        for (int iLayer=0; iLayer<jaldavoData.modelLayers.size(); iLayer++) {
            strBuff.append(layersRefPres[iLayer]).append(" ");
            strBuff.append(PVTW_Bw).append(" ");
            strBuff.append(PVTW_wComp).append(" ");
            strBuff.append(TnoWaterProperties.viscosity(viscosityCalculationMode, layersRefPres[iLayer], layersRefTemp[iLayer], layersSalinity[iLayer])).append(" ");
            strBuff.append(PVTW_wViscomp).append(" ");
            strBuff.append("/\r\n");
        }
        
        strBuff.append("\r\n");
    }

    private void addWATVISCT(final ViscosityMode viscosityCalculationMode) {
        strBuff.append("WATVISCT\r\n");
        String comment = "-- Water properties for various regions in the model.\r\n" +
                "-- Item (1) temperature (deg C)\r\n" +
                "--      (2) water viscosity (cP)\r\n" +
                "-- WATERTEMP   WATERVISC";
        strBuff.append(comment).append("\r\n");

        for (int iLayer=0; iLayer<jaldavoData.modelLayers.size(); iLayer++) {
	        // For each layer, viscosity is computed at the layer's pressure and salinity for every
	        // tableTemps temperature. The slash after the 21st row closes that layer's table, so 3
	        // layers give 63 rows and 3 slashes.
	        for (int iTemp=0; iTemp<tableTemps.length; iTemp++) {
	            strBuff.append(tableTemps[iTemp]).append(" ");
	            strBuff.append(TnoWaterProperties.viscosity(viscosityCalculationMode, layersRefPres[iLayer], tableTemps[iTemp], layersSalinity[iLayer])).append(" ");
	            // Add the extra / behind the last line
	            if (iTemp == tableTemps.length - 1) {
	                strBuff.append("/");
	            }
	            strBuff.append("\r\n");
	        }
        }

        strBuff.append("\r\n");
    }
    
    private void addPVCDO() {
        strBuff.append("PVCDO\r\n");
        String comment = "-- PVT properties for dead oil (Dummy values)\r\n" +
                "-- Item #: (1) PRS: oil reference pressure (barsa)\r\n" +
                "--\t   (2) OFVF: oil formation volume factor (Boo) (rm3/sm3]\r\n" +
                "--\t   (3) OCOMP: oil compressibility (Co) [1/barsa]\r\n" +
                "--\t   (4) OVISC: oil viscosity [cP]\r\n" +
                "--\t   (5) OVISCOMP: oil viiscosibility [1/barsa]\r\n" +
                "--     1      2      3        4       5\r\n" +
                "--  REFPRES   BO     CO      VISC    VISC\r\n" +
                "--   BARSA   M3/M3 1/BARSA  CPOISE   GRAD";
        strBuff.append(comment).append("\r\n");

        // The same dummy record is repeated once per layer so the table count matches NTPVT.
        for (int iLayer=0; iLayer<jaldavoData.modelLayers.size(); iLayer++) {
            strBuff.append(PVCDO_refPres).append(" ");
            strBuff.append(PVCDO_Bo).append(" ");
            strBuff.append(PVCDO_oComp).append(" ");
            strBuff.append(PVCDO_oVisc).append(" ");
            strBuff.append(PVCDO_oViscomp).append(" ");
            strBuff.append("/\r\n");
        }
        
        strBuff.append("\r\n");
    }

    private void addPVDG() {
        strBuff.append("PVDG\r\n");
        String comment = "-- PVT properties for dry gas\r\n" +
                "-- Item #: (1) PRS: oil reference pressure (barsa)\r\n" +
                "--\t   (2) OFVF: oil formation volume factor (Boo) (rm3/sm3]\r\n" +
                "--\t   (3) OCOMP: oil compressibility (Co) [1/barsa]\r\n" +
                "--\t   (4) OVISC: oil viscosity [cP]\r\n" +
                "--\t   (5) OVISCOMP: oil viiscosibility [1/barsa]\r\n" +
                "--     1      2      3        4       5\r\n" +
                "--  REFPRES   BO     CO      VISC    VISC\r\n" +
                "--   BARSA   M3/M3 1/BARSA  CPOISE   GRAD";
        strBuff.append(comment).append("\r\n");

        for (int iLayer=0; iLayer<jaldavoData.modelLayers.size(); iLayer++) {
	        // Rows come from the PVDG arrays; the slash after row PVDG_refPres.length-1 closes the
	        // layer's table.
	        for (int i=0; i<PVDG_refPres.length; i++) {
	            strBuff.append(PVDG_refPres[i]).append(" ");
	            strBuff.append(PVDG_gfvf[i]).append(" ");
	            strBuff.append(PVDG_gVisc[i]).append(" ");
	            // Add the extra / behind the last line
	            if (i == PVDG_refPres.length-1 ) {
	                strBuff.append("/");
	            }
	            strBuff.append("\r\n");
	        }
        }

        strBuff.append("\r\n");
    }

    private void addSPECHEAT() {
        strBuff.append("SPECHEAT\r\n");
        String comment = "-- Specific heat of oil water and gas phases\r\n" +
                "-- Column 1: Temperature [deg C]\r\n" +
                "-- Column 2: Specific heat capacity of oil [kJ/kg/K]\r\n" +
                "-- Column 3: Specific heat capacity of water [kJ/kg/K]\r\n" +
                "-- Column 4: Specific heat capacity of gas [kJ/kg/K]";
        strBuff.append(comment).append("\r\n");

        for (int iLayer=0; iLayer<jaldavoData.modelLayers.size(); iLayer++) {
			for (int iTemp=0; iTemp<tableTemps.length; iTemp++) {
	            strBuff.append(tableTemps[iTemp]).append(" ");
	            strBuff.append(SPECHEAT_oilSHeat).append(" ");
	            // HeatCapacity's result is scaled by 0.001 to match the kJ/kg/K in the header, so
	            // a return of 4180 is written as 4.18. Pressure and salinity are the layer's;
	            // temperature is the row's.
	            strBuff.append(0.001 * TnoWaterProperties.HeatCapacity(layersRefPres[iLayer], tableTemps[iTemp], layersSalinity[iLayer])).append(" ");
	            strBuff.append(SPECHEAT_gasSHeat).append(" ");
	            // Add the extra / behind the last line
	            if (iTemp == tableTemps.length-1 ) {
	                strBuff.append("/");
	            }
	            strBuff.append("\r\n");
	        }
        }

        strBuff.append("\r\n");
    }

	private void addSWOF() {
		strBuff.append("SWOF\r\n");
        String comment = "-- Water-Oil saturation tables\r\n" +
                "-- Column 1: water saturation\r\n" +
                "-- Column 2: water relative permeability\r\n" +
                "-- Column 3: oil relative permeability when only oil and water are present\r\n" +
                "-- Column 4: corresponding water-oil capillary pressure (bars)";
        strBuff.append(comment).append("\r\n");

        for (int iLayer=0; iLayer<jaldavoData.modelLayers.size(); iLayer++) {
	        // The same three rows are written for every layer; the slash after the last row closes
	        // that layer's table.
	        for (int i=0; i<SWOF_sWat.length; i++) {
	            strBuff.append(SWOF_sWat[i]).append(" ");
	            strBuff.append(SWOF_krw[i]).append(" ");
	            strBuff.append(SWOF_kro[i]).append(" ");
	            strBuff.append(SWOF_pcwo[i]).append(" ");
	            // Add the extra / behind the last line
	            if (i == SWOF_sWat.length-1) {
	                strBuff.append("/");
	            }
	            strBuff.append("\r\n");
	        }
        }

        strBuff.append("\r\n");
	}
	
	private void addSGOF() {
		strBuff.append("SGOF\r\n");
        String comment = "-- Gas-Oil saturation tables\r\n" +
                "-- Column 1: gas saturation\r\n" +
                "-- Column 2: gas relative permeability\r\n" +
                "-- Column 3: oil relative permeability when oil, gas and connate water are present\r\n" +
                "-- Column 4: oil-gas capillary pressure (bars)";
        strBuff.append(comment).append("\r\n");

        for (int iLayer=0; iLayer<jaldavoData.modelLayers.size(); iLayer++) {
	        // Two rows per layer, closed by a slash after the second.
	        for (int i=0; i<SGOF_sGas.length; i++) {
	            strBuff.append(SGOF_sGas[i]).append(" ");
	            strBuff.append(SGOF_krg[i]).append(" ");
	            strBuff.append(SGOF_kro[i]).append(" ");
	            strBuff.append(SGOF_pcog[i]).append(" ");
	            // Add the extra / behind the last line
	            if (i == SGOF_sGas.length-1) {
	                strBuff.append("/");
	            }
	            strBuff.append("\r\n");
	        }
        }

        strBuff.append("\r\n");
	}

    private void addDENSITY() {
        strBuff.append("DENSITY\r\n");
        String comment = "-- Surface densities of the fluids oil, water and gas\r\n" +
                "-- Item 1: surface oil density (kg/m3)\r\n" +
                "-- Item 2: surface water density (kg/m3)\r\n" +
                "-- Item 3: surface gas density (kg/m3)";
        strBuff.append(comment).append("\r\n");

        for (int iLayer=0; iLayer<jaldavoData.modelLayers.size(); iLayer++) {
            strBuff.append(DENSITY_oilDen).append(" ");
            // Water density is computed at the surface-condition constants and the layer's
            // salinity; oil and gas densities are constants.
            strBuff.append(TnoWaterProperties.Density(DENSITY_pres_standcond, DENSITY_temp_standcond, layersSalinity[iLayer])).append(" ");
            strBuff.append(DENSITY_gasDen).append(" ");
            strBuff.append("/\r\n");
        }

        strBuff.append("\r\n");
    }

    private void addWATDENT() {
        strBuff.append("WATDENT\r\n");
        String comment="-- Water density temperature coefficients for various regions in the model.\r\n" +
                "-- Item (1) TEMP is a real positive value greater than zero that defines the absolute reference temperature used with TEXP1 and TEXP2 to estimate the change in water density with respect to temperature.\r\n" +
                "-- Item (2) TEXP1 is a real positive value greater than zero that defines the water thermal expansion coefficient of the first order. (1/deg C)\r\n" +
                "-- Item (3) TEXP2 is a real positive value greater than zero that defines the water thermal expansion coefficient of the second order. (1/deg C^2)\r\n" +
                "\r\n-- TEMP   TEXP1   TEXP2";
        strBuff.append(comment).append("\r\n");

        // Each 1* takes the default value. One record is written per layer to keep the table
        // count.
        for (int iLayer=0; iLayer<jaldavoData.modelLayers.size(); iLayer++) {
            strBuff.append("1* ");
            strBuff.append("1* ");
            strBuff.append("1* ");
            strBuff.append("/\r\n");
        }

        strBuff.append("\r\n");
    }

    private void addROCK() {
        strBuff.append("ROCK\r\n");
        String comment = "-- Rock compressibility\r\n" +
                "-- Item 1: reference pressure (barsa)\r\n" +
                "-- Item 2: rock compressibility (1/barsa)";
        strBuff.append(comment).append("\r\n");

        // Every layer gets the same reference pressure and compressibility.
        for (int iLayer=0; iLayer<jaldavoData.modelLayers.size(); iLayer++) {
            strBuff.append(ROCK_refPres).append(" ");
            strBuff.append(ROCK_rComp).append(" ");
            strBuff.append("/\r\n");
        }

        strBuff.append("\r\n");
    }

    private void addSPECROCK() {
        strBuff.append("SPECROCK\r\n");
        String comment = "-- Specific heat of reservoir rock\r\n" +
                "-- Column 1: Temperature [deg C]\r\n" +
                "-- Column 2: Specific heat of the reservoir rock [kJ/m3/K]";
        strBuff.append(comment).append("\r\n");

		for (ModelLayer modelLayer : jaldavoData.modelLayers) {
	        for (int i = 0; i < SPECROCK_temp.length; i++) {
	            strBuff.append(SPECROCK_temp[i]).append(" ");
	            // The layer's rockHeatCapacity times its rockDensity, scaled by 0.001; for
	            // example, 1000 and 2500 give 2500.0.
	            strBuff.append(0.001 * modelLayer.rockHeatCapacity * modelLayer.rockDensity).append(" "); //kJ/m3/K
	            // Add the extra / behind the last line
	            if (i == SPECROCK_temp.length - 1) {
	                strBuff.append("/");
	            }
	            strBuff.append("\r\n");
	        }
        }

        strBuff.append("\r\n");
    }

    private void addSATNUM() {
        write3DProperty("SATNUM", true);
    }

    private void addPVTNUM() {
        write3DProperty("PVTNUM", true);
    }

    private void addEQUIL() {
        strBuff.append("EQUIL\r\n");
        String comment = "-- Define equilibration initialization data (contacts)\r\n" +
                "-- Item 1: datum depth (m)\r\n" +
                "-- Item 2: pressure at datum depth (barsa)\r\n" +
                "-- Item 3: depth of water-oil contact (m)\r\n" +
                "-- Item 4: oil-water capillary pressure at the water oil contact (barsa)\r\n" +
                "-- Item 5: depth of gas-oil contact (m)\r\n" +
                "-- Item 6: gas-oil capillary pressure at gas-oil contact (barsa)\r\n" +
                "-- Item 7: EQLOPT1: initialization option for when dissolved gas is present in the run, as activated by the DISGAS keyword\r\n" +
                "-- Item 8: EQLOPT2: initialization option for when vaporized oil (condensate) is present\r\n" +
                "-- Item 9: EQLOPT3: sets the initialization accuracy options for the equilibration calculation (0)\r\n" +
                "--   1     2     3    4     5     6     7  8    9\r\n" +
                "-- DATUM DATUM  OWC  PCOW  GOC   PCGO  RS  RV   N\r\n" +
                "-- DEPTH PRESS DEPTH ---- DEPTH  ----  OPT OPT OPT";
        strBuff.append(comment).append("\r\n");

        // Datum depth and pressure come from jaldavoData; the remaining items are constants.
        strBuff.append(jaldavoData.initRefDepth).append(" ");
        strBuff.append(jaldavoData.initRefPres).append(" ");
        strBuff.append(EQUIL_watCont).append(" ");
        strBuff.append(EQUIL_watCap).append(" ");
        strBuff.append(EQUIL_gasCont).append(" ");
        strBuff.append(EQUIL_gasCap).append(" ");
        strBuff.append(EQUIL_eqlOpt1).append(" ");
        strBuff.append(EQUIL_eqlOpt2).append(" ");
        strBuff.append(EQUIL_eqlOpt3).append(" ");
        strBuff.append("/\r\n\r\n");
    }

    private void addRTEMPVD() {
        strBuff.append("RTEMPVD\r\n");
        String comment = "-- Initial reservoir temperature versus depth table\r\n" +
                "-- Column 1: Depth [m]\r\n" +
                "-- Column 2: Temperature [deg C]";
        strBuff.append(comment).append("\r\n");


        // Requires a TEMPI property voxet on the grid.
        Voxet v = jaldavoData.eclipseGrid.getPropertyVoxet("TEMPI");

        // Depth and temperature are taken at two corner cells only, [0][0][0] and
        // [nz-1][ny-1][nx-1] in z,y,x order, so the table has exactly two rows. The cell-centre
        // array is indexed with the voxet's dimensions, so it must have at least that shape.
        float topCellCenterDepth = jaldavoData.eclipseGrid.getCenterz_f()[0][0][0];
        float baseCellCenterDepth = jaldavoData.eclipseGrid.getCenterz_f()[v.getNz()-1][v.getNy()-1][v.getNx()-1];

        float topTemp = v.getValues()[0][0][0];
        float bottomTemp = v.getValues()[v.getNz()-1][v.getNy()-1][v.getNx()-1];


        strBuff.append(topCellCenterDepth).append(" ");
        strBuff.append(topTemp).append(" ");
        strBuff.append("\r\n");
        strBuff.append(baseCellCenterDepth).append(" ");
        strBuff.append(bottomTemp).append(" ");
        // Only the second row carries the slash that ends the table.
        strBuff.append("/");
        strBuff.append("\r\n").append("\r\n");

    }

    private void addRPTRST() {
        strBuff.append("RPTRST\r\n");
        String comment = "-- control the output of data to the Restart file\r\n";
        strBuff.append(comment);
        // A single record holding BASIC=2.
        strBuff.append(RPTRST_basic).append(" ");
        strBuff.append("/\r\n\r\n");
    }

    private void addWELLDIMS() {
        strBuff.append("WELLDIMS\r\n");
        String comment =
                "-- Item 1: maximum number of wells in the model\r\n" +
                "-- Item 2: maximum number of grid blocks connected to any one well\r\n" +
                "-- Item 3: maximum number of groups in the model\r\n" +
                "-- \t   - we are dealing with only one 'group'\r\n" +
                "-- Item 4: maximum number of wells in any one group\r\n" +
                "-- \t   - there must be two wells in a group as there are two wells in total";

        strBuff.append(comment).append("\r\n");
        // Items 1 and 4 are both the number of wells in the grid, so the one group fixed by item 3
        // can hold every well.
        strBuff.append(jaldavoData.getNrOfWellsInGrid()).append(" ");
        strBuff.append(jaldavoData.getMaxNumberOfGridBlocksInAnyWell()).append(" ");
        strBuff.append(1).append(" ");
        strBuff.append(jaldavoData.getNrOfWellsInGrid()).append(" ");
        strBuff.append("/\r\n\r\n");
    }

    private void addWELSPECS() {
        strBuff.append("WELSPECS\r\n");
        String comment =
                "-- Item #: (1) WELNAME | (2)GRPNAME\r\n" +
                        "-- \t   (3) I: defines the wellhead location for a vertical or deviated well, or the heel for a horizontal well in the I-direction\r\n" +
                        "--         (4) J: wellhead location for a vertical or deviated well, or the heel for a horizontal well in the J-direction\r\n" +
                        "--         (5) BHPREF: depth for reporting the bottom hole pressure for the well (If defaulted by 1* or set to a value less than or equal to zero, then the mid-point of shallowest connection defined by the COMPDAT keyword will be used) [m]\r\n" +
                        "--         (6) TYPE: defines the 'main' phase for the well (GAS, OIL, WAT, LIQ)\r\n" +
                        "--         (7) DRADIUS: well drainage radius for the well (default of zero results in the pressure equivalent radius of the grid blocks containing the well connections are used)[m]\r\n" +
                        "--         (8) INFLOW: inflow equation to be used for the well in calculating the well's flow rates (default: STD)\r\n" +
                        "--         (9) AUTO: automatic action to be taken if the economic WCUT, GOR, or WGR limits are violated and the well is to cease production (STOP, SHUT)\r\n" +
                        "--         (10) XFLOW: cross flow within the wellbore (default: YES)\r\n" +
                        "-- Item #: 1\t  2\t  3\t   4\t   5\t   6      7      8      9     10\r\n" +
                        "--        WELL   GROUP LOCATION    BHP   PHASE   DRAIN  INFLOW  OPEN  CROSS   PVT\r\n" +
                        "--        NAME   NAME   I    J    DEPTH  FLUID   AREA   EQUANS  SHUT  FLOW   TABLE\r\n";
        strBuff.append(comment);
        for (JaldavoWell opmWell : jaldavoData.wells) {
            if (opmWell.compdatLines != null) {
                strBuff.append("'").append(opmWell.name).append("' ");
                strBuff.append("'").append(opmWell.group).append("' "); // To be safe quotes are added
                strBuff.append(opmWell.compdatLines.get(0).i).append(" ");
                strBuff.append(opmWell.compdatLines.get(0).j).append(" ");
                // The remaining items are: BHP depth defaulted, water as the phase, default
                // drainage radius, STD inflow, default automatic action, crossflow YES and default
                // PVT table.
                strBuff.append("1* ");
                strBuff.append("'WAT' ");
                strBuff.append("1* ");
                strBuff.append("STD ");
                strBuff.append("1* ");
                strBuff.append("YES ");
                strBuff.append("1* ");
                strBuff.append("/\r\n");
            }
        }
        // The closing slash ends the keyword and is written even when no well qualifies.
        strBuff.append("/\r\n\r\n");
    }

    private void addCOMPDAT() {
        strBuff.append("COMPDAT\r\n");
        String comment =
                "-- Item #:   | (1) WELLNAME | (2)i | (3)j | (4)K1 (Upper connection) | (5)K2 (Lower connection) | (6)STATUS |\r\n" +
                        "--           | (7)saturation table number to be used for flow between the reservoir gird block and the well connections | \r\n" +
                        "--           | (8)transmissibility connection factor between the well bore and the reservoir grid block | \r\n" +
                            "--           | (9)well bore diameter of the connections for the well [m] |\r\n" +
                        "--           | (10)effective KH (permeability x length) for the connections [mD.m] |\r\n" +
                        "--           | (11)the connections dimensionless skin factor.\r\n" +
                        "--           | (12)\r\n" +
                        "--           | (13) orientation of the connections and should be set to either X, Y, or Z.\r\n" +
                        "--        1      2   3   4  5     6       7     8     9         10    11   12   13\r\n" +
                        "--      WELL --- LOCATION ---   OPEN      SAT   CONN  WELL      KH   SKIN  D    DIR\r\n" +
                        "--      NAME       II  JJ  K1 K2  SHUT     TAB   FACT  DIA      FACT  FACT FACT  PEN\r\n";
        strBuff.append(comment);
        for (JaldavoWell opmWell : jaldavoData.wells) {
            if (opmWell.compdatLines != null) {
                // One record per completion line, with nine items. Ending the record with '/'
                // leaves KH, skin, D factor and direction at their defaults.
                for (CompdatLine compdatLine : opmWell.compdatLines) {
                    strBuff.append("'").append(compdatLine.wellName).append("' "); // Quotes for safety
                    strBuff.append(compdatLine.i).append(" ");
                    strBuff.append(compdatLine.j).append(" ");
                    strBuff.append(compdatLine.k1).append(" ");
                    strBuff.append(compdatLine.k2).append(" ");
                    strBuff.append(compdatLine.status).append(" ");
                    strBuff.append(compdatLine.satNum).append(" ");
                    strBuff.append(compdatLine.conFact).append(" ");
                    strBuff.append(compdatLine.diameter).append(" ");
                    strBuff.append("/\r\n");
                }
            }
        }
        strBuff.append("/\r\n\r\n");
    }

    private void addDATE(final LocalDate date) {
        strBuff.append("DATES\r\n");
        // Uses the same day, month and year format as START. The second slash ends the DATES
        // keyword after its single record.
        strBuff.append(date.getDayOfMonth()).append(" ").append("'").append(date.getMonth().getDisplayName(TextStyle.SHORT, Locale.US).toUpperCase()).append("' ").append(date.getYear()).append(" ");
        strBuff.append("/\r\n");
        strBuff.append("/\r\n\r\n");
    }

    private void addWCONPROD(final LocalDate date) {
        boolean prodFound = false;
        // Records collect in a separate builder and reach strBuff only if at least one producer is
        // found, so a date without producers gets no WCONPROD keyword.
        StringBuilder prodBuilder = new StringBuilder();
        prodBuilder.append("WCONPROD\r\n");
        String comment = "-- Item #: (1) WELLNAME | (2) STATUS |\r\n" +
                "--         (3) TARGET sets the target production phase for the well\r\n" +
                "--         (4) ORAT: maximum surface oil production rate target or constraint [sm3/day]\r\n" +
                "--         (5) WRAT: maximum surface water production rate target or constraint [sm3/day]\r\n" +
                "--         (6) GRAT: maximum surface gas production rate target or constraint [sm3/day]\r\n" +
                "--         (7) LRAT: maximum surface liquid (oil plus water) production rate target or constraint [sm3/day]\r\n" +
                "--         (8) RESV: maximum reservoir volume production rate target or constraint [sm3/day]\r\n" +
                "--         (9) BHP: minimum bottom-hole pressure target or constraint [barsa]\r\n" +
                "--         (10) THP: minimum tubing head pressure target or constraint [barsa]\r\n" +
                "--         (11) VFPTAB: vertical lift performance tables to be used for calculating the tubing head pressure for the well\r\n" +
                "--         (12) ALQ-WELL\r\n" +
                "-- Item #: 1\t 2\t3    4\t  5     6     7     8     9     10    11    12\r\n" +
                "--        WELL  OPEN/ CNTL  OIL  WAT   GAS   LIQ   RES   BHP   THP   VFP   VFP\r\n" +
                "--        NAME  SHUT  MODE  RATE RATE  RATE  RATE  RATE  PRES  PRES  TABLE ALFQ\r\n";
        prodBuilder.append(comment);
        for (JaldavoWell opmWell : jaldavoData.wells) {
            if (opmWell.compdatLines != null && opmWell.constraintsMap.containsKey(date)) {
                WellConstraint wellConstraint = opmWell.constraintsMap.get(date);
                double maxRate = wellConstraint.maxRate;
                // A negative maxRate marks production. Its negation times 24 goes into the WRAT
                // item, so -50 gives 1200.0. ORAT, GRAT, LRAT and RESV are defaulted, and
                // minOrMaxBhp becomes the BHP limit.
                if (maxRate < 0) {
                    prodFound = true;
                    // Flags the well so addWTEMP and addWELOPEN consider it at this and later
                    // dates.
                    opmWell.wconInitiated = true;
                    prodBuilder.append("'").append(opmWell.name).append("' "); // Quotes for safety
                    prodBuilder.append("'OPEN' ");
                    prodBuilder.append("'WRAT' ");
                    prodBuilder.append("1* ");
                    prodBuilder.append(-maxRate * 24.).append(" ");
                    prodBuilder.append("1* ");
                    prodBuilder.append("1* ");
                    prodBuilder.append("1* ");
                    prodBuilder.append(wellConstraint.minOrMaxBhp).append(" ");
                    prodBuilder.append("/\r\n");
                }
            }
        }
        prodBuilder.append("/\r\n\r\n");
        if (prodFound) strBuff.append(prodBuilder); // Add to other text only when needed
    }

    private void addWCONINJE(final LocalDate date) {
        boolean injFound = false;
        StringBuilder injBuilder = new StringBuilder();
        injBuilder.append("WCONINJE\r\n");
        String comment = "-- WELL INJECTION CONTROLS\t\r\n" +
                "-- Item #: (1) WELLNAME | (2) TYPE (GAS, OIL, WAT) | (3) STATUS\r\n" +
                "--         (4) TARGET sets the target production phase for the well\r\n" +
                "--         (5) RATE: maximum surface injection rate target or constraint [sm3/day]\r\n" +
                "--         (6) RESV: maximum reservoir volume injection rate target or constraint [sm3/day]\r\n" +
                "--         (7) BHP: maximum bottom-hole pressure target or constraint [barsa]\r\n" +
                "--         (8) THP: maximum tubing head pressure target or constraint [barsa]\r\n" +
                "--         (9) VFPTAB: vertical lift performance tables to be used for calculating the tubing head pressure for the well\r\n" +
                "--   1\t    2\t   3     4     5    6      7       8     9    \r\n" +
                "-- WELL   FLUID  OPEN/  CNTL  SURF RESV   BHP      THP   VFP\r\n" +
                "-- NAME   TYPE   SHUT   MODE  RATE RATE  PRSES    PRES TABLE\r\n";
        injBuilder.append(comment);

        for (JaldavoWell opmWell : jaldavoData.wells) {
            if (opmWell.compdatLines != null && opmWell.constraintsMap.containsKey(date)) {
                WellConstraint wellConstraint = opmWell.constraintsMap.get(date);
                double maxRate = wellConstraint.maxRate;
                // A positive maxRate marks injection: water under RATE control at maxRate times
                // 24, so 50 gives 1200.0. RESV is defaulted, minOrMaxBhp is the upper BHP limit,
                // and THP and VFP are defaulted.
                if (maxRate > 0) {
                    injFound = true;
                    opmWell.wconInitiated = true;
                    injBuilder.append("'").append(opmWell.name).append("' "); // Quotes for safety
                    injBuilder.append("'WAT' ");
                    injBuilder.append("'OPEN' ");
                    injBuilder.append("'RATE' ");
                    injBuilder.append(maxRate * 24.).append(" ");
                    injBuilder.append("1* ");
                    injBuilder.append(wellConstraint.minOrMaxBhp).append(" ");
                    injBuilder.append("1* ");
                    injBuilder.append("1* ");
                    injBuilder.append("/\r\n");
                }
            }
        }
        injBuilder.append("/\r\n\r\n");

        if (injFound) strBuff.append(injBuilder); // Add to other text only when needed
    }

    private void addWELOPEN(final LocalDate date) {
        boolean shutFound = false;
        StringBuilder shutBuilder = new StringBuilder();
        shutBuilder.append("WELOPEN\r\n");

        for (JaldavoWell opmWell : jaldavoData.wells) {
            // Only wells already placed under WCONPROD or WCONINJE are considered. A zero rate at
            // this date writes SHUT, and a zero-rate well that was never flagged gets no record.
            if (opmWell.wconInitiated && opmWell.constraintsMap.containsKey(date)) {
                WellConstraint wellConstraint = opmWell.constraintsMap.get(date);
                double maxRate = wellConstraint.maxRate;
                if (maxRate == 0) {
                    shutFound = true;
                    shutBuilder.append("'").append(opmWell.name).append("' "); // Quotes for safety
                    shutBuilder.append("'SHUT' ");
                    shutBuilder.append("/\r\n");
                }
            }
        }
        shutBuilder.append("/\r\n\r\n");
        if (shutFound) strBuff.append(shutBuilder); // Add to other text only when needed
    }

    private void addWTEMP(final LocalDate date) {

        boolean injFound = false;
        StringBuilder injBuilder = new StringBuilder();
        injBuilder.append("WTEMP\r\n");
        String comment = "-- well injection temperature (C)\r\n";

        injBuilder.append(comment);

        for (JaldavoWell opmWell : jaldavoData.wells) {
            if (opmWell.wconInitiated && opmWell.constraintsMap.containsKey(date)) {
                WellConstraint wellConstraint = opmWell.constraintsMap.get(date);
                double maxRate = wellConstraint.maxRate;
                // Injection temperature is written only for wells injecting at this date;
                // producing and zero-rate wells are skipped.
                if (maxRate > 0) {
                    injFound = true;
                    injBuilder.append("'").append(opmWell.name).append("' "); // Quotes for safety
                    injBuilder.append(wellConstraint.injTemperature).append(" ");
                    injBuilder.append("/\r\n");
                }
            }
        }
        injBuilder.append("/\r\n\r\n");

        if (injFound) strBuff.append(injBuilder); // Add to other text only when needed
    }

    private void addOutputData() {
        strBuff.append("-- Bottom hole pressure\r\n");
        strBuff.append("WBHP\r\n");
        // WBHP lists each completed well by name, whereas the well keywords that follow use '*'
        // for all wells.
        for (JaldavoWell well : jaldavoData.wells) {
            if (well.compdatLines != null) {
                strBuff.append("'").append(well.name).append("'").append("\r\n"); // Quotes for safety
            }
        }
        strBuff.append("/\r\n\r\n");

        strBuff.append("-- Well water injection rate\r\n");
        strBuff.append("WWIR\r\n'*'\r\n/\r\n\r\n");

        strBuff.append("-- Well water production rate\r\n");
        strBuff.append("WWPR\r\n'*'\r\n/\r\n\r\n");

        strBuff.append("-- Well water production cumulative total\r\n");
        strBuff.append("WWPT\r\n'*'\r\n/\r\n\r\n");
        
        strBuff.append("-- Well water injection cumulative total\r\n");
        strBuff.append("WWIT\r\n'*'\r\n/\r\n\r\n");

        strBuff.append("-- Well production temperature\r\n");
        strBuff.append("WTPCHEA\r\n'*'\r\n/\r\n\r\n");

        strBuff.append("-- Well injection temperature\r\n");
        strBuff.append("WTICHEA\r\n'*'\r\n/\r\n\r\n");

        strBuff.append("-- Well energy production rate\r\n");

        strBuff.append("-- Field water injection cumulative total\r\n");
        strBuff.append("FWIT\r\n");

        strBuff.append("-- Field water production cumulative total\r\n");
        strBuff.append("FWPT\r\n");

        strBuff.append("/\r\n\r\n");
    }

    private void write3DProperty(String propertyName, boolean saveAsInt) {

        // Looks up the grid voxet named propertyName.
        Voxet v = jaldavoData.eclipseGrid.getPropertyVoxet(propertyName);
        appendStringBuffer();

        // strBuff is replaced by the buffer VoxetWriter builds for the voxet. The
        // appendStringBuffer call just before runs with the earlier buffer still in strBuff, and
        // the one after runs with the property text, so moving this reassignment would change
        // which text each call sees.
        strBuff = VoxetWriter.StringBufferEclProperty(v, saveAsInt, true, true);

        appendStringBuffer();
        strBuff.append("\r\n");

    }
}
