package quamevan;

import java.io.File;

/**
 * One result map written by a calculation: its type, time step, units and file.
 */
public class OutputReference {

	private final String mapType;
	private final int timeStep;
	private final String units;
	private final String filePath;

	public OutputReference(String mapType, int timeStep, String units, String filePath) {
		this.mapType = mapType;
		this.timeStep = timeStep;
		this.units = units;
		this.filePath = filePath;
	}

	public String getMapType() {
		return mapType;
	}

	public int getTimeStep() {
		return timeStep;
	}

	public String getUnits() {
		return units;
	}

	public String getFilePath() {
		return filePath;
	}

	public String getFileName() {
		return new File(filePath).getName();
	}
}
