/*
 * Forwards messages to an slf4j logger, named after this class until initialize renames it. Each
 * warn message is also copied into a synchronized list, which getWarningStore hands out live until
 * clearWarningStore empties it.
 */
package logging;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.LoggerFactory;

/**
 * Logger on slf4j that also keeps each warning in a store, so a window can list them afterwards.
 */
public class Slf4jLogger implements Logger {

	private org.slf4j.Logger logger = LoggerFactory.getLogger(Slf4jLogger.class);

	/**
	 * Errors are not stored. Code iterating the returned list should hold its lock, as with any
	 * Collections.synchronizedList.
	 */
	private final List<String> warningStore = Collections.synchronizedList(new ArrayList<>());

	@Override
	public void initialize(Class<?> _class) {
		logger = LoggerFactory.getLogger(_class);
	}

	@Override
	public void info(String msg) {
		logger.info(msg);
	}

	@Override
	public void debug(String msg) {
		logger.debug(msg);
	}

	@Override
	public void warn(String msg) {
		logger.warn(msg);
		warningStore.add(msg);
	}

	@Override
	public void error(String msg) {
		logger.error(msg);
	}

	@Override
	public void error(String msg, Throwable t) {
		logger.error(msg, t);
	}

	@Override
	public List<String> getWarningStore() {
		return warningStore;
	}

	@Override
	public void clearWarningStore() {
		warningStore.clear();
	}
}
