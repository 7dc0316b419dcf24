/*
 * Formats numbers and strings as right-aligned fixed-width text fields. The constructor builds one
 * or two DecimalFormat instances from the pattern and computes a run of leading spaces that pads
 * each number to the field width. format(float) picks a formatter by sign and magnitude and
 * prepends that padding; the double and int overloads cast to float first. format(String)
 * right-aligns trimmed, optionally quoted text in exactly fieldwidth characters.
 */
package tno.geoenergy.util;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AsciiOut {
	private static final Logger logger = LoggerFactory.getLogger(AsciiOut.class);
	/**
	 * With an exponent pattern, exppos has one more exponent digit than expneg and serves
	 * magnitudes at or above expnegtreshold; without an exponent only exppos is set.
	 */
	DecimalFormat exppos,expneg;
	boolean exponent, stringquotes;
	String leadingspaces;
	int fieldwidth, expnegtreshold;
	public AsciiOut(String pattern, int fieldwid) {
		DecimalFormatSymbols dfs=new DecimalFormatSymbols();
		dfs.setDecimalSeparator('.');
		dfs.setGroupingSeparator(',');
		 fieldwidth = fieldwid;
		 leadingspaces=new String("");
		 if (pattern.indexOf('E')>0) exponent = true;
		 else exponent = false;
		 int nrlength;
		 if (exponent) {
			 // The extra character accounts for the exponent digit appended to the exppos pattern.
			 nrlength = pattern.length()+1;
			 exppos = new DecimalFormat(pattern+"0",dfs);
			 expneg = new DecimalFormat(pattern,dfs);
			 expnegtreshold = 1;
			 // Threshold is 10 to the power (digits before '.', or before 'E' without a '.', minus one).
			 // For "0.00000E00" it stays 1, so values of magnitude 1 or more use exppos.
			 for (int i=0;i<(pattern.indexOf('.')>=0?pattern.indexOf('.'):pattern.indexOf('E'))-1;i++) expnegtreshold *= 10;   
		 } else {
			 nrlength = pattern.length();
			 exppos = new DecimalFormat(pattern,dfs);
		 }
		 // One position stays free for a minus sign or the extra space before a non-negative
		 // value; for "00000.00" at width 15 this gives 15-8-1 = 6 spaces.
		 int nrofspacesneg = fieldwidth - nrlength -1;
		 int i;
			for (i=0;i<nrofspacesneg;i++)
				leadingspaces=leadingspaces.concat(" ");
			stringquotes = false;
	}
	
	public void setStringQuotes(boolean v) {
		stringquotes = v;
	}
	/* this version of format adds a leading space for positive exponents (i.e. anything that results in exppos) */
	public String format(float value) {
		String numberString;
		if (value >=0 ) {
			// positive, and +0 also works in the accordin case, but -0 fails (1/? < 0 or not makes the difference)
			String extraSpaces = " ";
			// 1/value is negative infinity only for -0.0, so negative zero gets no extra space,
			// like other negative values.
			if (value == 0 && (1/value < 0)) {
				extraSpaces = "";
			}
			if (!exponent || (exponent && value >= expnegtreshold))
				numberString = leadingspaces+extraSpaces+exppos.format(value);
			else
				numberString = leadingspaces+extraSpaces+expneg.format(value);
		} else {
			if (!exponent || (exponent && value < -expnegtreshold))
				numberString = leadingspaces+exppos.format(value);
			else
				numberString = leadingspaces+expneg.format(value);
		}
		// Pads a zero exponent of two digits to three, e.g. "1.00000E00" becomes "1.00000E000",
		// matching the width of exppos output.
		if (numberString.endsWith("E00")) numberString=numberString.replaceAll("E00","E000");
		return numberString;
	}
	
	public String format(double value) {
		return format((float)value);
	}
	
	public String format(int value) {
		return format((float)value);
	}
	
	public String format(String value) {
		value = value.trim();
		if (stringquotes) value="'"+value+"'";
		char[] rvalue = new char[fieldwidth];
		int i=0;
		// A negative offset drops leading characters, so "0123456789" at width 6 yields "456789".
		int ioffset = fieldwidth-value.length();
		for (i=0;i<value.length();i++)
			if ((i+ioffset)>=0)
				rvalue[i+ioffset]=value.charAt(i);
		for (i=0;i<ioffset;i++)
			rvalue[i]=' ';
		return new String(rvalue);
	}
	
	/**
	 * Logs sample fields for several patterns and widths, including over-long strings and signed
	 * zero.
	 */
	public static void main(String[] args) {
		AsciiOut as_f1 = new AsciiOut("00000.00",15);
		AsciiOut as_f2 = new AsciiOut("00000.00",9);
		AsciiOut as_f3 = new AsciiOut("000E00",8);
		AsciiOut as_f4 = new AsciiOut("00000",6);
		AsciiOut foutfloat = new AsciiOut("0.00000E00",15);
		logger.debug(as_f1.format("0123456789012345678")+as_f2.format("01234567890123456789012345678901234567890")+
				as_f3.format("01234567890123456789012345678901234567890")+as_f4.format("01234567890123456789012345678901234567890"));
		logger.debug(as_f1.format(-30132.04567)+as_f2.format(-30132.04567)+as_f3.format(-30132.04567)+as_f4.format(-30132.04567));
		logger.debug(as_f1.format(-30132.045f)+as_f2.format(-30132.045f)+as_f3.format(-30132.045f)+as_f4.format(-30132.045f));
		logger.debug(as_f1.format(-30132)+as_f2.format(-30132)+as_f3.format(-30132)+as_f4.format(-30132));

		logger.debug(foutfloat.format(0));
		logger.debug(foutfloat.format(-1));
		logger.debug(foutfloat.format(1));
		logger.debug(foutfloat.format(4));
		logger.debug(foutfloat.format(-7));
		logger.debug(foutfloat.format(-0.0));
	}
}
