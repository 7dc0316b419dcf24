/*
 * Builds per-ID scale grids from two voxets. For each ID, each map column takes the ratio of voxet
 * 1 to voxet 2 at the first cell from k = 0 whose ID property equals that ID, and the result is
 * written as an ASCII grid in a scalegrids directory beside the first voxet's folder. The panel
 * collects the two voxet paths and a property name, and action passes them to the static
 * calculate. calculate stores the voxets in static fields that getUniqueValues reads for its loop
 * bounds, so they must be read first.
 */
package tno.geoenergy.gui.voxettools;

import edu.mines.jtk.util.ArrayMath;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.FileDialog;
import java.awt.GridBagLayout;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.border.EtchedBorder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tno.geoenergy.data.Voxet;
import tno.geoenergy.data.VoxetReader;
import tno.geoenergy.data.grid.Grid;
import tno.geoenergy.data.grid.GridParser;
import tno.geoenergy.gui.MainDialog;
import tno.geoenergy.gui.panelutil.PanelsUtil;

@SuppressWarnings("serial")
public class VoxetAnalysisDivideVoxet extends JPanel {

	private static final Logger logger = LoggerFactory.getLogger(VoxetAnalysisDivideVoxet.class);

	/**
	 * Selectors telling loadeditButtonFile which voxet path to set.
	 */
	static final int INPUTKX = 0;
	static final int INPUTKY = 1;
	/**
	 * Shared by all instances and replaced by each calculate call; getUniqueValues takes its
	 * dimensions from v1.
	 */
	private static Voxet v1;
	private static Voxet v2;

	/**
	 * Starts as "0", but initialize overwrites it with the property value, so the field shows KV.
	 */
	JTextField propStringField = new JTextField("0");

	public String getPropertyStringField() {
		return property;
	}

	public void setPropertyStringField(String propertyNew) {
		property = propertyNew;
	}

	/**
	 * Property read from both voxets; it changes only when updateProjectFromGUI copies the text
	 * field.
	 */
	String property = "KV";

	Button inputKXNameField = new Button("choose file");

	public String getInputkxname() {
		return inputKXName;
	}

	public void setInputkxname(String inputkxnameNew) {
		inputKXName = inputkxnameNew;
	}

	String inputKXName = "choose file";

	Button inputKXNameFieldView = new Button("view");

	Button inputKYNameField = new Button("choose file");

	public String getInputkyname() {
		return inputKYName;
	}

	public void setInputkyname(String inputkynameNew) {
		inputKYName = inputkynameNew;
	}

	String inputKYName = "choose file";

	Button inputKYNameFieldView = new Button("view");

	Button calculate = new Button("calculate");

	VoxetAnalysisDialog parent;

	public VoxetAnalysisDivideVoxet(VoxetAnalysisDialog parent) {

		this.parent = parent;
		initialize();
	}

	private void initialize() {

		JPanel west = new JPanel(new BorderLayout());

		JPanel west2 = new JPanel(new GridBagLayout());
		west.add(west2, BorderLayout.CENTER);
		Border paneEdge;
		paneEdge = BorderFactory.createEtchedBorder(EtchedBorder.RAISED);
		west2.setBorder(paneEdge);

		JLabel label;
		label = new JLabel("");
		label.setPreferredSize(new Dimension(30, PanelsUtil.fieldheight));

		int irow = 1;

		PanelsUtil.add2GridBagRowButton(west2, "input voxet 1", inputKXNameField, inputKXNameFieldView, 1, irow++);
		PanelsUtil.add2GridBagRowButton(west2, "input voxet 2", inputKYNameField, inputKYNameFieldView, 1, irow++);

		PanelsUtil.add2GridBagRow(west2, "Property (KV or A)", propStringField, "name", 1, irow++);

		PanelsUtil.add2GridBagRowButton(west2, "calculate voxet 1/ voxet 2 per IDlayer ", calculate, 1, irow++);
		add(west);

		updateGUIFromProject();
	}

	@Override
	public boolean action(Event evt, Object obj) {

		if (evt.target.equals(inputKXNameField))
			loadeditButtonFile(INPUTKX);

		if (evt.target.equals(inputKXNameFieldView))
			MainDialog.getMainprogram().getDialog().makeRawGridView(inputKXName, parent);

		if (evt.target.equals(inputKYNameField))
			loadeditButtonFile(INPUTKY);
		if (evt.target.equals(inputKYNameFieldView))
			MainDialog.getMainprogram().getDialog().makeRawGridView(inputKYName, parent);

		// The parent's update pulls this tab's property text, along with every other tab's fields,
		// before the ratio is computed.
		if (evt.target.equals(calculate)) {
			parent.updateProjectFromGUI();
			calculate(getInputkxname(), getInputkyname(), property);
		}

		return super.action(evt, obj);
	}

	/**
	 * Returns the smallest k in column (i, j) whose value equals vID, or -1 when none does. The
	 * int ID is compared as a float, so a stored 3.0 matches 3. The array is indexed [k][j][i].
	 */
	public static int findIndexk(float[][][] vvalues, int vID, int i, int j, int nz) {

		int kindex = -1;

		for (int k = 0; k < nz; k++) {

			if (vvalues[k][j][i] == vID) {
				kindex = k;
				return k;
			}
		}

		return kindex;
	}

	/**
	 * Creates only the last directory level; if that fails the error is logged, and the later grid
	 * writes then fail and log in turn.
	 */
	private static void createPathIfnecessary(String workdir) {

		Path tilepath = Paths.get(workdir);
		if (Files.notExists(tilepath)) {
			try {
				Files.createDirectory(tilepath);
			} catch (Exception e) {
				logger.error("Ex", e);
			}
		}
	}

	/**
	 * Collects the distinct values over v1's nx by ny by nz cells, skipping 99999.0, sorted
	 * ascending; cells 3, 1, 99999, 1 give [1, 3]. IDvalues must be at least v1's size.
	 * ArrayList.contains makes each cell a linear search over the IDs found so far.
	 */
	public static float[] getUniqueValues(float[][][] IDvalues) {

		ArrayList<Float> UniqueIDs = new ArrayList<Float>();

		for (int i = 0; i < v1.getNx(); i++) {
			for (int j = 0; j < v1.getNy(); j++) {
				for (int k = 0; k < v1.getNz(); k++) {
					float checkVal = IDvalues[k][j][i];
					if (!UniqueIDs.contains(checkVal))
						if (checkVal != 99999.0F)
							UniqueIDs.add(IDvalues[k][j][i]);
				}
			}
		}

		Collections.sort(UniqueIDs);
		float[] vID_array = new float[UniqueIDs.size()];

		int index = 0;
		for (Float f : UniqueIDs)
			vID_array[index++] = (f != null ? f : Float.NaN);

		return vID_array;
	}

	/**
	 * For maxID 4 the array has length 7, and index 3 maps to 1, so 0 is skipped. The three
	 * negative IDs are produced even when no cell holds them, and they then give all-ones grids.
	 */
	public static int[] makeIDarray(int maxID) {

		int[] IDvalues = new int[maxID + 3];

		// IDs -3, -2, -1 followed by 1 .. maxID
		for (int i = 0; i <= maxID + 2; i++) {
			if (i <= 2)
				IDvalues[i] = i - 3;
			else
				IDvalues[i] = i - 2;
		}

		return IDvalues;
	}

	/**
	 * v2 is indexed with v1's nx, ny and nz, so it must be at least as large. Both grids come from
	 * the same getGrid call on v1's k = 0 layer; outputGrid is refilled for each ID, while
	 * MaskGrid stays unchanged and masks every output. With v1 at /data/model/v1.vo the files go
	 * to /data/scalegrids.
	 */
	public static void calculate(String v1name, String v2name, String property) {

		v1 = VoxetReader.read(v1name);
		v2 = VoxetReader.read(v2name);

		String ext = ".asc";
		String fbase = new File(v1.getFileName()).getParent();
		String savePath = new File(v1.getFileName()).getParentFile().getParent() + "/scalegrids";

		createPathIfnecessary(savePath);

		// empty grids which we write later on
		Grid outputGrid = v1.getGrid(fbase + "_" + property + ext, Voxet.KDIR, 0);
		Grid MaskGrid = v1.getGrid(fbase + "_" + property + ext, Voxet.KDIR, 0);

		float[][][] voxet1Values = v1.getPropertyValues(property);
		float[][][] voxet2Values = v2.getPropertyValues(property);

		float[][][] IDvalues = v1.getPropertyValues("ID");
		float[] uniqueIDvalues = getUniqueValues(IDvalues);

		// The largest ID found sets the range, so an ID between 1 and the maximum that no cell
		// holds still gets a grid.
		int[] IDarray = makeIDarray((int) ArrayMath.max(uniqueIDvalues));

		for (int vID : IDarray) {

			for (int i = 0; i < v1.getNx(); i++) {
				for (int j = 0; j < v1.getNy(); j++) {

					// z direction will start at top layer, finding the first
					// wanted ID-value and
					// return its index

					int kindex = findIndexk(IDvalues, vID, i, j, v1.getNz());

					if (kindex != -1) {
						// 6 over 3 gives 2. This is float division, so a nonzero value over zero
						// gives an infinity; only 0 over 0 is replaced by 1.
						float value = voxet1Values[kindex][j][i] / voxet2Values[kindex][j][i];

						if (((voxet1Values[kindex][j][i] == 0.) & (voxet2Values[kindex][j][i] == 0.)))
							value = 1.f;

						outputGrid.values[i][j] = value;

					} else {
						// Columns without this ID get the neutral scale 1.
						outputGrid.values[i][j] = (float) 1.;
					}

				}
			}

			outputGrid.mask(MaskGrid);

			try {
				// The file name carries the property and the ID, as in scale_KV_ID-3.asc. A failed
				// write is logged and the loop moves on to the next ID.
				GridParser.writeGridToFile(outputGrid, savePath + "/scale_" + property + "_ID" + vID + ext);
			} catch (Exception e) {
				logger.error("Ex", e);
			}
			logger.debug(" written to output: ID: " + vID);
		}

		logger.debug("saved in directory: " + savePath);
	}

	/**
	 * Cancel leaves both names unchanged; a missing file only shows a message.
	 */
	public void loadeditButtonFile(int inputfile) {

		FileDialog fd = new FileDialog(parent, "Load File", FileDialog.LOAD);
		fd.setVisible(true);
		if (fd.getDirectory() == null || fd.getFile() == null)
			return;
		String filename = fd.getDirectory() + "/" + fd.getFile();
		try {
			File file = new File(filename);
			if (file.exists()) {
				if (inputfile == INPUTKX)
					setInputkxname(filename);
				if (inputfile == INPUTKY)
					setInputkyname(filename);

				updateGUIFromProject();

			} else
				JOptionPane.showMessageDialog(this, "file does not exist\n" + filename);

		} catch (Exception e) {
		}
	}

	/**
	 * The text is stored as typed, so an empty field gives an empty property name.
	 */
	public void updateProjectFromGUI() {
		try {
			setPropertyStringField(new String(propStringField.getText()));
		} catch (Exception e) {
			logger.error("Ex", e);
		}
	}

	/**
	 * Buttons show only the file-name part of each path; each view button is enabled once its path
	 * has been set.
	 */
	public void updateGUIFromProject() {
		propStringField.setText("" + getPropertyStringField());
		inputKXNameField.setLabel(new File(getInputkxname()).getName());
		inputKYNameField.setLabel(new File(getInputkyname()).getName());

		inputKXNameFieldView.setEnabled(inputKXName != "choose file");
		inputKYNameFieldView.setEnabled(inputKYName != "choose file");

		updateUI();
	}

}
