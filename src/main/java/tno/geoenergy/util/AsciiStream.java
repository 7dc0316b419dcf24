package tno.geoenergy.util;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tokenizer reading ASCII tokens straight from the inherited buf, pos and count. markpos holds the
 * start of the token in progress, so it can be cut out as a string or the stream rewound to it on
 * a format error. marklimit is set per read to bound how much fillBuffer keeps.
 */
public class AsciiStream extends BufferedInputStream {
	private static final Logger logger = LoggerFactory.getLogger(AsciiStream.class);
	 /**
     * skip spaces and control characters (all chars up to ' ')
     */
    public static final int SPACES = 0;

    /**
     * use spaces, control chars, commas, semicolons and colons to recognize strings
     */
    public static final int STANDARD_DELIMITERS = 1;

    /**
     * use all chars except digits, '.', '+' and '-'
     */
    public static final int ALPHA = 2;

    /**
     * use the standard delimiters and '.'
     */
    public static final int STANDARD_ALPHA_DELIMITERS = 3;

    /**
     * use it for numeric values input
     */
    public static final int NUMERIC = 4;
    /**
     * new line characters ('\n' and '\r')
     */
    public static final int NEW_LINE = 5;

    /**
     * double quote character
     */
    public static final int QUOTE = 6;


    /** Default maximum string length */
    public static final int DEFAULT_MAX_STRING_LENGTH = 200;

	 protected static final String STREAM_NA = "Stream not available";

	    /**
	     * Type of chars to be skipped
	     */
	    protected int skipType = SPACES;

	    /**
	     * Type of delimiters
	     */
	    protected int delimiterType = STANDARD_DELIMITERS;

	    /**
	     * AutoSkipSpaces
	     */
	    protected boolean autoSkipSpaces = true;

	    /** Allowed maximum string length */
	    protected int maxStringLength = DEFAULT_MAX_STRING_LENGTH;


	    public AsciiStream(InputStream in) {
	        super(in);
	    }

	    public AsciiStream(InputStream in, int size) {
	        super(in, size);
	    }

	    public int getSkipType() {
	        return skipType;
	    }

	    public void setSkipType(int type) {
	        skipType = type;
	    }

	    public int getDelimiter() {
	        return delimiterType;
	    }

	    public void setDelimiter(int type) {
	        delimiterType = type;
	    }

	    public boolean getAutoSkipSpaces() { return autoSkipSpaces; }

	    public void setAutoSkipSpaces(boolean v) { autoSkipSpaces = v; }

	    /**
	     * Returns true if there are characters available in stream,
	     * otherwise return false. It will throw an
	     * <code>IOException</code> if the underlying input
	     * stream is not available
	     *
	     * @return     <code>true</code> if there is characters
	     *             available in stream,
	     *             otherwise <code>false</code>.
	     * @exception  IOException  if an I/O error occurs.
	     */
	    public synchronized boolean more() throws IOException {
	        if (in == null)
	            throw new IOException(STREAM_NA);
	        return moreAvailable();
	    }

	    /**
	     * False only when one refill returned no bytes. May block on the underlying stream.
	     */
	    protected boolean moreAvailable() throws IOException {
	        if (count > pos)
	            return true;

	        fillBuffer();
	        return count > pos;
	    }


	    /**
	     * skips input up to and including the given tag and returns
	     * the number of skipped bytes, or -1 if the tag was not found
	     *
	     * @param tag the tag to look for
	     * @return     <code>int</code>
	     */
	    public synchronized int skipTag(String tag) throws IOException {
	        int length = tag.length();
	        // The mark holds the current candidate start. An empty tag returns 0 without consuming
	        // anything.
	        marklimit = length;
	        markpos = pos;
	        int i = 0, skipped = length;
	        boolean ma = true;

	        // skipped counts bytes from the start position through the tag's end, so "ab@" with
	        // tag "@" gives 3. On a mismatch the search restarts one byte after the last start, so
	        // every start position is tried.
	        while (true) {
	            for (; i < length &&
	                     (ma = moreAvailable()) && tag.charAt(i) == buf[pos++];  i++);

	            if (i == length || !ma) {
	                markpos = -1;
	                return (i == length) ? skipped : -1;
	            }
	            /* no match here, retry one byte further */
	            pos = ++markpos;
	            skipped++;
	            i = 0;
	        }
	    }

	    /**
	     * skips the line; returns true if no new line was found
	     * @throws IOException
	     */
	    public boolean nextLine() throws IOException {
	        // Only '\n' ends a line; a lone '\r' does not. Returns true when the stream ended
	        // before any newline.
	        return skipTag("\n") == -1;
	    }

	    /**
	     * Called only once all buffered bytes are consumed. Without a mark the whole buffer is
	     * reused. With a mark, bytes from markpos on are kept, either by shifting them to the
	     * front or by growing the buffer up to marklimit (16-byte buffer, marklimit 50: 16, 32,
	     * 50). Once the buffer already holds marklimit bytes, the mark is dropped.
	     */
	    protected void fillBuffer() throws IOException {
	        /* bring the saved input segment to the buffer's front */
	        if (markpos < 0)
	            pos = 0;
	        else if (pos >= buf.length)
	            if (markpos > 0) {  /* some room at the front
	                                 * can be cleared */
	                int sz = pos - markpos;
	                System.arraycopy(buf, markpos, buf, 0, sz);
	                pos = sz;
	                markpos = 0;
	            } else if (buf.length >= marklimit) {
	                markpos = -1;   /* buffer got too big,
	                                 * invalidate the saved pos. */
	                pos = 0;
	            } else {            /* grow buffer */
	                int nsz = pos * 2;
	                if (nsz > marklimit)
	                    nsz = marklimit;
	                byte nbuf[] = new byte[nsz];
	                System.arraycopy(buf, 0, nbuf, 0, pos);
	                buf = nbuf;
	            }
	        count = pos;
	        // A read of 0 or -1 leaves count equal to pos, which moreAvailable takes as end of
	        // stream.
	        int n = in.read(buf, pos, buf.length - pos);
	        if (n > 0)
	            count = n + pos;
	    }

	    /**
	     * The message shows the bytes from the token start through the offending byte. pos rewinds
	     * to the token start so the caller can re-read it another way.
	     */
	    protected void throwIllegalFormatException(String expectedFormat) throws IllegalFormatException {
	        StringBuffer message = new StringBuffer("Got '");
	        for (int i = markpos; i < pos; i++) message.append((char) buf[i]);
	        message.append('\'');
	        message.append(", expected: '");
	        message.append(expectedFormat);
	        message.append('\'');
	        pos = markpos;
	        markpos = -1;
	        throw new IllegalFormatException(message.toString());
	    }

	    /**
	     * Throws the illegal format exception.
	     *
	     * @throws IllegalFormatException always
	     */
	    private void readFloatIllegalFormat() throws IllegalFormatException {
	        throwIllegalFormatException("[skip chars]float<delimiter | eos>");
	    }

	    /**
	     * Read and parse a float. If the format is illegal,
	     * then the stream will be set back to the start of the number
	     * @exception IOException
	     */
	    public synchronized float readFloat() throws IOException {
	        return doReadFloat();
	    }

	    /**
	     * Read and parse a double. If the format is illegal,
	     * then the stream will be set back to the start of the number
	     * @exception IOException
	     */
	    public synchronized double readDouble() throws IOException {
	        return doReadDouble();
	    }

	    /**
	     * Float.parseFloat trims whitespace around the field. A blank or non-numeric field throws
	     * NumberFormatException instead of giving NaN.
	     */
	    public synchronized float parseFloat(int digits, boolean allowNewline) throws IOException {
	        String s = doReadString(digits, allowNewline);
	        return s == null ? Float.NaN : Float.parseFloat(s);
	    }

	    /**
	     * Reads a <code>float</code> from the stream.
	     * In case of any exception while reading, it returns Float.NaN
	     * @return     <code>Float.NaN</code> if reading fails or
	     *             the next <code>float</code> value
	     *             from this stream.
	     * @exception  IOException   if the underlying stream is not available.
	     */
	    public synchronized float safeReadFloat() throws IOException {
	        // Every failure, including end of stream and format errors, is logged and becomes NaN.
	        // Callers such as main3 use NaN to stop reading.
	        if (in == null)
	            throw new java.io.IOException(STREAM_NA);
	        float f;
	        try {
	            f = doReadFloat();
	        } catch (Exception e) {
	            logger.error("Ex",e);
	            f = Float.NaN;
	        }
	        return f;
	    }

	    /**
	     * Reads several <code>float</code> values from the stream.
	     * It will stop reading floats if an exception is thrown
	     * @return     number of floats read.
	     * @exception  IOException   if the underlying stream is not available.
	     */
	    public synchronized int readFloats(float[] f) throws IOException {
	        return doReadFloats(f, 0, f.length);
	    }

	    /**
	     * Reads floats from the stream.
	     * @param len the maximum number of floats to read.
	     * @return     number of floats read.
	     * @exception  IOException   if the underlying stream is not available.
	     */
	    public synchronized int readFloats(float[] f, int off, int len) throws IOException {
	        if (off < 0 || len < 0 || off + len > f.length)
	            throw new IndexOutOfBoundsException();
	        return doReadFloats(f, off, len);
	    }

	    /**
	     * Stops at the first failure, logs it and returns how many were stored. Elements beyond
	     * that are untouched. After a format error the stream sits at the start of the offending
	     * token.
	     */
	    private int doReadFloats(float[] f, int off, int len) throws IOException {
	        if (in == null)
	            throw new IOException(STREAM_NA);
	        int n = 0;
	        try {
	            while (moreAvailable() && n < len) {
	                f[off++] = doReadFloat();
	                n++;
	            }
	        } catch (IllegalFormatException e) {
	            logger.error("Ex",e);
	        } catch (IOException e) {
	            logger.error("Ex",e);
	        }
	        return n;
	    }

	    /**
	     * It will look for the next character that is not in the skip type
	         * string.
	     *
	     * @return <code>int</code> the character, or -1 at the end of the stream
	     * @exception  IOException   if an I/O error occurs.
	     */
	    public synchronized int readNonSkipCharacter() throws IOException {
	        return doReadNonSkipCharacter(skipType);
	    }
	    /**
	     * Returns the first byte outside the skip class, already consumed. Returns -1 when the
	     * stream ends while skipping, with markpos left at -1. Clearing the mark first lets
	     * fillBuffer discard skipped bytes.
	     */
	    protected int doReadNonSkipCharacter(int skipChars) throws IOException {
	        boolean ma = moreAvailable();
	        int read = -1;
	        markpos = -1;
	        switch (skipChars) {
	        case SPACES:
	            for (; ma && (read = buf[pos++])<=32; ma = moreAvailable());
	            break;
	        case STANDARD_DELIMITERS:
	            for (; ma && isStandardDelimiter(read = buf[pos++]); ma = moreAvailable());
	            break;
	        case ALPHA:
	            for (; ma && isAlpha(read = buf[pos++]); ma = moreAvailable());
	            break;
	        case STANDARD_ALPHA_DELIMITERS:
	            for (; ma && isStandardAlphaDelimiter(read = buf[pos++]); ma = moreAvailable());
	            break;
	        case NUMERIC:
	            for (; ma && (read = buf[pos++])<=57 && read>=48; ma = moreAvailable());
	            break;
	        case NEW_LINE:
	            for (; ma && ((read = buf[pos++]) == '\n' || read == '\r'); ma = moreAvailable());
	            break;
	        }

	        // pos has already passed the returned byte, so the mark is set one back to include it.
	        if (ma)
	            markpos = pos - 1;
	        else read = -1;
	        return read;
	    }

	    protected boolean isDelimiter(int c) {
	        switch (delimiterType) {
	        case SPACES:
	            return c <= 32;
	        case STANDARD_DELIMITERS:
	            return isStandardDelimiter(c);
	        case ALPHA:
	            return isAlpha(c);
	        case STANDARD_ALPHA_DELIMITERS:
	            return isStandardAlphaDelimiter(c);
            case NEW_LINE:
                    return (c == '\n') || (c == '\r');
            case QUOTE:
                    return (c == '\"') || (c == '\"');
	        }
	        return false;
	    }

	    public boolean isStandardDelimiter(int c) {
	        return c<=32 || c==';' || c==',' || c==':';
	    }


	    protected boolean isStandardAlphaDelimiter(int c) {
	        return isStandardDelimiter(c) || c=='.';
	    }

	    protected boolean isAlpha(int c) {
	        return c!= '.' && c!='+' && c!='-' && (c<'0' || c>'9');
	    }

	    /**
	     * Largest value that can still take another digit: 214748363*10+9 = 2147483639 stays
	     * within Integer.MAX_VALUE. So the mantissa keeps at most ten digits.
	     */
	    private static int MAX_UNIT = (Integer.MAX_VALUE / 10) - 1;

	    private double doReadDouble() throws IOException {
	        // Keeps the number's start across refills so an error can rewind to it.
	        marklimit = 50;
	        int read;
	        read = this.doReadNonSkipCharacter(skipType);
	        boolean ma =  read != -1;
	        if (!ma)
	            throw new IOException("Stream Exhausted");
	        
	        boolean sign = read == '-';
	        // A sign must be followed by at least one more byte.
	        if (sign || read == '+') {
	            if (!(ma = moreAvailable()))
	                readFloatIllegalFormat();
	            read = buf[pos++];
	        }

	        // unit collects the digits as an integer, ignoring the point. dot goes down for each
	        // fraction digit kept and up for each integer digit dropped after overflow. For
	        // example, "-12.5" gives unit 125 and dot -1.
	        boolean dotFound = false;
	        int dot = 0;
	        boolean unitFound = false;
	        int unit = 0;

	        while (true) {
	            if ('0' <= read && read <= '9') {
	                if (unit > MAX_UNIT) {
	                    /* too many digits: only keep track of the magnitude */
	                    if (!dotFound)
	                        dot++;
	                } else {
	                    unitFound = true;
	                    unit = unit * 10 + read - '0';
	                    if (dotFound)
	                        dot--;
	                }
	            } else {
	                if (read != '.')
	                    break;
	                // A second '.' is a format error.
	                if (dotFound)
	                    readFloatIllegalFormat();
	                else dotFound = true;
	            }
	            if (!(ma = moreAvailable()))
	                break;
	            read = buf[pos++];
	        }

	        // At least one digit is required, so "." or a bare sign is rejected.
	        if (!unitFound)
	            readFloatIllegalFormat();

	        double number = sign? -unit : unit;
	        // The number ends at end of stream or at a delimiter of the current delimiterType;
	        // that delimiter byte is consumed.
	        if (!ma || isDelimiter(read)) {
	            if (dot != 0) number *= Math.pow(10.0,dot);
	            // Skips following spaces but steps back, so the next token's first byte stays
	            // unread. The mark is cleared because no rewind is needed any more.
	            if (autoSkipSpaces && doReadNonSkipCharacter(SPACES) != -1)
	                pos--;
	            markpos = -1;
	            return number;
	        }

	        // Any other ending byte must be 'e' or 'E' with at least one byte after it.
	        if (read != 'e' && read != 'E' || !(ma = moreAvailable()))
	            readFloatIllegalFormat();

	        sign = (read = buf[pos++]) == '-';
	        if (sign || read == '+') {
	            if (!(ma = moreAvailable()))
	                readFloatIllegalFormat();
	            read = buf[pos++];
	        }


	        unit = 0;
	        unitFound = false;
	        while(48 <= read && read <= 57) {
	            unitFound = true;
	            unit = unit * 10 + read - '0';

	            if (!(ma = moreAvailable()))
	                break;
	            read = buf[pos++];
	        }

	        // The exponent needs at least one digit and must end at a delimiter or end of stream,
	        // so "1e5x" is rejected.
	        if (!unitFound || (ma && !isDelimiter(read)))
	            readFloatIllegalFormat();

	        if (autoSkipSpaces && doReadNonSkipCharacter(SPACES) != -1) pos--;

	        if (sign) unit = -unit;
	        // Exponent and mantissa scale merge into one power of ten. "1.25E2" gives unit 125,
	        // dot -2 and exponent 2, which sum to 0, so 125 is returned unscaled.
	        unit += dot;
	        if (unit != 0) number *= Math.pow(10.0,unit);
	        markpos = -1;
	        return number;
	    }

	    /**
	     * Same grammar as doReadDouble, but in float arithmetic.
	     */
	    private float doReadFloat() throws IOException {
	        marklimit = 50;
	        int read;
	        read = this.doReadNonSkipCharacter(skipType);
	        boolean ma =  read != -1;
	        if (!ma)
	            throw new IOException("Stream Exhausted");
	        
	        boolean sign = read == '-';
	        if (sign || read == '+') {
	            if (!(ma = moreAvailable()))
	                readFloatIllegalFormat();
	            read = buf[pos++];
	        }

	        boolean dotFound = false;
	        int dot = 0;
	        boolean unitFound = false;
	        int unit = 0;

	        while (true) {
	            if ('0' <= read && read <= '9') {
	                if (unit > MAX_UNIT) {
	                    /* too many digits: only keep track of the magnitude */
	                    if (!dotFound)
	                        dot++;
	                } else {
	                    unitFound = true;
	                    unit = unit * 10 + read - '0';
	                    if (dotFound)
	                        dot--;
	                }
	            } else {
	                if (read != '.')
	                    break;
	                if (dotFound)
	                    readFloatIllegalFormat();
	                else dotFound = true;
	            }
	            if (!(ma = moreAvailable()))
	                break;
	            read = buf[pos++];
	        }

	        if (!unitFound)
	            readFloatIllegalFormat();

	        // Converting int to float rounds values above 2^24 = 16777216.
	        float number = sign? -unit : unit;
	        if (!ma || isDelimiter(read)) {
	            if (dot != 0) number *= (float) Math.pow(10.0,dot);
	            if (autoSkipSpaces && doReadNonSkipCharacter(SPACES) != -1)
	                pos--;
	            markpos = -1;
	            return number;
	        }

	        if (read != 'e' && read != 'E' || !(ma = moreAvailable()))
	            readFloatIllegalFormat();

	        sign = (read = buf[pos++]) == '-';
	        if (sign || read == '+') {
	            if (!(ma = moreAvailable()))
	                readFloatIllegalFormat();
	            read = buf[pos++];
	        }


	        unit = 0;
	        unitFound = false;
	        while(48 <= read && read <= 57) {
	            unitFound = true;
	            unit = unit * 10 + read - '0';

	            if (!(ma = moreAvailable()))
	                break;
	            read = buf[pos++];
	        }

	        if (!unitFound || (ma && !isDelimiter(read)))
	            readFloatIllegalFormat();

	        if (autoSkipSpaces && doReadNonSkipCharacter(SPACES) != -1) pos--;

	        if (sign) unit = -unit;
	        unit += dot;
	        if (unit != 0) number *= (float) Math.pow(10.0,unit);
	        markpos = -1;
	        return number;
	    }


	    /**
	     * Reads a <code>String</code> from the stream.
	     * @return  The String read or <code>null</code> if it is not
	     * possible to read a String
	     * @exception  IOException   if an I/O error occurs.
	     */
	    public synchronized String readString() throws IOException {
	        if (delimiterType == ALPHA)
	            throw new IOException("Wrong delimiter type");

	        // The mark must survive refills for the string to be cut out.
	        marklimit = maxStringLength + 1;
	        if (doReadNonSkipCharacter(skipType) < 0)
	            return null;
	        boolean ma;
	        for (; (ma = moreAvailable()) && !isDelimiter((int) buf[pos++]););
	        // markpos is negative here only when fillBuffer dropped the mark while the token was
	        // still being read.
	        if (markpos < 0)
	            throw new IOException("Exceeded max string length");
	        // The delimiter that ended the token is left unread. At end of stream there is nothing
	        // to leave.
	        if (ma)
	            pos--;
	        String string = new String(buf, markpos, pos - markpos);
	        markpos = -1;
	        return string;
	    }

	    /**
	     * Reads a <code>String</code> from the stream.
	     * @return  The String read or <code>null</code> if it is not
	     * possible to read a String
	     * @exception  IOException   if an I/O error occurs.
	     */
	    public synchronized String readString(boolean allowQuotedSpace) throws IOException {
	        if (delimiterType == ALPHA)
	            throw new IOException("Wrong delimiter type");

	        marklimit = maxStringLength + 1;
	        if (doReadNonSkipCharacter(skipType) < 0)
	            return null;

	        // The opening quote is excluded by moving the mark past it. The token then runs to the
	        // next '"', which is consumed but not returned.
	        boolean quoted = false;
	        if (allowQuotedSpace && (buf[markpos] == '"' || buf[markpos] == '\"' )) {
                    setDelimiter(QUOTE);
                    markpos++;
                    quoted = true;
                }

	        boolean ma;
	        for (; (ma = moreAvailable()) && !isDelimiter((int) buf[pos++]););
            // Afterwards delimiterType is always SPACES, whatever it was before the call.
            setDelimiter(SPACES);

	        if (markpos < 0)
	            throw new IOException("Exceeded max string length");
	        if (ma)
	            pos--;
	        String string = new String(buf, markpos, pos - markpos);
	        if (ma && quoted)
	            pos++;
	        markpos = -1;
	        return string;
	    }

	    /**
	     * Reads a <code>String</code> of at most the given number of bytes from the stream.
	     * @return  The String read or <code>null</code> if it is not
	     * possible to read a String
	     * @exception  IOException   if an I/O error occurs.
	     */
	    public synchronized String readString(int number, boolean allowNewline) throws IOException {
	        return doReadString(number, allowNewline);
	    }

	    /**
	     * Fixed-width field of up to number bytes. Without allowNewline it stops before '\n' or
	     * '\r' and leaves them unread. Returns null for number <= 0 or when nothing was read. So
	     * at a line end it keeps returning null until the line is skipped, for example with
	     * nextLine.
	     */
	    protected String doReadString(int number, boolean allowNewline) throws IOException {
	        int read = 0;
	        String string = null;

	        if (number > 0) {
	            markpos = pos;
	            marklimit = number;
	            int i;
	            for (i = 0; i < number && moreAvailable() && (allowNewline || (buf[pos] != '\n' && buf[pos] != '\r')); i++)
	                pos++;
	            if ((read = pos - markpos) > 0)
	                string = new String(buf, markpos, read);
	            markpos = -1;
	        }
	        return string;
	    }
	    
	    public static void main(String[] args) {
		String s;
		FileInputStream fi=null;
		try {
			fi = new FileInputStream("R:\\3dviewer\\src\\nitg\\geo3djviewer\\util\\text.txt");

			AsciiStream as = new AsciiStream(fi,4098);
			as.setSkipType(AsciiStream.STANDARD_ALPHA_DELIMITERS);
			as.setDelimiter(AsciiStream.STANDARD_ALPHA_DELIMITERS);
			int flt;
			while ((flt = as.read()) != -1 ) logger.debug(String.valueOf(flt));
		} catch (IOException e) {logger.error("Ex",e);
		} finally {
			try {
				if (fi != null)
					fi.close();
			} catch (IOException e) {logger.error("Ex",e);
			}
		}
		try {
			fi = new FileInputStream("text.txt");

			AsciiStream as = new AsciiStream(fi,4098);
			as.setSkipType(AsciiStream.STANDARD_ALPHA_DELIMITERS);
			as.setDelimiter(AsciiStream.STANDARD_ALPHA_DELIMITERS);
			while ((s = as.readString(5,true)) != null) logger.debug(s);

		} catch (IOException e) {logger.error("Ex",e);
		} finally {
			try {
				if (fi != null)
					fi.close();
			} catch (IOException e) {logger.error("Ex",e);
			}
		}
	}
	
	public static void main3(String[] args) {
		FileInputStream fi=null;
		byte[] b=null;
		try {
			fi = new FileInputStream("/tmp/15MIdiep.grd.DAT");
			b = new byte[fi.available()];
			fi.read(b);
		} catch (IOException e) {logger.error("Ex",e);
		}finally {
			if (fi != null) try{ fi.close(); } catch (IOException e) {logger.error("Ex",e);}
		}
		AsciiStream as=null;
		try {
			as = new AsciiStream(new FileInputStream("/tmp/15MIdiep.grd.DAT"),4098);
			as.skipTag("@");
			as.skipTag("@");
			logger.debug("Start parsing numbers");
			float flt;
			long timer = System.currentTimeMillis();
			while(as.more() && !Float.isNaN(flt = as.safeReadFloat()));
			timer=System.currentTimeMillis()-timer;
			logger.debug("Ready ("+timer+" ms)");
		} catch (IOException e) {logger.error("Ex",e);
		} finally {
			if (as != null)
				try{
					as.close();
				} catch (IOException e) {logger.error("Ex",e);}
		}
	}
}
