/*
 * Builds single-row JavaFX grid panels: newPane makes a bordered pane with a 5-pixel gap and left
 * padding, and addPerc or addAbs place one node per column with a width constraint.
 */
package tno.geoenergy.gui.panelutilfx;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;

public class GridAdder
{	
	public GridAdder()
	{

	}

	public static void addPerc(GridPane pane, Node node, int column, int row, double percentWidth)
	{
		pane.add(node, column, row);
		ColumnConstraints colConstr = new ColumnConstraints();
		colConstr.setPercentWidth(percentWidth);
		// Constraints apply by list position, not by column argument, so columns must be added in
		// order 0, 1, 2.
		pane.getColumnConstraints().add(colConstr);
	}

	public static void addAbs(GridPane pane, Node node, int column, int row, double width)
	{
		pane.add(node, column, row);
		ColumnConstraints colConstr = new ColumnConstraints();
		colConstr.setMinWidth(width);
		colConstr.setMaxWidth(width);
		pane.getColumnConstraints().add(colConstr);
	}

	public static GridPane newPane()
	{
		GridPane pane = new GridPane();
		pane.setHgap(5);
		pane.setPadding(new Insets(0, 0, 0, 5));
		pane.setStyle("-fx-border-width: 1;\n-fx-border-color: lightgrey;");
		return pane;
	}
}
