/*
 * Shows the progress of a task in a modal window and runs the task on its own thread once the
 * window has opened. The constructor builds three text lines, a bar, a log and a cancel button.
 * The windowOpened listener calls start, which runs the task and then disposes the dialog on the
 * event thread, so setVisible(true) returns when the task ends, fails or is cancelled. The
 * ProgressTracker calls a task makes from the worker thread reach the widgets through invokeLater.
 * The progress fields are plain doubles written by the calling thread. result holds the cancel
 * text or the first error message.
 */
package tno.geoenergy.gui;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Modal progress window: setVisible(true) runs the task on a worker thread and returns when the
 * task has ended. getResult() is null after success, else the error the task threw (or the
 * cancel message).
 */
@SuppressWarnings("serial")
public class ProgressDialog extends JDialog implements ProgressTracker {
	private static final Logger logger = LoggerFactory.getLogger(ProgressDialog.class);

	private Runnable task;
	/**
	 * Volatile because the cancel button on the event thread and the worker thread both write it;
	 * the worker writes only while it is still null, so the first message stays.
	 */
	private volatile Object result = null;
	private Thread worker;
	private final JLabel line1 = new JLabel(" "), line2 = new JLabel(" "), line3 = new JLabel(" ");
	/**
	 * The range 0..1000 maps a fraction in [0,1] to tenths of a percent.
	 */
	private final JProgressBar bar = new JProgressBar(0, 1000);
	private final JTextArea log = new JTextArea(8, 50);
	private final JButton cancel = new JButton("Cancel");
	/**
	 * level1incr is the share of the whole that one level-1 step covers, and level2incr is the
	 * share of one level-1 step that one level-2 step covers.
	 */
	private double level1incr = 0, level2incr = 0, progress1 = 0, progress2 = 0;

	public ProgressDialog(Frame parent, String title) {
		super(parent, title, true);
		// The frame's close box does nothing, so only cancel or the end of the task closes the
		// window.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		JPanel lines = new JPanel(new GridLayout(4, 1));
		lines.add(line1);
		lines.add(line2);
		lines.add(line3);
		lines.add(bar);
		log.setEditable(false);
		getContentPane().add(lines, BorderLayout.NORTH);
		getContentPane().add(new JScrollPane(log), BorderLayout.CENTER);
		JPanel south = new JPanel();
		south.add(cancel);
		getContentPane().add(south, BorderLayout.SOUTH);
		// The cancel text is set before the interrupt, so an error the interrupted task then
		// throws does not replace it; interrupt stops only a task that checks for it or blocks.
		cancel.addActionListener(e -> {
			result = "Cancelled by user";
			if (worker != null) worker.interrupt();
			dispose();
		});
		// The task starts here, not in setVisible, because a modal setVisible(true) blocks its
		// caller until dispose.
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowOpened(WindowEvent e) {
				start();
			}
		});
		pack();
		setLocationRelativeTo(parent);
	}

	public void setTask(Runnable task) {
		this.task = task;
	}

	public void setShowCancelButton(boolean b) {
		cancel.setVisible(b);
	}

	public Object getResult() {
		return result;
	}

	private void start() {
		worker = new Thread(() -> {
			try {
				if (task != null) task.run();
			} catch (Throwable t) {
				logger.error("Ex", t);
				// One level of RuntimeException wrapping is removed, so the message of the wrapped
				// cause is reported; without a message, toString is used.
				Throwable c = (t instanceof RuntimeException && t.getCause() != null) ? t.getCause() : t;
				if (result == null) result = c.getMessage() != null ? c.getMessage() : c.toString();
			}
			// Runs after success and after failure alike, so the blocked setVisible(true) always
			// returns.
			SwingUtilities.invokeLater(this::dispose);
		}, "ProgressDialog task");
		worker.start();
	}

	private void ui(Runnable r) {
		SwingUtilities.invokeLater(r);
	}

	private void showProgress() {
		showProgress(progress1 + level1incr * progress2);
	}

	private void showProgress(double p) {
		// Example: p = 0.25 gives 250; values below 0 or above 1 are clamped to 0 and 1000.
		final int v = (int) (1000 * Math.max(0, Math.min(1, p)));
		ui(() -> bar.setValue(v));
	}

	@Override
	public void setProgress1(double progress) {
		progress1 = progress;
		progress2 = 0;
		showProgress();
	}

	@Override
	public void setProgress2(double progress) {
		progress2 = progress;
		showProgress();
	}

	@Override
	public void setProgress3(double progress) {
		// Example: progress1 0.5, level1incr 0.25, progress2 0.4, level2incr 0.5 and progress 0.5
		// give 0.5 + 0.25 * (0.4 + 0.25) = 0.6625, shown as 662.
		showProgress(progress1 + level1incr * (progress2 + level2incr * progress));
	}

	@Override
	public void setLevel1incr(double step) {
		level1incr = step;
	}

	@Override
	public void setLevel2incr(double step) {
		level2incr = step;
	}

	@Override
	public void setTitle(String title) {
		// On the event thread the title is set at once, from any other thread it is queued.
		if (SwingUtilities.isEventDispatchThread()) super.setTitle(title);
		else ui(() -> super.setTitle(title));
	}

	@Override
	public void setLine1(String message) {
		ui(() -> line1.setText(message));
	}

	@Override
	public void setLine2(String message) {
		ui(() -> line2.setText(message));
	}

	@Override
	public void setLine3(String message) {
		ui(() -> line3.setText(message));
	}

	@Override
	public void addLogText(String text) {
		logger.info(text);
		ui(() -> log.append(text + "\n"));
	}

	@Override
	public void addLogWarning(String warningMessage) {
		addLogText("WARNING: " + warningMessage);
	}

	@Override
	public void setLogError(String errorMessage) throws RuntimeException {
		addLogText("ERROR: " + errorMessage);
		// After logging it throws, so the task stops; start catches the exception and keeps its
		// message as result.
		throw new RuntimeException(errorMessage);
	}

	@Override
	public void setError(String errorMessage) {
		setLine3(errorMessage);
		addLogText("ERROR: " + errorMessage);
	}

	@Override
	public void setWarning(String message) {
		addLogWarning(message);
	}

	@Override
	public void setDebug(String message) {
		logger.debug(message);
	}

	@Override
	public void clear() {
		// The level increments are kept, unlike in the console tracker.
		progress1 = progress2 = 0;
		showProgress();
		ui(() -> log.setText(""));
	}

	@Override
	public void setFinished() {
		progress1 = 1;
		progress2 = 0;
		showProgress();
	}

	@Override
	public void setFinished(String line2Message, String line3Message) {
		setFinished();
		setLine2(line2Message);
		setLine3(line3Message);
	}

	@Override
	public void setLogFinished() {
		addLogText("Finished");
	}

	@Override
	public void setLogFinishedWithError() {
		addLogText("Finished with error");
	}
}
