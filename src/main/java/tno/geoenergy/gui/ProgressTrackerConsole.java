/*
 * Reports task progress and messages through slf4j, for runs without a window. Progress nests as
 * in the dialog: the whole is progress1 + level1incr * (progress2 + level2incr * progress3),
 * logged at debug level as a rounded percent. setLogError logs and then throws, so the calling
 * task stops, while setError only logs. setFinished resets all progress state, including the
 * increments.
 */
package tno.geoenergy.gui;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Progress tracker for runs without a window: each call is logged through slf4j.
 */
public class ProgressTrackerConsole implements ProgressTracker {

	private static final Logger logger = LoggerFactory.getLogger(ProgressTrackerConsole.class);

	private double progress1;
	private double progress2;
	private double level1incr;
	private double level2incr;

	@Override
	public void setProgress1(double progress) {
		progress1 = progress;
		logger.debug("Progress: {} %", Math.round(100 * progress1));
	}

	@Override
	public void setProgress2(double progress) {
		progress2 = progress;
		// Example: progress1 0.2, level1incr 0.1 and progress2 0.5 give 0.25, logged as "Progress:
		// 25 %".
		logger.debug("Progress: {} %", Math.round(100 * (progress1 + level1incr * progress2)));
	}

	@Override
	public void setProgress3(double progress) {
		logger.debug("Progress: {} %", Math.round(100 * (progress1 + level1incr * (progress2 + level2incr * progress))));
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
		logger.info(title);
	}

	@Override
	public void setLine1(String message) {
		logger.info(message);
	}

	@Override
	public void setLine2(String message) {
		logger.info(message);
	}

	@Override
	public void setLine3(String message) {
		logger.info(message);
	}

	@Override
	public void addLogText(String text) {
		logger.info(text);
	}

	@Override
	public void addLogWarning(String warningMessage) {
		logger.warn(warningMessage);
	}

	@Override
	public void setLogError(String errorMessage) throws RuntimeException {
		logger.error(errorMessage);
		// The exception is what stops the caller; setError below logs the same way but does not
		// throw.
		throw new RuntimeException(errorMessage);
	}

	@Override
	public void setError(String errorMessage) {
		logger.error(errorMessage);
	}

	@Override
	public void setWarning(String message) {
		logger.warn(message);
	}

	@Override
	public void setDebug(String message) {
		logger.debug(message);
	}

	@Override
	public void clear() {
		progress1 = 0;
		progress2 = 0;
		// The increments are reset as well, so a later nested run needs them set again before its
		// level-2 or level-3 progress means anything.
		level1incr = 0;
		level2incr = 0;
	}

	@Override
	public void setFinished() {
		setFinished(null, null);
	}

	@Override
	public void setFinished(String line2Message, String line3Message) {
		// clear runs first, so progress reported after a finish starts again from zero.
		clear();
		logger.info("Calculation finished");
		if (line2Message != null) logger.info(line2Message);
		if (line3Message != null) logger.info(line3Message);
	}

	@Override
	public void setLogFinished() {
		logger.info("Finished");
	}

	@Override
	public void setLogFinishedWithError() {
		logger.error("Finished with error");
	}
}
