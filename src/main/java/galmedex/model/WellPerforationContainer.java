package galmedex.model;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import properties.DynamicAquiferProperties;

import tno.geoenergy.data.SmartGrid;
import tno.geoenergy.data.jaldavo.JaldavoWell;

/**
 * The wells of a grid. A well's id is its index here: the pcg solvers look wells up by
 * ModelBC.getWellid().
 */
public class WellPerforationContainer {

    private static final Logger logger = LoggerFactory.getLogger(WellPerforationContainer.class);

    private final List<WellPerforation> wells = new ArrayList<>();
    private DynamicAquiferProperties dynamicProps = null;
    /** per well the jaldavo well whose COMPDAT lines give its cells, or null */
    private final List<JaldavoWell> jaldavoWells = new ArrayList<>();

    public void add(WellPerforation wp) {
        wp.setId(wells.size());
        if (dynamicProps != null) wp.dynamicProps = dynamicProps;
        wells.add(wp);
        jaldavoWells.add(null);
    }

    /** a well perforated in the cells of the jaldavo well's COMPDAT lines */
    public void add(WellPerforation wp, JaldavoWell jaldavoWell) {
        add(wp);
        jaldavoWells.set(wp.getId(), jaldavoWell);
    }

    public int size() {
        return wells.size();
    }

    public WellPerforation getWellPerforation(int i) {
        return wells.get(i);
    }

    public void setDynamicProps(DynamicAquiferProperties dynamicProps) {
        this.dynamicProps = dynamicProps;
        if (dynamicProps != null) {
            for (WellPerforation wp : wells) wp.dynamicProps = dynamicProps;
        }
    }

    /**
     * Adds the boundary conditions of every well to the component's container; an nz below 1
     * means all layers of the well's grid.
     */
    public void initializeWellBC(ModelComponent mc, int nz) {
        for (WellPerforation wp : wells) {
            int n = nz > 0 ? nz : wp.g.getNz();
            if (jaldavoWells.get(wp.getId()) != null) {
                wp.getBC(mc, jaldavoWells.get(wp.getId()), n, null);
            } else if (wp.g.axisymmetricmodel) {
                wp.getBCAXI(mc, n);
            } else {
                wp.getBCnz(mc, n);
            }
        }
    }

    /**
     * True when no well has a flow rate: the wells then add no pressure conditions.
     */
    public boolean checkInactive() {
        for (WellPerforation wp : wells) {
            if (Math.abs(wp.getQ()) > WellPerforation.TINYFLOW) return false;
        }
        return true;
    }

    /**
     * 1 = HWELL, 2 = SOURCE, 3 = INACTIVE, for all wells.
     */
    public void setDischargeMode(int mode) {
        for (WellPerforation wp : wells) wp.setDischargemode(mode);
    }

    public void setOutputTime(double time) {
        for (WellPerforation wp : wells) wp.setOutputTime(time);
    }

    public void setOutput(int component, SmartGrid grid, double[][] viscosity, double salinity, double[][] totalpressure) {
        for (WellPerforation wp : wells) wp.setOutput(component, grid, false, viscosity, salinity, totalpressure);
    }

    public void setOutput(double[][][] tempgrid, double[][][] viscosity, double[][][] density, double[][][] salinity,
                          double[][][] relpressure, double[][][] initpressure) {
        for (WellPerforation wp : wells) wp.setOutput(tempgrid, viscosity, density, salinity, relpressure, initpressure);
    }

    /** one file per well in the directory dirname, which is made if missing */
    public void outputWells2File(String dirname) {
        new File(dirname).mkdirs();
        for (WellPerforation wp : wells) wp.outputWells2File(dirname);
    }

    /**
     * Writes ATES_efficiency.txt: per output time and well the temperature, ATES temperature,
     * flow [m3/h], power [MW] and energy [MWh]; output times are in years.
     */
    public void outputAtesEfficiency2File(String dirname) {
        if (wells.isEmpty() || wells.get(0).getNoutput() < 0) return;
        double[][] out = wells.get(0).getOutputVal();
        int nt = wells.get(0).getNoutput() + 1;
        double hours = nt > 1 ? (out[1][0] - out[0][0]) * 365.0 * 24.0 : 0.0;
        List<String> names = new ArrayList<>();
        List<double[][]> data = new ArrayList<>();
        for (WellPerforation wp : wells) wp.addATESSummary(names, data, hours);
        try (PrintStream ps = new PrintStream(new File(dirname, "ATES_efficiency.txt"))) {
            StringBuilder sb = new StringBuilder("time");
            for (String n : names) {
                sb.append(' ').append(n).append("_T ").append(n).append("_Tates ").append(n).append("_Q ")
                        .append(n).append("_power ").append(n).append("_energy");
            }
            ps.println(sb);
            for (int i = 0; i < nt; i++) {
                sb = new StringBuilder().append(out[i][0]);
                for (double[][] d : data) {
                    for (int c = 0; c < 5; c++) sb.append(' ').append(i < d.length ? d[i][c] : 0.0);
                }
                ps.println(sb);
            }
        } catch (FileNotFoundException e) {
            logger.error("Ex", e);
        }
    }
}
