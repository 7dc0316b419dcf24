package tno.geoenergy.gui.componentfx.spreadsheetutil;

import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableColumnBase;
import javafx.scene.control.TablePosition;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseDragEvent;
import javafx.scene.input.MouseEvent;

import tno.geoenergy.gui.componentfx.GuiUtils;

/**
 * 
 * This class creates a textbox whenever a corresponding cell in the table is edited.
 * This textbox has some special bindings to be placed in the table and to give it special behaviour.
 *
 */
public class EditingCell<T> extends TableCell<T, String> {

	// For the TextField a restriction on the input should be set.
	/**
	 * The text field.
	 */
	public TextField textField; // Restricted GuiUtils textfield

	/**
	 * The format that is used for the creation of a restricted text field.*
	 */
	private int format;
	
	/**
	 * The row at which a mouse-drag selection started.
	 */
	public static int selInitRow;
	/**
	 * The column at which a mouse-drag selection started.
	 */
	public static int selInitCol;

	/**
	 * False while an edit is committed with the enter key.
	 * Used to decide whether losing focus commits the edit and whether the next row is selected.
	 */
	private boolean mouseExit = true;

	/**
	 * This constructor creates a cell with drag selection behaviour.
	 * 
	 * @param format
	 *            The format of the textbox that determines the type which can be entered
	 * @param eventHandler
	 *            The eventhandler that receives the action event fired after a value is committed,
	 *            may be null.
	 */
	public EditingCell(int format, EventHandler<ActionEvent> eventHandler) {
		// a new cell is created
		this.format = format;

		// Same drag handling as ComboEditingCell. Only one drag start is stored across all tables
		// and cell types, because the fields are static.
		setOnDragDetected(new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent event) {
				// Starts the full-drag mode
				startFullDrag();
				// The cell is selected
				getTableColumn().getTableView().getSelectionModel()
						.select(getIndex(), getTableColumn());

				// The row and column on which the mouse-drag has started are
				// saved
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
				getTableColumn().getTableView().getSelectionModel()
						.select(getIndex(), getTableColumn());

				// The currently focused row and column
				int selRow = getTableView().getFocusModel().getFocusedCell()
						.getRow();
				int selCol = getTableView().getFocusModel().getFocusedCell()
						.getColumn();

				// Start at row 5, column 3 and drag to row 2, column 4. This selects rows 2..5 and
				// columns 3..4, whichever way the mouse moved.
				int minRow, maxRow, minCol, maxCol;
				// The order (being min or max) of rows and columns is
				// determined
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
		
		// The action that should be executed after committing is added to the cell
		if (eventHandler != null) {
			// The handler gets the ActionEvent fired at the end of every commitEdit, even when the
			// value did not change.
			super.addEventHandler(ActionEvent.ANY, eventHandler);
		}
	}

	/**
	 * Start edit makes sure that the editing mode is started,
	 * it creates the actual textbox for this cell if necessary and
	 * selects all the available text in that cell.
	 */
	@Override
	public void startEdit() {
		if (!isEmpty()) {
			super.startEdit();

			// The text field is created once per cell and reused, with the format fixed at
			// construction.
			if (textField == null) {
				createTextField();
			}

			setText(null);
			setGraphic(textField);
			// Requesting focus fires the focus listener, which replaces the text with the column's
			// value at the focused cell.
			textField.selectAll();
			textField.requestFocus();
		}
	}

	/**
	 * This method is executed when the textfield and therefore the cell is cancelled
	 */
	@Override
	public void cancelEdit() {
		super.cancelEdit();
		setText(getItem());
		setGraphic(null);
	}

	/**
	 * Updates the item in the cell given that the cell is not empty.
	 */
	@Override
	public void updateItem(String item, boolean empty) {
		super.updateItem(item, empty);
		if (empty) {
			setText(item);
			setGraphic(null);
		} else {
			if (isEditing()) {
				if (textField != null) {
					textField.setText(getString());
				}
				setText(null);
				setGraphic(textField);
			} else {
				setText(getString());
				setGraphic(null);
			}
		}
	}

	/**
	 * Create a created cell which includes the newly editable textfield with a predetermined format.
	 */
	private void createTextField() {
		textField = GuiUtils.getRestrictedTextField(format, this.getString());
		textField.setMinWidth(this.getWidth() - this.getGraphicTextGap() * 2);
		// action is set when the textfield is committed with enter: mouseExit is false meanwhile
		textField.setOnAction(e -> {
			// While this is false, losing focus does not commit a second time. It also tells
			// commitEdit to move to the next row. commitEdit moves focus to the table, so the text
			// field loses focus during this call.
			mouseExit = false;
			if(textField.getText().equals(""))
				//an empty entry is replaced by the previous string
				textField.setText(GuiUtils.prevString);
			commitEdit(textField.getText());
			mouseExit = true;
		});

		textField.focusedProperty().addListener(
				(obs, wasFocused, isNowFocused) -> {
					// On focus, the text is loaded from the column's value at the focused row and
					// column, not from this cell's item.
					if (isNowFocused) {
						TableView<T> tableView = this.getTableView();
						TablePosition<T, ?> selectedCell = tableView
								.getFocusModel().getFocusedCell();
						int rowIndex = selectedCell.getRow();
						int colIndex = selectedCell.getColumn();
						TableColumn tableColumn = tableView.getColumns().get(
								colIndex);

						@SuppressWarnings("unchecked")
						String value = (String) tableColumn
								.getCellObservableValue(rowIndex).getValue();

						textField.setText(value);

					}
					// when the textfield loses focus and the edit was not
					// committed with enter, commit the edit
					if (!isNowFocused && mouseExit) {
						commitEdit(textField.getText());
					}
				});

	}

	/**
	 * Returns the string from the textfield's current value, and return an empty string if necessary.
	 * 
	 * @return Return the string or empty string.
	 */
	private String getString() {
		// A null item is shown and edited as an empty string.
		return getItem() == null ? "" : getItem();

	}
	@SuppressWarnings("unchecked")
	@Override
	public void commitEdit(String item) {
		//ideally we would like the next row in the column to be selected and edited,
		// so first it is determined in which cell in the table we are
		TableView<Row> tableView = (TableView<Row>) getTableView();
		TablePosition<Row, ?> selectedCell = tableView.getFocusModel()
				.getFocusedCell();
		int rowIndex = selectedCell.getRow(); //current row index
		int colIndex = selectedCell.getColumn(); //current column index
		
		//If the edit is committed with enter, the next row is selected.
		//This is shown by the mouseExit boolean.
		//If the last row is being edited, this row stays selected.
		if(!mouseExit && tableView.getItems().size()-1>selectedCell.getRow()){
			rowIndex++;
		}
		// ItemListener does not have a property that can be checked.
		// Instead I check if we are editing,
		// and check if the value of the listener does not equal the current value.
		// to check whether this cell should be updated.
		if (!this.isEditing()&&!item.equals(this.getItem())) {
				if (tableView != null) {
					// Create an event which is committed when editing is done.
					// this includes the stringbinding in the correct order
					// Create location of commitment
					TableColumn<T, String> column = getTableColumn();
					// The event position uses this cell's own index. The selection below follows
					// the focused cell instead.
					TableColumn.CellEditEvent<T, String> event = new TableColumn.CellEditEvent<>(
							(TableView<T>) tableView,
							new TablePosition<T, String>(
									(TableView<T>) tableView, getIndex(), column),
							TableColumn.editCommitEvent(), item);

					// Fire the event.
					Event.fireEvent(column, event);
				}
		}
		// end the editing mode of the textbox and change the value in the cell if necessary
		super.commitEdit(item);
		// notify the action handlers of the cell
		super.fireEvent(new ActionEvent());
		tableView.requestFocus(); //necessary for arrow keys to work again after editing
		tableView.getSelectionModel().clearSelection(); //make sure only 1 item is selected in the view
		// The column index is kept, so selection stays in the same column.
		tableView.getSelectionModel().select(rowIndex, (TableColumn) tableView.getColumns().get(colIndex)); //select the next cell in the view
		tableView.scrollTo(rowIndex); //make sure that the edited item is also in the view, if it were not already.
		tableView.scrollToColumnIndex(colIndex); 
	}
}
