package tno.geoenergy.gui;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the name and version of a program from the resource "/&lt;appId&gt;.properties" (keys
 * "name" and "version") the build puts on the class path.
 */
public class PomPropertiesReader {
	private static final Logger logger = LoggerFactory.getLogger(PomPropertiesReader.class);

	private final Properties properties = new Properties();

	public PomPropertiesReader(String appId) {
		String resource = "/" + appId + ".properties";
		try (InputStream in = PomPropertiesReader.class.getResourceAsStream(resource)) {
			if (in != null)
				properties.load(in);
			else
				logger.warn("resource {} not found", resource);
		} catch (IOException e) {
			logger.warn("cannot read {}: {}", resource, e.getMessage());
		}
	}

	/** The value of key, or "unknown" when the resource lacks it. */
	public String getProperty(String key) {
		return properties.getProperty(key, "unknown");
	}
}
