/*
 * Builds an editable JavaFX table whose columns come from a prototype Row: its lists of names,
 * formats, combo options, editability and grid flags decide each column's cell type. Rows are
 * appended, inserted or deleted through header buttons and a right-click menu, and each such
 * change fires an ActionEvent on the table. After setGridDirProperty, right-clicking a column
 * flagged as a grid column offers a menu of the files in that directory. Picking a file writes its
 * name into the selected cell, and "View grid" reads that file and opens a grid view. The file
 * list is read only when updateMenuGridFiles runs.
 */
package tno.geoenergy.gui.componentfx.spreadsheetutil;

import java.io.File;
import java.util.List;

import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TablePosition;
import javafx.scene.control.TableView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.util.Callback;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tno.geoenergy.data.SmartGrid;
import tno.geoenergy.data.shapefile.ShapeFile;
import tno.geoenergy.gui.MainDialogFX;
import tno.geoenergy.gui.componentfx.GuiDirectoryLocation;
import tno.geoenergy.properties.Property;

/**
 * This class is used to show table GuiElement in a TableView.
 * 
 * @param <T> Any class extending Row
 */
public class Spreadsheet<T extends Row> {
    private static final Logger logger = LoggerFactory.getLogger(Spreadsheet.class);

    protected TableView<T> tableView;
    protected Label titleLabel;
    protected Button addLineButton;
    protected Button removeLineButton;
    protected VBox vbox;

    // grid
    protected Property gridDirProperty;
    protected GuiDirectoryLocation g_model3Ddir;
    protected List<Boolean> isGridColumnsList;
    protected Menu menu4grid;
    protected MenuItem mi5grid;

    /**
     * Prototype row: its metadata builds the columns, and its defaultRow() supplies every added or
     * inserted line, cast to T.
     */
    protected T rowInstance;

    public Spreadsheet(final T rowInstance, EventHandler<ActionEvent> eventHandler, boolean disableAddRemoveRows) {
        this.rowInstance = rowInstance;

        // create tableview
        tableView = new TableView<T>();
        tableView.setEditable(true);
        tableView.getSelectionModel().setCellSelectionEnabled(true);
        tableView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        // Any change to the set of selected cells sets the table's id to "newEdit", so the id
        // changes on selection as well as on edits.
        tableView.getSelectionModel().getSelectedCells()
                .addListener(((ListChangeListener<Object>) c -> tableView.setId("newEdit")));

        // These lists are indexed by column position. isEditableList may be null, in which case
        // every column is editable, and a null isGridColumnsList means no column offers the grid
        // menu.
        List<String> columnNames = rowInstance.getNamesList();
        List<ObservableList<String>> comboOptionsList = rowInstance.getComboOptionsList();
        List<Integer> formats = rowInstance.getFormatsList();
        List<Boolean> isEditableList = rowInstance.getIsEditableColumnsList();
        isGridColumnsList = rowInstance.getIsGridColumnsList();

        // create columns
        for (int i = 0; i < columnNames.size(); i++) {
            // Copied into a final local so the lambdas below can capture it, since the loop
            // variable changes.
            final int finalIdx = i;

            Callback<TableColumn<T, String>, TableCell<T, String>> cellFactory;
            // Non-editable is tested first, so a read-only column with combo options still gets a
            // plain AutoCell. Only EditingCell receives the format and the event handler.
            if (isEditableList != null && !isEditableList.get(finalIdx)) {
                // non-editable field
                cellFactory = param -> new AutoCell<>();
            } else if (comboOptionsList.get(finalIdx) == null) {
                // editable field
                cellFactory = param -> new EditingCell<>(formats.get(finalIdx), eventHandler);
            } else {
                cellFactory = param -> new ComboEditingCell<>(comboOptionsList.get(finalIdx));
            }

            // create TableColumn
            TableColumn<T, String> column = new TableColumn<>(columnNames.get(i));
            // Each column reads the row property at its own index, so the cell shows and edits the
            // row object's value directly.
            column.setCellValueFactory(cellData -> cellData.getValue().getColProperty(finalIdx));
            column.setCellFactory(cellFactory);
            // With sorting off, on-screen order stays equal to the item list order that
            // relInsertLine indexes into.
            column.setSortable(false);
            tableView.getColumns().add(column);
        }

        // header with the title and, optionally, the "add" and "delete" buttons
        titleLabel = new Label(rowInstance.title);
        HBox titleHBox = new HBox(titleLabel);
        titleHBox.setPadding(new Insets(5, 0, 0, 0));
        AnchorPane apLeft = new AnchorPane(titleHBox);
        // The growing left pane pushes the button pane to the right edge of the header.
        HBox.setHgrow(apLeft, Priority.ALWAYS);

        HBox headerHBox = new HBox();
        if (disableAddRemoveRows) {
            headerHBox.getChildren().addAll(apLeft);
        } else {
            addLineButton = new Button("Add line");
            addLineButton.setOnAction(e -> {
                // Appends a fresh default row at the end, then fires an ActionEvent so handlers on
                // the table see the change.
                tableView.getItems().add((T) rowInstance.defaultRow());
                tableView.fireEvent(new ActionEvent());
            });
            removeLineButton = new Button("Delete selected line(s)");
            removeLineButton.setOnAction(e -> {
                // removeAll drops every item equal to any selected row, by Row equality. Clearing
                // the selection afterwards keeps no stale selection entries.
                tableView.getItems().removeAll(tableView.getSelectionModel().getSelectedItems());
                tableView.getSelectionModel().clearSelection();
                tableView.fireEvent(new ActionEvent());
            });
            HBox buttonsHBox = new HBox(addLineButton, removeLineButton);
            buttonsHBox.setSpacing(5);
            AnchorPane apRight = new AnchorPane(buttonsHBox);
            headerHBox.getChildren().addAll(apLeft, apRight);
        }
        headerHBox.setAlignment(Pos.CENTER);

        // add everything together
        vbox = new VBox();
        vbox.setSpacing(5);
        vbox.setPadding(new Insets(5, 5, 5, 2));
        vbox.getChildren().addAll(headerHBox, tableView);

        // enable copying and pasting in the tableView
        SpreadsheetUtils.installCopyPasteHandler(tableView, rowInstance.getComboOptionsList(),
                rowInstance.getFormatsList(), rowInstance.getIsEditableColumnsList());

        // context menu when clicking on the table cell
        if (!disableAddRemoveRows) {
            MenuItem insertAboveItem = new MenuItem("Insert line above");
            insertAboveItem.setOnAction(e -> relInsertLine(true));
            MenuItem insertBelowItem = new MenuItem("Insert line below");
            insertBelowItem.setOnAction(e -> relInsertLine(false));
            MenuItem deleteItem = new MenuItem("Delete selected line(s)");
            deleteItem.setOnAction(e -> deleteSelectedLines());

            // The grid context menu gets its own items for the three row actions, doing the same
            // work as the plain menu.
            MenuItem insertAboveGridItem = new MenuItem("Insert line above");
            insertAboveGridItem.setOnAction(e -> relInsertLine(true));
            MenuItem insertBelowGridItem = new MenuItem("Insert line below");
            insertBelowGridItem.setOnAction(e -> relInsertLine(false));
            MenuItem deleteGridItem = new MenuItem("Delete selected line(s)");
            deleteGridItem.setOnAction(e -> deleteSelectedLines());
            menu4grid = new Menu("Select grid");
            MenuItem selectGridDirItem = new MenuItem("Select directory for layer grids");
            // Until updateMenuGridFiles succeeds, this item and "View grid" only call
            // getDirectoryName(). The file list later replaces this item.
            selectGridDirItem.setOnAction(e -> g_model3Ddir.getDirectoryName());
            menu4grid.getItems().addAll(selectGridDirItem);
            mi5grid = new MenuItem("View grid");
            // updateMenuGridFiles replaces this handler with showGrid once a grid directory has
            // been listed.
            mi5grid.setOnAction(e -> g_model3Ddir.getDirectoryName());
            ContextMenu contextMenu = new ContextMenu();
            contextMenu.getItems().addAll(insertAboveItem, insertBelowItem, deleteItem);
            ContextMenu contextMenuWithGrid = new ContextMenu();
            contextMenuWithGrid.getItems().addAll(insertAboveGridItem, insertBelowGridItem, deleteGridItem,
                    menu4grid, mi5grid);
            // The menu depends on the column of the first selected cell, not the clicked cell.
            // With no selection no menu appears, so relInsertLine always has a selected index.
            tableView.addEventHandler(MouseEvent.MOUSE_CLICKED, t -> {
                if (t.getButton() == MouseButton.SECONDARY) {
                    if (!tableView.getSelectionModel().isEmpty()) {
                        int columnNr = ((TablePosition<Object, Object>) (tableView.getSelectionModel()
                                .getSelectedCells().get(0))).getColumn();
                        if (gridDirProperty != null && isGridColumnsList != null && isGridColumnsList.get(columnNr)) {
                            contextMenuWithGrid.show(tableView, t.getScreenX(), t.getScreenY());
                        } else {
                            contextMenu.show(tableView, t.getScreenX(), t.getScreenY());
                        }
                    }
                }
            });
        }
    }

    /**
     * Uses the last entry of the selected indices, which follows selection order rather than the
     * largest index. For example, with last index 3, "above" inserts at 3 and pushes the old row
     * to 4, while "below" inserts at 4.
     */
    private void relInsertLine(boolean above) {
        ObservableList<Integer> selectedIndices = tableView.getSelectionModel().getSelectedIndices();
        int index = selectedIndices.get(selectedIndices.size() - 1);
        index = above ? index : index + 1;
        tableView.getItems().add(index, (T) rowInstance.defaultRow());
        tableView.fireEvent(new ActionEvent());
    }

    private void deleteSelectedLines() {
        tableView.getItems().removeAll(tableView.getSelectionModel().getSelectedItems());
        tableView.getSelectionModel().clearSelection();
        tableView.fireEvent(new ActionEvent());
    }

    /**
     * Joins the directory input and the first selected cell's text into a path. A ".shp" name is
     * read as a ShapeFile and any other name as a SmartGrid. The read object is not kept: the read
     * only reports a failure through the log and an alert. The grid view is opened whether or not
     * the read succeeded.
     */
    private void showGrid() {
        String dirString = gridDirProperty.getInput().toString();
        TablePosition<Integer, T> pos = tableView.getSelectionModel().getSelectedCells().get(0);
        String fileString = tableView.getItems().get(pos.getRow()).getColProperty(pos.getColumn()).getValue();

        try {
            // read grid
            if (fileString.endsWith(".shp")) {
                new ShapeFile(dirString + File.separator + fileString);
            } else {
                new SmartGrid(dirString + File.separator + fileString, "name", true);
            }
        } catch (Exception e) {
            logger.error("Ex", e);
            MainDialogFX.getMainprogram().getDialog().setAlert(
                    "Unable to read file: " + dirString + File.separator + fileString + ":\n" + e, "",
                    Alert.AlertType.ERROR);
        }

        MainDialogFX.getMainprogram().getDialog().makeRawGridView(dirString + File.separator + fileString);
    }

    /**
     * Writes the chosen file name into the first selected cell through its bound property, so the
     * cell and the row update together. No ActionEvent is fired here.
     */
    private void selectGrid(String fileName) {
        TablePosition<Integer, T> pos = tableView.getSelectionModel().getSelectedCells().get(0);
        tableView.getItems().get(pos.getRow()).getColProperty(pos.getColumn()).setValue(fileName);
    }

    /**
     * Enables or disables the title, the table and any row buttons that exist.
     */
    public void setEnabled(boolean enabled) {
        titleLabel.setDisable(!enabled);
        // the buttons only exist when adding and removing rows is enabled
        if (addLineButton != null) {
            addLineButton.setDisable(!enabled);
        }
        if (removeLineButton != null) {
            removeLineButton.setDisable(!enabled);
        }
        tableView.setDisable(!enabled);
    }

    /**
     * Returns the table, for callers that read or change its items.
     */
    public TableView<T> getTableView() {
        return tableView;
    }

    /**
     * Returns the layout node holding the header and the table, for placing the spreadsheet in a
     * scene.
     */
    public VBox getVBox() {
        return vbox;
    }

    /**
     * Stores the directory property and chooser together, then tries to fill the grid menu
     * straight away.
     */
    public void setGridDirProperty(Property gridDirProperty, GuiDirectoryLocation g_model3Ddir) {
        this.gridDirProperty = gridDirProperty;
        this.g_model3Ddir = g_model3Ddir;
        updateMenuGridFiles();
    }

    /**
     * The menu is rebuilt only for a set property whose input is neither "none" nor empty and
     * names an existing path. Otherwise the previous entries and actions stay. A table built
     * without adding and removing rows has no context menu, so there is no grid menu to rebuild.
     */
    public void updateMenuGridFiles() {
        // The input is compared as its toString() text, so only the literal strings "none" and ""
        // are rejected.
        if (menu4grid != null && gridDirProperty != null && isGridColumnsList != null
                && !gridDirProperty.getInput().toString().equals("none")
                && !gridDirProperty.getInput().toString().equals("")
                && new File(gridDirProperty.getInput().toString()).exists()) {
            File[] fileList = new File(gridDirProperty.getInput().toString()).listFiles();
            MenuItem[] menuItems = new MenuItem[fileList.length];
            // Adds one item per directory entry, in listFiles order. Each item captures its own
            // file name for selectGrid.
            for (int iFile = 0; iFile < fileList.length; iFile++) {
                String fileName = fileList[iFile].getName();
                MenuItem menuItem = new MenuItem(fileName);
                menuItem.setOnAction(e -> selectGrid(fileName));
                menuItems[iFile] = menuItem;
            }
            // setAll replaces the earlier entries, including the "Select directory" item, with the
            // file items.
            menu4grid.getItems().setAll(menuItems);
            // From here on, "View grid" opens the file named in the selected cell instead of
            // asking for a directory.
            mi5grid.setOnAction(e -> showGrid());
        }
    }
}
