/*
 * Checks that closing a ProgressWindow while its task is blocked returns at once. The task waits
 * on a semaphore, and the close must switch the progress stage's title to the aborting header.
 * Once the task is released, the title must reach the aborted header. onFx runs each step on the
 * JavaFX thread and waits up to 10 seconds for its result.
 */
package tno.geoenergy.gui;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.scene.image.WritableImage;
import javafx.stage.Stage;

import org.junit.Assert;
import org.junit.Test;

import logging.Slf4jLogger;

public class ProgressWindowTest {

	private static <T> T onFx(Callable<T> c) throws Exception {
		CompletableFuture<T> f = new CompletableFuture<>();
		Platform.runLater(() -> {
			try {
				f.complete(c.call());
			} catch (Exception e) {
				f.completeExceptionally(e);
			}
		});
		// The timeout turns a blocked FX thread into a test failure instead of a hang.
		return f.get(10, TimeUnit.SECONDS);
	}

	/** Abort returns at once while the calculation still runs, and the window ends up aborted. */
	@Test
	public void abortLeavesTheWindowResponsive() throws Exception {
		try {
			// Platform.startup throws IllegalStateException when the toolkit already runs, so the
			// catch lets tests share one toolkit.
			Platform.startup(() -> {});
		} catch (IllegalStateException started) {
			// an earlier test started the toolkit
		}
		Semaphore release = new Semaphore(0);
		Task<Object> task = new Task<Object>() {
			@Override
			protected Object call() {
				release.acquireUninterruptibly();
				return null;
			}
		};
		Thread thread = new Thread(task);
		thread.setDaemon(true);
		Stage[] stages = new Stage[2];
		ProgressWindow window = onFx(() -> {
			stages[0] = new Stage();
			stages[0].getIcons().add(new WritableImage(1, 1));
			ProgressWindow w = new ProgressWindow(stages[0], task, thread, null, new Slf4jLogger());
			// The progress stage is taken as the last showing window other than the owner stage
			// created above.
			stages[1] = (Stage) Stage.getWindows().stream().filter(s -> s != stages[0] && s.isShowing()).reduce((a, b) -> b).get();
			return w;
		});
		thread.start();
		try {
			onFx(() -> {
				window.close();
				return null;
			});
			Assert.assertEquals(ProgressWindow.ABORTINGHEADER, onFx(stages[1]::getTitle));
		} finally {
			// The permit is released in finally, so the daemon task thread ends even when an
			// assertion fails.
			release.release();
		}
		thread.join(10000);
		// The title is polled up to 50 times at 100 ms, since it may change only after the thread
		// has ended.
		for (int i = 0; i < 50 && !ProgressWindow.ABORTEDHEADER.equals(onFx(stages[1]::getTitle)); i++)
			Thread.sleep(100);
		Assert.assertEquals(ProgressWindow.ABORTEDHEADER, onFx(stages[1]::getTitle));
	}
}
