package quamevan.gui;

import galmedex.model.WellPerforationContainer;

import quamevan.AquiferProject;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.border.Border;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.event.ChartProgressEvent;
import org.jfree.chart.event.ChartProgressListener;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.xy.XYDataItem;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;
import org.jfree.ui.NumberCellRenderer;

import tno.geoenergy.gui.MainDialog;

/**
 * A class to draw well results in a chart with a table of values.
 * It listen to progress of crosshair. Each instance listen to 1 X time output.
 *
 */
public class OutputChart implements ChartProgressListener 
{
	JFreeChart chart;
	DefaultTableModel tableModel;
	private XYSeriesCollection[] datasets;// a dataset for each well
	private XYSeries[] series;
	private int dataindex;
	private double [] extraData;
	private String   extraDataName;
	/**
	 * Every constructed chart registers here, and chartProgress moves the crosshairs of all of
	 * them together.
	 */
	public static List<OutputChart> charts=new ArrayList<OutputChart>();// alle charts; invoegen in deze

	/**
	 * create a chart with data.
	 * @param parent
	 * @param name
	 * @param xAxisName
	 * @param yAxisName
	 */
	public OutputChart(JPanel parent,String name, String xAxisName, String yAxisName) 
	{
		// hoofd grafiek waar line series removed or added kunnen worden
		// dit wordt later eindigen in in de plot op het parent panel
		// general chart properties
		chart = ChartFactory.createXYLineChart(
				name, 
				null, 					// domain axis label, komt onderin de grafik
				yAxisName, 				// range axis label En komt links te staan
				null,					// data, geen dataset meegeven, worden straks vanuit de datamodel toegevoegd
				PlotOrientation.VERTICAL,
				true, 					// include legend
				true, 					// tooltips
				false					// urls
				);

		// set the background color for the chart...
		chart.getPlot()    .setBackgroundPaint(new Color(230,230,230));
		chart.getXYPlot()  .setDomainGridlinePaint(Color.BLACK);
		chart.getXYPlot()  .setRangeGridlinePaint(Color.BLACK);// horizontal lines

		Border border=BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(4,4,4,4),BorderFactory.createEtchedBorder());

		// the panel...
		ChartPanel panel = new ChartPanel(chart);
		panel.setPreferredSize(new Dimension(500, 260));
		panel.setBorder(border);

		// create content panel
		JPanel content = new JPanel(new BorderLayout());
		content.add(panel);

		// create the 'east' panel...
		JPanel dashboard = new JPanel(new BorderLayout());
		dashboard.setPreferredSize(new Dimension(300,120));
		dashboard.setBorder(BorderFactory.createEmptyBorder(0,4,4,4));
		String[] header={"Series name",xAxisName,name};
		// Two placeholder rows. updateChart resets the row count to the number of series.
		tableModel=new DefaultTableModel(header,2);

		// the table...
		JTable table = new JTable(tableModel);
		TableCellRenderer renderer=new NumberCellRenderer();
		// Column 2 holds the y value found at the crosshair.
		table.getColumnModel().getColumn(2).setCellRenderer(renderer);

		dashboard.add(new JScrollPane(table));
		content.add(dashboard, BorderLayout.EAST);
		parent.add(content);
		charts.add(this);
	}

	/**
	 * Add a series for a specific index.
	 */
	public void updateChart()
	{
		WellPerforationContainer welldata = ((AquiferProject)MainDialog.getMainprogram().getProject()).getWellresults();
		int welldataSize = welldata.size();
		boolean usePolygon = ((AquiferProject)MainDialog.getMainprogram().getProject()).getUsePolygon().getDefaultValue() == 1;
		// With the polygon option and data index 1, two outline series follow the wells: index
		// size is the maximum and index size+1 the minimum. For example, 3 wells give 5 series.
		if(usePolygon && dataindex == 1) welldataSize = welldataSize + 2;
		// create dataset for each well in table
		tableModel.setRowCount(welldataSize);// number of rows equals number of wells
		datasets=new XYSeriesCollection[welldataSize];
		series  =new XYSeries[welldataSize];

		// add series
		XYPlot plot = (XYPlot)chart.getPlot();
		// This local array shadows the field. createDataset fills the field, which chartProgress
		// uses for the row count.
		XYDataset[] datasets = new XYDataset[welldataSize];
		for(int i=0;i<welldataSize;i++) {
			String wellname; double[] dataI; double[][] data;
			if(i == welldata.size()+1) {// min polygon
				// The outline series take the time steps of well 0 as their x values.
				data = welldata.getWellPerforation(0).outputWell2Chart();
				wellname	= "outline minimum";
				dataI 		= ((AquiferProject)MainDialog.getMainprogram().getProject()).getPolyMinTemp();
			} else if (i == welldata.size()){// max polygon
				data = welldata.getWellPerforation(0).outputWell2Chart();
				wellname	= "outline maximum";
				dataI 		= ((AquiferProject)MainDialog.getMainprogram().getProject()).getPolyMaxTemp();
			} else {
				wellname 	= welldata.getWellPerforation(i).getNiceWellname(i);
				data 		= welldata.getWellPerforation(i).outputWell2Chart();
				dataI		= data[dataindex];
			}
			// createDataset reads x up to the length of dataI, so the time array must be at least
			// that long.
			datasets[i] = createDataset(i,wellname,dataI,data[0]);// first index is well, data[0] is time
			if(i == 0) plot.setDataset(datasets[i]);
			 else		plot.setDataset(i,datasets[i]);
			// kleur
			if(i > 0) plot.setRenderer(i,new XYLineAndShapeRenderer(true,true));
			tableModel.setValueAt(plot.getDataset(i).getSeriesKey(0),i,0);// name per series
		}
		// fixed options after dataset is created
		NumberAxis numberaxis = (NumberAxis)plot.getRangeAxis();
		numberaxis.setAutoRangeIncludesZero(false);
		numberaxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
		plot.setDomainCrosshairVisible(true);
		// Left unlocked, so that chartProgress snaps the crosshair to the nearest time step
		// itself.
		plot.setDomainCrosshairLockedOnData(false);
		// add listener
		this.chart.addProgressListener(this);
	}

	/**
	 * Creates a dataset.
	 * @param index series index
	 * @param name series name
	 * @param o series data
	 * @param x interval data
	 * @return dataset
	 */
	private XYDataset createDataset(int index,String name,double[] o,double[] x)
	{
		series[index]=new XYSeries(name);
		for (int iTime=0;iTime<o.length;iTime++)
		{	
			double yValue=o[iTime];
			series[index].add(x[iTime], yValue);
		}

		datasets[index]=new XYSeriesCollection();
		datasets[index].addSeries(series[index]);	     

		return datasets[index];      
	}

	/**
	 * Shows data at specific x value.
	 */
	@Override
	public void chartProgress(ChartProgressEvent event)
	{
		// Only reacts once a redraw has finished, when the crosshair value is current.
		if (event.getType() != ChartProgressEvent.DRAWING_FINISHED) return;
		WellPerforationContainer welldata = ((AquiferProject)MainDialog.getMainprogram().getProject()).getWellresults(); 
		// The time steps of well 0 serve as the x axis for every series. At least two are needed
		// for the midpoint tests below.
		double[] times = welldata.getWellPerforation(0).outputWell2Chart()[0];// first well, [0] are the time steps

		JFreeChart c=event.getChart();
	
		if(c!=null) 
		{
			// get X user selected date
			XYPlot plot=(XYPlot)c.getPlot();
			double millis=plot.getDomainCrosshairValue();
			// Picks the time step nearest the crosshair by comparing against midpoints. With times
			// 0, 10, 30, a crosshair at 12 passes midpoint 5 and stops before 20, giving index 1.
			// At 25 it is at or beyond 20, giving the last index, 2.
			int itemIndex=0;
			
			// Find out index based on user input
			if(millis >= (times[times.length-1] + times[times.length-2])/2) itemIndex = times.length -1;
			else
				while(millis > (times[itemIndex]+times[itemIndex+1])/2) itemIndex++;

			// update all crosshairs, in list of all charts, update their crosshairs from the current one
			for(int iChart=0;iChart<charts.size();iChart++)
			{
				XYPlot subPlot=(XYPlot)charts.get(iChart).chart.getPlot();//get subcharts, set depending current chart
				if(subPlot.getDomainCrosshairValue()!=times[itemIndex]) subPlot.setDomainCrosshairValue(times[itemIndex]);
				// Every registered chart must have run updateChart and hold at least itemIndex+1
				// points per series, since getDataItem reads that index directly.
				int count=charts.get(iChart).datasets.length;
				for(int i=0;i<count;i++){
					if(itemIndex>=0){
						XYDataItem item=charts.get(iChart).series[i].getDataItem(itemIndex);
						double x=item.getXValue();
						double y=item.getYValue();
	
						// Column 1 gets the snapped time and column 2 the series value at that
						// time.
						charts.get(iChart).tableModel.setValueAt(x, i, 1);
						charts.get(iChart).tableModel.setValueAt(y, i, 2);					
					}
				}
		    }
		}
	}

	/**
	 * Must be set before updateChart. It selects which row of outputWell2Chart is plotted, with
	 * row 0 being time. Index 1 also enables the outline series.
	 */
	public void setDataindex(int dataindex) {
		this.dataindex = dataindex;
	}
}
