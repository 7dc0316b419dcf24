package tno.geoenergy.tableutil;

import javax.swing.table.DefaultTableModel;

/**
 * Table model whose columns are editable as setEditable says (all editable until it is called).
 */
public class SimpleTableModel extends DefaultTableModel {

	private static final long serialVersionUID = 1L;

	private boolean[] editable;

	public SimpleTableModel(Object[][] data, String[] columnNames) {
		super(data, columnNames);
	}

	public void setEditable(boolean[] editable) {
		this.editable = editable;
	}

	@Override
	public boolean isCellEditable(int row, int column) {
		return editable == null || column >= editable.length || editable[column];
	}
}
