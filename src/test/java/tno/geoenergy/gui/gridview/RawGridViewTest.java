/*
 * Checks that an edit in the last table row survives an Enter that moves the selection. A 3 by 2
 * ASCII grid is opened in a RawGridView on the Swing thread, and its private table is reached by
 * reflection. After the edit and the Enter, the grid data must hold 42.
 */
package tno.geoenergy.gui.gridview;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RawGridViewTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * A value typed in the table's last row and committed with Enter, which moves the selection to
	 * the top of the next column, goes into the grid data of the edited cell.
	 */
	@Test
	public void enterOnLastRowStoresTheEdit() throws Exception {
		File file = tmp.newFile("grid.asc");
		// The header gives 3 columns, 2 rows and a cell size of 10, and -99999 marks missing
		// values.
		Files.writeString(file.toPath(),
				"ncols 3\nnrows 2\nxllcorner 0\nyllcorner 0\ncellsize 10\nNODATA_value -99999\n1 2 3\n4 5 6\n");
		float[] edited = new float[1];
		SwingUtilities.invokeAndWait(() -> {
			RawGridView view = new RawGridViewControl(file.getPath(), null, null, null, null, false).rvgK;
			try {
				Field f = RawGridView.class.getDeclaredField("DataTable");
				f.setAccessible(true);
				JTable table = (JTable) f.get(view);
				// Row 1 is the last of the two table rows; the check below reads the edit back
				// from data[0][1].
				table.setValueAt("42.0", 1, 1);
				table.changeSelection(1, 1, false, false);
				// The selection move runs first and the typed newline after it, so the key
				// listener sees the selection already off the edited cell.
				table.getActionMap().get("selectNextRowCell").actionPerformed(new ActionEvent(table, ActionEvent.ACTION_PERFORMED, ""));
				for (KeyListener l : table.getKeyListeners())
					l.keyTyped(new KeyEvent(table, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, '\n'));
				edited[0] = view.data[0][1];
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			} finally {
				// The view is disposed in finally, so its window is released even when reflection
				// fails.
				view.dispose();
			}
		});
		Assert.assertEquals(42f, edited[0], 0f);
	}
}
