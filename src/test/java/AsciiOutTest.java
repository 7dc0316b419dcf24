/*
 * Pins the text that AsciiOut gives for pattern "0.00000E00" and width 15. Finite values,
 * including signed zeros and the float extremes, come out right-aligned to 15 characters with a
 * three-character exponent field. NaN and the infinities keep a short leading run but not the full
 * width.
 */
import org.junit.Assert;
import org.junit.Test;

import tno.geoenergy.util.AsciiOut;

public class AsciiOutTest {
    /**
     * JUnit 4 builds a fresh test instance per case, so this field carries no state from one test
     * to the next.
     */
    private final AsciiOut sut = new AsciiOut("0.00000E00", 15);

    @Test
    public void positiveFloat() {
        String formatted = sut.format(1.20);
        Assert.assertEquals("    1.20000E000", formatted);
    }

    @Test
    public void negativeFloat() {
        String formatted = sut.format(-1.20);
        Assert.assertEquals("   -1.20000E000", formatted);
    }

    @Test
    public void maxFloat() {
        String formatted = sut.format(Float.MAX_VALUE);
        Assert.assertEquals("    3.40282E038", formatted);
    }

    @Test
    public void minFloat() {
        String formatted = sut.format(Float.MIN_VALUE);
        // Float.MIN_VALUE is the smallest positive subnormal, so the exponent -45 fills the
        // three-character field with its sign.
        Assert.assertEquals("    1.40130E-45", formatted);
    }

    @Test
    public void notANumberFloat() {
        String formatted = sut.format(Float.NaN);
        // NaN comes out as six characters and each infinity as five, so the 15-character width is
        // not applied to non-finite values.
        Assert.assertEquals("   NaN", formatted);
    }

    @Test
    public void zeroFloat() {
        String formatted = sut.format(0.0);
        Assert.assertEquals("    0.00000E000", formatted);
    }

    @Test
    public void negativeZeroFloat() {
        String formatted = sut.format(-0.0);
        // The expected minus shows that negative zero is not folded into plain zero.
        Assert.assertEquals("   -0.00000E000", formatted);
    }

    @Test
    public void positiveInfinityFloat() {
        String formatted = sut.format(Float.POSITIVE_INFINITY);
        Assert.assertEquals("    \u221e", formatted);
    }

    @Test
    public void negativeInfinityFloat() {
        String formatted = sut.format(Float.NEGATIVE_INFINITY);
        Assert.assertEquals("   -\u221e", formatted);
    }
}
