/*
 * Runs a reservoir doublet model one time step at a time, with the caller supplying the well rates
 * and temperatures for each step. The constructor sets up logging, loads the project XML and reads
 * the static model deck into a JaldavoData object. It then builds the static model on that object
 * and creates a DoubletCalc that works from it. Each step goes through calcTimeStep, which rejects
 * a non-zero net flow before passing rates and temperatures to the DoubletCalc; results are read
 * back through the getters, and reverseTimeSteps hands step rollback to the DoubletCalc. The
 * static test methods run scripted injection, rest and production schedules, then log timings and
 * per-step results.
 */
package jaldavo.calc;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import logging.Slf4jLogConfiguration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;

import tno.geoenergy.data.jaldavo.JaldavoData;
import tno.geoenergy.gui.ProgressTrackerConsole;
import tno.geoenergy.properties.PropertyFactory;

public class JaldavoSequential {
    private static final Logger logger = LoggerFactory.getLogger(JaldavoSequential.class);

    /**
     * Not final because each initializeDoubletCalc call replaces it; every step, getter and
     * reversal goes through whichever instance was created last.
     */
    private DoubletCalc doubletCalc;
    /**
     * Obtained once from the deck and never reassigned, but generateStaticModel changes it in
     * place and each DoubletCalc is initialized from it, so both share this one object.
     */
    private final JaldavoData jaldavoData;

    /**
     * Initializes Jaldavo sequential, reading properties and generating static model and initializes doublet calc.
     * For more options, see other constructor.
     */
    public JaldavoSequential(File xmlFilePath, Level logLevel) throws Exception {
        // Delegates with -1 as the in-memory step limit.
        this(xmlFilePath, logLevel, -1);
    }

    /**
     * Initializes Jaldavo sequential, reading properties and generating static model and initializes doublet calc.
     * @param nrOfTimeStepsInMemory is the max number of time steps for which all output is stored in memory, the rest is stored in filtered memory mapped files. -1 disables the memory mapped files.
     */
    public JaldavoSequential(File xmlFilePath, Level logLevel, int nrOfTimeStepsInMemory) throws Exception {
        // Init logging
        Slf4jLogConfiguration slf4JLogConfiguration = new Slf4jLogConfiguration();
        slf4JLogConfiguration.configure(logLevel, null, null);

        // Init properties
        PropertyFactory.setXMLSEPARATOR(";");
        // The new instance is discarded, so only what its constructor does matters; it runs after
        // the separator is set and before the deck reads its property values.
        new JaldavoProject(xmlFilePath);

        // Read properties
        ProgressTrackerConsole progressTracker = new ProgressTrackerConsole();
        GenStaticModelDeck genStaticModelDeck = new GenStaticModelDeck(progressTracker);
        try {
            genStaticModelDeck.readPropertyValues();
        }
        catch (Exception e) {
            // The full stack trace goes only to the log, and the tracker is flagged; the exception
            // thrown below carries just the message text.
            logger.error("Ex", e);
            progressTracker.setError(e.getMessage());
            throw new Exception("While reading the property values of the static model deck, recieved this error message:\n"
                    + e.getMessage());
        }
        // Assigned only after a successful read, because a failed read leaves the constructor by
        // throwing.
        jaldavoData = genStaticModelDeck.getJaldavoData();
        // Both settings go onto the shared data before the static model is built below.
        jaldavoData.useWicalcVerticalWells = true;
        jaldavoData.sequentialNrOfTimeStepsInMemory = nrOfTimeStepsInMemory;

        // Generate static model
        try {
            generateStaticModel();
            // The constructor always uses dynamic properties; callers who want otherwise must call
            // initializeDoubletCalc again.
            initializeDoubletCalc(true);
        }
        catch (Exception e) {
            logger.error("Ex", e);
            progressTracker.setError(e.getMessage());
            throw new Exception("While generating the static model and initializing doublet calc, recieved this error message:\n"
                    + e.getMessage());
        }
    }

    /**
     * Builds the model in place on jaldavoData, in this fixed order. The constructor already calls
     * it once. The test methods call it again, followed by initializeDoubletCalc.
     */
    public void generateStaticModel() throws Exception {
        // Each call changes jaldavoData in place, so running this again rebuilds the model on the
        // same object, and any existing DoubletCalc must then be initialized again.
        jaldavoData.calcXYZMdPerfs();
        jaldavoData.buildEclipseGrid();
        jaldavoData.calcInitPressures();
        jaldavoData.wiCalcAllWells();
    }

    /**
     * Replaces any earlier doublet calc with a new one initialized from the current jaldavoData.
     * Call it after generateStaticModel.
     */
    public void initializeDoubletCalc(boolean dynamicProps) throws Exception {
        // Each call creates its own console tracker, and the previous calculator with all its step
        // history is dropped.
        doubletCalc = new DoubletCalc(new ProgressTrackerConsole(), dynamicProps);
        doubletCalc.initializeSequential(jaldavoData);
    }

    /**
     * Gets net rates for one time step and calculates new flows and temperatures
     * @param flowrates (m3/h) in the order of: first reinj wells, then prod wells
     * @param temperatures (C) in the order of: first reinj wells, then prod wells. Set temperature to -1 if rate is zero
     */
    public double[] calcTimeStepAndGetTemps (double[] flowrates, double[] temperatures, int nrOfHours) throws Exception {
        // If the net-flow check throws, no step is computed and no temperatures are returned.
        calcTimeStep(flowrates, temperatures, nrOfHours);
        return doubletCalc.getTempsLastSeqTimeStep();
    }

    /**
     * Rejects any step whose rates do not sum to zero, so every injected volume must be
     * produced elsewhere in the same step.
     */
    public void calcTimeStep (double[] flowrates, double[] temperatures, int nrOfHours) throws Exception {
        // Decimal rates sum with rounding (120.7 + 180.6 - 301.3 gives -5.7e-14), so a net flow
        // up to 1e-9 of the summed rate sizes counts as zero. An empty array sums to 0 and passes.
        if (Math.abs(Arrays.stream(flowrates).sum()) > 1e-9 * Arrays.stream(flowrates).map(Math::abs).sum()) {
            // Example: rates {300, -300} sum to 0 and pass, while {200, -100} leave 100, above
            // 1e-9 × 300, and throw. The check runs before the DoubletCalc is touched, so a
            // rejected step changes no state.
            throw new Exception("Non-zero net flow");
        }
        // The rates and temperatures must be set before calcNextSeqTimeStep, which then computes
        // the step from them.
        doubletCalc.setFlowsTempsNextSeqTimeStep(flowrates, temperatures, nrOfHours);
        doubletCalc.calcNextSeqTimeStep();
    }

    /**
     * @return temperatures of all well perforations (only if enabled, else null) at end of last time step
     */
    public double[] getTempsLastTimeStep() {
        return doubletCalc.getTempsLastSeqTimeStep();
    }

    /**
     * @return pressures of all geo layers at end of last time step
     */
    public double[] getPressuresLastTimeStep() {
        return doubletCalc.getPressuresLastSeqTimeStep();
    }

    /**
     * Reverses x time steps with time step locations on disk (the identifiers), empty space is left at the end.
     * Only to be used when static well output was enabled (see outputEnableStaticWellOutput).
     */
    public void reverseTimeSteps (int nrOfTimeSteps) throws Exception {
        doubletCalc.reverseTimeSteps(nrOfTimeSteps);
    }

    /**
     * Returns the shared object itself, so changes made by the caller reach the model that later
     * rebuilds use.
     */
    public JaldavoData getJaldavoData() {
        return jaldavoData;
    }

    ///////////////////////////////////////////////
    // The following methods are used for testing
    ///////////////////////////////////////////////

    public static void testJaldavoDefault() throws Exception {
        String xmlFilePath = "C:\\Users\\exampleuser\\Documents\\PROJECTS\\ROSIM\\Sequential Test\\newProject.xml";
        int nrOfTimeSteps = 3;
        // 87600 hours is ten years of 8760 hours, so the three steps span thirty years.
        int nrOfHoursInTimeStep = 87600;
        // The two rates sum to zero, so calcTimeStep accepts them.
        double[] flowRates = new double[] {300, -300};
        double[] temps = new double[] {30, -1};

        long start = System.currentTimeMillis();
        // elapsed[0] holds the time to the end of construction, and elapsed[i] holds the
        // cumulative time at the end of step i.
        long[] elapsed = new long[nrOfTimeSteps+1];
        List<double[]> timeStepTemps = new ArrayList<>();
        List<double[]> timeStepPressures = new ArrayList<>();
        try {
            logger.debug("Initializing...");
            JaldavoSequential jaldavoSeq = new JaldavoSequential(new File(xmlFilePath), Level.ERROR, 5);
            elapsed[0] = System.currentTimeMillis() - start;
            // A placeholder at index 0, so that list index i holds the results of step i.
            timeStepTemps.add(new double[2]);
            timeStepPressures.add(new double[2]);

            // The constructor has already built the model, so this builds it again with a new
            // calculator; that time falls inside step 1's measurement, not elapsed[0].
            jaldavoSeq.generateStaticModel();
            jaldavoSeq.initializeDoubletCalc(true);
            logger.info("Running time step (of " + nrOfTimeSteps + "): ");
            for (int iStep=0; iStep<nrOfTimeSteps; iStep++) {
                logger.info(String.valueOf(iStep + 1));
                jaldavoSeq.calcTimeStep(flowRates, temps, nrOfHoursInTimeStep);
                timeStepTemps.add(jaldavoSeq.getTempsLastTimeStep());
                timeStepPressures.add(jaldavoSeq.getPressuresLastTimeStep());
                elapsed[iStep+1] = System.currentTimeMillis() - start;
            }
        }
        catch (Exception e) {
            logger.error("Ex", e);
            throw e;
        }

        logger.debug(String.format("\nTiming:\nend initialization + timestep 0: %.2f s\n", elapsed[0] / 1000.0));
        double timeStepAverage = 0;
        for (int iStep=1; iStep<=nrOfTimeSteps; iStep++) {
            // The time for one step is the difference of two cumulative stamps, for example 12.5 s
            // − 10.0 s = 2.5 s.
            double elapsedStep = elapsed[iStep] - elapsed[iStep-1];
            logger.debug(String.format("timestep %d: %.2f s (cummulative %.2f s)\n", iStep, elapsedStep / 1000.0, elapsed[iStep] / 1000.0));
            timeStepAverage +=  elapsedStep / 1000.0;
        }
        logger.debug(String.format("timestep average: %.2f s\n", timeStepAverage / nrOfTimeSteps));

        for (int iStep=1; iStep<=nrOfTimeSteps; iStep++) {
            logger.info("Time step " + iStep + " temperatures: " + Arrays.toString(timeStepTemps.get(iStep)) + ", pressures: " + Arrays.toString(timeStepPressures.get(iStep)));
        }
    }

    public static void testJaldavoSeq() throws Exception {
        String xmlFilePath = "C:\\Users\\exampleuser\\Documents\\PROJECTS\\ROSIM\\Sequential Test\\sequential.xml";
        // 104 weekly steps, because 168 hours is one week and 52 × 2 weeks covers two years.
        int nrOfTimeSteps = 52*2;
        int nrOfHoursInTimeStep = 168;
        double[] flowRatesInj = new double[] {200, -200};
        double[] tempsInj = new double[] {80, -1};
        double[] flowRatesProd = new double[] {-200, 200};
        double[] tempsProd = new double[] {-1, 30};
        double[] flowRatesRest = new double[] {0, 0};
        double[] tempsRest = new double[] {-1, -1};

        long start = System.currentTimeMillis();
        long[] elapsed = new long[nrOfTimeSteps+1];
        List<double[]> timeStepTemps = new ArrayList<>();
        try {
            logger.info("Initializing...");
            JaldavoSequential jaldavoSeq = new JaldavoSequential(new File(xmlFilePath), Level.ERROR, 5);
            elapsed[0] = System.currentTimeMillis() - start;
            timeStepTemps.add(new double[2]);

            jaldavoSeq.generateStaticModel();
            jaldavoSeq.initializeDoubletCalc(true);
            logger.info("Running time step (of " + nrOfTimeSteps + "): ");
            for (int iStep=0; iStep<nrOfTimeSteps; iStep++) {
                logger.info(String.valueOf(iStep + 1));
                // At step 11, four steps are rolled back, and at step 14, two more are. The result
                // list is still appended once per loop pass, so its index counts loop passes, not
                // model steps.
                if (iStep == 11) jaldavoSeq.reverseTimeSteps(4);
                if (iStep == 14) jaldavoSeq.reverseTimeSteps(2);

                // The cycle is 52 steps: remainders 0–12 inject, 13–25 rest, 26–38 produce and
                // 39–51 rest. For example, iStep 60 gives 60 % 52 = 8, which injects.
                if (iStep % (52) < 13) {
                    timeStepTemps.add(jaldavoSeq.calcTimeStepAndGetTemps(flowRatesInj, tempsInj, nrOfHoursInTimeStep));
                }
                else if (iStep % (52) < 26) {
                    timeStepTemps.add(jaldavoSeq.calcTimeStepAndGetTemps(flowRatesRest, tempsRest, nrOfHoursInTimeStep));
                }
                else if (iStep % (52) < 39) {
                    timeStepTemps.add(jaldavoSeq.calcTimeStepAndGetTemps(flowRatesProd, tempsProd, nrOfHoursInTimeStep));
                }
                else {
                    timeStepTemps.add(jaldavoSeq.calcTimeStepAndGetTemps(flowRatesRest, tempsRest, nrOfHoursInTimeStep));
                }
                elapsed[iStep+1] = System.currentTimeMillis() - start;
            }
        }
        catch (Exception e) {
            logger.error("Ex", e);
            throw e;
        }

        logger.debug(String.format("\nTiming:\nend initialization + timestep 0: %.2f s\n", elapsed[0] / 1000.0));
        double timeStepAverage = 0;
        for (int iStep=1; iStep<=nrOfTimeSteps; iStep++) {
            double elapsedStep = elapsed[iStep] - elapsed[iStep-1];
            logger.debug(String.format("timestep %d: %.2f s (cummulative %.2f s)\n", iStep, elapsedStep / 1000.0, elapsed[iStep] / 1000.0));
            timeStepAverage +=  elapsedStep / 1000.0;
        }
        logger.debug(String.format("timestep average: %.2f s\n", timeStepAverage / nrOfTimeSteps));

        for (int iStep=1; iStep<=nrOfTimeSteps; iStep++) {
            logger.info("Time step " + iStep + " temperatures: " + Arrays.toString(timeStepTemps.get(iStep)));
        }
    }

    public static void atesJaldavoSeq() throws Exception {
        String xmlFilePath = "C:\\Users\\exampleuser\\Documents\\PROJECTS\\ThermoGIS\\ThermoGIS-HTO\\Calculation\\ROSIMxml\\tg_simple.xml";
        int nrOfYears = 10;
        // 91 × 24 = 2184 hours per quarter.
        int nrOfHoursIn3Months = 91*24;
        double[] flowRatesInj = new double[] {200, -200};
        double[] tempsInj = new double[] {80, -1};
        double[] flowRatesProd = new double[] {-200, 200};
        double[] tempsProd = new double[] {-1, 30};
        double[] flowRatesRest = new double[] {0, 0};
        double[] tempsRest = new double[] {-1, -1};
        double cutoffTemp = 50;

        long start = System.currentTimeMillis();
        long[] elapsed = new long[4 * nrOfYears + 1];
        List<double[]> timeStepTemps = new ArrayList<>();
        try {
            logger.info("Initializing...");
            // The two-argument constructor is used here, so the in-memory step limit is -1.
            JaldavoSequential jaldavoSeq = new JaldavoSequential(new File(xmlFilePath), Level.ERROR);
            elapsed[0] = System.currentTimeMillis() - start;

            jaldavoSeq.generateStaticModel();
            jaldavoSeq.initializeDoubletCalc(true);
            logger.info("Running year (of " + nrOfYears + "): ");
            double[] startProdTemps, endProdTemps;
            // Index 0 is a placeholder, and each year then appends four entries: end of injection,
            // end of rest, end of production and end of the final rest.
            timeStepTemps.add(new double[2]);
            for (int iYear=0; iYear<nrOfYears; iYear++) {
                logger.info(iYear + 1 + ",");

                // Injection runs one day longer than the other quarters: 2184 + 24 = 2208 hours.
                timeStepTemps.add(jaldavoSeq.calcTimeStepAndGetTemps(flowRatesInj, tempsInj, nrOfHoursIn3Months + 24));
                // Temperatures at the end of the rest quarter serve as the start-of-production
                // values for the interpolation below.
                startProdTemps = jaldavoSeq.calcTimeStepAndGetTemps(flowRatesRest, tempsRest, nrOfHoursIn3Months);
                timeStepTemps.add(startProdTemps);

                endProdTemps = jaldavoSeq.calcTimeStepAndGetTemps(flowRatesProd, tempsProd, nrOfHoursIn3Months);
                logger.info("endProdTemp:" + endProdTemps[0]);
                // Only the first entry of the returned temperatures is compared with the cutoff.
                if (endProdTemps[0] < cutoffTemp) {
                    // The full production quarter is undone before it is rerun with fewer hours.
                    jaldavoSeq.reverseTimeSteps(1);
                    // Linear interpolation gives the share of the quarter before the cutoff is
                    // reached. For example, start 70 and end 30 give (70 − 50) / (70 − 30) = 0.5,
                    // so 1092 production hours followed by 1092 rest hours. If the start is
                    // already below 50, the fraction is negative and max clamps it to 0.
                    double prodFrac = Math.max(0, (startProdTemps[0] - cutoffTemp) / (startProdTemps[0] - endProdTemps[0]));
                    logger.info("prodFrac: " + prodFrac);
                    int newProdHours = (int) (nrOfHoursIn3Months * prodFrac);
                    endProdTemps = jaldavoSeq.calcTimeStepAndGetTemps(flowRatesProd, tempsProd, newProdHours);
                    // The remaining hours are spent at rest, so the two steps together still last
                    // 2184 hours.
                    jaldavoSeq.calcTimeStepAndGetTemps(flowRatesRest, tempsRest, nrOfHoursIn3Months - newProdHours);
                    logger.info("endProdTemp:" + endProdTemps[0]);
                }
                timeStepTemps.add(endProdTemps);

                timeStepTemps.add(jaldavoSeq.calcTimeStepAndGetTemps(flowRatesRest, tempsRest, nrOfHoursIn3Months));
                // Only indexes 0 to nrOfYears are written, each holding the cumulative time at the
                // end of that year.
                elapsed[iYear+1] = System.currentTimeMillis() - start;
            }
        }
        catch (Exception e) {
            logger.error("Ex", e);
            throw e;
        }

        logger.debug(String.format("\nTiming:\nend initialization + timestep 0: %.2f s\n", elapsed[0] / 1000.0));
        double yearAverage = 0;
        for (int iYear=1; iYear<=nrOfYears; iYear++) {
            double elapsedStep = elapsed[iYear] - elapsed[iYear-1];
            logger.debug(String.format("year %d: %.2f s (cummulative %.2f s)\n", iYear, elapsedStep / 1000.0, elapsed[iYear] / 1000.0));
            yearAverage +=  elapsedStep / 1000.0;
        }
        logger.debug(String.format("year average: %.2f s\n", yearAverage / nrOfYears));

        for (int iYear=0; iYear<nrOfYears; iYear++) {
            logger.info("Start inj of year " + (1+iYear) + " temperatures: " + Arrays.toString(timeStepTemps.get(iYear*4)));
            logger.info("End of inj of year " + (1+iYear) + " temperatures: " + Arrays.toString(timeStepTemps.get(iYear*4 + 1)));
            logger.info("Start of prod of year " + (1+iYear) + " temperatures: " + Arrays.toString(timeStepTemps.get(iYear*4 + 2)));
            logger.info("End of prod of year " + (1+iYear) + " temperatures: " + Arrays.toString(timeStepTemps.get(iYear*4 + 3)));
        }
    }

    /**
     * Only testJaldavoDefault runs from here.
     */
    public static void main(String[] args) throws Exception {
        Slf4jLogConfiguration slf4JLogConfiguration = new Slf4jLogConfiguration();
        slf4JLogConfiguration.configure(Level.ERROR, null, null);

        logger.info("JaldavoSequential");
        testJaldavoDefault();
        logger.info("JaldavoSequential finished");

    }
}
