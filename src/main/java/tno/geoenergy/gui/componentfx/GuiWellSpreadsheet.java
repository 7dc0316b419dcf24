/*
 * Shows a per-well table property as one JavaFX spreadsheet per well, each built from the same row
 * prototype and change handler. fill grows the list to PropertyFactory.getITYPEVECTOR() sheets and
 * loads each from the property's table at the same index. updatePropertyFromGui collects every
 * sheet's cell texts back into that list, one entry per well in sheet order.
 */
package tno.geoenergy.gui.componentfx;

import java.util.List;
import java.util.Vector;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

import tno.geoenergy.gui.componentfx.spreadsheetutil.Row;
import tno.geoenergy.gui.componentfx.spreadsheetutil.Spreadsheet;
import tno.geoenergy.gui.MainDialogFX;
import tno.geoenergy.properties.Property;
import tno.geoenergy.properties.PropertyFactory;
import tno.geoenergy.properties.WellSpreadsheetProperty;
import tno.geoenergy.properties.guicomponents.GuiProperty;

/**
 * One spreadsheet per well for a WellSpreadsheetProperty.
 */
public class GuiWellSpreadsheet<T extends Row> extends GuiProperty {

	public Vector<Spreadsheet<T>> spreadsheetVector = new Vector<>();
	private final Property property;
	private final T rowInstance;
	private final EventHandler<ActionEvent> eventHandler;

	public GuiWellSpreadsheet(Property property, T rowInstance) {
		this(property, rowInstance, null);
	}

	public GuiWellSpreadsheet(Property property, T rowInstance, EventHandler<ActionEvent> eventHandler) {
		super(property);
		MainDialogFX.register(property, this);
		this.property = property;
		this.rowInstance = rowInstance;
		this.eventHandler = eventHandler;
		fill(property);
	}

	/** Makes one spreadsheet per well and fills each from the well's values. */
	private void fill(Property p) {
		Vector<List<List<String>>> values = ((WellSpreadsheetProperty) p).getValues();
		int nWells = PropertyFactory.getITYPEVECTOR();
		while (spreadsheetVector.size() < nWells) {
			Spreadsheet<T> sheet = new Spreadsheet<>(rowInstance, eventHandler, false);
			// Also runs the handler for the add/delete line actions fired on the table itself.
			GuiSpreadsheet.addLinesHandler(sheet.getTableView(), eventHandler);
			// A new sheet starts in the current enabled state, since updateEnabled only reaches
			// sheets that exist when it runs.
			sheet.setEnabled(enabled && !overridden);
			spreadsheetVector.add(sheet);
		}
		// Every sheet is refilled, not just new ones; a well beyond the stored tables, or a null
		// list, gets an empty table.
		for (int i = 0; i < spreadsheetVector.size(); i++)
			GuiSpreadsheet.fillTable(spreadsheetVector.get(i), values != null && i < values.size() ? values.get(i) : null, rowInstance);
	}

	@Override
	public void updateValuesFromProperty(Property p) {
		super.updateValuesFromProperty(p);
		fill(p);
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public void updatePropertyFromGui() {
		// Entry k holds the rows of well k, each row a list of cell texts.
		List wells = new Vector<List<List<String>>>();
		for (Spreadsheet<T> sheet : spreadsheetVector)
			wells.add(GuiSpreadsheet.tableValues(sheet));
		((WellSpreadsheetProperty) property).setValues(wells);
	}

	/** Drops the spreadsheet of a well whose tab was closed. */
	public void removeWell(int index) {
		// Keeps sheet indices in line with the remaining wells.
		spreadsheetVector.remove(index);
	}

	@Override
	public void updateEnabled() {
		for (Spreadsheet<T> sheet : spreadsheetVector)
			sheet.setEnabled(!overridden && enabled);
	}

	@Override
	public void setVisible(Boolean b) {
		for (Spreadsheet<T> sheet : spreadsheetVector)
			sheet.getVBox().setVisible(b);
	}

	@Override
	public boolean isEnabled() {
		return enabled && !overridden;
	}
}
