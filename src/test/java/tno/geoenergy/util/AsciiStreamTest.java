/*
 * Checks that AsciiStream reads integer parts longer than ten digits at the right magnitude, for
 * doubles and floats, and still reads the short token after them.
 */
package tno.geoenergy.util;

import java.io.ByteArrayInputStream;

import org.junit.Assert;
import org.junit.Test;

public class AsciiStreamTest {

    private static AsciiStream stream(String text) {
        return new AsciiStream(new ByteArrayInputStream(text.getBytes()));
    }

    /** Digits beyond the ten kept in the mantissa still count for the magnitude. */
    @Test
    public void numbersWithMoreThanTenIntegerDigits() throws Exception {
        AsciiStream doubles = stream("12345678901234 12345678901.5 7\n");
        Assert.assertEquals(1.2345678901234e13, doubles.readDouble(), 1e4);
        Assert.assertEquals(1.23456789015e10, doubles.readDouble(), 1e1);
        Assert.assertEquals(7.0, doubles.readDouble(), 0.0);

        AsciiStream floats = stream("12345678901234 12345678901.5 7\n");
        // The float tolerances are wider because a float keeps about seven significant digits.
        // Even so, 1e7 against 1.2e13 is a relative error below 1e-6.
        Assert.assertEquals(1.2345678901234e13f, floats.readFloat(), 1e7f);
        Assert.assertEquals(1.23456789015e10f, floats.readFloat(), 1e4f);
        Assert.assertEquals(7.0f, floats.readFloat(), 0.0f);
    }
}
