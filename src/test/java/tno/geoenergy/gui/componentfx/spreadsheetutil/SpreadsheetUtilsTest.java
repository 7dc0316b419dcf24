/*
 * Exercises the JavaFX spreadsheet helpers on the FX thread. One test builds a three-column table
 * of Row objects, installs the copy-paste handler and pastes a tab-separated line with an empty
 * middle field from the system clipboard. The other test only checks that setting a grid directory
 * property on a Spreadsheet completes without throwing. Each test starts the toolkit if needed and
 * hands its result or error back through a CompletableFuture, so failures inside runLater reach
 * the test thread.
 */
package tno.geoenergy.gui.componentfx.spreadsheetutil;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;

import org.junit.Assert;
import org.junit.Test;

import tno.geoenergy.properties.Property;

public class SpreadsheetUtilsTest {

	/** A pasted row with an empty cell, as copy writes it, keeps each later value in its own column. */
	@Test
	public void pasteKeepsTheColumnsAfterAnEmptyCell() throws Exception {
		try {
			Platform.startup(() -> {});
		} catch (IllegalStateException started) {
			// an earlier test started the toolkit
		}
		CompletableFuture<List<String>> pasted = new CompletableFuture<>();
		Platform.runLater(() -> {
			try {
				String[] names = { "a", "b", "c" };
				Row row = new Row("row", names, new String[] { "0", "0", "0" }, new String[][] { {}, {}, {} }, new int[] { 1, 1, 1 });
				for (int c = 0; c < 3; c++)
					row.setColProperty(c, "" + (c + 1));
				TableView<Row> table = new TableView<>(FXCollections.observableArrayList(row));
				for (int c = 0; c < 3; c++) {
					final int col = c;
					TableColumn<Row, String> column = new TableColumn<>(names[c]);
					column.setCellValueFactory(d -> d.getValue().getColProperty(col));
					table.getColumns().add(column);
				}
				table.getSelectionModel().setCellSelectionEnabled(true);
				// The handler gets its options from the row's own lists, so the row and the
				// handler agree on every column.
				SpreadsheetUtils.installCopyPasteHandler(table, row.getComboOptionsList(), row.getFormatsList(), row.getIsEditableColumnsList());
				ClipboardContent content = new ClipboardContent();
				content.putString("7\t\t9");
				Clipboard.getSystemClipboard().setContent(content);
				// Selecting row 0 in column a makes the first column the start of the paste.
				table.getSelectionModel().select(0, table.getColumns().get(0));
				SpreadsheetUtils.pasteFromClipboard(table);
				pasted.complete(List.of(row.getColProperty(0).get(), row.getColProperty(1).get(), row.getColProperty(2).get()));
			} catch (Throwable t) {
				pasted.completeExceptionally(t);
			}
		});
		// The expected list shows that the empty field leaves column b unchanged rather than
		// shifting 9 into it.
		Assert.assertEquals(List.of("7", "2", "9"), pasted.get(60, TimeUnit.SECONDS));
	}

	/** A table without adding and removing rows takes a grid directory for its grid columns. */
	@Test
	public void gridDirectoryIsTakenWithoutAddingAndRemovingRows() throws Exception {
		try {
			Platform.startup(() -> {});
		} catch (IllegalStateException started) {
			// an earlier test started the toolkit
		}
		CompletableFuture<Boolean> set = new CompletableFuture<>();
		Platform.runLater(() -> {
			try {
				Row row = new Row("row", new String[] { "grid" }, new String[] { "" }, new String[][] { {} }, new int[] { 1 },
						new boolean[] { true }, null);
				Spreadsheet<Row> sheet = new Spreadsheet<>(row, e -> {}, true);
				// The value is the JVM temp directory, so the call is given a directory that
				// exists.
				sheet.setGridDirProperty(new Property("dir", "", System.getProperty("java.io.tmpdir"), 0, true), null);
				set.complete(true);
			} catch (Throwable t) {
				set.completeExceptionally(t);
			}
		});
		// True is completed only after setGridDirProperty returns; any throwable fails this get
		// instead.
		Assert.assertTrue(set.get(60, TimeUnit.SECONDS));
	}
}
