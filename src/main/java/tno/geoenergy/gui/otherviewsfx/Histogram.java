/*
 * Builds a JavaFX bar-chart histogram of a sample array, titled with P90, P50 and P10 values read
 * from the sorted data. The constructor only stores the inputs. getPlot does all the work on each
 * call: it sorts the data, picks the percentiles, trims to the central fraction, counts values
 * into equal-width bins and labels each bar with its bin midpoint.
 */
package tno.geoenergy.gui.otherviewsfx;

import java.text.DecimalFormat;
import java.util.Arrays;

import javafx.scene.chart.BarChart;
import javafx.scene.chart.CategoryAxis;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.XYChart;
import javafx.scene.layout.Region;
import javafx.scene.text.Font;

public class Histogram implements View {

  double data[];
  int nBars;
  String title;
  double fraction; // defines the central part of the data that is plotted

  public Histogram(double[] data, int nBars, String title) {
    this(data, nBars, title, 1.0);
  }

  public Histogram(double[] data, int nBars, String title, double fraction) {
    this.data = data;
    this.nBars = nBars;
    this.title = title;
    this.fraction = fraction;
  }

  @Override
  public Region getPlot() {

    // Sorts the caller's array in place, so the caller sees the reordered data afterwards. An
    // empty array fails at the next lookup, because the clamped index becomes -1.
    Arrays.sort(data);

    // indices are clamped so that small data sets do not run past the last element
    double p50 = data[Math.min((int) Math.round(data.length * 0.5), data.length - 1)];
    // P90 is the value exceeded by 90% of the data, so it sits at the 10% index and P10 at the 90%
    // index. With 10 values, P90 is data[1], P50 is data[5] and P10 is data[9].
    double p90 = data[Math.min((int) Math.round(data.length * 0.1), data.length - 1)];
    double p10 = data[Math.min((int) Math.round(data.length * 0.9), data.length - 1)];

    // Trims the same amount from both ends. With 100 values and fraction 0.8, minIndex is 10 and
    // maxIndex is 89, which keeps 80 values; fraction 1.0 keeps every value.
    int minIndex = (int) Math.round(data.length * (1 - fraction) / 2);
    int maxIndex = data.length - minIndex - 1;
    double min = data[minIndex];
    double max = data[maxIndex];

    double incr = (max - min) / nBars;

    double groupData[] = new double[nBars];
    for (int i = minIndex; i <= maxIndex; i++) {
      int category = (int) ((data[i] - min) / incr);
      // The maximum value computes to exactly nBars, so it is moved into the last bin. With min 0,
      // max 10 and 5 bars, incr is 2 and the value 10 maps to bin 4.
      category = category == nBars ? nBars - 1 : category;
      groupData[category] += 1;
    }

    final CategoryAxis xAxis = new CategoryAxis();
    final NumberAxis yAxis = new NumberAxis();

    xAxis.tickLabelFontProperty().set(Font.font(12));
    yAxis.tickLabelFontProperty().set(Font.font(12));

    final BarChart<String, Number> barChart = new BarChart<String, Number>(xAxis, yAxis);
    barChart.setCategoryGap(0);
    barChart.setBarGap(0);
    xAxis.setLabel("Range");
    yAxis.setLabel("Count");

    XYChart.Series series1 = new XYChart.Series();
    series1.setName("Histogram");
    for (int i = 0; i < groupData.length; i++) {
      String label = to2dec(i * incr + (incr / 2.0) + min);
      series1.getData().add(new XYChart.Data<>(label, groupData[i]));
    }

    barChart.getData().addAll(series1);
    barChart.setLegendVisible(false);
    String fullTitle = title + " (" + fraction * 100 + "% plot)\n"
        + "P90: " + to2dec(p90) + " - " + "P50: " + to2dec(p50) + " - " + "P10: " + to2dec(p10);
    barChart.setTitle(fullTitle);
    return barChart;

  }

  private String to2dec(double d) {
    return new DecimalFormat("#.0#").format(d);
  }

}
