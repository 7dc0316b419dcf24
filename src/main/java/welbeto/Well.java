/*
 * Models a well as a top-to-bottom list of WellLayer objects and runs depth-dependent property and
 * temperature passes over them. The init methods fill the list with fixed formation intervals that
 * join end to end from 0 to 3365, either with mixed compositions or with one named lithology
 * throughout. The temperature pass walks the layers in list order, carrying each layer's base
 * temperature and heat flow into the next, so layers must be added shallowest first. main loads
 * the catalogue, builds a single-lithology well, repeats the property and temperature passes five
 * times and prints each layer.
 */
package welbeto;

import java.util.ArrayList;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Well {
    private static final Logger logger  = LoggerFactory.getLogger(Well.class);
    /**
     * Layers in the order added; calculateTemperature treats index 0 as the surface layer.
     */
    public ArrayList<WellLayer> layerFacies  = new  ArrayList<>();
    /**
     * Starting temperature and heat flow for the first layer's top; the heat flow is scaled by
     * 1.0e-3 before use.
     */
    double surfaceTemperature=15;
    double surfaceHeatflow = 60;

    /**
     * Delegates printing to each layer in list order.
     */
    public void printCharacteristics(){
        WellLayer l = null;
        for(int i  = 0; i < this.layerFacies.size(); i ++){
            l = layerFacies.get(i);
            l.printCharacteristics();
        }
    }

    /**
     * formation tops and composition of first example well
     */
    public void initDemoWell1(){
        // Each row gives name, top, bottom, a running index from 0 to 24, then nine composition
        // percentages that add to 100 in every row (for example 49 + 49 + 2 in the first row).
        // Each bottom equals the next layer's top, so the intervals have no gaps.
        WellLayer NU = new WellLayer("NU",0, 463, 0,
                49,49,2,0,0,0,0,0,0);
        addLayer(NU);
        WellLayer NMRFC = new WellLayer("NMRFC",463, 505, 1,
                75,0,0,25,0,0,0,0,0);
        addLayer(NMRFC);
        WellLayer NMRFV = new WellLayer("NMRFV",505, 533, 2,
                34,33,0,33,0,0,0,0,0);
        addLayer(NMRFV);
        WellLayer NLFFB = new WellLayer("NLFFB",533, 567, 3,
                100,0,0,0,0,0,0,0,0);
        addLayer(NLFFB);
        WellLayer NLFFS = new WellLayer("NLFFS",567, 647, 4,
                0,100,0,0,0,0,0,0,0);
        addLayer(NLFFS);
        WellLayer NLFFY = new WellLayer("NLFFY",647, 947, 5,
                100,0,0,0,0,0,0,0,0);
        addLayer(NLFFY);
        WellLayer NLFFD = new WellLayer("NLFFD",947, 958, 6,
                0,100,0,0,0,0,0,0,0);
        addLayer(NLFFD);
        WellLayer NLLFC = new WellLayer("NLFFC",958, 1025, 7,
                100,0,0,0,0,0,0,0,0);
        addLayer(NLLFC);
        WellLayer CKGR = new WellLayer("CKGR",1025, 1627, 8,
                0,0,0,0,100,0,0,0,0);
        addLayer(CKGR);
        WellLayer CKTXG = new WellLayer("CKTXG",1627, 1640, 9,
                0,75,0,0,0,25,0,0,0);
        addLayer(CKTXG);
        WellLayer KNGLU = new WellLayer("KNGLU",1640, 1671, 10,
                0,0,0,0,0,100,0,0,0);
        addLayer(KNGLU);
        WellLayer KNGLM = new WellLayer("KNGLM",1671, 1698, 11,
                100,0,0,0,0,0,0,0,0);
        addLayer(KNGLM);
        WellLayer KNGLG = new WellLayer("KNGLG",1698, 1774.5, 12,
                25,75,0,0,0,0,0,0,0);
        addLayer(KNGLG);
        WellLayer KNGLL = new WellLayer("KNGLL",1774.5, 1925, 13,
                25,0,0,0,0,75,0,0,0);
        addLayer(KNGLL);
        WellLayer KNNSL = new WellLayer("KNNSL",1925, 1977, 14,
                 25,75,0,0,0,0,0,0,0);
        addLayer(KNNSL);
        WellLayer KNNSY = new WellLayer("KNNSY",1977, 1993, 15,
                0, 100,0,0,0,0,0,0,0);
        addLayer(KNNSY);
        WellLayer KNNCA = new WellLayer("KNNCA",1993, 1995, 16,
                75,0,0,0,0,25,0,0,0);
        addLayer(KNNCA);
        WellLayer SLDNA = new WellLayer("SLDNA",1995, 2422, 17,
             48,25,2,25,0,0,0,0,0);
        addLayer(SLDNA);
        WellLayer ATAL = new WellLayer("ATAL",2422, 2927, 18,
                75,0,0,25,0,0,0,0,0);
        addLayer(ATAL);
        WellLayer RBMVL = new WellLayer("RBMVL",2927, 2975, 19,
                0, 100,0,0,0,0,0,0,0);
        addLayer(RBMVL);
        WellLayer RBSHR = new WellLayer("RBSHR",2975, 3036, 20,
                50,0,0,25,0,0,25,0,0);
        addLayer(RBSHR);
        WellLayer RBSHM = new WellLayer("RBSHM",3036, 3104, 21,
                75,0,0,25,0,0,0,0,0);
        addLayer(RBSHM);
        WellLayer ZEUC = new WellLayer("ZEUC",3104, 3207, 22,
                20,0,0,0,0,0,0,80,0);
        addLayer(ZEUC);
        WellLayer ROSL = new WellLayer("ROSL",3207, 3315, 23,
                 0, 100,0,0,0,0,0,0,0);
        addLayer(ROSL);
        WellLayer DCHS = new WellLayer("DCHS",3315, 3365, 24,
                75, 25,0,0,0,0,0,0,0);
        addLayer(DCHS);

    }

    /**
     * create a well with just e single lithology - e.g. for test purposes
     * @param lithsingle the name of the single lithology
     * @throws Exception
     */
    public void initSinglelithology(String lithsingle) throws Exception{
        // Uses the same names and intervals as initDemoWell1 but gives every layer the named
        // lithology. If a constructor throws, the layers already added stay in the list.
        WellLayer NU = new WellLayer("NU",0, 463, lithsingle);
        addLayer(NU);
        WellLayer NMRFC = new WellLayer("NMRFC",463, 505, lithsingle);
        addLayer(NMRFC);
        WellLayer NMRFV = new WellLayer("NMRFV",505, 533, lithsingle);
        addLayer(NMRFV);
        WellLayer NLFFB = new WellLayer("NLFFB",533, 567, lithsingle);
        addLayer(NLFFB);
        WellLayer NLFFS = new WellLayer("NLFFS",567, 647, lithsingle);
        addLayer(NLFFS);
        WellLayer NLFFY = new WellLayer("NLFFY",647, 947, lithsingle);
        addLayer(NLFFY);
        WellLayer NLFFD = new WellLayer("NLFFD",947, 958, lithsingle);
        addLayer(NLFFD);
        WellLayer NLLFC = new WellLayer("NLFFC",958, 1025, lithsingle);
        addLayer(NLLFC);
        WellLayer CKGR = new WellLayer("CKGR",1025, 1627, lithsingle);
        addLayer(CKGR);
        WellLayer CKTXG = new WellLayer("CKTXG",1627, 1640, lithsingle);
        addLayer(CKTXG);
        WellLayer KNGLU = new WellLayer("KNGLU",1640, 1671, lithsingle);
        addLayer(KNGLU);
        WellLayer KNGLM = new WellLayer("KNGLM",1671, 1698, lithsingle);
        addLayer(KNGLM);
        WellLayer KNGLG = new WellLayer("KNGLG",1698, 1774.5, lithsingle);
        addLayer(KNGLG);
        WellLayer KNGLL = new WellLayer("KNGLL",1774.5, 1925, lithsingle);
        addLayer(KNGLL);
        WellLayer KNNSL = new WellLayer("KNNSL",1925, 1977, lithsingle);
        addLayer(KNNSL);
        WellLayer KNNSY = new WellLayer("KNNSY",1977, 1993, lithsingle);
        addLayer(KNNSY);
        WellLayer KNNCA = new WellLayer("KNNCA",1993, 1995, lithsingle);
        addLayer(KNNCA);
        WellLayer SLDNA = new WellLayer("SLDNA",1995, 2422, lithsingle);
        addLayer(SLDNA);
        WellLayer ATAL = new WellLayer("ATAL",2422, 2927, lithsingle);
        addLayer(ATAL);
        WellLayer RBMVL = new WellLayer("RBMVL",2927, 2975, lithsingle);
        addLayer(RBMVL);
        WellLayer RBSHR = new WellLayer("RBSHR",2975, 3036, lithsingle);
        addLayer(RBSHR);
        WellLayer RBSHM = new WellLayer("RBSHM",3036, 3104, lithsingle);
        addLayer(RBSHM);
        WellLayer ZEUC = new WellLayer("ZEUC",3104, 3207, lithsingle);
        addLayer(ZEUC);
        WellLayer ROSL = new WellLayer("ROSL",3207, 3315, lithsingle);
        addLayer(ROSL);
        WellLayer DCHS = new WellLayer("DCHS",3315, 3365, lithsingle);
        addLayer(DCHS);

    }
    /**
     * Appends without checking order or overlap, so the caller keeps layers sorted by depth.
     */
    public void addLayer(WellLayer l){
        layerFacies.add(l);
    }

    /**
     * For each layer, computes the conductivities first, then KW, KxRM, KzRM and RHP in that
     * order.
     */
    private void calculateConductivity(){
        WellLayer l = null;
        for(int i  = 0; i < this.layerFacies.size(); i ++){
            l = layerFacies.get(i);
            l.calculateConductivities();
            l.calculateKW();
            l.calculateKxRM();
            l.calculateKzRM();
            l.calculateRHP();
        }
    }

    private void calculatePhi(){
        WellLayer l = null;
        for(int i  = 0; i < this.layerFacies.size(); i ++){
            l = layerFacies.get(i);
            l.calculatePhi();
        }
    }

    private void calculateKzRM(){
        WellLayer l = null;
        for(int i  = 0; i < this.layerFacies.size(); i ++){
            l = layerFacies.get(i);
            l.calculateKzRM();
        }
    }

    private void calculateKxRM(){
        WellLayer l = null;
        for(int i  = 0; i < this.layerFacies.size(); i ++){
            l = layerFacies.get(i);
            l.calculateKxRM();
        }
    }

    private void calculateKW(){
        WellLayer l = null;
        for(int i  = 0; i < this.layerFacies.size(); i ++){
            l = layerFacies.get(i);
            l.calculateKW();
        }
    }
    private void calculatedRHP(){
        WellLayer l = null;
        for(int i  = 0; i < this.layerFacies.size(); i ++){
            l = layerFacies.get(i);
            l.calculateRHP();
        }

    }
    /**
     * Heat flow at the first top is 60 × 1.0e-3 = 0.06 and temperature is 15; each layer returns
     * the heat flow at its base and exposes temperatureBase, and both become the inputs for the
     * next layer's top.
     */
    private void calculateTemperature(){
        double qtop = this.surfaceHeatflow * 1.0e-3;
        double ttop = this.surfaceTemperature;
        double qbase;
        WellLayer l = null;
        for(int i  = 0; i < this.layerFacies.size(); i ++) {
            l = layerFacies.get(i);
            // The value returned here is the base heat flow that the next layer takes as its top
            // heat flow.
            qbase = l.calculateTemperature(qtop, ttop);
            ttop = l.temperatureBase;
            qtop = qbase;
        }
    }

    public static void main(String[] args) {
        String fname = "C:\\Users\\Public\\data\\geothermie\\1.image\\d61\\catalogue\\lithologies.csv";
        // The catalogue must be filled before any layer is built, because the WellLayer
        // constructors draw on it.
        LC.init();
        LC.init(fname);
        // Logs every catalogue key at debug level, showing which lithology names are available to
        // initSinglelithology.
        for (Map.Entry<String,Lithology> entry : LC.getLithologyCatalogue().entrySet()) {
        logger.debug(entry.getKey());
    }
        Well well = new Well();

        try {
            // A failure is only logged, so the loop below still runs on whatever layers were added
            // before the exception.
            well.initSinglelithology("100_Sand");
        }catch(Exception e){
            logger.error("Ex",e);
        }
        // Logs a tab-separated header naming the printed columns.
        logger.debug("NAME\tT_TOP\tT_BASE\tT_AVERAGE\tKW\tKZ\tKX\tPHI\ttop\tbottom\tKzRM\tKxRM\tA");
        int kk = 0;
        // The do-while runs exactly five passes (kk from 0 to 4). Within each pass the
        // temperatures are recomputed, and the next pass's conductivity calculations, which take
        // top and base temperatures, start from those new values.
        do{
            well.calculatePhi();
            well.calculateKzRM();
            well.calculateKxRM();
            well.calculateKW();
            well.calculatedRHP();
            well.calculateTemperature();
            well.calculateConductivity();
            kk ++;
        }while( kk<5);


        // Prints the state left by the fifth pass.
        well.printCharacteristics();

    }


}
