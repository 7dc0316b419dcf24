/*
 * Keeps one static catalogue of Lithology objects, keyed by name, that is shared across the
 * program. Either init(String) fills it from a table file or init() fills it with nine built-in
 * lithologies, and one of them must run before find, get or size return anything. Later loads add
 * to the same map, and a repeated name replaces the earlier entry. get(int) turns an index into a
 * name through lithnames, so it only resolves entries whose names match that array.
 */
package welbeto;

import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tno.geoenergy.tableutil.TableFD;

public class LC {

    private static final Logger logger = LoggerFactory.getLogger(LC.class);

    public static final double RHOWATER = 1066; // density of salt water;
    public static final double RHOCRUST = 2900; // density of earth crust;
    public static final double RHOMANTLE = 3400; // density of earth mantle;
    public static final double RHOSALT = 2300; // density of salt

    /**
     * Catalogue of all lithologies used in the model, keyed by the lithology
     * name.
     */
    
    private static HashMap<String, Lithology> lithologyCatalogue = new HashMap<String, Lithology>();
    /**
     * Returns the live map, so a caller that changes it also changes what find, get and size see.
     */
    public static HashMap<String, Lithology> getLithologyCatalogue() {
            return lithologyCatalogue;
    }
 
    /**
     * These index into lithnames and are used by get(int). They are public and not final, so
     * reassigning one changes which name get resolves.
     */
    public static int ISHALE = 0;
    public static int ISST = 1;
    public static int ICOAL = 2;
    public static int ISILT = 3;
    public static int ICHALK = 4;
    public static int IMARL = 5;
    public static int ILST = 6;
    public static int ISALT = 7;
    public static int IANHY = 8;
    /**
     * The order here must match the I* constants above: ISHALE 0 gives "Shale" and IANHY 8 gives
     * "Anhy".
     */
    private static String lithnames[] = {"Shale", "Sand", "Coal", "Silt", "Chalk", "Marl", "Lime", "Salt", "Anhy"};

    /**
     * Returns null for an unknown name or before any init has run.
     */
    public static Lithology find(String lithol){
            return lithologyCatalogue.get(lithol);
    }
	
    /*
     * Read the lithology catalogue from a table file.
     * 
     * The name has to be in the first column (index 0). Column 3 holds
     * LAMBDA20, column 4 the lambda coefficient, column 6 the default fraction,
     * column 7 the density, column 8 the heat production, column 9 phi0,
     * column 10 k and column 11 the rheoid (integer). If phi0 or k cannot be
     * parsed, defaults are used.
     */

    public static void init(String fname) {
        TableFD data = null;
        data = new TableFD(fname);
        
        try {
            String rows[][] = data.getData();

            // A row with fewer than 12 columns, or with a required field that does not parse,
            // throws out to the outer catch. That ends the load, and rows already read stay in the
            // catalogue.
            for (int i = 0; i < data.getNumberOfLines(); i++) {
                String name = rows[i][0];
                double LAMBDA20 = Double.parseDouble(rows[i][3]);
                double lambdaA = Double.parseDouble(rows[i][4]);
                double density = Double.parseDouble(rows[i][7]);
                double heatH = Double.parseDouble(rows[i][8]);
                // The rheoid is parsed as a double and then truncated, so "2.0" and "2.9" both
                // give 2.
                int rheoid = (int) Double.parseDouble(rows[i][11]);
                double fraction = Double.parseDouble(rows[i][6]); // default weight fraction during calculations
                // These defaults stay only when columns 9 or 10 fail to parse.
                double phi0 = 0.45;
                double k = 0.1234;
                try {
                    phi0 = Double.parseDouble(rows[i][9]);
                } catch (Exception ex) {
                    logger.debug("phi0 set to grid,  assumed for grid: {}", rows[i][9]);
                }
                try {
                    k = Double.parseDouble(rows[i][10]);
                } catch (Exception ex) {
                    logger.debug("k set to grid,  assumed for grid: {}", rows[i][10]);
                }
                // Keeps phi0 from being exactly zero: a table value of 0 becomes 1.0E-9.
                if (phi0 == 0.0) {
                    phi0 = 1.0E-9;
                }
                Lithology lith = new Lithology(LAMBDA20, lambdaA, heatH, density, phi0, 0, k,
                                fraction, name, rheoid);
                // The stored index is the row number, which need not match the I* constants used
                // by get(int).
                lith.setIlayerincatalogue(i);
                lithologyCatalogue.put(name, lith);
            }
        } catch (Exception e) {
            logger.error("Ex",e);
        }
    }

    /*
     * Fills the catalogue with the built-in default lithologies.
     */
    public static void init() {
        // Stored indices follow the order of insertion: chalk gets 0, marl 1, shale 2 and so on.
        // So get(ISHALE) returns shale, whose stored index is 2, not 0.
        int i = 0;
        Lithology chalk = new Lithology(2.9, 1.07, 1.9, 1.4, 0.25, 2680.0, 0.7, 0.01, 0.9,
                        lithnames[ICHALK]);
        lithologyCatalogue.put(lithnames[ICHALK], chalk);
        chalk.setIlayerincatalogue(i++);

        Lithology marl = new Lithology(2.0, 1.45, 2.5, 5.0, 2.0, 2700.0, 0.5, 0.01, 0.5, lithnames[IMARL]);
        lithologyCatalogue.put(lithnames[IMARL], marl);
        marl.setIlayerincatalogue(i++);

        Lithology shale = new Lithology(1.64, 1.6, 3.7, 12.0, 2.7, 2700.0, 0.7, 0.01, 0.83,
                        lithnames[ISHALE]);
        lithologyCatalogue.put(lithnames[ISHALE], shale);
        shale.setIlayerincatalogue(i++);

        Lithology sst = new Lithology(3.95, 1.15, 1.3, 3.5, 1.3, 2720.0, 0.41, 0.01, 0.31,
                        lithnames[ISST]);
        lithologyCatalogue.put(lithnames[ISST], sst);
        sst.setIlayerincatalogue(i++);

        Lithology coal = new Lithology(0.3, 1.2, 1.5, 3.0, 0.55, 1600.0, 0.76, 0.01, 0.43,
                        lithnames[ICOAL]);
        lithologyCatalogue.put(lithnames[ICOAL], coal);
        coal.setIlayerincatalogue(i++);

        Lithology silt = new Lithology(2.05, 1.5, 2.0, 5.0, 1.0, 2720.0, 0.55, 0.01, 0.51,
                        lithnames[ISILT]);
        lithologyCatalogue.put(lithnames[ISILT], silt);
        silt.setIlayerincatalogue(i++);

	Lithology lst = new Lithology(3.0, 1.19, 1.0, 1.0, 0.2, 2740.0, 0.35, 0.01, 0.01,
                        lithnames[ILST]);
        lithologyCatalogue.put(lithnames[ILST], lst);
        lst.setIlayerincatalogue(i++);

	Lithology salt = new Lithology(6.5, 1.01, 0.02, 0.01, 0.1, 2740.0, 0.01, 0.01, 0.0,
                        lithnames[ISALT]);
        lithologyCatalogue.put(lithnames[ISALT], salt);
        salt.setIlayerincatalogue(i++);
	
	Lithology anhy = new Lithology(6.3, 1.05, 0.1, 0.3, 0.4, 2970.0, 0.01, 0.01, 0.0,
                        lithnames[IANHY]);
        lithologyCatalogue.put(lithnames[IANHY], anhy);
        anhy.setIlayerincatalogue(i++);

    }

    /**
     * Counts distinct names, so duplicate rows in a file count once.
     */
    public static int size() {
        return lithologyCatalogue.size();
    }
    
    /**
     * An index outside 0 to 8 throws ArrayIndexOutOfBoundsException. A name that was never loaded,
     * for example after a file init with other names, gives null.
     */
    public static Lithology get(int ilayerincatalogue){
        return lithologyCatalogue.get(lithnames[ilayerincatalogue]);
    }

}
