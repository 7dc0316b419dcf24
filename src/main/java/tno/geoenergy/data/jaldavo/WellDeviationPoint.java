/*
 * Stores one trajectory point in two forms: the raw survey row (zRKB and x/y offsets from the
 * previous point) and the derived x, y, z and md. Survey points get the derived form from
 * calcXyzMd; interpolated points use the four-argument constructor and leave the raw fields zero.
 */
package tno.geoenergy.data.jaldavo;

import java.io.Serializable;

public class WellDeviationPoint implements Serializable
{
    private static final long serialVersionUID = 1L;
    public double xOffset;
    public double yOffset;
    public double zRKB;
    public double x;
    public double y;
    public double z;
    public double md;

    public WellDeviationPoint(double zRKB, double xOffset, double yOffset)
    {
        this.xOffset = xOffset;
        this.yOffset = yOffset;
        this.zRKB = zRKB;
    }

    public WellDeviationPoint(double x, double y, double z, double md)
    {
        this.x = x;
        this.y = y;
        this.z = z;
        this.md = md;
    }

    public boolean equals(WellDeviationPoint otherPoint)
    {
        return ((this.xOffset == otherPoint.xOffset)
            && (this.yOffset == otherPoint.yOffset)
            && (this.zRKB == otherPoint.zRKB));
    }

    /**
     * E.g. prev z 990 and md 1000, offsets 30 and 40, zRKB 1010 and kellyBushing 10 give z 1000
     * and md 1000 + sqrt(900 + 1600 + 100) ≈ 1050.99.
     */
    public void calcXyzMd(double prevX, double prevY, double prevZ, double prevMd, double kellyBushing)
    {
        x = prevX + xOffset;
        y = prevY + yOffset;
        z = zRKB - kellyBushing;
        md = prevMd + Math.sqrt(xOffset * xOffset + yOffset * yOffset + (z - prevZ) * (z - prevZ));
    }
}
