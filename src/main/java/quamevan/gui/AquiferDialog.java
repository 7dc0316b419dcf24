package quamevan.gui;

import quamevan.AQUIFERMAIN;
import quamevan.AquiferProject;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.WindowConstants;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tno.geoenergy.ApplicationInfo;
import tno.geoenergy.data.eclipsegrid.EclipseGrid;
import tno.geoenergy.gui.MainDialog;
import tno.geoenergy.gui.MainProgram;
import tno.geoenergy.gui.ProgressDialog;
import tno.geoenergy.gui.gridview.DisplayPolygon;
import tno.geoenergy.gui.gridview.RawGridViewControl;
import tno.geoenergy.properties.PropertyFactory;

public class AquiferDialog extends MainDialog implements ActionListener {
	private static final Logger logger = LoggerFactory.getLogger(AquiferDialog.class);

	public static int GUIMODE2D = 0;
	public static int GUIMODE2D3D = 1;
	/**
	 * Only GUIMODE2D3D shows the "New 3D Project" button; any other mode value leaves it out.
	 */
	public static final int GUIMODEBATCH = 2;

	/** Action of the menu button for adding a new 2D input file. */
	JButton new2DProject;

	/** Action of the menu button for adding a new 3D input file. */
	JButton new3DProject;

	/** Action of the menu button for loading an existing input file. */
	JButton loadProject;

	/** Action of the menu button for saving an inputfile. */
	JButton saveproject;

	/** Action of the menu button for running the computations. */
	JButton calculate;

	JButton viewGrid;

	/** Action of the menu button for showing help on this tool. */
	JButton help;

	/** File chooser to select the input file from a directory. */
	JFileChooser fc;

	/** The name for the file. */
	String filename;

	/** The tabbed input panel. */
	JTabbedPane tabPane;

	/** The menu bar for this dialog. */
	JPanel menuBar;

	InputPanelAquifer inputAquiferTab;
	InputPanelAdvanced inputAdvancedTab;
	public InputPanelWells inputWellsTab;
	OutputPanelWells outputWellsTab;
	OutputPanelGrid outputGridTab;

	ApplicationInfo applicationInfo;

	/**
	 * Sets the static field on MainDialog, so every MainDialog shares this program.
	 */
	public void setMainprogram(AQUIFERMAIN mainprogram) {
		MainDialog.mainprogram = mainprogram;
	}

	public void setupTabPanels() {
		tabPane = new JTabbedPane();
		inputAquiferTab = new InputPanelAquifer(this);

		tabPane.addTab("Input Aquifer", inputAquiferTab);
		tabPane.setComponentAt(0, inputAquiferTab);
		inputAdvancedTab = new InputPanelAdvanced(this);
		tabPane.addTab("Advanced Settings", inputAdvancedTab);
		tabPane.setComponentAt(1, inputAdvancedTab);
		inputWellsTab = new InputPanelWells(this);
		tabPane.addTab("Input Wells", inputWellsTab);
		tabPane.setComponentAt(2, inputWellsTab);
		outputWellsTab = new OutputPanelWells(this);
		tabPane.addTab("Well Results", outputWellsTab);
		tabPane.setComponentAt(3, outputWellsTab);
		outputGridTab = new OutputPanelGrid(this);
		tabPane.addTab("Grid Results", outputGridTab);
		tabPane.setComponentAt(4, outputGridTab);
		// Set invisible until a file is chosen
		tabPane.setVisible(false);
		getContentPane().add(tabPane, BorderLayout.CENTER);
	}

	/**
	 * Create the main menubar.
	 */
	public void setupMenuBar(int guiMode) {
		// Menubar
		menuBar = new JPanel();
		// With a nonzero row count, GridLayout ignores the column count of 5, so all six or seven
		// buttons stay on one row.
		menuBar.setLayout(new GridLayout(1, 5, 20, 20));

		// Different menubar-items
		// Creating the different actions
		// Actions for the menu-item that are listened to
		new2DProject = new JButton("New 2D Project");
		new2DProject.addActionListener(this);
		new3DProject = new JButton("New 3D Project");
		new3DProject.addActionListener(this);

		loadProject = new JButton("Load Project");
		loadProject.addActionListener(this);

		saveproject = new JButton("Save project");
		saveproject.addActionListener(this);
		// Save and Calculate stay disabled until loadFile or newFile has put a project in place.
		saveproject.setEnabled(false);

		calculate = new JButton("Calculate");
		calculate.addActionListener(this);
		calculate.setEnabled(false);

		viewGrid = new JButton("View Grid");
		viewGrid.addActionListener(this);

		help = new JButton("About");
		help.addActionListener(this);

		// add menu-items
		menuBar.add(new2DProject);
		if (guiMode == GUIMODE2D3D)
			menuBar.add(new3DProject);
		menuBar.add(loadProject);
		menuBar.add(saveproject);
		menuBar.add(calculate);
		menuBar.add(viewGrid);
		menuBar.add(help);

		getContentPane().add(menuBar, BorderLayout.NORTH);

	}


	public AquiferDialog(ApplicationInfo applicationInfo, int guiMode, MainProgram mp) {
		super(applicationInfo.getProductName());
		this.applicationInfo = applicationInfo;
		mainprogram = mp;

		// Closing this window exits the JVM, not just the dialog.
		setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
		URL iconURL = getClass().getResource(applicationInfo.getIconPngPath());
		setIconImage(Toolkit.getDefaultToolkit().getImage(iconURL));
		setupMenuBar(guiMode);
		setupTabPanels();

		// This is a static flag, so it applies to every EclipseGrid loaded afterwards in this
		// process.
		EclipseGrid.directLoadGlobalCoords = true;

	}


	public void About() {
		AboutDialog dlg = new AboutDialog(applicationInfo);
		dlg.setVisible(true);
	}

	/**
	 * Load a projectfile.
	 */
	public void loadFile() {

		fc = new JFileChooser(lastOutputDir);

		// Add a custom file filter.
		FileFilter prjf = new FileNameExtensionFilter("projects (*.xml)", "xml");
		fc.addChoosableFileFilter(prjf);
		fc.setFileFilter(prjf);
		int returnVal = fc.showOpenDialog(this);
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			filename = fc.getSelectedFile().getPath();
			// There is a input directory defined in each project but this one is used to
			// read the file
			prefs.put("LAST_OUTPUT_DIR", fc.getSelectedFile().getParent());
			try {
				File file;
				file = new File(filename);
				if (file.exists()) {
					// The current directory becomes the file's folder only after a successful
					// read. The tabs and buttons are enabled only when none of these steps throws.
					AQUIFERMAIN.read(file, this);
					AQUIFERMAIN.setCurrentDir(file.getParent());
					mainprogram.getProject().updateInput();
					mainprogram.updateGUIFromProject();

					tabPane.setVisible(true);
					saveproject.setEnabled(true);
					calculate.setEnabled(true);
					setTitle(applicationInfo.getProductName() + " : " + PropertyFactory.getITYPEGEOM() + "D project | " + filename);

				} else {
					JOptionPane.showMessageDialog(this, "file does not exist\n" + filename, "Read file error", JOptionPane.ERROR_MESSAGE);
				}
			} catch (Exception e) {
				// Failures are logged and shown to the user; the tabs and buttons are not enabled.
				if (logger.isErrorEnabled()) {
					logger.error("Ex", e);
				}
				JOptionPane.showMessageDialog(this, e.getMessage() + "\n" + filename, "Read file error", JOptionPane.ERROR_MESSAGE);
			}
		}
	}


	/**
	 * Save the project to a projectfile.
	 * 
	 */
	public void saveFile() {
		fc = new JFileChooser(lastOutputDir);
		FileFilter prjf = new FileNameExtensionFilter("projects (*.xml)", "xml");
		fc.addChoosableFileFilter(prjf);
		fc.setFileFilter(prjf);
		int returnVal = fc.showSaveDialog(this);
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			filename = fc.getSelectedFile().getPath();

			// ".xml" is added when missing. The directory stored below comes from the chosen file,
			// which the suffix does not change.
			if (!filename.endsWith(".xml")) {
				filename += ".xml";
			}
			prefs.put("LAST_OUTPUT_DIR", fc.getSelectedFile().getParent());

			try {
				// Values that exist only in the GUI fields are copied into the project first, or
				// the file would miss the latest edits.
				mainprogram.updateProjectFromGUI();
				mainprogram.getProject().saveProject(filename, this);
				AQUIFERMAIN.setCurrentDir(fc.getSelectedFile().getParent());
				setTitle(applicationInfo.getProductName() + " : " + PropertyFactory.getITYPEGEOM() + "D project | " + filename);
			} catch (Exception e) {
				JOptionPane.showMessageDialog(this, e.getMessage() + "\n" + filename, "Message", JOptionPane.ERROR_MESSAGE);
			}
		}
	}


	private void calculate() {
		Object error = null;

		final ProgressDialog progressDialog = new ProgressDialog(this, "Running Simulation");
		String file = AQUIFERMAIN.getCurrentDir();
		// Without a current directory the run is refused. Loading, saving or choosing a working
		// directory sets one.
		if (file == null) {
			JOptionPane.showMessageDialog(this, "SAVE PROJECT BEFORE RUN");
		} else {
			Runnable task = new Runnable() {
				@Override
				public void run() {
					String curdir = AQUIFERMAIN.getCurrentDir();
					mainprogram.updateProjectFromGUI();
					try {
						((AQUIFERMAIN) mainprogram).calculate(curdir, progressDialog);
					} catch (Exception ex) {
						// run() cannot throw checked exceptions, so they are wrapped. When this
						// happens the GUI is not refreshed from the project.
						throw new RuntimeException(ex);
					}
					mainprogram.updateGUIFromProject();
				}
			};

			progressDialog.setTask(task);
			progressDialog.setShowCancelButton(false);
			progressDialog.setVisible(true);

			// A non-null result from the progress dialog is treated as a failure and shown to the
			// user.
			error = progressDialog.getResult();
			if (error != null) {
				logger.info("Error while running samples: 0");
				String title = "Error while running simulation!";
				JOptionPane.showMessageDialog(this, error, title, JOptionPane.ERROR_MESSAGE);
			}

		}
	}


	/**
	 * Creates a new project, optionally in a newly chosen working directory.
	 * 
	 * @param igeom the geometry type of the project (2 or 3)
	 */
	private void newFile(int igeom) {
		boolean ok = true;
		int i = JOptionPane.YES_OPTION;

		// Check whether working directory has been defined
		if (AQUIFERMAIN.getCurrentDir() == null) {
			// If this chooser is cancelled, the current directory stays null and the project is
			// still created.
			setWorkingDirectory();
		}

		// The project is not null
		if (mainprogram.getProject() != null) {
			i = JOptionPane.showConfirmDialog(this, "Use current working directory and overwrite existing project?");
			ok = (i == JOptionPane.YES_OPTION);
		}

		// Answering No asks for a new working directory; the project is created only if one is
		// chosen. Cancel or closing the prompt creates no project.
		if (!ok && i == JOptionPane.NO_OPTION) {
			ok = selectWorkingDirectory();
		}

		if (ok) {
			logger.debug("project type " + igeom);
			AQUIFERMAIN.setProject(new AquiferProject(igeom));
			mainprogram.updateGUIFromProject();

			tabPane.setVisible(true);
			saveproject.setEnabled(true);
			calculate.setEnabled(true);
			// The title shows the working directory followed by "*" rather than a file name.
			setTitle(applicationInfo.getProductName() + " : " + igeom + "D project | " + AQUIFERMAIN.getCurrentDir() + "*");
		}
	}

	public void updateProjectFromGUI(AquiferProject project) {
		inputAquiferTab.updateProjectFromGUI(project);
		inputAdvancedTab.updateProjectFromGUI(project);
		inputWellsTab.updateProjectFromGUI(project);

	}


	/**
	 * The wells tab is refreshed rather than given the project, unlike the other two tabs.
	 */
	public void updateGUIFromProject(AquiferProject project) {
		inputAquiferTab.updateGUIFromProject(project);
		inputAdvancedTab.updateGUIFromProject(project);
		inputWellsTab.refresh();
	}

	@Override
	public void actionPerformed(ActionEvent evt) {
		// Buttons are told apart by the object identity of the event source.
		if (evt.getSource() == new2DProject) {
			newFile(2);
		} else if (evt.getSource() == new3DProject) {
			newFile(3);
		} else if (evt.getSource() == loadProject) {
			loadFile();
		} else if (evt.getSource() == saveproject) {
			saveFile();
		} else if (evt.getSource() == calculate) {
			calculate();
		} else if (evt.getSource() == viewGrid) {
			makeRawGridView();
		} else if (evt.getSource() == help) {
			About();
		}

	}


	public void updateGUIResults(AquiferProject project) throws IOException {
		outputWellsTab.update();

		// Only 2D projects update the grid results tab; 3D leaves it unchanged.
		if (PropertyFactory.getITYPEGEOM() == 2) {
			outputGridTab.update();
		} else if (PropertyFactory.getITYPEGEOM() == 3) {
			// do nothing for the moment
		}
	}

	/**
	 * Use JFileChooser to get name of 3D or 2D grid file
	 */
	public void makeRawGridView() {

		fc = new JFileChooser(lastOutputDir);

		// Add custom file filters.
		FileFilter file3d = new FileNameExtensionFilter("3D voxets (*.vo)", "vo");
		FileFilter file2d = new FileNameExtensionFilter("2D grids (*.grd, *.asc)", "grd", "asc");
		FileFilter file23d = new FileNameExtensionFilter("2D grids & 3D voxets", "vo", "grd", "asc");
		fc.addChoosableFileFilter(file3d);
		fc.addChoosableFileFilter(file2d);
		fc.addChoosableFileFilter(file23d);
		int returnVal = fc.showOpenDialog(this);
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			filename = fc.getSelectedFile().getPath();
			// There is a input directory defined in each project but this one is used to
			// read the file
			prefs.put("LAST_OUTPUT_DIR", fc.getSelectedFile().getParent());
			// Passes the path to the overload below, with this dialog as the parent for error
			// messages.
			makeRawGridView(filename, this);
		}

	}

	/**
	 * Opens dialog to select the working directory.
	 */
	public void setWorkingDirectory() {
		selectWorkingDirectory();
	}

	/**
	 * Opens dialog to select the working directory and tells whether one was chosen.
	 */
	private boolean selectWorkingDirectory() {
		fc = new JFileChooser(lastOutputDir);
		fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		int returnVal = fc.showDialog(this, "Select working directory");
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			AQUIFERMAIN.setCurrentDir(fc.getSelectedFile().getPath());
			// The working directory is saved for next run
			prefs.put("LAST_OUTPUT_DIR", fc.getSelectedFile().getPath());
		}
		return returnVal == JFileChooser.APPROVE_OPTION;
	}

	/**
	 * Launches the viewer 'RawGridViewControl' to display 3D or 2D grids and the
	 * project's wells and polygons from this main dialog
	 */
	@Override
	public void makeRawGridView(String filename, Frame f) {
		File file;
		try {
			file = new File(filename);
			// A name containing "*" skips the existence check and is passed to the viewer as is.
			if (file.exists() || filename.contains("*")) {
				if (mainprogram.getProject() == null) {
					// Without a project the viewer gets no wells or polygons.
					new RawGridViewControl(filename, applicationInfo, null, null, null, true);
				} else {

					// GUI edits are pushed into the project first, so the viewer shows the wells
					// as currently entered.
					mainprogram.updateProjectFromGUI();
					float[] xwells = ((AquiferProject) mainprogram.getProject()).getWellsX();
					float[] ywells = ((AquiferProject) mainprogram.getProject()).getWellsY();
					String[] wells = ((AquiferProject) mainprogram.getProject()).getWellsStrings();
					ArrayList<DisplayPolygon> polygons = ((AquiferProject) mainprogram.getProject()).getPolyList(true, true);
					// With no polygon list, the overload without polygons is used.
					if (polygons != null) {
						new RawGridViewControl(filename, applicationInfo, xwells, ywells, wells, polygons, true);

					} else {
						new RawGridViewControl(filename, applicationInfo, xwells, ywells, wells, true);

					}
				}
			} else {
				JOptionPane.showMessageDialog(f, "file does not exist\n" + filename, "Read file error", JOptionPane.ERROR_MESSAGE);
			}
		} catch (Exception e) {
			// Errors are logged and shown to the user.
			logger.debug(e.toString());
			JOptionPane.showMessageDialog(f, e.getMessage() + "\n" + filename, "Grid view error", JOptionPane.ERROR_MESSAGE);
		}
	}

	@Override
	public void refreshWells() {
		inputWellsTab.refresh();
	}

}
