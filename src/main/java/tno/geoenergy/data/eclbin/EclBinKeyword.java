package tno.geoenergy.data.eclbin;

import java.util.ArrayList;
import java.util.List;

public class EclBinKeyword {
	public String name;
	public EclBinIO.IOType format;
	public int numOfValues;
	public List<int[]> valuesInteger;
	public List<boolean[]> valuesBoolean;
	public List<double[]> valuesDouble;
	public List<float[]> valuesFloat;
	public List<String[]> valuesString;
	
	public EclBinKeyword(String name, EclBinIO.IOType format, int numOfValues) {
		this.name = name;
		this.format = format;
		this.numOfValues = numOfValues;
		
		switch (this.format) {
			case INTE:
				valuesInteger = new ArrayList<int[]>();
				break;
			case LOGI:
				valuesBoolean = new ArrayList<boolean[]>();
				break;
			case DOUB:
				valuesDouble = new ArrayList<double[]>();
				break;
			case REAL:
				valuesFloat = new ArrayList<float[]>();
				break;
			case CHAR:
				valuesString = new ArrayList<String[]>();
				break;
		}
		addReportStep(0);
	}
	
	public void addValue(int value, int reportStep, int index) {
		(valuesInteger.get(reportStep))[index] = value;
	}
	
	public void addValue(boolean value, int reportStep, int index) {
		(valuesBoolean.get(reportStep))[index] = value;
	}
	
	public void addValue(double value, int reportStep, int index) {
		// values beyond the declared number of values are ignored
		if (index < numOfValues) {
			(valuesDouble.get(reportStep))[index] = value;
		}
	}
	
	public void addValue(float value, int reportStep, int index) {
		(valuesFloat.get(reportStep))[index] = value;
	}
	
	public void addValue(String value, int reportStep, int index) {
		(valuesString.get(reportStep))[index] = value;
	}
	
	/**
	 * Pads the list up to and including reportStep: the steps before it with null (no values, as
	 * where a file read lacks the keyword), reportStep itself with a zeroed (or null-string) array.
	 * Existing steps are left untouched, so calling it again for a known step does nothing.
	 */
	public void addReportStep(int reportStep) {
		switch (format) {
			case INTE:
				while (valuesInteger.size() <= reportStep) {
					valuesInteger.add(valuesInteger.size() < reportStep ? null : new int[numOfValues]);
				}
				break;
			case LOGI:
				while (valuesBoolean.size() <= reportStep) {
					valuesBoolean.add(valuesBoolean.size() < reportStep ? null : new boolean[numOfValues]);
				}
				break;
			case DOUB:
				while (valuesDouble.size() <= reportStep) {
					valuesDouble.add(valuesDouble.size() < reportStep ? null : new double[numOfValues]);
				}
				break;
			case REAL:
				while (valuesFloat.size() <= reportStep) {
					valuesFloat.add(valuesFloat.size() < reportStep ? null : new float[numOfValues]);
				}
				break;
			case CHAR:
				while (valuesString.size() <= reportStep) {
					valuesString.add(valuesString.size() < reportStep ? null : new String[numOfValues]);
				}
				break;
		}
	}
	
	/** Whether the keyword has values at reportStep (a MESS keyword has none to lack). */
	public boolean hasValues(int reportStep) {
		List<?> steps = switch (format) {
			case INTE -> valuesInteger;
			case LOGI -> valuesBoolean;
			case DOUB -> valuesDouble;
			case REAL -> valuesFloat;
			case CHAR -> valuesString;
			case MESS -> null;
		};
		return steps == null || reportStep < steps.size() && steps.get(reportStep) != null;
	}

	/**
	 * Stores the other keyword's step-0 array itself at reportStep, not a copy, so later edits
	 * through either keyword show in both.
	 */
	public void addReportStepValues(EclBinKeyword eclKeyword, int reportStep) {
		// Grows the lists first so that set() has a slot at reportStep.
		addReportStep(reportStep);
		
		switch (this.format) {
			case INTE:
				valuesInteger.set(reportStep, eclKeyword.valuesInteger.get(0));
				break;
			case LOGI:
				valuesBoolean.set(reportStep, eclKeyword.valuesBoolean.get(0));
				break;
			case DOUB:
				valuesDouble.set(reportStep, eclKeyword.valuesDouble.get(0));
				break;
			case REAL:
				valuesFloat.set(reportStep, eclKeyword.valuesFloat.get(0));
				break;
			case CHAR:
				valuesString.set(reportStep, eclKeyword.valuesString.get(0));
				break;
		}
	}
	
	/**
	 * Returns null when the keyword has no values at reportStep (past the last stored step, or a
	 * step it skips). The index is not range-checked.
	 */
	public String getStringValue(int index, int reportStep) {
		if (!hasValues(reportStep))
			return null;
		switch (format) {
			case INTE:
				if (valuesInteger.size() > reportStep) {
					return String.valueOf(valuesInteger.get(reportStep)[index]);
				}
				break;
			case LOGI:
				if (valuesBoolean.size() > reportStep) {
					return String.valueOf(valuesBoolean.get(reportStep)[index]);
				}
				break;
			case DOUB:
				if (valuesDouble.size() > reportStep) {
					return String.valueOf(valuesDouble.get(reportStep)[index]);
				}
				break;
			case REAL:
				if (valuesFloat.size() > reportStep) {
					return String.valueOf(valuesFloat.get(reportStep)[index]);
				}
				break;
			case CHAR:
				if (valuesString.size() > reportStep) {
					return valuesString.get(reportStep)[index];
				}
				break;
		}
		return null;
	} 
	
	/**
	 * Passes 0 report steps, so only the header lines are printed and no values.
	 */
	public String toString() {
		return toString(numOfValues, 0);
	}
	
	public String toString(int maxNrOfValuesToPrint, int maxReportStepToPrint) {
		StringBuilder sb = new StringBuilder();
		int nrOfReportSteps = 0;
		sb.append("\nname: " + name);
		sb.append("\nnumOfValues: " + numOfValues);
		sb.append("\nformat: " + format);
		
		switch (format) {
			case INTE:
				nrOfReportSteps = valuesInteger.size();
				break;
			case LOGI:
				nrOfReportSteps = valuesBoolean.size();
				break;
			case DOUB:
				nrOfReportSteps = valuesDouble.size();
				break;
			case REAL:
				nrOfReportSteps = valuesFloat.size();
				break;
			case CHAR:
				nrOfReportSteps = valuesString.size();
				break;
		}
		sb.append("\nnumber of reporting steps: " + nrOfReportSteps);
		
		int nrOfValuesToPrint = (maxNrOfValuesToPrint < numOfValues) ? maxNrOfValuesToPrint : numOfValues;
		
		for (int iReportStep = 0; iReportStep < maxReportStepToPrint; iReportStep++) {
			if (iReportStep < nrOfReportSteps) {
				if (nrOfValuesToPrint > 0) {
					sb.append("\nvalues for report step " + (iReportStep+1) + ":\n");
				}
				for (int i = 0; i < nrOfValuesToPrint; i++) {
					sb.append(getStringValue(i, iReportStep));
					if (i != nrOfValuesToPrint - 1) {
						// Starts a new line after every 40 values; otherwise values are
						// comma-separated.
						if ((i+1) % 40 == 0) {
							sb.append("\n");
						} else {
							sb.append(",");
						}
					} else {
						if(i < numOfValues - 1) {
							sb.append(", max print values reached");
						}
					}
				}
			}
		}
		return sb.toString();
	}
	
	public float[] getValuesAsFloat(int i) {
		float[] values;
		switch (format) {
			case INTE:
				values = new float[this.numOfValues];
				for (int ii = 0; ii < this.numOfValues; ii++) {
					values[ii] = valuesInteger.get(i)[ii];
				}
				break;
			case DOUB:
				values = new float[this.numOfValues];
				for (int ii = 0; ii < this.numOfValues; ii++) {
					values[ii] = (float) valuesDouble.get(i)[ii];
				}
				break;
			case REAL:
				// For REAL this returns the stored array itself, so writes to it change the
				// keyword. LOGI and CHAR give null.
				values = valuesFloat.get(i);
				break;
			default:
				values = null;
				break;
		}
		return values;
	}
	
	/**
	 * Stores at reportStep a clone of the last earlier step that has values (a read SEQHDR has
	 * values only where a report starts); the steps between stay empty. The clone makes the new
	 * step independent of the previous one, so it can be edited alone.
	 */
	public void appendReportStepWithLastValues(int reportStep) {
		int last = reportStep - 1;
		while (!hasValues(last))
			last--;
		addReportStep(reportStep);
		if (valuesInteger != null) {
			valuesInteger.set(reportStep, valuesInteger.get(last).clone());
		}
		if (valuesBoolean != null) {
			valuesBoolean.set(reportStep, valuesBoolean.get(last).clone());
		}
		if (valuesDouble != null) {
			valuesDouble.set(reportStep, valuesDouble.get(last).clone());
		}
		if (valuesFloat != null) {
			valuesFloat.set(reportStep, valuesFloat.get(last).clone());
		}
		if (valuesString != null) {
			valuesString.set(reportStep, valuesString.get(last).clone());
		}
	}
	
	/**
	 * Scans every report step that has values. Returns 0 when there are no values at all.
	 */
	public int getMaxIntValue() {
		int maxInt = 0;
		boolean maxSet = false;
		for (int[] intVals : valuesInteger) {
			if (intVals == null)
				continue;
			for (int intVal : intVals) {
				if (!maxSet) {
					maxInt = intVal;
					maxSet = true;
				} else {
					maxInt = (maxInt < intVal) ? intVal : maxInt;
				}
			}
		}
		return maxInt;
	}
	
}
