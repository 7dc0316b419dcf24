package tno.geoenergy.gui.componentfx.spreadsheetutil;

import javafx.scene.control.TableCell;

/**
 * A read-only spreadsheet cell, for values the program computes.
 */
public class AutoCell<T> extends TableCell<T, String> {

	@Override
	protected void updateItem(String item, boolean empty) {
		super.updateItem(item, empty);
		setText(empty || item == null ? null : item);
		setGraphic(null);
	}
}
