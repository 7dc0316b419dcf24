package tno.geoenergy.util;

import java.io.IOException;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ASCII reader for Eclipse-style input. It adds skipping of comment lines and the repeat notation
 * count*value for floats.
 */
public class EclipseAsciiStream extends AsciiStream {
    private static final Logger logger = LoggerFactory.getLogger(EclipseAsciiStream.class);

    /**
     * Number of further readFloat calls that return floatinbuffer without reading the stream.
     */
    private int    howmanyleft;
    private float  floatinbuffer;
    private String commentType;

    /**
     * Construct AsciiStream from input stream
     * @param in input stream for the ASCII file
     */
    public EclipseAsciiStream(final InputStream in) {
        super(in);
        howmanyleft = 0;
        commentType = "";
    }
    /**
     * Construct Ascii stream  from input stream, where
     * the default buffer size is overruled
     * @param in   input stream for the ASCII file
     * @param size buffer size in bytes
     */
    public EclipseAsciiStream(final InputStream in, final int size) {
        super(in, size);
        howmanyleft = 0;
        commentType = "";
    }
    /**
     * Set comment type and comment character(s) for skipping comments.
     * @param comment comment character(s) for skipping comments.
     */
    public void setCommentType(final String comment) {
        this.commentType = comment;
    }
    /**
     * Read string excluding skiptag
     * @param skiptag string that is unread and replaced by an empty string when encountered
     * @return next string, or an empty string when it equals skiptag
     */
    synchronized public String readStringExclude(final String skiptag) throws IOException {
        String s = readString();
        // A match is undone by moving pos back one step per character of skiptag.
        if (s.equals(skiptag)) {
            // unread this string
            for (int i = 0; i < skiptag.length(); i++) {
                pos--;
            }
            return "";
        } else {
            return s;
        }
    }

    /**
     * Skip the rest of the line when the stream continues with the comment characters.
     * @return last character read, or -1 if no comment was skipped
     */
    protected int doSkipCommentLine() throws IOException {
        int l;
        int read = -1;

        boolean ma = moreAvailable();

        // Comment matching starts at markpos. On a mismatch pos is reset to markpos, so nothing is
        // consumed.
        pos = markpos;
        if (ma) {
            int cn   = 0;
            l = commentType.length();
            while ((cn < l) && (ma = moreAvailable()) &&
                    (commentType.charAt(cn) == buf[pos++]))
                cn++;

            // After a full match, characters are consumed up to '\n' or '\r'. That character is
            // returned, and it is never -1.
            if (cn == l) {
                while ( (!ma || ((read = buf[pos++]) != '\n')) &&
                        (read != '\r') )
                    ma = moreAvailable();
            }
            else {
                pos = markpos;
                read = -1;
            }
        }
        return read;
    }
    /**
     *
     * @param skipChars amount of characters to be skipped
     *
     * @return character position or -1 if no non skip character is found (e.g. end of file)
     * @exception IOException read exception
     */
    @Override
    protected int doReadNonSkipCharacter(final int skipChars) throws IOException {
        int read;
        int newread;

        read = super.doReadNonSkipCharacter(skipChars);

        if (read!= -1) {
            newread = doSkipCommentLine();

            // After a comment line is skipped, the read restarts. Consecutive comment lines are
            // each skipped, and the recursion grows one level per comment line.
            if (newread != -1 )
                read = doReadNonSkipCharacter(skipChars);
        }

        return read;
    }

    /**
     * Read the next float, supporting the repeat notation count*value
     *
     * @return next float
     */
    @Override
    public float readFloat() {
        // Example: the token "3*0.25" returns 0.25 and sets howmanyleft to 2. The next two calls
        // then return 0.25 without reading.
        if (howmanyleft > 0 ) {
            howmanyleft--;
            return floatinbuffer;
        }
        try {
            String tokens = super.readString();

            int iasterisk = tokens.indexOf("*");
            if (iasterisk < 0)
                return Float.parseFloat(tokens);

            String before = tokens.substring(0, iasterisk);
            // A count of 0 or less leaves howmanyleft at or below zero, so the value is returned
            // only once. A non-numeric count throws NumberFormatException, which is not caught
            // here.
            howmanyleft = Integer.parseInt(before) - 1;
            String after  = tokens.substring(iasterisk + 1 , tokens.length());
            floatinbuffer = Float.parseFloat(after);
            return floatinbuffer;
        }
        catch (IOException e)
        {
            logger.error("Ex", e);
        }
        // Only reached after an IOException has been logged. The value 123456 is returned in place
        // of a parsed float.
        return 123456;
    }


}
