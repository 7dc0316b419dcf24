/*
 * Draws a line chart of one or more x/y series in which each point shows its coordinates as a
 * label while the mouse is over it. addSeries collects the series and widens a shared bounding
 * box. getPlot then builds axes from that box, attaches the collected series and sizes the point
 * nodes. plot wraps each point in a HoveredThresholdNode that carries the series index used for
 * colouring.
 */
package tno.geoenergy.gui.otherviewsfx;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.chart.LineChart;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.XYChart;
import javafx.scene.control.Label;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;

public class XYChartWindowHover implements View {

  private String title, xtitle, ytitle;

  /**
   * Bounds over all points of every series added so far. They start at zero, and the first point
   * of the first series replaces them.
   */
  private double xmin, xmax, ymin, ymax;

  private List<XYChart.Series> seriesList;

  public static double SYMBOL_SIZE_PTS = 10.0;

  public XYChartWindowHover(double[] x, double[] y, String title, String xtitle, String ytitle) {
    this(x, y, title, xtitle, ytitle, "");
  }

  public XYChartWindowHover(double[] x, double[] y, String title, String xtitle, String ytitle, String seriesName) {
    super();
    this.title = title;
    this.xtitle = xtitle;
    this.ytitle = ytitle;

    xmin = 0;
    xmax = 0;
    ymin = 0;
    ymax = 0;
    seriesList = new ArrayList<XYChart.Series>();
    addSeries(x, y, seriesName);
  }

  public void addSeries(double[] x, double[] y, String name) {
    for (int i = 0; i < x.length; i++) {
      // y is read with the indices of x, so y must be at least as long as x.
      if (i == 0 && seriesList.size() == 0) {
        xmin = x[i];
        xmax = xmin;
        ymin = y[i];
        ymax = ymin;
      } else {
        xmin = x[i] < xmin ? x[i] : xmin;
        xmax = x[i] > xmax ? x[i] : xmax;
        ymin = y[i] < ymin ? y[i] : ymin;
        ymax = y[i] > ymax ? y[i] : ymax;
      }
    }
    // The current list size is the new series' zero-based index, which the hover labels use to
    // pick the matching CSS colour class.
    XYChart.Series series = new XYChart.Series("Data", FXCollections.observableArrayList(plot(x, y, seriesList.size())));
    // Give series a name
    if (!name.equals("")) {
      series.setName(name);
    }
    seriesList.add(series);

  }

  @Override
  public Region getPlot() {
    final double xext = (xmax - xmin) * 0.1;
    final double yext = (ymax - ymin) * 0.1;
    // Each axis is padded by a tenth of its range on both sides and gets ten ticks across the
    // data. For example, x from 0 to 50 gives an axis from -5 to 55 in steps of 5.
    final NumberAxis xAxis = new NumberAxis(xmin - xext, xmax + xext, (xmax - xmin) / 10.0);
    final NumberAxis yAxis = new NumberAxis(ymin - yext, ymax + yext, (ymax - ymin) / 10.0);
    xAxis.setLabel(xtitle);
    yAxis.setLabel(ytitle);
    final LineChart lineChart = new LineChart(xAxis, yAxis);
    // The series are copied into the chart here, so series added after this call do not appear in
    // a chart already returned.
    lineChart.getData().addAll(seriesList);

    lineChart.setCursor(Cursor.CROSSHAIR);
    lineChart.setTitle(title);

    if (seriesList.size() == 1) {
      lineChart.setLegendVisible(false);
    }

    // Every point node comes from plot, so the cast holds. This loop overrides the size set in the
    // node's constructor with the shared SYMBOL_SIZE_PTS.
    for (XYChart.Series<Number, Number> series : seriesList) {
      for (XYChart.Data<Number, Number> data : series.getData()) {
        StackPane stackPane = (StackPane) data.getNode();
        stackPane.setPrefWidth(SYMBOL_SIZE_PTS);
        stackPane.setPrefHeight(SYMBOL_SIZE_PTS);
      }
    }

    return lineChart;

  }

  public ObservableList<XYChart.Data<Double, Double>> plot(double[] x, double[] y, int lineNr) {

    ObservableList<XYChart.Data<Double, Double>> dataset = FXCollections.observableArrayList();

    for (int i = 0; i < x.length; i++) {
      XYChart.Data<Double, Double> data = new XYChart.Data<Double, Double>(x[i], y[i]);
      data.setNode(new HoveredThresholdNode(x[i], y[i], lineNr));
      dataset.add(data);
    }

    return dataset;
  }

  class HoveredThresholdNode extends StackPane {
    HoveredThresholdNode(double xValue, double yValue, int lineNr) {
      setPrefSize(10.0, 10.0);
      DecimalFormat d1 = new DecimalFormat("#.##");
      final Label label = new Label(d1.format(xValue) + ";" + d1.format(yValue));
      label.getStyleClass().addAll("default-color" + lineNr, "chart-line-symbol", "chart-series-line");
      label.setStyle("-fx-font-size: 12; -fx-font-weight: bold;");
      label.setTextFill(Color.DIMGRAY);
      label.setMinSize(Label.USE_PREF_SIZE, Label.USE_PREF_SIZE);

      setOnMouseEntered(new EventHandler<MouseEvent>() {
        @Override
        public void handle(MouseEvent mouseEvent) {
          // The label is added only while the point is hovered, and toFront keeps it above
          // neighbouring points. Leaving the point clears the label and restores the chart's
          // crosshair cursor.
          getChildren().setAll(label);
          setCursor(Cursor.NONE);
          toFront();
        }
      });
      setOnMouseExited(new EventHandler<MouseEvent>() {
        @Override
        public void handle(MouseEvent mouseEvent) {
          getChildren().clear();
          setCursor(Cursor.CROSSHAIR);
        }
      });
    }

  }

}
