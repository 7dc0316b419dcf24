/*
 * Gives a JavaFX TableView of Row items spreadsheet-like keyboard editing. installCopyPasteHandler
 * registers key-press and key-typed handlers and stores per-table column settings in static maps
 * keyed by the table's hashCode. The handler sends Ctrl+C to copySelectionToClipboard, Ctrl+V to
 * pasteFromClipboard, Enter and the arrow keys to moveToCell, and Delete, Backspace, Escape and
 * typed characters to typeInCell, firing an ActionEvent on the table after each edit or move.
 * Cells are read and written through StringProperty cell observables. The table's id and user data
 * carry edit state between calls: the id tells whether the next keystroke starts a new edit, and
 * the user data holds either the value to restore or the combo cycling state.
 */
package tno.geoenergy.gui.componentfx.spreadsheetutil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;

import javafx.beans.property.StringProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TablePosition;
import javafx.scene.control.TableView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tno.geoenergy.properties.guicomponents.GuiProperty;

public class SpreadsheetUtils
{
    private static final Logger logger = LoggerFactory.getLogger(SpreadsheetUtils.class);
    /**
     * Per-table column settings, keyed by TableView.hashCode() and indexed by column index; each
     * entry here is an index into GuiProperty.FILTER_REGEXES.
     */
    private static final HashMap<Integer, List<Integer>> formatsListHashMap = new HashMap<Integer, List<Integer>>();
    /**
     * A null entry marks a free-text column; a non-null list limits the column to those options.
     */
    private static final HashMap<Integer, List<ObservableList<String>>> comboOptionsListHashMap = new HashMap<Integer, List<ObservableList<String>>>();
    /**
     * Columns whose entry is false are skipped when pasting.
     */
    private static final HashMap<Integer, List<Boolean>> editableListHashMap = new HashMap<Integer, List<Boolean>>();
    
    /**
     * Must be called for a table before any key handling, because typeInCell and
     * pasteFromClipboard look the lists up by the table's hash code and index them by column, so
     * each list needs one entry per column. Calling it again for the same table replaces the
     * stored lists.
     */
    public static void installCopyPasteHandler(TableView<? extends Row> tableView, List<ObservableList<String>> comboOptionsList, List<Integer> formatsList, List<Boolean> isEditableColumnsList)
    {
        tableView.setOnKeyPressed(new TableKeyEventHandler());
        tableView.setOnKeyTyped(new TableKeyEventHandler());
        comboOptionsListHashMap.put(tableView.hashCode(), comboOptionsList);
        formatsListHashMap.put(tableView.hashCode(), formatsList);
        editableListHashMap.put(tableView.hashCode(), isEditableColumnsList);
    }
    
    // Set on a character key press so that the following KEY_TYPED event is written into the cell
    private static boolean catchTypedEvent = false;
    
    /**
     * Handles both KEY_PRESSED and KEY_TYPED events and does nothing unless the source is a
     * TableView with at least one selected cell. A typed event carries KeyCode.UNDEFINED, so it
     * fails every key-code test and reaches only the last branch, where it is written into the
     * cell if the preceding press set catchTypedEvent.
     */
    public static class TableKeyEventHandler implements EventHandler<KeyEvent>
    {
        KeyCodeCombination copyKeyCodeCombination = new KeyCodeCombination(KeyCode.C, KeyCombination.CONTROL_DOWN);
        KeyCodeCombination pasteKeyCodeCombination = new KeyCodeCombination(KeyCode.V, KeyCombination.CONTROL_DOWN);
        
        @Override
        public void handle(final KeyEvent keyEvent)
        {
            if (keyEvent.getSource() instanceof TableView)
            {
                @SuppressWarnings("unchecked")
                TableView<Row> tableView = (TableView<Row>) keyEvent.getSource();
                KeyCode keyCode = keyEvent.getCode();
                
                if (tableView.getSelectionModel().getSelectedCells().size() > 0)
                {
                    if (copyKeyCodeCombination.match(keyEvent))
                    {
                        copySelectionToClipboard(tableView);
                        keyEvent.consume();
                    }
                    else if (pasteKeyCodeCombination.match(keyEvent))
                    {
                        // The positions written by pasteFromClipboard become the selection handed
                        // to moveToCell. That method reselects them all, or, for a single pasted
                        // cell, selects it without moving, because V is not a navigation key.
                        ObservableList<TablePosition> origSelectedCells = FXCollections.observableArrayList();
                        // The editable flags are copied from the selected row before the paste
                        // clears the selection.
                        List<Boolean> isEditableColumnList = new ArrayList<Boolean>(tableView.getSelectionModel().getSelectedItem().getIsEditableColumnsList());
                        for (int[] rowCol: pasteFromClipboard(tableView))
                        {
                            origSelectedCells.add(new TablePosition(tableView, rowCol[0], tableView.getColumns().get(rowCol[1])));
                        }
                        keyEvent.consume();
                        tableView.fireEvent(new ActionEvent());
                        moveToCell(origSelectedCells, isEditableColumnList, tableView, keyCode);
                    }
                    else if ((keyCode == KeyCode.ENTER) || (keyCode == KeyCode.UP) || (keyCode == KeyCode.DOWN) || (keyCode == KeyCode.LEFT) || (keyCode == KeyCode.RIGHT))
                    {
                        // The selection is copied before the ActionEvent is fired, so moveToCell
                        // moves from the cell selected when the key was pressed. moveToCell clears
                        // the live selection before it reads the list, so the copy is needed.
                        ObservableList<TablePosition> origSelectedCells = FXCollections.observableArrayList(tableView.getSelectionModel().getSelectedCells());
                        List<Boolean> isEditableColumnList = new ArrayList<Boolean>(tableView.getSelectionModel().getSelectedItem().getIsEditableColumnsList());
                        keyEvent.consume();
                        tableView.fireEvent(new ActionEvent());
                        moveToCell(origSelectedCells, isEditableColumnList, tableView, keyCode);
                    }
                    else if (keyCode.isDigitKey() || keyCode.isLetterKey() || keyCode == KeyCode.MINUS || keyCode == KeyCode.SUBTRACT || keyCode == KeyCode.PERIOD || keyCode == KeyCode.DECIMAL)
                    {
                        // Only marks the press; the character itself comes from the KEY_TYPED
                        // event that follows, since a KEY_PRESSED event does not carry the typed
                        // character.
                        catchTypedEvent = true;
                    }
                    else if (keyCode == KeyCode.DELETE || keyCode == KeyCode.BACK_SPACE || keyCode == KeyCode.ESCAPE)
                    {
                        // These keys produce no usable typed character, so they are applied on the
                        // press itself.
                        typeInCell(tableView, keyEvent);
                        keyEvent.consume();
                        tableView.fireEvent(new ActionEvent());
                    }
                    else if (keyEvent.getEventType() == KeyEvent.KEY_TYPED)
                    {
                        if (catchTypedEvent)
                        {
                            typeInCell(tableView, keyEvent);
                            keyEvent.consume();
                            tableView.fireEvent(new ActionEvent());
                            catchTypedEvent = false;
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Applies one keystroke to the first selected cell. The column's combo list and format come
     * from the maps filled by installCopyPasteHandler, so the table must be registered there.
     */
    public static void typeInCell(TableView<?> tableView, KeyEvent keyEvent)
    {
        TablePosition cellPosition = tableView.getSelectionModel().getSelectedCells().get(0);
        int rowIndex = cellPosition.getRow();
        int colIndex = cellPosition.getColumn();
        @SuppressWarnings("unchecked")
        TableColumn<Row, ?> tableColumn = (TableColumn<Row, ?>) tableView.getColumns().get(colIndex);
        ObservableValue<?> observableValue = tableColumn.getCellObservableValue(rowIndex);
        ObservableList<String> comboOptionsList = comboOptionsListHashMap.get(tableView.hashCode()).get(colIndex);
        int format = formatsListHashMap.get(tableView.hashCode()).get(colIndex);
        if (comboOptionsList == null)
        {
            StringProperty cellStringProp = (StringProperty) observableValue;
            // When a new edit starts, the current value is saved in the user data so that Escape
            // and moveToCell can restore it.
            if (tableView.getId().toString().equals("newEdit"))
            {
                tableView.setUserData(cellStringProp.getValue());
            }
            if (keyEvent.getCode() == KeyCode.DELETE)
            {
                if (cellStringProp.getValue().length() > 0)
                {
                    // Delete drops the first character and Backspace the last; an empty value is
                    // left as it is.
                    cellStringProp.set(cellStringProp.getValue().substring(1, cellStringProp.getValue().length()));
                }
            }
            else if (keyEvent.getCode() == KeyCode.ESCAPE)
            {
                cellStringProp.set(tableView.getUserData().toString());
            }
            else if (keyEvent.getCode() == KeyCode.BACK_SPACE)
            {
                if (cellStringProp.getValue().length() > 0)
                {
                    cellStringProp.set(cellStringProp.getValue().substring(0, cellStringProp.getValue().length() - 1));
                }
            }
            else
            {
                if (tableView.getId().toString().equals("newEdit"))
                {
                    // The first keystroke of a new edit replaces the content. For example, a cell
                    // holding 12 with id newEdit becomes 5 when 5 is typed, and a following 3,
                    // with the id now editing, gives 53. If the character fails the format regex
                    // the cell stays empty, and moveToCell later restores the saved value.
                    cellStringProp.setValue("");
                }
                // A character is appended only from a KEY_TYPED event, and only if the whole
                // resulting string still matches the column's filter regex, so partial input must
                // satisfy the regex at every step.
                if (keyEvent.getEventType() == KeyEvent.KEY_TYPED && (cellStringProp.getValue() + keyEvent.getCharacter()).matches(GuiProperty.FILTER_REGEXES[format]))
                {
                    cellStringProp.set(cellStringProp.getValue() + keyEvent.getCharacter());
                    
                }
            }
        }
        else
        {
            // The user data holds the last typed key followed by the number of matching options already cycled through
            ObservableList<String> comboOptionsListSorted = comboOptionsList.sorted();
            // With sorted options apple, avocado and banana, a first a picks apple and stores a1.
            // A second a reads 1, skips one match, picks avocado and stores a2. A third a finds no
            // third match, so the cell and the user data stay unchanged.
            int nrPrevFound = 0;
            Character prevChar = null;
            if (!tableView.getId().toString().equals("newEdit"))
            {
                prevChar = tableView.getUserData().toString().charAt(0);
                if (keyEvent.getCharacter().toCharArray()[0] == prevChar)
                {
                    // Subtracting 48 turns the stored digit character into its numeric value; only
                    // a single character is read.
                    nrPrevFound = tableView.getUserData().toString().charAt(1) - 48;
                }
            }
            boolean found = false;
            int nrFound = 0;
            for (int iOption = 0; !found && iOption < comboOptionsListSorted.size(); iOption++)
            {
                String option = comboOptionsListSorted.get(iOption);
                if (option.startsWith(keyEvent.getCharacter()))
                {
                    // The chosen option is the first match whose running count exceeds the number
                    // of matches already cycled through.
                    found = (++nrFound > nrPrevFound);
                    if (found)
                    {
                        ((StringProperty) observableValue).set(option);
                        tableView.setUserData(keyEvent.getCharacter() + (nrPrevFound + 1));
                    }
                }
            }
        }
        // Moving the id away from newEdit makes later keystrokes append instead of replace, and
        // leaves the saved value in the user data untouched.
        tableView.setId("editing");
    }
    
    /**
     * Moves from the table's current selection, using the selected row's editable flags.
     */
    public static void moveToCell(TableView<Row> tableView, KeyCode keyCode)
    {
        moveToCell(null, null, tableView, keyCode);
    }
    
    /**
     * Expects the selection as a copy, because it clears the table's selection before reading the
     * list. With one cell it moves that cell by the key and stays put at the table edges; with any
     * other count it reselects every given cell without moving.
     */
    public static void moveToCell(ObservableList<TablePosition> selectedCells, List<Boolean> isEditableColumnList, TableView<Row> tableView, KeyCode keyCode)
    {
        if (selectedCells == null)
        {
            selectedCells = FXCollections.observableArrayList(tableView.getSelectionModel().getSelectedCells());
        }
        if (isEditableColumnList == null)
        {
            isEditableColumnList = tableView.getSelectionModel().getSelectedItem().getIsEditableColumnsList();
        }
        tableView.requestFocus();
        tableView.getSelectionModel().clearSelection();
        if (selectedCells.size() == 1)
        {
            TablePosition selectedCell = selectedCells.get(0);
            int rowIndex = selectedCell.getRow();
            int colIndex = selectedCell.getColumn();
            @SuppressWarnings("unchecked")
            TableColumn<Row, ?> tableColumn = (TableColumn<Row, ?>) tableView.getColumns().get(colIndex);
            ObservableValue<?> observableValue = tableColumn.getCellObservableValue(rowIndex);
            StringProperty cellStringProp = (StringProperty) observableValue;
            if (cellStringProp.getValue().equals(""))
            {
                // A cell left empty, for example by a first keystroke the filter rejected, gets
                // back the value saved in the user data.
                cellStringProp.setValue(tableView.getUserData().toString());
            }
            // Example: in a three-row table, Enter or Down on row 2 tests 2 > 2, which is false,
            // so the selection stays on row 2.
            if (((keyCode == KeyCode.ENTER) || (keyCode == KeyCode.DOWN)) && tableView.getItems().size() - 1 > selectedCell.getRow())
            {
                rowIndex += 1;
            }
            else if (keyCode == KeyCode.UP && selectedCell.getRow() != 0)
            {
                rowIndex -= 1;
            }
            else if (keyCode == KeyCode.RIGHT && tableView.getColumns().size() - 1 > selectedCell.getColumn())
            {
                // A horizontal move goes one column at most and only into an editable column; a
                // non-editable neighbour keeps the cursor where it is instead of being skipped
                // over.
                colIndex += (isEditableColumnList.get(colIndex + 1)) ? 1 : 0;
            }
            else if (keyCode == KeyCode.LEFT && selectedCell.getColumn() != 0)
            {
                colIndex -= (isEditableColumnList.get(colIndex - 1)) ? 1 : 0;
            }
            tableView.getSelectionModel().select(rowIndex, tableView.getColumns().get(colIndex));
            tableView.scrollTo(rowIndex);
            tableView.scrollToColumnIndex(colIndex);
        }
        else
        {
            for (TablePosition tablePosition: selectedCells)
            {
                tableView.getSelectionModel().select(tablePosition.getRow(), tablePosition.getTableColumn());
            }
        }
    }
    
    /**
     * Writes the selected cells as tab-separated text in selection order and starts a new line
     * whenever a cell's row differs from the previous cell's. For example, cells (0,0)=a, (0,1)=b
     * and (1,0)=c give a, tab, b, newline, c.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static void copySelectionToClipboard(TableView<?> tableView)
    {
        StringBuilder clipboardString = new StringBuilder();
        ObservableList<TablePosition> positionList = tableView.getSelectionModel().getSelectedCells();
        
        // -1 marks the first cell, which gets no separator before it.
        int prevRow = -1;
        for (TablePosition position: positionList)
        {
            int row = position.getRow();
            int col = position.getColumn();
            
            if (prevRow == row)
            {
                clipboardString.append('\t');
            }
            else if (prevRow != -1)
            {
                clipboardString.append('\n');
            }
            
            String text = "";
            
            Object observableValue = ((TableColumn) tableView.getColumns().get(col)).getCellObservableValue(row);
            
            // Missing values and values that are not a StringProperty are copied as empty text,
            // which keeps the tab layout intact.
            if (observableValue == null)
            {
                text = "";
            }
            else if (observableValue instanceof StringProperty)
            {
                text = ((StringProperty) observableValue).get();
            }
            else
            {
                logger.debug("Unsupported observable value: " + observableValue);
            }
            
            clipboardString.append(text);
            
            prevRow = row;
        }
        
        ClipboardContent clipboardContent = new ClipboardContent();
        clipboardContent.putString(clipboardString.toString());
        Clipboard.getSystemClipboard().setContent(clipboardContent);
    }
    
    /**
     * Pastes the clipboard text as a grid anchored at the first selected cell. Returns the table
     * positions of the editable cells it targeted, whether or not their value was accepted.
     * Returns null when nothing is selected, and only the anchor position, with the selection
     * kept, when the clipboard holds no text.
     */
    public static ObservableList<int[]> pasteFromClipboard(TableView<Row> tableView)
    {
        ObservableList<int[]> origSelectedIndices = FXCollections.observableArrayList();
        if (tableView.getSelectionModel().getSelectedCells().size() == 0)
        {
            return null;
        }
        int tableHashCode = tableView.hashCode();
        TablePosition pasteCellPosition = tableView.getSelectionModel().getSelectedCells().get(0);
        String pasteString = Clipboard.getSystemClipboard().getString();
        if (pasteString == null)
        {
            origSelectedIndices.add(new int[] { pasteCellPosition.getRow(), pasteCellPosition.getColumn() });
            return origSelectedIndices;
        }
        // The selection is cleared here and not restored; the caller reselects the returned
        // positions.
        tableView.getSelectionModel().clearSelection();
        int rowClipboard = -1;
        int colClipboard;
        // StringTokenizer treats adjacent delimiters as one, so blank lines are dropped; cells
        // are split keeping empty ones, so an empty cell between two tabs takes its column.
        StringTokenizer rowTokenizer = new StringTokenizer(pasteString, "\n");
        while (rowTokenizer.hasMoreTokens())
        {
            rowClipboard++;
            String rowString = rowTokenizer.nextToken();
            String[] columnTokens = rowString.split("\t", -1);
            colClipboard = -1;
            for (String columnToken: columnTokens)
            {
                colClipboard++;
                // Removes any carriage return left over from CR LF line endings.
                String clipboardCellContent = columnToken.replaceAll("(\\r|\\n)", "");
                int rowTable = pasteCellPosition.getRow() + rowClipboard;
                int colTable = pasteCellPosition.getColumn() + colClipboard;
                
                // A row beyond the end is added from the first item's defaultRow(), so the table
                // grows as the paste runs past its last row; this needs at least one existing
                // item.
                if (rowTable >= tableView.getItems().size())
                {
                    tableView.getItems().addAll(tableView.getItems().get(0).defaultRow());
                }
                // Clipboard columns past the table's last column, and non-editable columns, are
                // skipped and not returned.
                if (colTable < tableView.getColumns().size() && editableListHashMap.get(tableHashCode).get(colTable))
                {
                    ObservableList<String> comboOptionsList = comboOptionsListHashMap.get(tableHashCode).get(colTable);
                    int format = formatsListHashMap.get(tableHashCode).get(colTable);
                    @SuppressWarnings("unchecked")
                    TableColumn<Row, ?> tableColumn = (TableColumn<Row, ?>) tableView.getColumns().get(colTable);
                    ObservableValue<?> observableValue = tableColumn.getCellObservableValue(rowTable);
                    
                    origSelectedIndices.add(new int[] { rowTable, colTable });
                    
                    if (comboOptionsList == null)
                    {
                        // An empty clipboard cell leaves the table cell unchanged.
                        if (!clipboardCellContent.matches(""))
                        {
                            // Text that fails the filter is retried with a trailing dot and zeros
                            // removed. So 5.00 or 5. becomes 5, while 5.10 is left as it is and is
                            // rejected if it still fails.
                            if (clipboardCellContent.matches(GuiProperty.FILTER_REGEXES[format]))
                            {
                                ((StringProperty) observableValue).set(clipboardCellContent);
                            }
                            else if (clipboardCellContent.replaceAll("\\.0*$", "").matches(GuiProperty.FILTER_REGEXES[format]))
                            {
                                ((StringProperty) observableValue).set(clipboardCellContent.replaceAll("\\.0*$", ""));
                            }
                        }
                    }
                    else
                    {
                        // Combo values are matched in lower case, so Sand is stored as sand when
                        // the options contain sand; any other text is ignored.
                        if (comboOptionsList.contains(clipboardCellContent.toLowerCase()))
                        {
                            ((StringProperty) observableValue).set(clipboardCellContent.toLowerCase());
                        }
                    }
                }
            }
        }
        return origSelectedIndices;
    }
}
