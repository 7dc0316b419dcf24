/*
 * Builds a static reservoir model for one scenario from project properties and writes the files a
 * flow run needs. calculate is the entry point. It replaces the JaldavoData and calls
 * readPropertyValues to fill it with grid, layer, fault, time and well settings. It then has the
 * data compute well positions, the grid and initial pressures, and runs the private write steps in
 * a fixed order. Each step returns the paths it produced, and these are joined into one log
 * message. readPropertyValues also sets the scenario folder and output file fields that those
 * steps read, so it must run before them.
 */
package jaldavo.calc;

import static jaldavo.gui.JaldavoProperties.*;

import java.io.File;
import java.time.DateTimeException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import jaldavo.ROSIMAPP;
import jaldavo.gui.JaldavoFilesUtil;

import tno.geoenergy.data.eclipsegrid.EclipseGridWriter;
import tno.geoenergy.data.eclipsegrid.OpmDeckWriter;
import tno.geoenergy.data.jaldavo.ModelLayer;
import tno.geoenergy.data.jaldavo.JaldavoData;
import tno.geoenergy.data.jaldavo.JaldavoWell;
import tno.geoenergy.data.shapefile.ShapeFile;
import tno.geoenergy.exceptions.UndefinedParameterException;
import tno.geoenergy.gui.Calculation;
import tno.geoenergy.gui.ProgressTracker;
import tno.geoenergy.gui.ProgressTrackerConsole;
import tno.geoenergy.properties.Grid2DProperty;
import tno.geoenergy.properties.PropertyFactory;
import tno.geoenergy.properties.SpreadsheetProperty;
import tno.geoenergy.properties.WellProperty;
import tno.geoenergy.properties.WellSpreadsheetProperty;
import tno.geoenergy.properties.WellStringProperty;

/**
 * Calculation that reads project properties into a JaldavoData, builds the grid and well data, then
 * writes the GRDECL grids, OPM decks, DoubletCalc input and static EGRID model for one scenario.
 */
public class GenStaticModelDeck implements Calculation {
    private static final Logger logger = LoggerFactory.getLogger(GenStaticModelDeck.class);

    /**
     * Receives log text, warnings, errors and progress fractions. setLogWarning falls back to the
     * class logger when this is null, but every other logging call here uses it directly.
     */
    private final ProgressTracker progressTracker;
    private JaldavoData jaldavoData;
    /**
     * The scenario folder and the four output file fields below are set by readPropertyValues and
     * read by the write steps; they stay null until it has run.
     */
    private File scenDir;
    private File opmDeckFile;
    private File opmOnephaseDeckFile;
    private File grdeclOpmFile;
    private File grdeclDoubletCalcFile;
    private String scenName;
    /**
     * Set from a 0/1 project flag; when true, generateStaticModel opens the written EGRID through
     * ViewModel.
     */
    private boolean showInResInsight;
    /**
     * Caps warnings for flow constraint dates outside the start-end range. The count runs over all
     * wells of one read together, not per well.
     */
    public static final int MAX_FLOWCONSTRAINT_DATE_MESSAGES = 3;

    public GenStaticModelDeck(final ProgressTracker progressTracker) {
        this.progressTracker = progressTracker;
    }

    /**
     * Reads every setting the run needs from PropertyFactory into jaldavoData and the output
     * fields. Flags arrive as doubles and count as true only when exactly 1. Bad input is handled
     * two ways. A missing license or fault file, or an unknown open-section layer name, only logs
     * an error and reading goes on. A short trajectory, an unparsable number or date, or a run
     * with no flow constraint at all throws.
     */
    @Override
    public void readPropertyValues() throws Exception, UndefinedParameterException {
        // apply program properties to program settings fields
        File projectOutputDir = new File(PropertyFactory.getProperty(IOUTPUTDIR).getInput().toString());
        scenName = PropertyFactory.getProperty(IOUTPUTSCENNAME).getInput().toString();
        // The scenario folder is "<scenName>.jaldavo" inside the project output directory.
        scenDir = new File(projectOutputDir, scenName + ".jaldavo");

        // calculate() always sets a fresh JaldavoData before calling this, so the scenario folder is
        // only created on that path. A direct call on a new instance uses a console tracker and
        // creates no folder.
        if(jaldavoData == null) {
            jaldavoData = new JaldavoData(new ProgressTrackerConsole());
        } else {
        // create new scenario folder if it doesn't exists
            if (!scenDir.exists()) {
                JaldavoFilesUtil.createNewScenarioFolderStatic(scenDir, null);
            }
        }

        opmDeckFile = JaldavoFilesUtil.getOpmDeckFile(scenDir, scenName);
        opmOnephaseDeckFile = JaldavoFilesUtil.getOpmOnePhaseDeckFile(scenDir, scenName);
        grdeclOpmFile = JaldavoFilesUtil.getOpmGrdeclFile(scenDir, scenName);
        grdeclDoubletCalcFile = JaldavoFilesUtil.getDoubletCalcGrdeclFile(scenDir, scenName);

        // The custom file path is read even when the flag is off, but it is only used in the
        // custom branch below.
        File customGrdeclFile = new File(PropertyFactory.getProperty(ICUSTOMGRDECLFILE).getInput().toString());
        jaldavoData.useCustomGrdecl = PropertyFactory.getProperty(IUSECUSTOMGRDECL).getDefaultValue() == 1;
        String licenseFileString = (String) PropertyFactory.getProperty(ILICENSESHAPEFILE).getInput();
        // An empty entry or the word "none" means no license area. An existing file is stored and
        // its shapefile is initialised, which reports through the tracker. Any other path only
        // logs an error and leaves the field unset by this method.
        if (licenseFileString == null || licenseFileString.isEmpty() || licenseFileString.equals("none")) {
            jaldavoData.licenseShapeFile = null;
        } else if (new File(licenseFileString).exists()) {
            jaldavoData.licenseShapeFile = new File(licenseFileString);
            new ShapeFile(jaldavoData.licenseShapeFile.getPath()).initialize(progressTracker);
        } else {
            progressTracker.setLogError("License shape file could not be found:\n" + licenseFileString);
        }

        // With a custom GRDECL, the grid origin, cell sizes, layers and faults are not read here,
        // and calculate skips buildEclipseGrid for this case.
        if (jaldavoData.useCustomGrdecl) {
            jaldavoData.addCustomGrdeclFile(customGrdeclFile);
        } else {
            jaldavoData.originX = PropertyFactory.getProperty(IXMIN).getDefaultValue();
            jaldavoData.originY = PropertyFactory.getProperty(IYMIN).getDefaultValue();
            jaldavoData.dx = PropertyFactory.getProperty(IDX).getDefaultValue();
            jaldavoData.dy = PropertyFactory.getProperty(IDY).getDefaultValue();
            // Cell counts arrive as doubles and are truncated to int, so 50.9 becomes 50.
            jaldavoData.nx = (int) PropertyFactory.getProperty(INX).getDefaultValue();
            jaldavoData.ny = (int) PropertyFactory.getProperty(INY).getDefaultValue();

            jaldavoData.modelTopDepthProperty = (Grid2DProperty) PropertyFactory.getProperty(IMODEL3DTOPDEPTH);
            String model3DDirFilepath = PropertyFactory.getProperty(IMODEL3DDIR).getInput().toString();
            jaldavoData.model3DDir = new File(model3DDirFilepath);

            // Read model layers from input and add to JALDAVO data
            List<List<String>> modelLayersLists = ((SpreadsheetProperty) PropertyFactory.getProperty(IMODEL3DLAYERS)).getValues();
            // Each spreadsheet row describes one layer, added in row order; the open-section
            // lookups by name further down search these layers.
            for (List<String> modelLayerParamsList : modelLayersLists) {
                jaldavoData.addModelLayer(modelLayerParamsList);
            }

            // Read faults from input and add to JALDAVO data
            List<List<String>> faultsLists = ((SpreadsheetProperty) PropertyFactory.getProperty(IMODEL3DFAULTS)).getValues();
            for (List<String> faultParamsList : faultsLists) {
                // Column 1 is a file name resolved against the model 3D directory, and column 0 is
                // the fault name shown in the message. A missing file skips only that fault.
                File shapefile = new File(jaldavoData.model3DDir, faultParamsList.get(1));
                if (shapefile.exists()) {
                    jaldavoData.addFault(faultParamsList);
                } else {
                    progressTracker.setLogError("License shape file for fault '" + faultParamsList.get(0)
                            + "' could not be found: '" + faultParamsList.get(1) + "'");
                }
            }
        }
        jaldavoData.initRefDepth = PropertyFactory.getProperty(IINITREFDEPTH).getDefaultValue();
        jaldavoData.initRefPres = PropertyFactory.getProperty(IINITREFPRES).getDefaultValue();
        jaldavoData.waterViscTempDep = PropertyFactory.getProperty(IWATERVISCTEMPDEP).getDefaultValue() == 1;
        jaldavoData.waterDensTempDep = PropertyFactory.getProperty(IWATERDENSTEMPDEP).getDefaultValue() == 1;
        jaldavoData.noFlowBoundary = PropertyFactory.getProperty(INOFLOWBOUNDARY).getDefaultValue() == 1;

        // Option 1 sets tempTopBottomOption and option 2 sets includeWall. Any other value leaves
        // both false, and the two can never both be true.
        double tempTopBottomOption = PropertyFactory.getProperty(ITEMPTOPBOTTOMOPTION).getDefaultValue();
        jaldavoData.tempTopBottomOption = false;
        jaldavoData.includeWall = false;
        if (tempTopBottomOption == 1.0) {
            jaldavoData.tempTopBottomOption = true;
        } else if (tempTopBottomOption == 2) {
            jaldavoData.includeWall = true;
        }

        // Outside the beta build these settings get fixed values, and the stored property values
        // are not read.
        if(ROSIMAPP.isBetaVersion) {
            // BETA:
            jaldavoData.useWicalcVerticalWells = PropertyFactory.getProperty(IUSEWICALCVERTICALWELLS).getDefaultValue() == 1;
            jaldavoData.wellCellsInjTemp = PropertyFactory.getProperty(IWELLCELLSINJTEMP).getDefaultValue() == 1;
            jaldavoData.dcNrOfCalcIntervals = (int)(PropertyFactory.getProperty(IDCNROFCALCINTERVALS).getDefaultValue());
            jaldavoData.calcSubsidence = PropertyFactory.getProperty(ICALCSUBSIDENCE).getDefaultValue() == 1;
            jaldavoData.force9point = PropertyFactory.getProperty(IFORCE9POINT).getDefaultValue() == 1;
            jaldavoData.dcAdditionalOutput = PropertyFactory.getProperty(IDCADDITIONALOUTPUT).getDefaultValue() == 1;
        } else {
            jaldavoData.useWicalcVerticalWells = false;
            jaldavoData.wellCellsInjTemp = false;
            jaldavoData.dcNrOfCalcIntervals = 1;
            jaldavoData.calcSubsidence = false;
            jaldavoData.force9point = false;
            jaldavoData.dcAdditionalOutput = false;
        }
        // ENDBETA


        jaldavoData.startDate = LocalDate.ofEpochDay((long) PropertyFactory.getProperty(ISTARTDATE).getDefaultValue());
        // Both dates are stored as counts of days since the ISO epoch, truncated from double to
        // long. They must be set before the well loop, because each flow constraint date is
        // compared with them.
        jaldavoData.endDate = LocalDate.ofEpochDay((long) PropertyFactory.getProperty(IENDDATE).getDefaultValue());
        jaldavoData.reportStepTimeUnit = (int)(PropertyFactory.getProperty(IREPORTINGSTEPTIMEUNIT).getDefaultValue());
        jaldavoData.reportStepIncr = (int)(PropertyFactory.getProperty(IREPORTSTEPINCREMENT).getDefaultValue());

        // read spreadsheet properties
        WellStringProperty wellNameProp = (WellStringProperty) PropertyFactory.getProperty(IWELLNAME);
        WellStringProperty wellGroupProp = (WellStringProperty) PropertyFactory.getProperty(IWELLGROUP);
        WellProperty wellHeadXProp = (WellProperty) PropertyFactory.getProperty(IWELLHEADX);
        WellProperty wellHeadYProp = (WellProperty) PropertyFactory.getProperty(IWELLHEADY);
        WellProperty wellKellyBushingProp = (WellProperty) PropertyFactory.getProperty(IWELLKELLYBUSHING);
        WellProperty openSectionOptionProp = (WellProperty) PropertyFactory.getProperty(IOPENSECTIONOPTION);
        WellStringProperty wellTopOpenMDsProp = (WellStringProperty) PropertyFactory.getProperty(IWELLTOPOPENMDS);
        WellStringProperty wellBaseOpenMDsProp = (WellStringProperty) PropertyFactory.getProperty(IWELLBASEOPENMDS);
        WellStringProperty wellTopOpenDepthsProp = (WellStringProperty) PropertyFactory.getProperty(IWELLTOPOPENDEPTHS);
        WellStringProperty wellBaseOpenDepthsProp = (WellStringProperty) PropertyFactory.getProperty(IWELLBASEOPENDEPTHS);
        WellStringProperty wellOpenLayerNamesProp = (WellStringProperty) PropertyFactory.getProperty(IWELLOPENLAYERNAMES);
        WellStringProperty wellOpenLayerMarginsProp = (WellStringProperty) PropertyFactory.getProperty(IWELLOPENLAYERMARGINS);

        WellProperty wellDiameterProp = (WellProperty) PropertyFactory.getProperty(IWELLDIAMETER);
        WellProperty wellSkinProp = (WellProperty) PropertyFactory.getProperty(IWELLSKIN);
        WellProperty wellRefineTarget = (WellProperty) PropertyFactory.getProperty(IWELLREFINETARGET);
        WellProperty wellRefineRange = (WellProperty) PropertyFactory.getProperty(IWELLREFINERANGE);

        // Shared by every well in the loop, so the message cap applies to the whole read, not to
        // each well.
        int nrOfDatesBeforeOrAfter = 0;
        boolean maxFlowConstraintsWarningGiven = false;
        // Each well property holds one array entry per well, and the same index iWell picks this
        // well's value from every array. The well count comes from PropertyFactory, not from the
        // array lengths.
        for (int iWell=0; iWell<PropertyFactory.getITYPEVECTOR(); iWell++) {
            // The refinement range arrives as a double and is truncated to int; the other values
            // are passed as read.
            JaldavoWell well = jaldavoData.addWell(
                    wellNameProp.getValues()[iWell],
                    wellGroupProp.getValues()[iWell],
                    wellHeadXProp.getValues()[iWell],
                    wellHeadYProp.getValues()[iWell],
                    wellKellyBushingProp.getValues()[iWell],
                    wellDiameterProp.getValues()[iWell],
                    wellSkinProp.getValues()[iWell],
                    wellRefineTarget.getValues()[iWell],
                    (int)wellRefineRange.getValues()[iWell]
            );

            // These lists stay empty unless the open-section option is 2. In that case they
            // receive the top and base depth grids of the named layers, in the order the names are
            // listed.
            List<Grid2DProperty> topOpenSectionGrids = new ArrayList<>();
            List<Grid2DProperty> baseOpenSectionGrids = new ArrayList<>();
            if((int)openSectionOptionProp.getValues()[iWell] == 2) {
                // Single spaces next to commas are dropped before splitting. "A , B,C" becomes "A,
                // B,C", then "A,B,C", giving A, B and C. Any other spaces stay part of the names
                // passed to the layer lookup.
                List<String> layerNames = Arrays.stream(
                        wellOpenLayerNamesProp.getValues()[iWell]
                                .replace(" ,", ",")
                                .replace(", ", ",")
                                .split(",")
                ).collect(Collectors.toList());
                for(String layerName : layerNames) {
                    ModelLayer modelLayer = jaldavoData.getModelLayerByName(layerName);
                    if(modelLayer != null) {
                        topOpenSectionGrids.add(modelLayer.topDepthProp);
                        baseOpenSectionGrids.add(modelLayer.baseDepthProp);
                    } else {
                        progressTracker.setLogError("Well open section selection for well '"+ well.name +"': cannot find model layer with name '"+layerName+"'.");
                    }
                }
            }

            // Every open-section input is passed whatever the option is, together with the grid
            // lists built above; only the option value tells setOpenSections which inputs apply.
            well.setOpenSections(
                (int)openSectionOptionProp.getValues()[iWell],
                wellTopOpenMDsProp.getValues()[iWell],
                wellBaseOpenMDsProp.getValues()[iWell],
                wellTopOpenDepthsProp.getValues()[iWell],
                wellBaseOpenDepthsProp.getValues()[iWell],
                topOpenSectionGrids,
                baseOpenSectionGrids,
                wellOpenLayerMarginsProp.getValues()[iWell]
            );

            Vector<List<List<String>>> deviationData =
                    ((WellSpreadsheetProperty) PropertyFactory.getProperty(IWELLDEVIATION)).getValues();
            // At least two trajectory rows are required. Fewer aborts the whole read with an
            // exception naming the well.
            if(deviationData.get(iWell).size() < 2) {
                throw new UndefinedParameterException("Problem reading well trajectory for well: '" + well.name
                    + "', specify at least two deviation points");
            }
            // The first row is added as read. Each later row keeps column 0 but gives columns 1
            // and 2 as differences from the previous row. For example, rows (100, 10, 20) and
            // (200, 15, 35) are added as (100, 10, 20) and (200, 5, 15).
            List prevPointData = null;
            for (List deviationPoint : deviationData.get(iWell)) {
                try {
                    if (prevPointData==null) {
                        well.addDeviationPoint(Double.parseDouble((String) deviationPoint.get(0)),
                                Double.parseDouble((String) deviationPoint.get(1)),
                                Double.parseDouble((String) deviationPoint.get(2)));
                    } else {
                        well.addDeviationPoint(Double.parseDouble((String) deviationPoint.get(0)),
                                Double.parseDouble((String) deviationPoint.get(1))-Double.parseDouble((String) prevPointData.get(1)),
                                Double.parseDouble((String) deviationPoint.get(2))-Double.parseDouble((String) prevPointData.get(2)));
                    }
                    prevPointData = deviationPoint;
                } catch (NumberFormatException e) {
                    // A non-numeric entry in any of the first three columns aborts the read with a
                    // message quoting the well and the offending row.
                    throw new NumberFormatException("Problem reading well trajectory for well: '" + well.name
                            + "', deviation point: '" + deviationPoint.get(0) + ", " + deviationPoint.get(1) + ", " + deviationPoint.get(2) + "'");
                }
            }

            Vector<List<List<String>>> flowConstraintsData =
                ((WellSpreadsheetProperty) PropertyFactory.getProperty(IWELLFLOWPROFILE)).getValues();
            // Each row holds year, month and day in columns 0 to 2 and three values in columns 3
            // to 5. Rows dated before the start date or after the end date are skipped. Only rows
            // inside the range, both ends included, are added to the well.
            for (List flowConstraintChange : flowConstraintsData.get(iWell)) {
                try {
                    LocalDate date = LocalDate.of(Integer.parseInt((String) flowConstraintChange.get(0)),
                            Integer.parseInt((String) flowConstraintChange.get(1)),
                            Integer.parseInt((String) flowConstraintChange.get(2)));
                    if (date.isBefore(jaldavoData.startDate)) {
                        if(++nrOfDatesBeforeOrAfter <= MAX_FLOWCONSTRAINT_DATE_MESSAGES) {
                            setLogWarning("flow constraint date '" + date.toString() + "' is before start date and will be ignored");
                        }
                    } else if (date.isAfter(jaldavoData.endDate)) {
                        if(++nrOfDatesBeforeOrAfter <= MAX_FLOWCONSTRAINT_DATE_MESSAGES) {
                            setLogWarning("flow constraint date '" + date.toString() + "' is after end date and will be ignored");
                        }
                    } else {
                        well.addFlowConstraintChange(date, Double.parseDouble((String) flowConstraintChange.get(3)),
                                Double.parseDouble((String) flowConstraintChange.get(4)),
                                Double.parseDouble((String) flowConstraintChange.get(5)));
                    }
                    // This check runs after every row. With three ignored dates, the third warning
                    // is followed at once by the suppression notice. The flag keeps the notice
                    // from repeating while later in-range rows leave the counter at 3. From the
                    // fourth ignored date on, the counter exceeds 3 and nothing more is logged.
                    if(nrOfDatesBeforeOrAfter == MAX_FLOWCONSTRAINT_DATE_MESSAGES && !maxFlowConstraintsWarningGiven) {
                        setLogWarning("Maximum number of flow constraint date warning messages reached.\nFurther messages will be suppressed.");
                        maxFlowConstraintsWarningGiven = true;
                    }
                } catch (DateTimeException e) {
                    // An impossible date, such as month 13 or day 31 in a 30-day month, is
                    // rethrown as a NumberFormatException naming the well and the date. A
                    // non-integer field fails in parseInt and propagates without this message.
                    throw new NumberFormatException("Invalid date for well '" + well.name + "': '"
                            + flowConstraintChange.get(0) + "-" + flowConstraintChange.get(1) + "-" + flowConstraintChange.get(2) + "'");
                }
            }
        }

        jaldavoData.checkWellNameDuplicates();
        // Checked only after all wells, so a constraint on any well is enough. If every row was
        // out of range or none was given, the run stops here.
        if(jaldavoData.getConstraintDates().isEmpty()) {
            throw new UndefinedParameterException("No flow constraints found");
        }

        showInResInsight = PropertyFactory.getProperty(IINPUTDECKRESIN).getDefaultValue() == 1.0;
    }

    /**
     * Sends the warning to the tracker when there is one, otherwise to the class logger, so
     * warnings raised while reading do not depend on a tracker.
     */
    private void setLogWarning(String warningMessage) {
        if(progressTracker==null) {
            logger.warn(warningMessage);
        } else {
            progressTracker.addLogWarning(warningMessage);
        }
    }

    private void addLogText(String text) {
        progressTracker.addLogText(text);
    }

    /**
     * Runs the whole generation, and the order matters because each step uses results of the
     * previous ones. Properties are read first. Perforation positions, the grid and initial
     * pressures must then exist before the GRDECL files are written. Well indices are computed
     * before the OPM decks and DoubletCalc input are written from the same data.
     */
    @Override
    public void calculate() throws Exception {
        // Progress rises in fixed fractions from 0.01 to 0.8 before setFinished; the fractions
        // mark the steps, not measured work.
        progressTracker.setProgress1(0.01);
        progressTracker.addLogText("Initializing static model\n\n");

        // A new JaldavoData per run discards data from any previous run and makes readPropertyValues
        // take the branch that creates the scenario folder.
        jaldavoData = new JaldavoData(progressTracker);

        readPropertyValues();
        progressTracker.setProgress1(0.1);

        // Perforation coordinates are computed before the grid is built, on the same data.
        jaldavoData.calcXYZMdPerfs();

        // When a custom GRDECL file was added during reading, the grid is not built here.
        if(!jaldavoData.useCustomGrdecl) {
            jaldavoData.buildEclipseGrid();
        }

        jaldavoData.calcInitPressures();

        progressTracker.setProgress1(0.2);
        // Each step returns the paths it produced, one per line, and these are appended to a
        // single summary that is logged at the end.
        String outputString = "\nThe following output has been created:\n" + generateGRDECLFiles();

        progressTracker.setProgress1(0.3);
        outputString = outputString + calcWellIndices();

        progressTracker.setProgress1(0.4);
        outputString = outputString + generateFlowInputFiles();

        progressTracker.setProgress1(0.6);
        outputString = outputString + generateStaticModel();

        progressTracker.setProgress1(0.8);
        // The settings file the run saves next to the decks; it is only listed here, not written.
        outputString = outputString + JaldavoFilesUtil.getLastRunSettingsFile(scenDir, scenName).getAbsolutePath()+"\n";

        progressTracker.addLogText(outputString+"\n");
        logger.info("===== GenStaticModelDeck.java finished =====\n");
        TimeUnit.MILLISECONDS.sleep(10);
        progressTracker.setFinished();
    }

    private String generateGRDECLFiles() throws Exception {
        addLogText("Creating 3D GRDECL grid\n");
        // Writes the same eclipseGrid twice, to the OPM and the DoubletCalc GRDECL files. The
        // writing happens in the constructor, and the two calls differ only in the third argument:
        // 1 for the OPM file, 0 for the other.
        new EclipseGridWriter(grdeclOpmFile.getAbsolutePath(), jaldavoData.eclipseGrid, 1, null);
        new EclipseGridWriter(grdeclDoubletCalcFile.getAbsolutePath(), jaldavoData.eclipseGrid, 0, null);
        return grdeclOpmFile.getAbsolutePath()+"\n"+grdeclDoubletCalcFile.getAbsolutePath()+"\n";
    }

    private String calcWellIndices() throws Exception {
        addLogText("Calculating well indices\n");
        // Computes well indices for all wells on jaldavoData. generateFlowInputFiles runs after it
        // and writes its files from the same data.
        jaldavoData.wiCalcAllWells();
        return opmDeckFile.getAbsolutePath()+"\n"+opmOnephaseDeckFile.getAbsolutePath()+"\n";
    }

    private String generateFlowInputFiles() throws Exception {
        addLogText("Creating flow input files\n");
        // Both decks refer to the OPM GRDECL by file name only, not by full path, and are written
        // from the same data. They differ only in the second writeFile argument: 1 for the main
        // deck, 0 for the one-phase deck.
        new OpmDeckWriter(opmDeckFile.getAbsolutePath(), grdeclOpmFile.getName(), jaldavoData, "JALDAVO").writeFile(0, 1);
        new OpmDeckWriter(opmOnephaseDeckFile.getAbsolutePath(), grdeclOpmFile.getName(), jaldavoData, "JALDAVO").writeFile(0, 0);

        // The DoubletCalc input goes into the same folder as the OPM deck.
        File doubletCalcInputFile = JaldavoFilesUtil.getDoubletCalcInputFile(opmDeckFile.getParentFile(), scenName);
        jaldavoData.writeDoubletCalcInputFile(doubletCalcInputFile);

        return opmDeckFile.getAbsolutePath()+"\n"+opmOnephaseDeckFile.getAbsolutePath()+"\n"+doubletCalcInputFile.getPath()+"\n";
    }

    private String generateStaticModel() throws Exception {
        addLogText("Creating Static Model EGRID files \n");
        File staticModelDir = JaldavoFilesUtil.getStaticModelDir(scenDir, scenName);
        // The result of mkdir is not checked, so an existing folder is simply reused.
        staticModelDir.mkdir();
        File staticModelEgrdFile = JaldavoFilesUtil.getStaticEgridFile(scenDir, scenName);
        jaldavoData.writeEgrid(staticModelEgrdFile);

        // Opening the result in the viewer is optional and runs a nested ViewModel calculation on
        // the same tracker after the EGRID is written.
        if (showInResInsight) {
            ViewModel viewModel = new ViewModel(progressTracker);
            viewModel.setInput(staticModelEgrdFile, true, false);
            viewModel.calculate();
        }
        return staticModelDir.toPath()+" (directory)\n";
    }

    /**
     * Returns the data filled by the last run or read, or null if neither has happened on this
     * instance.
     */
    public JaldavoData getJaldavoData() {
        return jaldavoData;
    }
}
