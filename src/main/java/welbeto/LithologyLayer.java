/*
 * Pairs one lithology with a fraction and hands every property calculation straight to that
 * lithology, passing through the depth interval and the temperatures it is given. A layer is built
 * either from a Lithology object or from an integer index resolved through LC.get. It keeps no
 * results of its own, so each call recomputes through the wrapped lithology.
 */
package welbeto;

/**
 * lithology layer: a lithology with an associated fraction
 */
public class LithologyLayer {
    /**
     * Share of this layer taken by the lithology; it is set only by the constructors and no
     * calculation in this class reads it.
     */
    double fraction;
    Lithology lithology;
    public Lithology getLithology() {
        return lithology;
    }

    public LithologyLayer(double fraction, Lithology lithology) {
        this.fraction = fraction;
        this.lithology = lithology;
    }

    /**
     * Resolves the lithology from the integer index via LC.get, so an index that yields no object
     * fails on the next line.
     */
    public LithologyLayer(double fraction, int ilayerincatalogue) {
        this.fraction = fraction;
        this.lithology = LC.get(ilayerincatalogue);
        // Stamps the returned lithology with the index it was fetched by, so the lithology itself
        // records which catalogue entry it came from.
        this.lithology.setIlayerincatalogue(ilayerincatalogue);
    }

    /**
     * Each calculate method takes the interval as top then bottom and returns whatever the
     * lithology computes for it.
     */
    public double calculatePHI(double top, double bottom){
        return lithology.calculatePHI(top, bottom);
    }

    public double calculateKz(double top, double bottom, double temperatureTop, double temperatureBase) {
        return lithology.calculateKz(top, bottom, temperatureTop, temperatureBase);
    }
    public double calculateKx(double top, double bottom, double temperatureTop, double temperatureBase) {
        return lithology.calculateKx(top, bottom, temperatureTop, temperatureBase);
    }
    public double calculateKzRM(double top, double bottom, double temperatureTop, double temperatureBase) {
        return lithology.calculateKzRM(top, bottom, temperatureTop, temperatureBase);
    }
    public double calculateKxRM(double top, double bottom, double temperatureTop, double temperatureBase) {
        return lithology.calculateKxRM(top, bottom, temperatureTop, temperatureBase);
    }
    /**
     * Only temperatureBase reaches the lithology; temperatureTop is accepted but not passed on.
     */
    public double calculateKW(double temperatureBase, double temperatureTop) {
        return lithology.calculateKW(temperatureBase);
    }
    public double calculateP(double top, double bottom) {
        return lithology.calculateP(top, bottom);
    }
    public double calculateRHP(double top, double bottom) {
        return lithology.calculateRHP(top, bottom);
    }
    public double calculateDensity(double top, double bottom) {
        return lithology.calculateDensity(top, bottom);
    }
    /**
     * The strength methods take the base temperature before the top temperature, the reverse of
     * the Kz and Kx methods, so callers must mind the argument order.
     */
    public double calculateStrengthComp(double top, double bottom, double temperatureBase, double temperatureTop) {
        return lithology.calculateStrengthComp(top, bottom, temperatureBase, temperatureTop);
    }
    public double calculateStrengthSS(double top, double bottom, double temperatureBase, double temperatureTop) {
        return lithology.calculateStrengthSS(top, bottom, temperatureBase, temperatureTop);
    }
    public double calculateStrengthEX(double top, double bottom, double temperatureBase, double temperatureTop) {
        return lithology.calculateStrengthEX(top, bottom, temperatureBase, temperatureTop);
    }
    public int getRheoIdFromTable(double top, double bottom) {
        return lithology.getRheoIdFromTable(top, bottom);
    }
}
