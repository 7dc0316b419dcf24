package tno.geoenergy.gui.componentfx;

import java.util.ArrayList;
import java.util.List;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.TableView;
import javafx.scene.layout.VBox;

import tno.geoenergy.gui.componentfx.spreadsheetutil.Row;
import tno.geoenergy.gui.componentfx.spreadsheetutil.Spreadsheet;
import tno.geoenergy.gui.MainDialogFX;
import tno.geoenergy.properties.Property;
import tno.geoenergy.properties.SpreadsheetProperty;
import tno.geoenergy.properties.guicomponents.GuiProperty;

/**
 * A spreadsheet for a SpreadsheetProperty: one table row per list of cell values.
 */
public class GuiSpreadsheet<T extends Row> extends GuiProperty {

	public Spreadsheet<T> spreadsheet;
	private final Property property;
	private final T rowInstance;

	public GuiSpreadsheet(Property property, T rowInstance) {
		this(property, rowInstance, null);
	}

	/**
	 * The handler runs after a cell edit and after lines are added or deleted.
	 */
	public GuiSpreadsheet(Property property, T rowInstance, EventHandler<ActionEvent> eventHandler) {
		super(property);
		MainDialogFX.register(property, this);
		this.property = property;
		this.rowInstance = rowInstance;
		spreadsheet = new Spreadsheet<>(rowInstance, eventHandler, false);
		addLinesHandler(spreadsheet.getTableView(), eventHandler);
		fillTable(spreadsheet, ((SpreadsheetProperty<?>) property).getValues());
	}

	/** Runs the handler for the events the add/delete line actions fire on the table itself. */
	static void addLinesHandler(TableView<?> tableView, EventHandler<ActionEvent> eventHandler) {
		if (eventHandler != null)
			tableView.addEventHandler(ActionEvent.ACTION, e -> {
				if (e.getTarget() == tableView)
					eventHandler.handle(e);
			});
	}

	/** Replaces the rows of the table (the items list itself stays, for its listeners). */
	@SuppressWarnings("unchecked")
	static <T extends Row> void fillTable(Spreadsheet<T> sheet, List<? extends List<?>> values, T rowInstance) {
		List<T> rows = new ArrayList<>();
		if (values != null)
			for (List<?> v : values) {
				List<String> cells = new ArrayList<>();
				for (Object c : v)
					cells.add(String.valueOf(c));
				rows.add((T) rowInstance.newRow(cells));
			}
		sheet.getTableView().getItems().setAll(rows);
	}

	private void fillTable(Spreadsheet<T> sheet, List<? extends List<?>> values) {
		fillTable(sheet, values, rowInstance);
	}

	/** The cell values of the table, row by row. */
	static List<List<String>> tableValues(Spreadsheet<?> sheet) {
		List<List<String>> values = new ArrayList<>();
		for (Row row : sheet.getTableView().getItems())
			values.add(row.getNamesList());
		return values;
	}

	public VBox getVBox() {
		return spreadsheet.getVBox();
	}

	public void setGridDirProperty(Property gridDirProperty, GuiDirectoryLocation gridDirGuiItem) {
		spreadsheet.setGridDirProperty(gridDirProperty, gridDirGuiItem);
	}

	@Override
	public void updateValuesFromProperty(Property p) {
		super.updateValuesFromProperty(p);
		fillTable(spreadsheet, ((SpreadsheetProperty<?>) p).getValues());
		spreadsheet.updateMenuGridFiles();
	}

	@SuppressWarnings("unchecked")
	@Override
	public void updatePropertyFromGui() {
		((SpreadsheetProperty<String>) property).setValues(tableValues(spreadsheet));
	}

	@Override
	public void updateEnabled() {
		spreadsheet.setEnabled(!overridden && enabled);
	}

	@Override
	public void setVisible(Boolean b) {
		spreadsheet.getVBox().setVisible(b);
	}

	@Override
	public boolean isEnabled() {
		return !spreadsheet.getTableView().isDisabled();
	}
}
