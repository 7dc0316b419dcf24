package galmedex.model.model3d;

import galmedex.model.ModelComponentContainer;

import properties.AquiferProperties;

import tno.geoenergy.TnoWaterProperties;
import tno.geoenergy.properties.PropertyFactory;

/**
 * A Grid3Dregular in axisymmetric form: i is the ring around a well at r = 0 (ring 0 is the well
 * up to its radius, then ring widths dr0*incFactor^(i-1) capped at drmax), j has one cell and k the layers
 * of thickness dz. Layers aquiferStart..aquiferStop-1 are the aquifer; transmissibilities
 * outside it are scaled by the permeability fraction.
 */
public class Grid3Daxi extends Grid3Dregular {

    private final double rwell;
    private final double[] axidx;
    private final double[] redge;
    private final int aquiferStart, aquiferStop;
    private final double permeabilityFraction;
    private double[][][] axiCX, axiCY, axiCZ;

    public Grid3Daxi(ModelComponentContainer gp, double starttime, int nr, int nz, double rwell, double dr0,
                     double incFactor, double drmax, double dz, int aquiferStart, int aquiferStop,
                     double permeabilityFraction) {
        super(gp, starttime, 0, 0, 0, nr, 1, nz, dr0, 1.0, dz);
        this.rwell = rwell;
        this.aquiferStart = aquiferStart;
        this.aquiferStop = aquiferStop;
        this.permeabilityFraction = permeabilityFraction;
        axisymmetricmodel = true;
        axidz = dz;
        axidx = new double[nr];
        redge = new double[nr + 1];
        // ring 0 is the well itself, from the axis to the well radius, as the solver's ring areas
        // and the well's rate and pressure (read at ring 1) take it
        axidx[0] = rwell;
        redge[1] = rwell;
        double step = dr0;
        for (int i = 1; i < nr; i++) {
            axidx[i] = Math.min(step, drmax);
            redge[i + 1] = redge[i] + axidx[i];
            step *= incFactor;
        }
        axifactor = new double[nr];
        for (int i = 0; i < nr; i++) {
            int i1 = Math.min(i + 1, nr - 1), i0 = i1 - 1;
            axifactor[i] = 2.0 * Math.PI / Math.log(getAxicellmid(i1) / getAxicellmid(i0));
        }
    }

    public int getAxinx() { return nx; }
    public int getAxiny() { return ny; }
    public int getAxinz() { return nz; }
    public double[] getAxidx() { return axidx; }
    @Override
    public double getAxidx(int i) { return axidx[i]; }
    @Override
    public double getAxidy() { return dy; }
    public double getAxidz() { return axidz; }
    public double getAxiorx() { return orx; }
    public double getAxiory() { return ory; }
    public double getAxiorz() { return orz; }
    @Override
    public double getAxiRwell() { return rwell; }

    @Override
    public double getDx(int i, int j, int k) { return axidx[i]; }

    /** area of ring i seen from above */
    public double getAxitoparea(int i) {
        return Math.PI * (redge[i + 1] * redge[i + 1] - redge[i] * redge[i]);
    }

    /** radius of the middle of ring i */
    public double getAxicellmid(int i) {
        return 0.5 * (redge[i] + redge[i + 1]);
    }

    /** depth of the middle of layer k below the aquifer top depth */
    public double getAxicellmiddepth(int k) {
        return PropertyFactory.getProperty(AquiferProperties.IAQUIFERDEPTH).getDefaultValue() + (k + 0.5) * axidz;
    }

    private double conductivity(int i) {
        return TnoWaterProperties.getMixedLithologyConductivity(
                PropertyFactory.getProperty(AquiferProperties.IWATERCONDUCTIVITY).getDefaultValue(),
                PropertyFactory.getProperty(AquiferProperties.IROCKCONDUCTIVITY).getDefaultValue(), getAxiPOR(i));
    }

    /** heat conductance [W/K] between ring i and the next */
    public double getAxiTCX(int i) { return conductivity(i) * axifactor[i] * axidz; }

    /** no heat flows around the axis */
    public double getAxiTCY(int i) { return 0.0; }

    /** heat conductance [W/K] between two layers of ring i */
    public double getAxiTCZ(int i) { return conductivity(i) * getAxitoparea(i) / axidz; }

    public double getAxiPOR(int i) {
        return PropertyFactory.getProperty(AquiferProperties.IPOROSITY).getDefaultValue();
    }

    public double getPermeabilityFraction() { return permeabilityFraction; }
    public int getAquiferStartCell() { return aquiferStart; }
    public int getAquiferStopCell() { return aquiferStop; }

    public void setAxiCX(double[][][] cx) { axiCX = cx; }
    public void setAxiCY(double[][][] cy) { axiCY = cy; }
    public void setAxiCZ(double[][][] cz) { axiCZ = cz; }
}
