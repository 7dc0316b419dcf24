package quamevan.gui;

import quamevan.AquiferProject;
import quamevan.OutputReference;
import quamevan.OutputReferenceContainer;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.geom.Point2D;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tno.geoenergy.data.grid.Grid;
import tno.geoenergy.data.grid.GridParser;
import tno.geoenergy.gui.MainDialog;
import tno.geoenergy.gui.gridview.DisplayPolygon;
import tno.geoenergy.gui.gridview.GraphLegend;
import tno.geoenergy.gui.gridview.GridGraph;

/**
 * 
 * Panel showing the output grid maps per map type and timestep.
 * 
 */
public class OutputPanelGrid extends JPanel implements ActionListener,
		ChangeListener {
	private static final Logger logger = LoggerFactory
			.getLogger(OutputPanelGrid.class);

	Frame parent;

	GridGraph GridPane; // The grid viewer panel
	Grid inputGrid; // The input grid
	JLabel positionLabel; // Position info on screen
	JLabel gridnameLabel;

	JPanel controllPanel; // holds the Controls -> map type and timestep.
	GraphLegend legend; // Color scale panel
	DefaultComboBoxModel cmodel; // selection of the outputreferenceitems
	JComboBox maptype; // Selection: maptype
	JSlider timestepper; // Selection for timestep

	private JTable DataTable; // Table to show values

	// init with data
	Object[][] tabledata; // table data
	String[] tablecolumnNames; // table columnnames
	float[][] data; // grid data
	int numberOfColumns; // horizontal grid size
	int numberOfLines; // vertical grid size
	float[] xWells; // list of X coordinates to display wells
	float[] yWells; // list of Y coordinates to display wells

	float[] ix; // columnpositions.
	float[] iy; // rowpositions.
	String[] wellNames; // names of wells to display.
	float xor; // oririgin of the grid LeftBottom
	float yor; // oririgin of the grid LeftBottom
	float dx; // cell X-size
	float dy; // cell Y-size
	float datamin; // lowest datavalue
	float datamax; // highest datavalue
	float undef; // undefined value
	float xhit = 0;
	float yhit = 0;
	float val = 0;
	float xshift = 0;
	float yshift = 0;

	String Ilabel = "I"; // text for label I
	String Jlabel = "J"; // text for label J

	/**
	 * This is only the initial range; loadMap replaces it from the selected map's steps.
	 */
	int timemax = 30; // highest value of the timestepper
	int timestep = 1; // stepsize of the timestepper

	JLabel leg;

	OutputReferenceContainer gridresults; // Object with available OUTPUT over
											// time.

	String[] mapprefix = { "" }; // List of map OUPUT possibillities

	/**
	 * 
	 * Creates the grid output panel.
	 * 
	 * @param aParent
	 *            parent frame
	 */

	public OutputPanelGrid(Frame aParent) {
		parent = aParent;

		// These start at opposite extremes so the first defined value replaces both.
		datamax = -1e35f;
		datamin = 1e38f;
		// Mainwindow layout

		GridPane = new GridGraph();
		legend = new GraphLegend();
		legend.setGraph(GridPane);
		leg = new JLabel("legend text");
		legend.add(leg);
		legend.setPreferredSize(new Dimension(100, 600));

		controllPanel = new JPanel();
		controllPanel.add(new JLabel("map type:"));

		cmodel = new DefaultComboBoxModel(mapprefix);
		maptype = new JComboBox(cmodel);
		maptype.setPreferredSize(new Dimension(60, 20));
		timestepper = new JSlider(JSlider.HORIZONTAL, 0, timemax, timestep);
		timestepper.setMajorTickSpacing(timestep);
		timestepper.setPaintTicks(true);
		timestepper.setPaintLabels(true);
		timestepper.setPreferredSize(new Dimension(600, 40));
		// jump directly to the step under the mouse click.
		timestepper.addMouseListener(new java.awt.event.MouseAdapter() {
			public void mousePressed(final java.awt.event.MouseEvent e) {
				Point p = e.getPoint();
				// The slider's value is rescaled from the click position. For example, a click at
				// x=300 on a 600-pixel slider with timemax 30 gives (0.5 / 0.9717) - 0.0133 ≈
				// 0.501, so 15.03 rounds to step 15. Values that fall outside 0..timemax at the
				// edges are clamped by the slider's range model.
				double percent = -0.0133 + ((double) p.x / (double) timestepper
						.getWidth()) / 0.9717;
				int range = timemax;
				double newVal = range * percent;
				int result = (int) Math.round(newVal);
				timestepper.setValue(result);
			}
		});
		controllPanel.add(maptype);
		JLabel timestepLabel = new JLabel("timestep:");
		timestepLabel.setPreferredSize(new Dimension(80, 40));
		timestepLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		controllPanel.add(timestepLabel);
		controllPanel.add(timestepper);

		positionLabel = new JLabel("[" + xhit + " : " + yhit + "]");
		gridnameLabel = new JLabel("");
		gridnameLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		JPanel infoBar = new JPanel();
		infoBar.setLayout(new BorderLayout());
		infoBar.add("West", positionLabel);
		infoBar.add("East", gridnameLabel);

		setLayout(new BorderLayout());
		add("Center", GridPane);
		add("South", infoBar);
		add("North", controllPanel);
		add("East", legend);

		// events
		maptype.addActionListener(this);
		timestepper.addChangeListener(this);

		// listener to catch if the mouse is moved over the grid.
		GridPane.addMouseMotionListener(new MouseMotionAdapter() {
			public void mouseMoved(MouseEvent e) {
				// shift by half a cell when the viewer displays cell centers.
				if (GridPane.isCellCentered()) {
					xshift = dx / 2;
					yshift = dy / 2;
				} else {
					xshift = 0f;
					yshift = 0f;
				}
				Point2D.Float pnt = GridPane.getXYvalue(e);

				xhit = pnt.x * dx + xor - xshift;
				// The viewer's y runs downward from the top, so it is flipped against the
				// bottom-left origin.
				yhit = (numberOfLines - pnt.y) * dy + yor - yshift;
				if (inputGrid != null) {
					val = inputGrid.getValueAtxy(xhit, yhit);
				}

				// The cell indices are 1-based and are clamped so that positions outside the grid
				// show an edge cell.
				int row = (int) pnt.y + 1;
				int col = (int) pnt.x + 1;
				if (col < 1) {
					col = 1;
				}
				if (col > numberOfColumns) {
					col = numberOfColumns;
				}
				if (row < 1) {
					row = 1;
				}
				if (row > numberOfLines) {
					row = numberOfLines;
				}
				// J counts from the bottom. With 10 lines, the top row (row 1) shows J10.
				positionLabel.setText("[" + xhit + " : " + yhit + " : " + val
						+ "]  " + Ilabel + col + " " + Jlabel
						+ ((numberOfLines - row) + 1));
			}
		});

	} // End constructor

	/**
	 * Reads the grid file and shows it together with wells and boundaries.
	 * 
	 * @param gridname
	 * @throws java.io.IOException
	 */
	public void loadData(String gridname) throws IOException {

		Grid g = GridParser.readGridFromFile(gridname);
		// init clears the well fields, so the project's wells must be read after it.
		init(g, gridname, (float[]) null, (float[]) null, (String[]) null,
				Ilabel, Jlabel);
		xWells = ((AquiferProject) MainDialog.getMainprogram().getProject())
				.getWellsX();
		yWells = ((AquiferProject) MainDialog.getMainprogram().getProject())
				.getWellsY();
		wellNames = ((AquiferProject) MainDialog.getMainprogram().getProject())
				.getWellsStrings();

		// Overlay boundaries:
		ArrayList<DisplayPolygon> polygons = ((AquiferProject) MainDialog
				.getMainprogram().getProject()).getPolyList(true, true);

		GridPane.setPol(polygons);
		GridPane.setProjectName("test");
		// This relies on the datamin and datamax that fillData updated during init.
		GridPane.setScaling(datamin, datamax, false, undef);
		GridPane.setData(data, numberOfColumns, numberOfLines, true);
		GridPane.setscale(inputGrid.originx, inputGrid.originy, inputGrid.dx,
				inputGrid.dy);
		if (xWells != null) {
			GridPane.setWells(xWells, yWells, wellNames);
		}

	}

	/**
	 * Fill 2D array (table) with data. Initialize the dataset.
	 * 
	 * @param g
	 *            Grid
	 * @param gridname
	 *            String
	 * @param xwell
	 *            float[]
	 * @param ywell
	 *            float[]
	 * @param namewell
	 *            String[]
	 * @param Ilabel
	 *            String
	 * @param Jlabel
	 *            String
	 */
	public void init(Grid g, String gridname, float[] xwell, float[] ywell,
			String[] namewell, String Ilabel, String Jlabel) {
		xWells = xwell;
		yWells = ywell;
		wellNames = namewell;
		this.Ilabel = Ilabel;
		this.Jlabel = Jlabel;

		// The input grid is kept as a grid class, so it contains a double of
		// the data.
		inputGrid = g;
		xor = inputGrid.originx;
		yor = inputGrid.originy;
		dx = inputGrid.dx;
		dy = inputGrid.dy;
		numberOfColumns = inputGrid.nx;
		numberOfLines = inputGrid.ny;

		// Column 0 of the table is left for a leading column, so data starts at index 1.
		tabledata = new Object[numberOfLines][numberOfColumns + 1];
		data = new float[numberOfColumns][numberOfLines];
		tablecolumnNames = new String[numberOfColumns + 1];
		// Get valid values
		fillData();
	}

	/**
	 * Copies the grid values into the display and table arrays and updates
	 * the data range.
	 */
	public void fillData() {
		// fill the GUI-array
		for (int ixx = 0; ixx < numberOfColumns; ixx++) {
			for (int iyy = 0; iyy < numberOfLines; iyy++) {
				if (inputGrid.defined(inputGrid.values[ixx][iyy])) {
					// Rows are flipped, so the grid's bottom row ends up last. For example, with
					// 10 lines, iyy 0 goes to row 9.
					data[ixx][numberOfLines - iyy - 1] = inputGrid.values[ixx][iyy];
					if (DataTable != null) {
						DataTable.setValueAt(
								Float.toString(data[ixx][numberOfLines - iyy
										- 1]), numberOfLines - iyy - 1, ixx + 1);
					}
				} else {
					data[ixx][numberOfLines - iyy - 1] = inputGrid.values[ixx][iyy];
					if (DataTable != null) {
						DataTable.setValueAt(
								Float.toString(data[ixx][numberOfLines - iyy
										- 1]), numberOfLines - iyy - 1, ixx + 1);
					}
				}
			}
		}
		undef = inputGrid.unknown;
		// prepare for use in jtable
		for (int ixx = 0; ixx < numberOfColumns; ixx++) {
			tablecolumnNames[ixx + 1] = Integer.toString(ixx + 1);
			for (int iyy = 0; iyy < numberOfLines; iyy++) {
				tabledata[iyy][ixx + 1] = Float.toString(data[ixx][iyy]);
				// Only defined cells count toward the range, so the unknown marker cannot stretch
				// the colour scale.
				if (inputGrid.defined(ixx, iyy)) {
					datamax = (datamax < inputGrid.values[ixx][iyy]) ? inputGrid.values[ixx][iyy]
							: datamax;
					datamin = (datamin > inputGrid.values[ixx][iyy]) ? inputGrid.values[ixx][iyy]
							: datamin;
				}
			}
		}
		tablecolumnNames[0] = Integer.toString(0);
	} // end of fillData

	/**
	 * Reloads the available map types from the project and shows the map.
	 * 
	 * @throws java.io.IOException
	 */

	public void update() throws IOException {
		gridresults = ((AquiferProject) MainDialog.getMainprogram()
				.getProject()).getGridresults();
		mapprefix = gridresults.keySet().toArray(
				new String[gridresults.size()]);
		Arrays.sort(mapprefix);

		cmodel.removeAllElements();
		for (String s : mapprefix) {
			cmodel.addElement(s);
		}
		loadMap();
	}

	// Events
	/**
	 * @see java.awt.event.ActionListener
	 * @param e
	 *            the action event
	 */
	public void actionPerformed(ActionEvent e) {
		// The data range is reset only when the map type changes. Timesteps of one type therefore
		// share a colour scale that can only widen.
		if (e.getSource() == maptype) {
			datamax = -1e35f;
			datamin = 1e38f;
		}

		try {
			loadMap();
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}

	}

	public void stateChanged(ChangeEvent e) {

		JSlider source = (JSlider) e.getSource();
		// Maps load only when the user releases the slider, not for every intermediate drag value.
		if (!source.getValueIsAdjusting()) {
			try {
				loadMap();
			} catch (Exception ex) {
				throw new RuntimeException(ex);
			}
		}
	}

	/**
	 * loadMap; updates the timestepper and loads the map for the selected map
	 * type and timestep.
	 * 
	 * @throws java.io.IOException
	 */

	public void loadMap() throws IOException {
		Map<Integer, JLabel> labelTable = null;
		if (maptype.getSelectedItem() != null) {
			String mapkey = maptype.getSelectedItem().toString();

			List<Integer> steps = gridresults.getTimeSteps(mapkey);
			// This is a shallow clone, so filtering into labelTableFit leaves the container's
			// table untouched. The unfiltered copy is still needed below to look up the selected
			// step.
			labelTable = (Hashtable<Integer, JLabel>) gridresults
					.getTimeStepLabels(mapkey).clone();

			// timemax still holds the previous map's step count here, because it is updated
			// further down. For example, 120 gives fitFactor 3, so ticks and labels are shown only
			// every third step.
			int fitFactor = 1 + (timemax / 50);
			timestepper.setMajorTickSpacing(timestep * fitFactor);

			Hashtable<Integer, JLabel> labelTableFit = new Hashtable<Integer, JLabel>(
					labelTable.size() * fitFactor);
			for (Integer key : labelTable.keySet()) {
				if ((key % fitFactor) == 0 ) {
					labelTableFit.put(key, labelTable.get(key));
				}
			}

			timestepper.setLabelTable(labelTableFit);

			if (steps.size() > 0) {
				// Steps are indexed from 0, so the last index is size - 1.
				timemax = steps.size() - 1;
			} else {
				timemax = 0;
			}

		}

		timestepper.setMaximum(timemax);

		if (maptype.getSelectedItem() != null) {
			String mapkey = maptype.getSelectedItem().toString();
			// The slider value is a step index, and its label text is parsed as the real timestep.
			// Every index from 0 to timemax therefore needs a label with integer text, or this
			// fails.
			JLabel label = labelTable.get(timestepper.getValue());

			OutputReference map = gridresults.getMap(mapkey,
					Integer.parseInt(label.getText()));

			leg.setText(map.getUnits());

			logger.debug("load file: " + map.getFilePath());

			gridnameLabel.setText(map.getFileName());
			loadData(map.getFilePath());
			repaint();
		}
	}

}
