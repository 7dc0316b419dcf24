/*
 * Configures logback through the slf4j factory, from scratch on each configure call. It sets up a
 * console appender and, when a file name is given, an appending file appender, each with its own
 * threshold filter. The root logger gets the more verbose of the two levels. getLogFileName
 * reports the file of the last call.
 */
package logging;

import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.filter.ThresholdFilter;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.ConsoleAppender;
import ch.qos.logback.core.FileAppender;
import ch.qos.logback.core.OutputStreamAppender;

/**
 * Sets up logback as the slf4j backend: a console appender and, when a file is named, a file
 * appender, each with its own threshold level.
 */
public class Slf4jLogConfiguration implements LogConfiguration {

	/**
	 * Time of day with milliseconds, the level padded to five characters, the logger name cut to
	 * its last part, then the message and a line break.
	 */
	private static final String PATTERN = "%d{HH:mm:ss.SSS} %-5level %logger{0} - %msg%n";

	private String logFileName;

	@Override
	public void configure(Level levelConsole, String logFilename, Level levelFile) {
		LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
		// Reset drops the appenders and levels of any earlier setup, so a second configure call
		// does not double the output.
		context.reset();
		ch.qos.logback.classic.Logger root = context.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME);
		// A null console level means INFO, and a null file level then falls back to this console
		// level.
		Level lowest = levelConsole == null ? Level.INFO : levelConsole;

		ConsoleAppender<ILoggingEvent> console = new ConsoleAppender<>();
		addAppender(context, root, console, "console", lowest);

		logFileName = logFilename;
		if (logFilename != null) {
			Level fileLevel = levelFile == null ? lowest : levelFile;
			FileAppender<ILoggingEvent> file = new FileAppender<>();
			file.setFile(logFilename);
			file.setAppend(true);
			addAppender(context, root, file, "file", fileLevel);
			// slf4j ranks TRACE lowest. With console INFO and file DEBUG the root must pass DEBUG,
			// and the console filter then drops DEBUG itself.
			if (fileLevel.toInt() < lowest.toInt()) lowest = fileLevel;
		}
		root.setLevel(ch.qos.logback.classic.Level.toLevel(lowest.toString()));
	}

	/**
	 * Encoder and filter get the context and are started before the appender starts, because an
	 * appender does not log until its parts are started.
	 */
	private static void addAppender(LoggerContext context, ch.qos.logback.classic.Logger root,
			OutputStreamAppender<ILoggingEvent> appender, String name, Level level) {
		PatternLayoutEncoder encoder = new PatternLayoutEncoder();
		encoder.setContext(context);
		encoder.setPattern(PATTERN);
		encoder.start();
		ThresholdFilter filter = new ThresholdFilter();
		filter.setLevel(level.toString());
		filter.start();
		appender.setContext(context);
		appender.setName(name);
		appender.setEncoder(encoder);
		appender.addFilter(filter);
		appender.start();
		root.addAppender(appender);
	}

	@Override
	public String getLogFileName() {
		return logFileName;
	}
}
