/*
 * Sets up java.util.logging: setLogHandler attaches a console handler to the parent of a logger
 * named after PatchDislocation and sets both to one level, and main runs it at FINE.
 */
package logging;

import java.util.logging.ConsoleHandler;
import java.util.logging.Handler;
import java.util.logging.Level;

import wrapper.PatchDislocation;

public class Logging
	{
	
	 
	 private static java.util.logging.Logger logger=
	 java.util.logging.Logger.getLogger(PatchDislocation.class.getName());

	 /**

	 * Registriert einen Konsolen-Handler am übergeordneten Logger 

	 * und setzt Handler und Logger auf das angegebene Level. 

	 */ 

	 public static void setLogHandler(Level level){

	 Handler consoleHandler= new ConsoleHandler();

	 consoleHandler.setLevel(level);

	 logger.getParent().addHandler(consoleHandler);

	 logger.getParent().setLevel(level);

	 }

	 

	 public static void main(String[] args)

	 { 

	 setLogHandler(Level.FINE);

	 // With FINE set, only this message prints; finer and finest fall below the level the logger
	 // inherits from its parent.
	 logger.fine("fine"); 

	 logger.finer("finer"); 

	 logger.finest("finer"); 

	 }
	}
