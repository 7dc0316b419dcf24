/*
 * Builds the main window and drives the project and calculation workflow. The constructor sets up
 * the menus and input panes and keeps them disabled until newProject or loadProject supplies a
 * JaldavoProject. buildTabs remakes all panes whenever the properties are replaced. Each run or
 * view action first copies the GUI into the properties and checks that the named scenario folder
 * exists. It then hands a CalcBody to runTask, which runs it on a daemon thread under a
 * ProgressWindow and allows one calculation at a time.
 */
package jaldavo.gui;

import java.awt.Frame;
import java.io.File;
import java.io.IOException;
import java.util.Optional;

import javax.swing.SwingUtilities;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.scene.Cursor;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.image.Image;
import javafx.scene.input.KeyCombination;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import logging.LogConfiguration;
import logging.Logger;

import jaldavo.calc.DoubletCalc;
import jaldavo.calc.GenStaticModelDeck;
import jaldavo.calc.JaldavoProject;
import jaldavo.calc.OpmFlow;
import jaldavo.calc.PostProcSubsidenceCalc;
import jaldavo.calc.PostProcUniStressCalc;
import jaldavo.calc.ViewDoubletCalcResults;
import jaldavo.calc.ViewModel;
import jaldavo.calc.ViewOpmResults;
import jaldavo.calc.ViewPostProcResults;
import jaldavo.calc.ViewStaticModel;

import tno.geoenergy.ApplicationInfo;
import tno.geoenergy.gui.MainDialogFX;
import tno.geoenergy.gui.MainProgramFX;
import tno.geoenergy.gui.MainProjectFX;
import tno.geoenergy.gui.ProgressTrackerFX;
import tno.geoenergy.gui.ProgressWindow;
import tno.geoenergy.gui.gridview.RawGridView;
import tno.geoenergy.properties.Property;
import tno.geoenergy.properties.PropertyFactory;
import tno.geoenergy.properties.StringProperty;

/**
 * The main window of JALDAVO: the general settings, the input tabs, and menus to make, load and
 * save a project, to run the calculations (each as a task with a progress window) and to view
 * their results.
 */
public class JaldavoDialog extends MainDialogFX {

	public static final String[] opmRunEnvironmentOptionsTexts = { "docker", "wsl" };
	/**
	 * Indexed by the flow simulator option value. 0 runs DoubletCalc, and 1 and 2 run OpmFlow.
	 * Option 2 is also the custom-deck case that setAlternativeFlowModeling and viewOpmResults
	 * check.
	 */
	public static final String[] FLOW_SIMULATOR_OPTIONS_TEXTS = { "doubletcalc", "opm flow",
			"opm flow (custom input deck)" };
	public static final String[] OPEN_SECTION_OPTIONS_TEXTS = { "MD's", "depths", "layer names" };
	/**
	 * Indexed by the post processing mode. 1 is uniaxial stress, and any other value runs
	 * subsidence.
	 */
	public static final String[] postProcModesTexts = { "subsidence", "uniaxial stress" };
	public static final String STYLESHEET_PATH = "/jaldavo/gui/jaldavo.css";

	/** The number of wells of a new project (the default values of JaldavoProperties). */
	private static final int NEW_PROJECT_WELLS = 2;

	private final Logger logger;
	private final LogConfiguration logConfiguration;
	private final ApplicationInfo applicationInfo;

	/**
	 * Null until a project is made or loaded. A failed load keeps whatever project was there
	 * before.
	 */
	private JaldavoProject project;
	/**
	 * The most recently started calculation. runTask refuses to start a new one while this one
	 * runs.
	 */
	private Task<Object> calcTask;
	/**
	 * Both fields are null when the scenario folder does not exist, which is how scenarioChosen
	 * detects a missing scenario.
	 */
	private File scenarioDir;
	private String scenarioName;

	private final MenuBar menuBar = new MenuBar();
	private final VBox top = new VBox();
	private InputPaneGeneral general;
	private final TabPane tabPane = new TabPane();
	private Tab staticModelTab, wellsTab;
	private MenuItem saveItem, staticModelItem;
	private Menu runMenu, viewMenu;

	/** A body of a calculation task. */
	private interface CalcBody {
		/**
		 * Unlike Runnable, it gets the progress tracker and may throw checked exceptions, which
		 * runTask logs and rethrows.
		 */
		void run(ProgressTrackerFX tracker) throws Exception;
	}

	public JaldavoDialog(Logger logger, LogConfiguration logConfiguration, Stage stage, MainProgramFX mainprogram,
			ApplicationInfo applicationInfo) {
		super(stage, mainprogram);
		this.logger = logger;
		this.logConfiguration = logConfiguration;
		this.applicationInfo = applicationInfo;
		logger.info("----------  Starting " + applicationInfo.getProductName() + "  ----------");

		stage.getIcons().add(new Image(JaldavoDialog.class.getResource(applicationInfo.getIconPngPath()).toExternalForm()));
		// The menu bar must exist before buildTabs, which puts it into the top box and may disable
		// staticModelItem. setProjectOpen must follow buildTabs, because it reads the general pane
		// at index 1 of that box.
		setupMenuBar();
		tabPane.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
		buildTabs();
		// Everything except the File, Tools and Help menus stays disabled until a project exists.
		setProjectOpen(false);

		BorderPane root = new BorderPane();
		root.setTop(top);
		root.setCenter(tabPane);
		Scene scene = new Scene(root);
		scene.getStylesheets().add(JaldavoDialog.class.getResource(STYLESHEET_PATH).toExternalForm());
		stage.setScene(scene);
	}

	private void setupMenuBar() {
		MenuItem newItem = new MenuItem("New project...");
		newItem.setAccelerator(KeyCombination.keyCombination("Shortcut+N"));
		newItem.setOnAction(e -> newProject());
		MenuItem loadItem = new MenuItem("Load project...");
		loadItem.setAccelerator(KeyCombination.keyCombination("Shortcut+O"));
		loadItem.setOnAction(e -> loadProject());
		saveItem = new MenuItem("Save project...");
		saveItem.setAccelerator(KeyCombination.keyCombination("Shortcut+S"));
		saveItem.setOnAction(e -> saveProject());
		MenuItem exitItem = new MenuItem("Exit");
		exitItem.setOnAction(e -> mainStage.close());
		Menu fileMenu = new Menu("_File", null, newItem, loadItem, saveItem, new SeparatorMenuItem(), exitItem);

		staticModelItem = new MenuItem("Static model and flow input deck");
		staticModelItem.setOnAction(e -> runStaticModel());
		MenuItem flowItem = new MenuItem("Flow model");
		flowItem.setOnAction(e -> runFlowModel());
		MenuItem postProcItem = new MenuItem("Post processing");
		postProcItem.setOnAction(e -> runPostProcessing());
		runMenu = new Menu("_Run", null, staticModelItem, flowItem, postProcItem);

		MenuItem viewStaticItem = new MenuItem("Static model");
		// This view goes through runView, so it also needs an existing scenario folder.
		viewStaticItem.setOnAction(e -> runView("View static model", t -> new ViewStaticModel(t).calculate()));
		MenuItem viewDoubletCalcItem = new MenuItem("DoubletCalc results");
		viewDoubletCalcItem.setOnAction(
				e -> runView("View DoubletCalc results", t -> new ViewDoubletCalcResults(t).calculate()));
		MenuItem viewOpmItem = new MenuItem("OPM Flow results");
		viewOpmItem.setOnAction(e -> viewOpmResults());
		MenuItem viewPostProcItem = new MenuItem("Post processing results");
		viewPostProcItem.setOnAction(e -> viewPostProcResults());
		viewMenu = new Menu("_View", null, viewStaticItem, viewDoubletCalcItem, viewOpmItem, viewPostProcItem);

		MenuItem gridItem = new MenuItem("Grid...");
		gridItem.setOnAction(e -> chooseRawGridView());
		MenuItem aboutItem = new MenuItem("About");
		aboutItem.setOnAction(e -> new JaldavoAboutDialog(mainStage, applicationInfo));
		Menu helpMenu = new Menu("_Help", null, aboutItem);
		menuBar.getMenus().addAll(fileMenu, runMenu, viewMenu, new Menu("_Tools", null, gridItem), helpMenu);
	}

	/**
	 * Builds the general pane and the tabs anew on the current properties (a new or loaded project
	 * makes new properties) and shows their values.
	 */
	private void buildTabs() {
		clearGuiProperties();
		general = new InputPaneGeneral("unchanged");
		// Index 0 of the top box is the menu bar and index 1 is the general pane; setProjectOpen
		// relies on that order.
		top.getChildren().setAll(menuBar, general.getPane());
		tabPane.getTabs().clear();
		// The wells tab and the static model tab are kept in fields so that
		// setAlternativeFlowModeling can switch them.
		wellsTab = new InputTabWells(tabPane, "Wells", "unchanged").getTab();
		new InputTabFlowModelling(tabPane, "Flow modelling", "unchanged");
		new InputTabOtherSettings(tabPane, "Other settings", "unchanged");
		new InputTabPostProcessing(tabPane, "Post processing", "unchanged");
		staticModelTab = new InputTab3DStaticModel(tabPane, "3D static model", "unchanged").getTab();
		tabPane.getSelectionModel().select(0);
		// Shows the values of the current properties in the fresh panes.
		updateGUIFromProject();
		setAlternativeFlowModeling(
				PropertyFactory.getProperty(JaldavoProperties.IFLOWSIMULATOROPTION).getDefaultValue() == 2.0);
	}

	private void setProjectOpen(boolean open) {
		top.getChildren().get(1).setDisable(!open);
		tabPane.setDisable(!open);
		saveItem.setDisable(!open);
		runMenu.setDisable(!open);
		viewMenu.setDisable(!open);
	}

	private void setTitle(String projectName) {
		mainStage.setTitle(applicationInfo.getProductName() + " | " + projectName);
	}

	/** Also recomputes the derived values (model extent, cell count, well vectors). */
	@Override
	public void updateProjectFromGUI() {
		super.updateProjectFromGUI();
		// No project exists before the first new or load, so the derived values are left alone
		// until then.
		if (project != null) {
			try {
				project.updateAutoProperties();
			} catch (NumberFormatException e) {
				logger.debug("layer cell count is no integer: " + e.getMessage());
			}
		}
	}

	private void newProject() {
		Optional<File> outputDir = new NewJaldavoProjectDialog(mainStage, prefs).getProject();
		// An empty result means the dialog was cancelled, and the open project stays.
		if (outputDir.isPresent()) {
			PropertyFactory.setITYPEVECTOR(NEW_PROJECT_WELLS);
			project = new JaldavoProject();
			((StringProperty) PropertyFactory.getProperty(JaldavoProperties.IOUTPUTDIR)).setInput(outputDir.get().getPath());
			buildTabs();
			setProjectOpen(true);
			setTitle("new project in " + outputDir.get().getPath());
			logger.info("New project, output directory " + outputDir.get().getPath());
		}
	}

	private void loadProject() {
		FileChooser fc = xmlFileChooser("Load project");
		File file = fc.showOpenDialog(mainStage);
		if (file != null) {
			// Remembered for the next file chooser, which xmlFileChooser opens in this folder.
			prefs.put("LAST_OUTPUT_DIR", file.getParent());
			loadProject(file);
		}
	}

	/** Reads a project (or a scenario's last run settings) and shows it. */
	@Override
	public void loadProject(File file) {
		// Kept so it can be compared by identity after the read below.
		Property first = PropertyFactory.getProperty(0);
		try {
			project = new JaldavoProject(file);
			setTitle(file.getPath());
			logger.info("Loaded project " + file.getPath());
		} catch (IOException e) {
			logger.error("Ex", e);
			setAlert(e.getMessage(), "Read file error", Alert.AlertType.ERROR);
		}
		// reading makes new properties, unless the file could not be parsed
		if (PropertyFactory.getProperty(0) != first)
			buildTabs();
		// After a failed read, project still holds any earlier project, which stays usable.
		setProjectOpen(project != null);
	}

	private void saveProject() {
		FileChooser fc = xmlFileChooser("Save project");
		File file = fc.showSaveDialog(mainStage);
		if (file != null) {
			// Adds the extension only when it is missing: 'site' becomes 'site.xml', and
			// 'site.xml' stays as it is.
			String filename = file.getPath().endsWith(".xml") ? file.getPath() : file.getPath() + ".xml";
			prefs.put("LAST_OUTPUT_DIR", file.getParent());
			try {
				// Copies the pane inputs into the properties first, so the file holds what is on
				// screen. saveItem is enabled only while a project is open, so project is not null
				// here.
				updateProjectFromGUI();
				project.saveProject(filename, applicationInfo);
				setTitle(filename);
				logger.info("Saved project " + filename);
			} catch (IOException e) {
				logger.error("Ex", e);
				setAlert(e.getMessage(), "Write file error", Alert.AlertType.ERROR);
			}
		}
	}

	private FileChooser xmlFileChooser(String title) {
		FileChooser fc = new FileChooser();
		fc.setTitle(title);
		// Falls back to the working directory, and the folder is used only when it exists as a
		// directory.
		File dir = new File(prefs.get("LAST_OUTPUT_DIR", "."));
		if (dir.isDirectory())
			fc.setInitialDirectory(dir);
		fc.getExtensionFilters().add(new FileChooser.ExtensionFilter("projects (*.xml)", "*.xml"));
		return fc;
	}

	@Override
	public void setScenarioBaseFileWithoutExt(File scenarioDir, String scenarioName) {
		// A folder that does not exist clears both fields instead of keeping the previous
		// scenario.
		boolean exists = scenarioDir != null && scenarioDir.isDirectory();
		this.scenarioDir = exists ? scenarioDir : null;
		this.scenarioName = exists ? scenarioName : null;
	}

	@Override
	public void createNewScenarioFolder(String name) {
		// The folder gets the name that scenarioChosen later looks up: the output directory plus
		// the name plus the scenario extension.
		File dir = new File(PropertyFactory.getProperty(JaldavoProperties.IOUTPUTDIR).getInput().toString(),
				name + JaldavoFilesUtil.SCENARIO_FOLDER_EXTENSION);
		try {
			JaldavoFilesUtil.createNewScenarioFolderStatic(dir, JaldavoDialog.class.getResource(applicationInfo.getIconIcoPath()));
			logger.info("New scenario folder " + dir.getPath());
		} catch (Exception e) {
			logger.error("Ex", e);
			setAlert("Cannot create scenario folder\n" + dir.getPath() + "\n" + e, "", Alert.AlertType.ERROR);
		}
	}

	/** A custom OPM deck (flow simulator option 2) makes the static model and wells input unused. */
	@Override
	public void setAlternativeFlowModeling(boolean alternative) {
		staticModelTab.setDisable(alternative);
		wellsTab.setDisable(alternative);
		staticModelItem.setDisable(alternative);
	}

	/**
	 * Whether the scenario the properties name (as the calculations read them) has its folder;
	 * tells the user otherwise.
	 */
	private boolean scenarioChosen() {
		// Reads from the properties, so callers run updateProjectFromGUI first to include unsaved
		// edits.
		String name = PropertyFactory.getProperty(JaldavoProperties.IOUTPUTSCENNAME).getInput().toString();
		setScenarioBaseFileWithoutExt(new File(PropertyFactory.getProperty(JaldavoProperties.IOUTPUTDIR).getInput().toString(),
				name + JaldavoFilesUtil.SCENARIO_FOLDER_EXTENSION), name);
		if (scenarioDir == null) {
			setAlert("Select an output scenario, or add a new one, in the general settings.", "No scenario",
					Alert.AlertType.WARNING);
			return false;
		}
		return true;
	}

	private void runStaticModel() {
		updateProjectFromGUI();
		if (!scenarioChosen())
			return;
		File settings = JaldavoFilesUtil.getLastRunSettingsFile(scenarioDir, scenarioName);
		// A silent-overwrite value of 1.0 skips the question.
		if (settings.exists()
				&& PropertyFactory.getProperty(JaldavoProperties.ISCENSILENTOVERWRITE).getDefaultValue() != 1.0) {
			Optional<ButtonType> answer = setAlert("Scenario '" + scenarioName
					+ "' holds the results of an earlier run; they will be overwritten. Continue?", "",
					Alert.AlertType.CONFIRMATION);
			// Closing the dialog without a button gives an empty answer, which cancels just as
			// Cancel does.
			if (answer.isEmpty() || answer.get() != ButtonType.OK)
				return;
		}
		runTask("Static model and flow input deck", t -> {
			new GenStaticModelDeck(t).calculate();
			// The settings are written only after the deck was made without an exception, still on
			// the calculation thread.
			project.saveProject(settings.getPath(), applicationInfo);
			// The combo is a JavaFX node, so it is updated on the application thread.
			Platform.runLater(() -> general.getScenarioCombo().updateEnablingLoadSettingsButton());
		});
	}

	private void runFlowModel() {
		updateProjectFromGUI();
		int option = (int) PropertyFactory.getProperty(JaldavoProperties.IFLOWSIMULATOROPTION).getDefaultValue();
		// a custom deck names its own folder
		if (option != 2 && !scenarioChosen())
			return;
		// Option 0 runs DoubletCalc. Any other option runs OpmFlow, titled by its entry in
		// FLOW_SIMULATOR_OPTIONS_TEXTS.
		if (option == 0)
			runTask("Flow modelling: " + FLOW_SIMULATOR_OPTIONS_TEXTS[0], t -> new DoubletCalc(t).calculate());
		else
			runTask("Flow modelling: " + FLOW_SIMULATOR_OPTIONS_TEXTS[option], t -> new OpmFlow(t).calculate());
	}

	private void runPostProcessing() {
		updateProjectFromGUI();
		if (!scenarioChosen())
			return;
		int mode = (int) PropertyFactory.getProperty(JaldavoProperties.IPOSTPROCMODE).getDefaultValue();
		// Mode 1 is uniaxial stress, and every other value falls through to subsidence.
		if (mode == 1)
			runTask("Post processing: " + postProcModesTexts[1], t -> new PostProcUniStressCalc(t).calculate());
		else
			runTask("Post processing: " + postProcModesTexts[0], t -> new PostProcSubsidenceCalc(t).calculate());
	}

	private void runView(String title, CalcBody body) {
		updateProjectFromGUI();
		if (scenarioChosen())
			runTask(title, body);
	}

	private void viewOpmResults() {
		updateProjectFromGUI();
		// For a custom deck, the results grid comes from the file JaldavoFilesUtil derives from
		// the deck path, so no scenario check is made.
		if ((int) PropertyFactory.getProperty(JaldavoProperties.IFLOWSIMULATOROPTION).getDefaultValue() == 2) {
			File deck = new File(PropertyFactory.getProperty(JaldavoProperties.ICUSTOMOPMINPUTFILE).getInput().toString());
			runTask("View OPM Flow results", t -> {
				ViewModel viewModel = new ViewModel(t);
				viewModel.setInput(JaldavoFilesUtil.getCustomOpmEgridFile(deck), true, true);
				viewModel.calculate();
			});
		} else {
			int mode = (int) PropertyFactory.getProperty(JaldavoProperties.IOPMFLOWMODE).getDefaultValue();
			runView("View OPM Flow results", t -> new ViewOpmResults(t, mode).calculate());
		}
	}

	private void viewPostProcResults() {
		updateProjectFromGUI();
		if (!scenarioChosen())
			return;
		String outputName = PropertyFactory.getProperty(JaldavoProperties.IPOSTPROCOUTPUTNAME).getInput().toString();
		// The file to view is set before the task starts, because ViewPostProcResults is given
		// only the tracker.
		JaldavoFilesUtil.setPostProcEgridFileToView(
				JaldavoFilesUtil.getPostProcEgridFile(scenarioDir, scenarioName, outputName));
		runTask("View post processing results", t -> new ViewPostProcResults(t).calculate());
	}

	/**
	 * Runs the body on a thread of its own with a progress window, which shows the tracker's
	 * title, progress and log and lets the user abort.
	 */
	private void runTask(String title, CalcBody body) {
		// Only one calculation may run at a time. A finished or failed task no longer counts as
		// running.
		if (calcTask != null && calcTask.isRunning()) {
			setAlert("A calculation is running.", "", Alert.AlertType.INFORMATION);
			return;
		}
		ProgressTrackerFX tracker = new ProgressTrackerFX(logger);
		// Clears any abort from an earlier run, which would otherwise make this run's errors look
		// like an abort.
		MainProjectFX.calcUserAbort = false;
		logger.info("=====  " + title + "  =====");
		Task<Object> task = new Task<Object>() {
			@Override
			protected Object call() throws Exception {
				updateTitle(title);
				// These listeners forward the tracker's title, its progress as a fraction of 1.0,
				// and its message to the task, which the progress window receives.
				tracker.getTitleProperty().addListener((o, a, b) -> updateTitle(b));
				tracker.getProgressProperty().addListener((o, a, b) -> updateProgress(b.doubleValue(), 1.0));
				tracker.getMessageProperty().addListener((o, a, b) -> updateMessage(b));
				try {
					body.run(tracker);
				} catch (Exception e) {
					// After a user abort the exception is expected, so it is neither logged nor
					// reported.
					if (!MainProjectFX.calcUserAbort) {
						logger.error("Ex", e);
						// errors the tracker reported have set its title already
						if (!ProgressWindow.ERRORHEADER.equals(tracker.getTitleProperty().get())) {
							try {
								// Reports the errors the tracker did not report itself, so each
								// error shows once in the progress window.
								tracker.setLogError(String.valueOf(e));
							} catch (RuntimeException reported) {
								// setLogError always throws after logging
							}
						}
					}
					// Rethrowing puts the task into the failed state, which triggers the onFailed
					// handler below.
					throw e;
				}
				return null;
			}
		};
		calcTask = task;
		Thread thread = new Thread(task, "calculation");
		// A daemon thread does not keep the program alive after the main window closes.
		thread.setDaemon(true);
		mainStage.getScene().getRoot().setCursor(Cursor.WAIT);
		ProgressWindow progressWindow = new ProgressWindow(mainStage, task, thread, logConfiguration, logger);
		progressWindow.setLogDisplay();
		// These handlers run on the application thread once the task ends.
		task.setOnSucceeded(e -> progressWindow.setFinished(true));
		task.setOnFailed(e -> {
			// an abort has finished the window already
			if (!MainProjectFX.calcUserAbort)
				progressWindow.setFinished(false);
		});
		// Started only after the window and the handlers are in place, so no end state is missed.
		thread.start();
	}

	private void chooseRawGridView() {
		FileChooser fc = new FileChooser();
		fc.setTitle("View grid");
		// Uses its own preference key, separate from the project folder that LAST_OUTPUT_DIR
		// remembers.
		File dir = new File(prefs.get("LAST_PROPERTYFILE_DIR", "."));
		if (dir.isDirectory())
			fc.setInitialDirectory(dir);
		fc.getExtensionFilters().addAll(
				new FileChooser.ExtensionFilter("2D grids and 3D voxets (*.asc, *.zmap, *.nc, *.grd, *.vo)", "*.asc",
						"*.zmap", "*.nc", "*.grd", "*.vo"),
				new FileChooser.ExtensionFilter("all files", "*"));
		File file = fc.showOpenDialog(mainStage);
		if (file != null) {
			prefs.put("LAST_PROPERTYFILE_DIR", file.getParent());
			makeRawGridView(file.getPath());
		}
	}

	public Task<?> getCalcTask() {
		return calcTask;
	}

	/** Closes the grid viewer windows (Swing), so that the program can end. */
	public void closeOpenJFrames() {
		// Swing windows are handled on the Swing event thread, hence invokeLater. Frames of any
		// other kind are left open.
		SwingUtilities.invokeLater(() -> {
			for (Frame frame : Frame.getFrames())
				if (frame instanceof RawGridView)
					frame.dispose();
		});
	}
}
