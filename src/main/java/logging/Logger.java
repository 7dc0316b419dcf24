/*
 * Logging interface bound to a class through initialize, with level methods and a warning store
 * list that callers can read and clear.
 */
package logging;

import java.util.List;

public interface Logger {
	public void initialize(Class<?> _class);
	
	public void info(String msg);
	
	public void debug(String msg);
	
	public void warn(String msg);
	
	public void error(String msg);
	
	public void error(String msg, Throwable t);
	
	public List<String> getWarningStore();
	
	public void clearWarningStore();

}
