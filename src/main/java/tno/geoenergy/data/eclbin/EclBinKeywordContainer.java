/*
 * Keeps the keywords read from five binary file types in separate lists and edits them to extend a
 * run by one time step. addKeyword either stores a keyword under its file type or merges a later
 * report step into the stored keyword of the same name, with findKeyword matching names while
 * ignoring spaces. appendTimeStepWithLastValues copies each UNRST and UNSMRY keyword's last step
 * into a new step, then updates dates, elapsed time and counters. The set...LastReportStep methods
 * then overwrite values in that newest step. allKeywords holds the same list objects as the five
 * per-type fields, so anything added later also shows up there.
 */
package tno.geoenergy.data.eclbin;

import java.io.IOException;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class EclBinKeywordContainer {
	
	public static final String SMSPEC = "SMSPEC";
	public static final String EGRID = "EGRID";
	public static final String INIT = "INIT";
	public static final String UNSMRY = "UNSMRY";
	public static final String UNRST = "UNRST";
	
	/**
	 * Same order as the lists in allKeywords.
	 */
	public static final String[] EGRID_EXTENSIONS = {SMSPEC, EGRID, INIT, UNSMRY, UNRST};
	
	public static final String UNRST_SEQKEYWORD = "SEQNUM";
	public static final String UNSMRY_SEQKEYWORD = "SEQHDR";
	public static final String UNSMRY_STEPKEYWORD = "MINISTEP";
	
	private List<EclBinKeyword> smspecKeywords = new ArrayList<EclBinKeyword>();
	private List<EclBinKeyword> egridKeywords = new ArrayList<EclBinKeyword>();
	private List<EclBinKeyword> initKeywords = new ArrayList<EclBinKeyword>();
	private List<EclBinKeyword> unsmryKeywords = new ArrayList<EclBinKeyword>();
	private List<EclBinKeyword> unrstKeywords = new ArrayList<EclBinKeyword>();
	
	/**
	 * Holds references to the five lists, not copies, and getAllKeywords returns this list itself,
	 * so callers see every later addition.
	 */
	private List<List<EclBinKeyword>> allKeywords = new ArrayList<List<EclBinKeyword>>(Arrays.asList(smspecKeywords, egridKeywords, initKeywords, unsmryKeywords, unrstKeywords));
	
	/**
	 * Arrays.asList gives a fixed-size list, so add or remove on it throws
	 * UnsupportedOperationException.
	 */
	public static final List<String> nonPropertyKeywords = Arrays.asList(
			"FILEHEAD",
			"INTEHEAD",
			"LOGIHEAD",
			"DOUBHEAD",
			"SEQNUM",
			"TABDIMS",
			"TAB",
			"CON",
			"TRANNNC",
			"IWEL",
			"ZWEL",
			"OPM_XWEL",
			"ICON",
			"STARTSOL",
			"ENDSOL",
			"SWEL",
			"XWEL",
			"SCON",
			"XCON",
			"ZUDN",
			"ZUDL",
			"IUDQ",
			"DUDG",
			"IGPH",
			"IGRP",
			"SGRP",
			"XGRP",
			"ZGRP");
	
	/**
	 * The first keyword of a name in a file type is stored as given, and reportStep is ignored. A
	 * later one has its step 0 array placed at reportStep of the stored keyword, and any skipped
	 * steps are padded with null. With an unknown fileType, findKeyword returns null, so the
	 * switch below throws the IOException.
	 */
	public void addKeyword(EclBinKeyword eclKeyword, String fileType, int reportStep) throws IOException {
		EclBinKeyword existingEclKeyword = findKeyword(eclKeyword.name, fileType);
		if (existingEclKeyword == null) {
			switch(fileType) {
				case SMSPEC:
					smspecKeywords.add(eclKeyword);
					break;
				case EGRID:
					egridKeywords.add(eclKeyword);
					break;
				case INIT:
					initKeywords.add(eclKeyword);
					break;
				case UNSMRY:
					unsmryKeywords.add(eclKeyword);
					break;
				case UNRST:
					unrstKeywords.add(eclKeyword);
					break;
				default:
					throw new IOException("Unrecognized file format: " + fileType);
			}
		} else {
			// The array is shared with the incoming keyword, not copied.
			existingEclKeyword.addReportStepValues(eclKeyword, reportStep);
		}
	}
	
	/**
	 * PRESSURE must already be in the UNRST list; its step 0 length sets the size of the new REAL
	 * keyword, which holds only a zeroed step 0.
	 */
	public void addNew4DKeyword(String unrst_newkeywordstring) {
		EclBinKeyword presKeyword = findKeyword("PRESSURE", EclBinKeywordContainer.UNRST);
		
		EclBinKeyword newKeyword = new EclBinKeyword(unrst_newkeywordstring, EclBinIO.IOType.REAL, presKeyword.valuesFloat.get(0).length);
		
		int index = unrstKeywords.indexOf(presKeyword);
		unrstKeywords.add(index+1, newKeyword);
	}
	
	public void appendTimeStepWithLastValues(LocalDate date) {
		// Appending first makes size()-1 the new step and size()-2 the previous step for every
		// lookup below. UNRST INTEHEAD and DOUBHEAD and UNSMRY MINISTEP and PARAMS therefore need
		// at least one prior step. The new step follows the last SEQNUM and MINISTEP, so SEQHDR,
		// which a read UNSMRY lacks after a report's first MINISTEP, starts a report there.
		int newRstStep = findKeyword(UNRST_SEQKEYWORD, UNRST).valuesInteger.size();
		// Example: SEQNUM holds steps 0 to 4, so newRstStep is 5. A keyword stored only at steps 0
		// to 3 gets step 4 padded with null and a clone of step 3 at step 5.
		for (EclBinKeyword eclKeyword : unrstKeywords) {
			eclKeyword.appendReportStepWithLastValues(newRstStep);
		}
		// UNSMRY steps are counted by MINISTEP, which can hold a different number of steps than
		// SEQNUM.
		int newSmryStep = findKeyword(UNSMRY_STEPKEYWORD, UNSMRY).valuesInteger.size();
    	for (EclBinKeyword eclKeyword : unsmryKeywords) {
    		eclKeyword.appendReportStepWithLastValues(newSmryStep);
    	}
    	
    	// increase sequence number
    	EclBinKeyword kwSEQNUM = findKeyword(EclBinKeywordContainer.UNRST_SEQKEYWORD, EclBinKeywordContainer.UNRST);
    	// The newest SEQNUM array is a clone of the previous one, so each entry becomes the
    	// previous value plus one, for example 7 becomes 8.
    	for (int i = 0; i < kwSEQNUM.valuesInteger.get(kwSEQNUM.valuesInteger.size()-1).length; i++) {
    		kwSEQNUM.valuesInteger.get(kwSEQNUM.valuesInteger.size()-1)[i]++;
    	}
    	// change newest date
    	EclBinKeyword kwINTEHEAD = findKeyword("INTEHEAD", EclBinKeywordContainer.UNRST);
    	// The newest INTEHEAD stores the new date as day, month and year at indices 64, 65 and 66.
    	// The previous step's entries at those indices are read back below.
    	kwINTEHEAD.valuesInteger.get(kwINTEHEAD.valuesInteger.size()-1)[64] = date.getDayOfMonth();
    	kwINTEHEAD.valuesInteger.get(kwINTEHEAD.valuesInteger.size()-1)[65] = date.getMonthValue();
    	kwINTEHEAD.valuesInteger.get(kwINTEHEAD.valuesInteger.size()-1)[66] = date.getYear();
    	// modify total and incremental time
    	int prevDay = kwINTEHEAD.valuesInteger.get(kwINTEHEAD.valuesInteger.size()-2)[64];
    	int prevMonth = kwINTEHEAD.valuesInteger.get(kwINTEHEAD.valuesInteger.size()-2)[65];
    	int prevYear = kwINTEHEAD.valuesInteger.get(kwINTEHEAD.valuesInteger.size()-2)[66];
    	EclBinKeyword kwDOUBHEAD = findKeyword("DOUBHEAD", EclBinKeywordContainer.UNRST);
    	// ChronoUnit.DAYS.between returns a long, which is cast to int here. Example: a previous
    	// date of 2020-01-01 and a new date of 2020-01-31 give 30. DOUBHEAD[0] then becomes the
    	// previous [0] plus 30, and [1] becomes 30.
    	int daysSinceLast = (int) ChronoUnit.DAYS.between(LocalDate.of(prevYear, prevMonth, prevDay), date);
    	kwDOUBHEAD.valuesDouble.get(kwDOUBHEAD.valuesDouble.size()-1)[0] = daysSinceLast + kwDOUBHEAD.valuesDouble.get(kwDOUBHEAD.valuesDouble.size()-2)[0];
    	kwDOUBHEAD.valuesDouble.get(kwDOUBHEAD.valuesDouble.size()-1)[1] = daysSinceLast;
    	
    	EclBinKeyword kwSEQHDR = EclBinKeywordContainer.this.findKeyword(EclBinKeywordContainer.UNSMRY_SEQKEYWORD, EclBinKeywordContainer.UNSMRY);
    	// getMaxIntValue also scans the newest step, but that step is a clone, so it cannot raise
    	// the maximum. Example: SEQHDR values 1, 2 and 3 give 4.
    	kwSEQHDR.valuesInteger.get(kwSEQHDR.valuesInteger.size()-1)[0] = kwSEQHDR.getMaxIntValue() + 1;
    	
    	EclBinKeyword kwMINISTEP = EclBinKeywordContainer.this.findKeyword(EclBinKeywordContainer.UNSMRY_STEPKEYWORD, EclBinKeywordContainer.UNSMRY);
    	kwMINISTEP.valuesInteger.get(kwMINISTEP.valuesInteger.size()-1)[0] = 1 + kwMINISTEP.valuesInteger.get(kwMINISTEP.valuesInteger.size()-2)[0];
    	
    	EclBinKeyword kwPARAMS = EclBinKeywordContainer.this.findKeyword("PARAMS", EclBinKeywordContainer.UNSMRY);
    	// PARAMS entries 0 and 1 grow by the elapsed days and by those days divided by 365.24.
    	// Example: 30 days add 30 and about 0.0821.
    	float prevDayFloat = kwPARAMS.valuesFloat.get(kwPARAMS.valuesFloat.size()-2)[0];
    	float prevYearFloat = kwPARAMS.valuesFloat.get(kwPARAMS.valuesFloat.size()-2)[1];
    	kwPARAMS.valuesFloat.get(kwPARAMS.valuesFloat.size()-1)[0] = prevDayFloat + daysSinceLast;
    	kwPARAMS.valuesFloat.get(kwPARAMS.valuesFloat.size()-1)[1] = (float) (prevYearFloat + daysSinceLast / 365.24);
	}
	
	/**
	 * Copies step 0 into a new array, so a caller can change the result without touching the
	 * stored pressures.
	 */
	public float[] getInitialPressureValues() {
    	EclBinKeyword presKeyword = findKeyword("PRESSURE", EclBinKeywordContainer.UNRST);
    	float[] values = new float[presKeyword.valuesFloat.get(0).length];
		for (int i = 0; i < presKeyword.valuesFloat.get(0).length; i++) {
    		values[i] = presKeyword.valuesFloat.get(0)[i];
    	}
    	return values;
	}
	
	public float[] getInitialPressureValuesWells(int nrOfWells) {
		EclBinKeyword keywordsKeyword = findKeyword("KEYWORDS", EclBinKeywordContainer.SMSPEC);
		// indexOf compares with equals, so the trailing spaces must match exactly, unlike in
		// findKeyword. Wells are read from consecutive PARAMS entries starting at the first WBHP
		// entry, at step 0.
		int iFirstWellPres = Arrays.asList(keywordsKeyword.valuesString.get(0)).indexOf("WBHP    ");
		EclBinKeyword paramsKeyword = findKeyword("PARAMS", EclBinKeywordContainer.UNSMRY);
		float[] values = new float[nrOfWells];
		for (int iWell = 0; iWell < nrOfWells; iWell++) {
    		values[iWell] = paramsKeyword.valuesFloat.get(0)[iFirstWellPres+iWell];
    	}
    	return values;
	}
	
	/**
	 * With appendnew, a clone of the last earlier step that has values is added at index size().
	 * Only the first values.length entries of the newest step are overwritten, and the rest keep
	 * their cloned values.
	 */
	public void setValuesLastReportStep(float[] values, String unrst_keywordname, boolean appendnew) {
		EclBinKeyword valKeyword = findKeyword(unrst_keywordname, EclBinKeywordContainer.UNRST);
		if (appendnew) {
			valKeyword.appendReportStepWithLastValues(valKeyword.valuesFloat.size());
		}
    	for (int i = 0; i < values.length; i++) {
    		valKeyword.valuesFloat.get(valKeyword.valuesFloat.size()-1)[i] = values[i];
    	}
	}
	
	/**
	 * presValues are offsets added element by element to initialPresValues. The loop length comes
	 * from presValues, so the other two arrays must be at least that long.
	 */
	public void setPTValuesLastReportStep(float[] initialPresValues, float[] presValues, float[] tempValues) {
		EclBinKeyword presKeyword = findKeyword("PRESSURE", EclBinKeywordContainer.UNRST);
		EclBinKeyword tempKeyword = findKeyword("TEMP    ", EclBinKeywordContainer.UNRST);
		for (int i = 0; i < presValues.length; i++) {
    		presKeyword.valuesFloat.get(presKeyword.valuesFloat.size()-1)[i] = presValues[i] + initialPresValues[i];
    		tempKeyword.valuesFloat.get(tempKeyword.valuesFloat.size()-1)[i] = tempValues[i];
    	}
	}
	
	/**
	 * Each quantity's entries for all wells must be consecutive and in the same well order,
	 * starting at the first SMSPEC KEYWORDS entry for that quantity. A positive rate counts as
	 * injection, and zero or negative counts as production.
	 */
	public void setWellDataLastReportStep(float[] flowRateWells, float[] absPressureWells, float[] tempWells, float stepSeconds) {
		EclBinKeyword keywordsKeyword = findKeyword("KEYWORDS", EclBinKeywordContainer.SMSPEC);
		int iFirstWellInjRate = Arrays.asList(keywordsKeyword.valuesString.get(0)).indexOf("WWIR    ");
		int iFirstWellInjTotal = Arrays.asList(keywordsKeyword.valuesString.get(0)).indexOf("WWIT    ");
		int iFirstWellProdRate = Arrays.asList(keywordsKeyword.valuesString.get(0)).indexOf("WWPR    ");
		int iFirstWellProdTotal = Arrays.asList(keywordsKeyword.valuesString.get(0)).indexOf("WWPT    ");
		int iFirstWellPres = Arrays.asList(keywordsKeyword.valuesString.get(0)).indexOf("WBHP    ");
		int iFirstWellTemp = Arrays.asList(keywordsKeyword.valuesString.get(0)).indexOf("WTPCHEA ");
		EclBinKeyword paramsKeyword = findKeyword("PARAMS", EclBinKeywordContainer.UNSMRY);
		for (int iWell = 0; iWell < absPressureWells.length; iWell++) {
			// This is the stored array itself, so the writes below change the newest step in
			// place.
			float[] lastParamsValues = paramsKeyword.valuesFloat.get(paramsKeyword.valuesFloat.size()-1);
			
			float prevTotalInj;
			float prevTotalProd;
			// With only one PARAMS step there is no earlier total, so both totals start from 0.
			if (paramsKeyword.valuesFloat.size() > 1) {
				prevTotalInj = paramsKeyword.valuesFloat.get(paramsKeyword.valuesFloat.size()-2)[iFirstWellInjTotal+iWell];
				prevTotalProd = paramsKeyword.valuesFloat.get(paramsKeyword.valuesFloat.size()-2)[iFirstWellProdTotal+iWell];
    		} else {
    			prevTotalInj = 0f;
    			prevTotalProd = 0f;
    		}
			
			// Dividing stepSeconds by 86400 turns the rate into an amount for the step. Example: a
			// rate of 100 and 43200 seconds add 50 to the injection total, while the production
			// total is carried over. A rate of -100 adds 50 to the production total instead. A
			// rate of 0 leaves both totals unchanged.
			if (flowRateWells[iWell] > 0) {
				lastParamsValues[iFirstWellInjRate+iWell] = flowRateWells[iWell];
				lastParamsValues[iFirstWellInjTotal+iWell] = (flowRateWells[iWell] * stepSeconds / 86400) + prevTotalInj;
				lastParamsValues[iFirstWellProdRate+iWell] = 0f;
				lastParamsValues[iFirstWellProdTotal+iWell] = prevTotalProd;
        	} else {
        		lastParamsValues[iFirstWellInjRate+iWell] = 0f;
    			lastParamsValues[iFirstWellInjTotal+iWell] = prevTotalInj;
        		lastParamsValues[iFirstWellProdRate+iWell] = -flowRateWells[iWell];
    			lastParamsValues[iFirstWellProdTotal+iWell] = (-flowRateWells[iWell] * stepSeconds / 86400) + prevTotalProd;
        	}
			
			paramsKeyword.valuesFloat.get(paramsKeyword.valuesFloat.size()-1)[iFirstWellPres + iWell] = absPressureWells[iWell];
			// Temperature is recorded only for producing wells; injecting or idle wells get 0.
			if (flowRateWells[iWell] < 0) {
				paramsKeyword.valuesFloat.get(paramsKeyword.valuesFloat.size()-1)[iFirstWellTemp + iWell] = tempWells[iWell];
    		} else {
    			paramsKeyword.valuesFloat.get(paramsKeyword.valuesFloat.size()-1)[iFirstWellTemp + iWell] = 0;
    		}
		}
	}
	
	public List<List<EclBinKeyword>> getAllKeywords() {
		return allKeywords;
	}
	
	/**
	 * Returns the stored list itself; an unknown fileType throws rather than returning null.
	 */
	public List<EclBinKeyword> getKeywords(String fileType) throws IOException {
		switch(fileType) {
			case SMSPEC:
				return smspecKeywords;
			case EGRID:
				return egridKeywords;
			case INIT:
				return initKeywords;
			case UNSMRY:
				return unsmryKeywords;
			case UNRST:
				return unrstKeywords;
			default:
				throw new IOException("Unrecognized file format: " + fileType);
		}
	}
	
	/**
	 * Every space is removed from both names before comparing, so "TEMP" matches "TEMP    ". The
	 * first match in list order is returned, and no match or an unknown fileType gives null.
	 */
	public EclBinKeyword findKeyword(String keywordName, String fileType) {
		switch (fileType) {
			case SMSPEC:
				for (EclBinKeyword eclKeyword : smspecKeywords) {
					if (eclKeyword.name.replaceAll(" ", "").contentEquals(keywordName.replaceAll(" ", ""))) {
						return eclKeyword;
					}
				}
				break;
			case EGRID:
				for (EclBinKeyword eclKeyword : egridKeywords) {
					if (eclKeyword.name.replaceAll(" ", "").contentEquals(keywordName.replaceAll(" ", ""))) {
						return eclKeyword;
					}
				}
				break;
			case INIT:
				for (EclBinKeyword eclKeyword : initKeywords) {
					if (eclKeyword.name.replaceAll(" ", "").contentEquals(keywordName.replaceAll(" ", ""))) {
						return eclKeyword;
					}
				}
				break;
			case UNSMRY:
				for (EclBinKeyword eclKeyword : unsmryKeywords) {
					if (eclKeyword.name.replaceAll(" ", "").contentEquals(keywordName.replaceAll(" ", ""))) {
						return eclKeyword;
					}
				}
				break;
			case UNRST:
				for (EclBinKeyword eclKeyword : unrstKeywords) {
					if (eclKeyword.name.replaceAll(" ", "").contentEquals(keywordName.replaceAll(" ", ""))) {
						return eclKeyword;
					}
				}
				break;
		}
		return null;
	}
	
}
