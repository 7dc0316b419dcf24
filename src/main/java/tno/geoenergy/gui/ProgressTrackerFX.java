package tno.geoenergy.gui;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import javafx.beans.property.ReadOnlyDoubleProperty;
import javafx.beans.property.ReadOnlyDoubleWrapper;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.ReadOnlyStringWrapper;

import logging.Logger;

import tno.geoenergy.data.ANSIColors;
import tno.geoenergy.util.TextUtil;

/**
 * Class for tracking the progress of a computational task.
 */
@Singleton
public class ProgressTrackerFX implements ProgressTrackerUserInterface {
	
	private final Logger logger;
	
	private final ReadOnlyDoubleWrapper progressWrapper;
	private final ReadOnlyStringWrapper titleWrapper;
	private final ReadOnlyStringWrapper messageWrapper;
	
	private final StringBuilder incrementalText;
	
	private double progress1;
	private double progress2;
	private double progress3;

	private double level1incr;
	private double level2incr;
	
	private String line1;
	private String line2;
	private String line3;
	
	public static final int LOG_MAX_LINE_LENGTH = 100;
	
	/**
     * Sets the logger
     * @param logger
     */
	@Inject
	public ProgressTrackerFX(Logger logger) {
		// Runs before the wrappers exist, which is fine because clear() touches only numbers and
		// line strings. It leaves the lines as "" rather than null, so updateMessage() can call
		// isEmpty() on them.
		clear();
		
		this.logger = logger;
		
		titleWrapper = new ReadOnlyStringWrapper(this, "title");
		progressWrapper = new ReadOnlyDoubleWrapper(this, "progress");
		messageWrapper = new ReadOnlyStringWrapper(this, "message");
		
		incrementalText = new StringBuilder();
	}
	
	/**
     * Sets the progress for level 1
     * @param the new value for fraction progress
     */
	@Override
	public void setProgress1(double progress) {
		progress1 = progress;
        // Starting a new level 1 value drops the sub-progress left over from the previous item.
        progress2 = 0;
        progress3 = 0;
        updateProgress();
	}
	
	/**
     * Sets the progress for level 2
     * @param the new value for fraction progress
     */
	@Override
	public void setProgress2(double progress) {
        progress2 = progress;
        progress3 = 0;
        updateProgress();
	}
	
	/**
     * Sets the progress for level 3
     * @param the new value for fraction progress
     */
	@Override
	public void setProgress3(double progress) {
        progress3 = progress;
        updateProgress();
	}
	
	/**
     * Sets the increment in level 1 per level 2 item
     * @param the new increment value
     */
	@Override
	public void setLevel1incr(double step) {
        level1incr = step;
        updateProgress();
	}
	
	/**
     * Sets the increment in level 2 per level 3 item
     * @param the new increment value
     */
	@Override
	public void setLevel2incr(double step) {
		level2incr = step;
        updateProgress();
	}
	
	/**
     * Sets the title
     * @param the new title value
     */
	@Override
	public void setTitle(String title) {
		titleWrapper.set(title);
	}
	
	/**
     * Gets the title
     * @returns property getReadOnlyProperty()
     */
	@Override
	public ReadOnlyStringProperty getTitleProperty() {
		return titleWrapper.getReadOnlyProperty();
	}
	
	/**
     * Updates the progress
     */
	private void updateProgress() {
		// Each level is scaled by the increments above it. Example: 0.2 + 0.1*0.5 + 0.1*0.25*0.4 =
		// 0.2 + 0.05 + 0.01 = 0.26. With both increments at 0, only progress1 counts.
		double progress = progress1
				+ level1incr * progress2
				+ level1incr * level2incr * progress3;
	
		progressWrapper.set(progress);
	}

	/**
     * Gets the progress
     * @returns property getReadOnly()
     */
	@Override
	public ReadOnlyDoubleProperty getProgressProperty() {
		return progressWrapper.getReadOnlyProperty();
	}

	/**
     * Sets the line 1 text and logs it
     * @param the new line 1 text
     */
	@Override
	public void setLine1(String message) {
		logger.info(message);
		line1 = message;
		updateMessage();
	}
	
	/**
     * Sets the line 2 text and logs it
     * @param the new line 2 text
     */
	@Override
	public void setLine2(String message) {
		logger.info(message);
		line2 = message;
		updateMessage();
	}
	
	/**
     * Sets the line 3 text
     * @param the new line 3 text
     */
	@Override
	public void setLine3(String message) {
		line3 = message;
		updateMessage();
	}
	
	/**
     * Adds text to the incrementalText
     * @param textual information
     */
	@Override
	public void addLogText(String text) {
		logger.info(text);
		incrementalText.append(text);
		// Publishes the whole accumulated text, so each new value begins with the previous one.
		// clear() never empties incrementalText, and updateMessage() overwrites the same property
		// with the line text.
		messageWrapper.set(incrementalText.toString());
	}
	
	/**
     * Gets the message property
     * @returns property getReadOnly()
     */
	@Override
	public ReadOnlyStringProperty getMessageProperty() {
		return messageWrapper.getReadOnlyProperty();
	}
		
	/**
	 * Concatenates the non-empty text lines in a message
     */
	private void updateMessage() {
		String message = line1;

		// Empty lines are skipped, but line1 is always included. Indents of 3 and 6 spaces show
		// the nesting. line2 and line3 must not be null.
		message = line2.isEmpty() ? message : message + "\n   " + line2;
		message = line3.isEmpty() ? message : message + "\n      " + line3;

		messageWrapper.set(message);
	}

	/**
     * Adds warnings to the incremental text
     * @param a warning message
     */
	@Override
	public void addLogWarning(String warningMessage) {
		// Wraps at LOG_MAX_LINE_LENGTH with tab-indented continuation lines. The colour reset
		// comes after the newline so the next entry starts uncoloured.
		addLogText(ANSIColors.setTextColor("orange") + "WARNING: "+TextUtil.wrap(warningMessage, ProgressTrackerFX.LOG_MAX_LINE_LENGTH, "\t") +"\n" + ANSIColors.setTextColor("inherit"));
	}
	
	/**
     * Adds errors to the incremental text
     * @param an error message
     */
	@Override
	public void setLogError(String errorMessage) throws RuntimeException {	
		addLogText(ANSIColors.setTextColor("red") + "ERROR: "+TextUtil.wrap(errorMessage, ProgressTrackerFX.LOG_MAX_LINE_LENGTH, "\t")+"\n" + ANSIColors.setTextColor("inherit"));
		// Always throws after the error has been logged and published.
		throwErrorException(errorMessage);
	}

	/**
     * Sets error to line 1
     * @param the new error
     */
	@Override
	public void setError(String errorMessage) {
		setTitle("========== ERROR ==========");
		setLine1(errorMessage);
		setLine2("");
		setLine3("");
	}
	
	/**
     * Sets warning to line 1
     * @param the new warning
     */
	@Override
	public void setWarning(String message) {
		setLine1(message);
		setLine2("");
		setLine3("");
	}
	
	/**
     * Sets debug message to line 1
     * @param the new debug
     */
	@Override
	public void setDebug(String message) {
		setLine1(message);
		setLine2("");
		setLine3("");
	}
	
	/**
     * Sets the error title and throws the error
     * @param the new error message
     */
	private void throwErrorException(String errorMessage) throws RuntimeException {
		setTitle("========== ERROR ==========");
		// Only a progress of exactly zero is raised to 0.001; progress already made is kept.
		if (getProgressProperty().get() == 0) setProgress1(0.001);
		throw new RuntimeException(errorMessage);
	}
	
	/**
     * Resets the progress values and text lines
     */
	@Override
	public void clear() {
		progress1 = 0.0;
		progress2 = 0.0;
		progress3 = 0.0;
		level1incr = 0.0;
		level2incr = 0.0;
		line1 = "";
		line2 = "";
		line3 = "";
	}
	
	/**
     * Sets the calculation step to finished
     */
	@Override
	public void setFinished() {
		setFinished(null, null);
	}
	
	/**
     * Sets the calculation step to finished
     * @param new text for line2
     * @param new text for line3
     */
	@Override
	public void setFinished(String line2Message, String line3Message) {
		// clear() zeroes the increments, so progress becomes exactly 1.0. A null message leaves
		// that line empty.
		clear();
		setProgress1(1.0);
		setLine1("Calculation finished");
		if (line2Message != null) setLine2(line2Message);
		if (line3Message != null) setLine3(line3Message);
		setTitle("========== FINISHED ==========");
	}
	
	/**
     * Sets the calculation logging step to finished
     */
	@Override
	public void setLogFinished() {
		setProgress1(1.0);
		setTitle("========== FINISHED ==========");
	}	
	
	/**
     * Sets the calculation logging step to finished with error
     */
	@Override
	public void setLogFinishedWithError() {
		setProgress1(0.001);
		setTitle("========== ERROR ==========");
	}
}
