package galmedex.model;

/**
 * A straight fault trace from (x1,y1) to (x2,y2) with its permeability and thickness.
 */
public class FaultLine {

    public double x1, y1, x2, y2;
    double permeability, thickness;

    public FaultLine(double x1, double y1, double x2, double y2, double permeability, double thickness) {
        this.x1 = x1;
        this.y1 = y1;
        this.x2 = x2;
        this.y2 = y2;
        this.permeability = permeability;
        this.thickness = thickness;
    }

    /**
     * Strike in degrees clockwise from north (the y axis), in [0,180).
     */
    public double getStrike() {
        double s = Math.toDegrees(Math.atan2(x2 - x1, y2 - y1));
        s = s % 180.0;
        return s < 0 ? s + 180.0 : s;
    }

    public double getPermeability() {
        return permeability;
    }

    public double getThickness() {
        return thickness;
    }
}
