/*
 * Builds three OutputChart views on this panel, for pressure, flow rate and temperature, each told
 * a different data index, and refreshes all three together when update is called.
 */
package quamevan.gui;

import java.awt.Frame;

import javax.swing.JPanel;

public class OutputPanelWells extends JPanel {

	Frame parent;
	OutputChart pressurechart;
	OutputChart flowchart;
	OutputChart temperaturechart;

	/**
	 * @param aParent
	 *            parent frame
	 */
	public OutputPanelWells(Frame aParent) {
		parent = aParent;
		// The same "step" unit text is passed to all three charts, so they share it.
		String unit = "step";

		pressurechart = new OutputChart(this, "Pressure vs time",
				unit, "dP (bar)");
		pressurechart.setDataindex(4); // DP.
		flowchart = new OutputChart(this, "Flow rate vs time",
				unit, "Q (m3/h)");
		flowchart.setDataindex(6); // Q
		temperaturechart = new OutputChart(this, "Temperature vs time",
				unit, "deg C");
		temperaturechart.setDataindex(1); // TEMP

	}

	/**
	 * Updates all well charts.
	 */
	public void update() {

		pressurechart.updateChart();
		flowchart.updateChart();
		temperaturechart.updateChart();

	}
}
