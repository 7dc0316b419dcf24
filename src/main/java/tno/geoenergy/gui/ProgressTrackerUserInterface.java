package tno.geoenergy.gui;

import javafx.beans.property.ReadOnlyDoubleProperty;
import javafx.beans.property.ReadOnlyStringProperty;

/**
 * Interface for tracking the progress of a computational task.
 */
public interface ProgressTrackerUserInterface extends ProgressTracker {
	
	/**
	 * Returns a read-only property holding the window title
	 */
	public ReadOnlyStringProperty getTitleProperty();
	
	/**
	 * Returns a read-only property holding the progress
	 */
	public ReadOnlyDoubleProperty getProgressProperty();
	
	/**
	 * Returns a read-only property holding the message
	 */
	public ReadOnlyStringProperty getMessageProperty();
}
