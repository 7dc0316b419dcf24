package tno.geoenergy.gui.componentfx.spreadsheetutil;

import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ListCell;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumnBase;
import javafx.scene.input.MouseDragEvent;
import javafx.scene.input.MouseEvent;

/**
 * 
 * This class creates a cell editor in the form of a combobox whenever a corresponding cell in the table is edited.
 * It shares the drag-selection start position with the custom {@link EditingCell} class.
 *
 */
public class ComboEditingCell<T> extends TableCell<T, String> {
	/**
	 * The combobox.
	 */
	private ComboBox<String> comboBox;
	/**
	 * The combobox entries.
	 */
	private ObservableList<String> comboOptions;

	/**
	 * Instantiates a new combo editing cell.
	 *
	 * @param comboOptions the combo options
	 */
	public ComboEditingCell(ObservableList<String> comboOptions) {
		this.comboOptions = comboOptions;

		// The drag start goes into EditingCell's static fields, so a drag can begin in a combobox
		// column and continue over text columns, or the other way round. Those fields are shared
		// by every table in the application.
		setOnDragDetected(new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent event) {
				// Starts the full-drag mode
				startFullDrag();
				// The cell is selected
				getTableColumn().getTableView().getSelectionModel().select(
						getIndex(), getTableColumn());

				// The row and column on which the mouse-drag has started are saved
				EditingCell.selInitRow = getTableView().getFocusModel()
						.getFocusedCell().getRow();
				EditingCell.selInitCol = getTableView().getFocusModel()
						.getFocusedCell().getColumn();
			}
		});

		setOnMouseDragEntered(new EventHandler<MouseDragEvent>() {
			@Override
			public void handle(MouseDragEvent event) {
				// The cell is selected
				getTableColumn().getTableView().getSelectionModel().select(
						getIndex(), getTableColumn());

				// The currently focused row and column
				int selRow = getTableView().getFocusModel().getFocusedCell()
						.getRow();
				int selCol = getTableView().getFocusModel().getFocusedCell()
						.getColumn();

				// A drag from row 5, column 3 to row 2, column 4 gives rows 2..5 and columns 3..4.
				// selectRange is always given the top-left and then the bottom-right corner.
				int minRow, maxRow, minCol, maxCol;
				// The order (being min or max) of rows and columns is determined
				if (selRow < EditingCell.selInitRow) {
					minRow = selRow;
					maxRow = EditingCell.selInitRow;
				} else {
					minRow = EditingCell.selInitRow;
					maxRow = selRow;
				}
				if (selCol < EditingCell.selInitCol) {
					minCol = selCol;
					maxCol = EditingCell.selInitCol;
				} else {
					minCol = EditingCell.selInitCol;
					maxCol = selCol;
				}
				// The selection is cleared
				getTableColumn().getTableView().getSelectionModel()
						.clearSelection();
				// The range from the initially clicked cell to the currently
				// selected cell is selected
				getTableColumn()
						.getTableView()
						.getSelectionModel()
						.selectRange(minRow,
								(TableColumnBase) getTableView().getColumns()
										.get(minCol), maxRow,
								(TableColumnBase) getTableView().getColumns()
										.get(maxCol));
			}
		});
	}

	/**
	 * Creates the editing cell with a combobox.
	 */
	@Override
	public void startEdit() {
		if (!isEmpty()) {
			super.startEdit();
			createComboBox();
			setText(null);
			setGraphic(comboBox);

		}
	}

	/**
	 * Cancels the editing action.
	 */
	@Override
	public void cancelEdit() {
		super.cancelEdit();
		setText(this.getItem());
		setGraphic(null);
	}

	/**
	 * Updates the displayed objects
	 */
	@Override
	public void updateItem(String item, boolean empty) {
		super.updateItem(item, empty);
		if (empty) {
			setText(null);
			setGraphic(null);
		} else {
			// updateItem can run while the combobox is shown, so the combobox value is kept in
			// line with the new item.
			if (isEditing()) {
				if (comboBox != null) {
					this.comboBox.setValue(this.getItem());
				}
				setText(null);
				setGraphic(comboBox);
			} else {
				setText(this.getItem());
				setGraphic(null);
			}
		}
	}

	/**
	 * Fills the combobox and sets the committed value of the combobox to the cell's value.
	 */
	private void createComboBox() {
		// A new combobox is built on every startEdit. It is built on the shared options list, so a
		// change to that list shows in every cell that uses it.
		comboBox = new ComboBox<String>(comboOptions);

		// Sets the cell factory of the combobox
		comboBoxConverter(comboBox);
		// Make the committed value of the combobox equal to the cell's value
		comboBox.valueProperty().set(this.getItem());
		// The minimum width is the cell width minus the graphic gap on both sides. For example, a
		// 120 wide cell with a gap of 4 gives 112.
		comboBox.setMinWidth(this.getWidth() - this.getGraphicTextGap() * 2);
		comboBox.setOnAction(e -> {
			String itemString = comboBox.getSelectionModel().getSelectedItem();

			//set the item to an empty string if the item is not on the list
			if (!comboOptions.contains(itemString)) {
				// Anything outside the options, including null when nothing is selected, is
				// committed as an empty string and never as null.
				itemString = "";
			}
			commitEdit(itemString);
		});

	}

	/**
	 * Sets a cell factory on the combobox whose list cells show the item text,
	 * or no text for empty cells.
	 *
	 * @param comboBox the combobox for which the factory should be set.
	 */
	private void comboBoxConverter(ComboBox<String> comboBox) {


		comboBox.setCellFactory(c -> new ListCell<String>() {
			/* (non-Javadoc)
			 * @see javafx.scene.control.Cell#updateItem(java.lang.Object, boolean)
			 */
			@Override
			protected void updateItem(String item, boolean empty) {
				super.updateItem(item, empty);
				// A null entry shows no text, in the same way as an empty list cell.
				if (item == null || empty) {
					setText(null);
				} else {
					setText(item);
				}
			}
		});
	}
}
