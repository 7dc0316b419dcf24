/*
 * Interface for setting console and file log levels and naming the log file.
 */
package logging;

import org.slf4j.event.Level;

public interface LogConfiguration
	{
	public void configure(Level levelConsole, String logFilename, Level levelFile);

	String getLogFileName();
	
	}
