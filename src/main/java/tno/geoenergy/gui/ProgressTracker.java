package tno.geoenergy.gui;

/**
 * Receives the progress, messages and log lines of a computational task. Progress runs in three
 * nested levels; setLogError logs the error and then throws a RuntimeException, which callers rely
 * on to stop the task.
 */
public interface ProgressTracker {

	public void setProgress1(double progress);

	public void setProgress2(double progress);

	public void setProgress3(double progress);

	public void setLevel1incr(double step);

	public void setLevel2incr(double step);

	public void setTitle(String title);

	public void setLine1(String message);

	public void setLine2(String message);

	public void setLine3(String message);

	public void addLogText(String text);

	public void addLogWarning(String warningMessage);

	public void setLogError(String errorMessage) throws RuntimeException;

	public void setError(String errorMessage);

	public void setWarning(String message);

	public void setDebug(String message);

	public void clear();

	public void setFinished();

	public void setFinished(String line2Message, String line3Message);

	public void setLogFinished();

	public void setLogFinishedWithError();
}
