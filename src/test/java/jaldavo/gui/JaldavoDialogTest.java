/*
 * Drives the JAVA window as a user would, with every UI access run on the JavaFX thread through
 * onFx. It writes a copy of the sample settings that points at a temporary folder and loads it. It
 * checks that the "load run settings" button starts disabled, then fires the static-model menu
 * item and polls until the calculation task is done. Afterwards it expects the case folder to hold
 * the last-run settings file and the button to be enabled.
 */
package jaldavo.gui;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.stage.Stage;

import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import jaldavo.ROSIMAPP;

/** The JALDAVO window, as a user drives it: load the sample settings, run the static model. */
public class JaldavoDialogTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Runs the callable through Platform.runLater and blocks the test thread for up to 60 seconds.
	 * An exception from the callable completes the future exceptionally, so get rethrows it inside
	 * an ExecutionException. A hang ends in a TimeoutException rather than a stalled test.
	 */
	private static <T> T onFx(java.util.concurrent.Callable<T> c) throws Exception {
		CompletableFuture<T> f = new CompletableFuture<>();
		Platform.runLater(() -> {
			try {
				f.complete(c.call());
			} catch (Exception e) {
				f.completeExceptionally(e);
			}
		});
		return f.get(60, TimeUnit.SECONDS);
	}

	@Test
	public void loadRunSettingsIsEnabledAfterARun() throws Exception {
		File settings = tmp.newFile("settings.xml");
		// Every value="." in the sample settings is rewritten to the temporary folder's path, so
		// the run reads and writes there and not in the working directory.
		Files.writeString(settings.toPath(), Files.readString(new File("samples/jaldavo_settings.xml").toPath())
				.replace("value=\".\"", "value=\"" + tmp.getRoot() + "\""));
		// This is the case folder in which the last-run settings file is looked for after the run.
		new File(tmp.getRoot(), "case1.jaldavo").mkdir();
		try {
			Platform.startup(() -> {});
		} catch (IllegalStateException started) {
			// an earlier test started the toolkit
		}
		// Closing the window below must not end the toolkit for a JavaFX test that runs later.
		Platform.setImplicitExit(false);
		ROSIMAPP app = new ROSIMAPP();
		Stage stage = onFx(() -> {
			Stage s = new Stage();
			app.start(s);
			app.getDialog().loadProject(settings);
			return s;
		});
		// Looks among all nodes with the .button style class for the one with this exact text. The
		// cast assumes each match is a Button, and get() throws if no button has the text.
		Button load = (Button) onFx(() -> stage.getScene().getRoot().lookupAll(".button").stream()
				.filter(n -> "load run settings".equals(((Button) n).getText())).findFirst().get());
		Assert.assertTrue(onFx(load::isDisabled));

		onFx(() -> {
			MenuBar bar = (MenuBar) stage.getScene().getRoot().lookup(".menu-bar");
			// Only the second menu (index 1) is searched, and every item whose text starts with
			// "Static model" is fired.
			for (MenuItem item : bar.getMenus().get(1).getItems())
				if (item.getText().startsWith("Static model"))
					item.fire();
			return null;
		});
		// isDone is read on the FX thread every 200 ms; each read has its own 60 second limit, but
		// the loop itself has none.
		while (!onFx(() -> app.getDialog().getCalcTask().isDone()))
			Thread.sleep(200);
		Assert.assertTrue(new File(tmp.getRoot(), "case1.jaldavo/case1_last_run_settings.xml").exists());
		Assert.assertFalse(onFx(load::isDisabled));
		onFx(() -> {
			stage.close();
			return null;
		});
	}
}
