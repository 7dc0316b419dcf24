/*
 * Runs a doublet calculation for one scenario. readPropertyValues finds the scenario directory
 * from the output-directory and scenario-name properties, sets up the output locations, and
 * deserializes the JaldavoData input. calculate builds an AquiferProject, runs its 3D computation,
 * restores the global property list and type settings, and can then show the result through
 * ViewModel. A sequential path keeps one AquiferProject in seqAquiferProject: initializeSequential
 * runs first, then setFlowsTempsNextSeqTimeStep and calcNextSeqTimeStep repeat. Every seq method
 * needs initializeSequential to have run, or seqAquiferProject is still null and the call throws
 * NullPointerException.
 */
package jaldavo.calc;

import quamevan.AquiferProject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pcg.SymBandMatrix;

import jaldavo.gui.JaldavoFilesUtil;
import jaldavo.gui.JaldavoProperties;

import tno.geoenergy.data.eclbin.EclBinKeywordContainer;
import tno.geoenergy.data.eclipsegrid.EclipseGrid;
import tno.geoenergy.data.jaldavo.JaldavoData;
import tno.geoenergy.gui.Calculation;
import tno.geoenergy.gui.ProgressTracker;
import tno.geoenergy.properties.Property;
import tno.geoenergy.properties.PropertyFactory;

public class DoubletCalc implements Calculation {

	private static final Logger logger = LoggerFactory.getLogger(DoubletCalc.class);

	private final ProgressTracker progressTracker;

	private JaldavoData jaldavoData;
	private File grdeclFile;
	private File voxetOutputDir;
	private File staticModelEgridFile;
	private File egridFile;
	private boolean show3DModelInResInsight;
	private boolean showWellsInResInsight;

	private AquiferProject seqAquiferProject;

	public DoubletCalc(ProgressTracker progressTracker) {
		this(progressTracker, false);
	}

	public DoubletCalc(ProgressTracker progressTracker, boolean dynamicProps) {
		// useDynamicProps is static, so the most recently constructed DoubletCalc sets it for
		// every AquiferProject.
		AquiferProject.useDynamicProps = dynamicProps;

		this.progressTracker = progressTracker;
	}

	@Override
	public void readPropertyValues() throws Exception {
		// Get property values
		final File projectOutputDir = new File(PropertyFactory.getProperty(JaldavoProperties.IOUTPUTDIR).getInput().toString());
		final String scenName = PropertyFactory.getProperty(JaldavoProperties.IOUTPUTSCENNAME).getInput().toString();
		final File scenDir = new File(projectOutputDir, scenName + ".jaldavo");

		// Get input / output file locations
		grdeclFile = JaldavoFilesUtil.getDoubletCalcGrdeclFile(scenDir, scenName);

		final File doubletCalcDir = JaldavoFilesUtil.getDoubletCalcDir(scenDir, scenName);
		if (!doubletCalcDir.exists()) {
			doubletCalcDir.mkdirs();
		}

		voxetOutputDir = new File(doubletCalcDir, "voxet");
		voxetOutputDir.mkdirs();

		staticModelEgridFile = JaldavoFilesUtil.getStaticEgridFile(scenDir, scenName);
		// Null tells calculate3D that there is no static model grid; an existing file is passed on
		// as is.
		if (!staticModelEgridFile.exists()) {
			staticModelEgridFile = null;
		}

		egridFile = JaldavoFilesUtil.getDoubletCalcEgridFile(scenDir, scenName);

		// These flags come from the property's default value, not its input, and only an exact 1.0
		// turns a view on.
		show3DModelInResInsight = PropertyFactory.getProperty(JaldavoProperties.IOUTPUTRESIN3DMODEL).getDefaultValue() == 1.0;
		showWellsInResInsight = PropertyFactory.getProperty(JaldavoProperties.IOUTPUTRESINWELLS).getDefaultValue() == 1.0;

		// Read serialized input file
		try (final FileInputStream fileInputStream = new FileInputStream(JaldavoFilesUtil.getDoubletCalcInputFile(scenDir, scenName));
				final ObjectInputStream objectInputStream = new ObjectInputStream(fileInputStream)) {

			// A file holding another type fails here with ClassCastException, which the catch
			// below does not handle.
			jaldavoData = (JaldavoData) objectInputStream.readObject();

		} catch (final ClassNotFoundException | IOException e) {
			// The error is logged and rethrown, so the caller still sees the failed read.
			logger.error("Ex", e);
			throw e;
		}
	}

	@Override
	public void calculate() throws Exception {
		// the aquifer model registers properties of its own; the project's are put back after the
		// run, for the runs and views that follow in the window
		final List<Property> projectProperties = new ArrayList<>(PropertyFactory.getALLPROPERTIES());
		final int nrOfWells = PropertyFactory.getITYPEVECTOR(), geomType = PropertyFactory.getITYPEGEOM();
		try {
			final AquiferProject aquiferProject = getAquiferProject(null);

			PropertyFactory.printAllProperties();
			aquiferProject.calculate3D(voxetOutputDir, progressTracker, staticModelEgridFile, egridFile, false);
		} finally {
			// This runs in finally, so a failed run also restores the state. Clearing first
			// removes the properties the aquifer model registered, so they are not left next to
			// the restored project properties.
			PropertyFactory.clearAllProperties();
			PropertyFactory.getALLPROPERTIES().addAll(projectProperties);
			PropertyFactory.setITYPEVECTOR(nrOfWells);
			PropertyFactory.setITYPEGEOM(geomType);
		}

		if (show3DModelInResInsight || showWellsInResInsight) {
			final ViewModel viewModel = new ViewModel(progressTracker);
			viewModel.setInput(egridFile, show3DModelInResInsight, showWellsInResInsight);
			viewModel.calculate();
		}

		logger.debug(" === DoubletCalc.java finished ===");

		// A null tracker skips the report of written files.
		if (progressTracker != null) {
			progressTracker.addLogText("\nThe following output has been created:\n" + filesWrittenListString());
			progressTracker.setLogFinished();
		}
	}

	private AquiferProject getAquiferProject(JaldavoData jaldavoData) throws Exception {
		// Files are read only when no data is passed and no grdeclFile is set yet. Otherwise the
		// argument is stored in this.jaldavoData, and initiateAquiferProperties receives that
		// stored value.
		if (jaldavoData == null && grdeclFile == null) {
			readPropertyValues();

		} else {
			this.jaldavoData = jaldavoData;
		}

		// These are static switches, so they stay set for later grid loads and matrix solves in
		// the same JVM.
		EclipseGrid.directLoadGlobalCoords = true;
		SymBandMatrix.SINGLECORE = true;
		// Initialise aquifer properties
		final AquiferProject aquiferProject = new AquiferProject(3);
		aquiferProject.initiateAquiferProperties(this.jaldavoData, grdeclFile, progressTracker);

		return aquiferProject;
	}

	public void initializeSequential(JaldavoData jaldavoData) throws Exception {
		seqAquiferProject = getAquiferProject(jaldavoData);
		// The sequential steps pass no output directory, tracker or grid files, and true selects
		// the sequential mode of calculate3D.
		seqAquiferProject.calculate3D(null, null, null, null, true);
	}

	public void setFlowsTempsNextSeqTimeStep(double[] flows, double[] temps, int nrOfHours) {
		seqAquiferProject.setFlowTempNextSeqTimeStep(flows, temps, nrOfHours);
	}

	public void calcNextSeqTimeStep() throws Exception {
		seqAquiferProject.calculate3D(null, null, null, null, true);
	}

	public double[] getTempsLastSeqTimeStep() {
		return seqAquiferProject.getTempsLastSeqTimeStep();
	}

	public double[] getPressuresLastSeqTimeStep() {
		return seqAquiferProject.getPressuresLastSeqTimeStep();
	}

	public void reverseTimeSteps(int nrOfTimeSteps) throws Exception {
		seqAquiferProject.reverseTimeSteps(nrOfTimeSteps);
	}

	public String filesWrittenListString() {
		String filesWrittenMessage = "";
		// egridFile must already be set by readPropertyValues, or getParentFile throws
		// NullPointerException. Each extension adds one path line.
		for (String ext : EclBinKeywordContainer.EGRID_EXTENSIONS) {
			// Every "EGRID" in the file name is replaced and the file name upper-cased, e.g.
			// "out/a.EGRID" with "INIT" gives "out/A.INIT".
			filesWrittenMessage += new File(egridFile.getParentFile(), egridFile.getName().replace("EGRID", ext).toUpperCase()).getPath() + "\n";
		}
		// The trailing empty line separates the file list from log text that follows.
		filesWrittenMessage += "\n";

		return filesWrittenMessage;
	}
}
