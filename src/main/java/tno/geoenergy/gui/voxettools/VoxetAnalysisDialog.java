/*
 * Hosts the voxet analysis tools in one window: a top row with a voxet file button and a view
 * button, and six tab panels built in setupTabPanels, each given this dialog as parent. The chosen
 * voxet path lives in voxetName, and panels read it through getVoxetname. updateProjectFromGUI and
 * updateGUIFromProject pass through to every panel. calculate samples all voxet properties at the
 * points of an xyz file and saves the result as a wider table, widening the static column layout
 * of InputXyzPropData only around the save.
 */
package tno.geoenergy.gui.voxettools;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Event;
import java.awt.FileDialog;
import java.awt.GridLayout;
import java.io.File;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tno.geoenergy.data.InputXyzPropData;
import tno.geoenergy.data.Voxet;
import tno.geoenergy.data.VoxetProperty;
import tno.geoenergy.data.VoxetReader;
import tno.geoenergy.gui.MainDialog;
import tno.geoenergy.gui.MainProgram;
import tno.geoenergy.gui.MainProject;
import tno.geoenergy.gui.panelutil.PanelsUtil;
import tno.geoenergy.tableutil.InputTableDialog;
import tno.geoenergy.tableutil.TableDlg;
import tno.geoenergy.tableutil.TableFD;

/**
 * Frame with a shared voxet chooser on top and six analysis tabs. Each tab gets this frame as its
 * parent and reads the voxet name from it. The frame is its own MainProgram, without a project.
 */
@SuppressWarnings("serial")
public class VoxetAnalysisDialog extends MainDialog implements MainProgram {

	private static final Logger logger = LoggerFactory.getLogger(VoxetAnalysisDialog.class);

	/**
	 * Public so the grid tab can set its label to the chosen voxet's file name; clicking it opens
	 * the file chooser in action.
	 */
	public Button voxetNameField = new Button("choose file");

	public String getVoxetname() {
		return voxetName;
	}

	public void setVoxetname(String voxetNameNew) {
		voxetName = voxetNameNew;
	}

	/**
	 * Path of the voxet to analyse; "choose file" is the placeholder before any file is picked,
	 * and the view button stays disabled while it holds that placeholder.
	 */
	String voxetName = "choose file";

	Button voxetNameFieldView = new Button("view");

	JTabbedPane tabPane;

	VoxetAnalysisXYZfile xyzFilePanel;
	VoxetAnalysisXYZfileSection sectionPanel;
	VoxetAnalysisXYZfileWell wellPanel;
	VoxetAnalysisGrid gridPanel;
	VoxetAnalysisSumVoxet sumVoxetPanel;
	VoxetAnalysisDivideVoxet divideVoxetPanel;

	/**
	 * Selector passed to getData and viewEditTableFile; any other value makes getData return null.
	 */
	public static final int INPUTXYZ = 0;

	/**
	 * Tabs are added in a fixed order and each setComponentAt uses the index its addTab just
	 * created, so inserting a tab means shifting every later index.
	 */
	public void setupTabPanels() {

		tabPane = new JTabbedPane();

		// XYZfilePar
		xyzFilePanel = new VoxetAnalysisXYZfile(this);
		tabPane.addTab("Sample at xyz data", xyzFilePanel);
		tabPane.setComponentAt(0, xyzFilePanel);

		// sectionpanel
		sectionPanel = new VoxetAnalysisXYZfileSection(this);
		tabPane.addTab("Synthetic Section", sectionPanel);
		tabPane.setComponentAt(1, sectionPanel);

		// wellpanel
		wellPanel = new VoxetAnalysisXYZfileWell(this);
		tabPane.addTab("Synthetic well", wellPanel);
		tabPane.setComponentAt(2, wellPanel);

		// grid sampling
		gridPanel = new VoxetAnalysisGrid(this);
		tabPane.addTab("Grid sampling", gridPanel);
		tabPane.setComponentAt(3, gridPanel);

		// sumvoxet
		sumVoxetPanel = new VoxetAnalysisSumVoxet(this);
		tabPane.addTab("sum voxet", sumVoxetPanel);
		tabPane.setComponentAt(4, sumVoxetPanel);

		// divide voxet per IDlayer
		divideVoxetPanel = new VoxetAnalysisDivideVoxet(this);
		tabPane.addTab("Scale grids per ID", divideVoxetPanel);
		tabPane.setComponentAt(5, divideVoxetPanel);

		tabPane.setVisible(true);
		getContentPane().add(tabPane, BorderLayout.CENTER);
	}

	/**
	 * The voxet name is stored before setupTabPanels because panel constructors refresh their GUI
	 * at once, and the grid tab builds a File from getVoxetname to label the top button; a null
	 * name would fail there.
	 */
	public VoxetAnalysisDialog(String title, String voxetname) {

		super(title);
		mainprogram = this;

		JPanel panel = new JPanel();
		panel.setLayout(new GridLayout(1, 5, 20, 20));
		getContentPane().add(panel, BorderLayout.NORTH);

		PanelsUtil.add2GridBagRowButton(panel, "Voxet to analyse:", voxetNameField, voxetNameFieldView, 1, 1);
		// Disabled until a voxet file is picked; updateGUIFromProject re-enables it.
		voxetNameFieldView.setEnabled(false);
		voxetName = voxetname;
		setupTabPanels();
	}

	/**
	 * Only INPUTXYZ builds a table, by loading the file at its absolute path as InputXyzPropData.
	 */
	public TableFD getData(File f, int inputfile) {

		TableFD data = null;

		if (inputfile == INPUTXYZ) {
			InputXyzPropData xyzData = new InputXyzPropData(f.getAbsolutePath());
			data = xyzData;
		}

		return data;

	}

	/**
	 * The result has the three coordinate columns of the xyz file followed by one column per voxet
	 * property, in the order the property map's values iterate; a voxet with two properties gives
	 * five columns. Every column is typed DOUBLE and editable. Values are stored as text in the
	 * xyz data, which SaveFile then writes.
	 */
	void calculate(String xyzname, String voxetname) {

		// Pulls every tab's field values into their state before reading the files.
		updateProjectFromGUI();
		InputXyzPropData xyzData = (InputXyzPropData) getData(new File(xyzname), INPUTXYZ);

		double[] x;
		double[] y;
		double[] z;

		Voxet voxet = VoxetReader.read(voxetname);

		int nprops = voxet.getPropertyList().size();
		String[] colnames = new String[nprops + 3];
		int[] coltypes = new int[nprops + 3];
		boolean[] coledit = new boolean[nprops + 3];
		for (int i = 0; i < 3 + nprops; i++)
			coltypes[i] = tno.geoenergy.tableutil.TableFD.DOUBLE;
		for (int i = 0; i < 3 + nprops; i++)
			coledit[i] = true;

		for (int i = 0; i < 3; i++)
			colnames[i] = xyzData.getColNames()[i];

		VoxetProperty[] vactive = voxet.getPropertyList().values().toArray(new VoxetProperty[1]);
		for (int iprop = 0; iprop < nprops; iprop++) {
			colnames[iprop + 3] = vactive[iprop].getPropname();
		}

		try {

			x = xyzData.parseDouble(xyzData.getColNames()[0], true);
			y = xyzData.parseDouble(xyzData.getColNames()[1], true);
			z = xyzData.parseDouble(xyzData.getColNames()[2], true);

			// Replaces the loaded rows with an empty table of the same row count and the wider
			// column count, then refills the coordinates as text.
			xyzData.setData(new String[z.length][colnames.length]);

			for (int i = 0; i < z.length; i++) {
				xyzData.getData()[i][0] = "" + x[i];
				xyzData.getData()[i][1] = "" + y[i];
				xyzData.getData()[i][2] = "" + z[i];
			}

			for (int iprop = 0; iprop < nprops; iprop++) {

				// The active property must match the column being filled, since
				// getCellValueXyzConstantXYZ samples whichever property is active.
				voxet.setActiveProperty(colnames[iprop + 3]);

				for (int i = 0; i < z.length; i++) {
					xyzData.getData()[i][3 + iprop] = "" + voxet.getCellValueXyzConstantXYZ(x[i], y[i], z[i]);
				}

			}

		} catch (Exception e) {
			// Any parse or sampling failure is logged and nothing is saved, so the static column
			// layout is never swapped.
			logger.error("Ex",e);
			return;
		}

		// These are assigned through the class, so they apply to every InputXyzPropData. They are
		// set for SaveFile and put back after it, so the next read takes the usual four columns.
		String[] names = InputXyzPropData.colNames;
		int[] types = InputXyzPropData.colTypes;
		boolean[] edit = InputXyzPropData.editable;
		InputXyzPropData.colNames = colnames;
		InputXyzPropData.colTypes = coltypes;
		InputXyzPropData.editable = coledit;

		xyzData.SaveFile();
		InputXyzPropData.colNames = names;
		InputXyzPropData.colTypes = types;
		InputXyzPropData.editable = edit;
	}

	/**
	 * Opens the file in an InputTableDialog, reading it as CSV and passing the table's class name
	 * to the dialog.
	 */
	public void viewEditTableFile(File f, int inputfile) {

		TableFD data = null;

		// A result of calculate has 3 + nprops columns, so the viewer reads the file with the
		// columns its header line names, and OK saves it back with them.
		data = inputfile == INPUTXYZ ? new TableFD(f.getAbsolutePath(), TableFD.CSV) : null;

		TableDlg jd = new InputTableDialog(this, data, data.getClass().getName());

		jd.showDialog();
	}

	/**
	 * The file button opens the chooser, and the view button shows the current voxet in the main
	 * program's raw grid viewer with this dialog as owner; every event then goes on to MainDialog.
	 */
	@Override
	public boolean action(Event evt, Object obj) {

		if (evt.target.equals(voxetNameField)) {
			loadeditButtonFile(INPUTXYZ);
		}

		if (evt.target.equals(voxetNameFieldView)) {
			MainDialog.getMainprogram().getDialog().makeRawGridView(voxetName, this);
		}

		return super.action(evt, obj);
	}

	/**
	 * Cancelling the chooser leaves the name unchanged. An existing file becomes the voxet for
	 * every tab and all panels refresh; a missing path only shows a message.
	 */
	public void loadeditButtonFile(int inputfile) {

		FileDialog fd = new FileDialog(this, "Load File", FileDialog.LOAD);
		fd.setVisible(true);
		if (fd.getDirectory() == null || fd.getFile() == null)
			return;
		String filename = fd.getDirectory() + "/" + fd.getFile();
		try {
			File file = new File(filename);
			if (file.exists()) {

				setVoxetname(filename);
				updateGUIFromProject();

			} else
				JOptionPane.showMessageDialog(this, "file does not exist\n" + filename);

		} catch (Exception e) {
		}
	}

	/**
	 * No project backs this dialog, so callers of getProject get null.
	 */
	public MainProject getProject() {
		return null;
	}

	public MainDialog getDialog() {
		return this;
	}

	/**
	 * The grid panel's refresh also relabels the top voxet button from voxetName.
	 */
	public void updateGUIFromProject() {
		xyzFilePanel.updateGUIFromProject();
		sectionPanel.updateGUIFromProject();
		wellPanel.updateGUIFromProject();
		gridPanel.updateGUIFromProject();
		sumVoxetPanel.updateGUIFromProject();
		divideVoxetPanel.updateGUIFromProject();
		voxetNameFieldView.setEnabled(voxetName != "choose file");
	}

	public void updateProjectFromGUI() {
		xyzFilePanel.updateProjectFromGUI();
		sectionPanel.updateProjectFromGUI();
		wellPanel.updateProjectFromGUI();
		// Called through the class because the grid tab keeps its z profile field and value
		// static.
		VoxetAnalysisGrid.updateProjectFromGUI();
		sumVoxetPanel.updateProjectFromGUI();
		divideVoxetPanel.updateProjectFromGUI();
	}

	/**
	 * Main method for standalone testing
	 */
	public static void main(String argv[]) {

		// Starts with the placeholder name, so the view button stays disabled until a voxet is
		// chosen.
		VoxetAnalysisDialog dialog = new VoxetAnalysisDialog("Voxet Analysis", "choose file");

		dialog.setSize(800, 400);
		dialog.setVisible(true);

	}

}
