package galmedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import galmedex.integration.Ftool;
import galmedex.integration.M3rk;
import galmedex.integration.Step;
import galmedex.model.CellBC;
import galmedex.model.GAPropertiesTemp;
import galmedex.model.ModelBC;
import galmedex.model.ModelComponentContainer;
import galmedex.model.ModelRealisation;
import galmedex.model.WellPerforation;
import galmedex.model.model2d.FtoolGrid2DregularGATemp;
import galmedex.model.model2d.Grid2Dregular;

import org.junit.Test;

import properties.AquiferProperties;
import tno.geoenergy.properties.Property;
import tno.geoenergy.properties.PropertyFactory;

public class ModelEngineTest {

    /** The integrator steps a stiff decay y' = -l y (times in years) to its exact solution. */
    @Test
    public void m3rkIntegratesStiffDecay() {
        final int n = 20;
        final double[] l = new double[n + 1];
        for (int i = 1; i <= n; i++) l[i] = 1e-7 * i * i;
        ModelRealisation g = new ModelRealisation(new ModelComponentContainer(), 0.0);
        g.maxnodes = n;
        for (int i = 1; i <= n; i++) g.geotherm[i] = 1.0;
        M3rk m = new M3rk(1e-6);
        Ftool decay = new Ftool(m) {
            @Override
            public void f(double[] y) {
                for (int i = 1; i <= n; i++) y[i] = -l[i] * y[i];
            }
        };
        decay.id = "decay";
        m.addftool(decay);
        Step s = new Step();
        s.update(g, g.timepres, 1.0, 1.0, decay.id);
        m.dostepForward(s, g);
        assertTrue(s.finish);
        assertEquals(1.0, g.timepres, 1e-9);
        for (int i = 1; i <= n; i++) {
            assertEquals(Math.exp(-l[i] * ModelRealisation.fys), g.geotherm[i], 1e-4);
        }
    }

    private static Grid2Dregular doublet(ModelComponentContainer mcc) {
        Grid2Dregular g = new Grid2Dregular(mcc, 0, 0, 0, 40, 9, 25, 25, 100);
        PropertyFactory.updateGeometry(g);
        g.addWellPerforation(new WellPerforation(250.0, 100.0, 0.01, 30, 10, 0.0896, g));
        g.addWellPerforation(new WellPerforation(750.0, 100.0, -0.01, -1, 10, 0.0896, g));
        return g;
    }

    /** The 2D temperature tool carries cold water from the injector toward the producer. */
    @Test
    public void temperatureFrontMovesToProducer() {
        M3rk m = new M3rk(1e-3);
        FtoolGrid2DregularGATemp ftool = new FtoolGrid2DregularGATemp(m);
        AquiferProperties.instantiateProperties(2);
        Property pmodel = PropertyFactory.getProperty(AquiferProperties.IMODELTEMPERATURE);
        pmodel.setDefaultValue(65);
        Property pinitial = PropertyFactory.getProperty(AquiferProperties.IINITIALTEMPERATURE);
        pinitial.setDefaultValue(65);
        GAPropertiesTemp gp = new GAPropertiesTemp(pmodel, pinitial);
        ModelComponentContainer mcc = new ModelComponentContainer();
        mcc.add(gp);
        Grid2Dregular g = doublet(mcc);
        g.getWpContainer().initializeWellBC(gp, 1);
        g.calculateVelfromWP(0);
        g.initializeBC();
        g.setUseVelocities(true);
        m.addftool(ftool);
        assertEquals(30.0, g.geotherm[g.getM3rkIndex(0, 10, 4)], 0.0);
        Step s = new Step();
        double[] mid = new double[3];
        for (int it = 1; it <= 3; it++) {
            s.update(g, g.timepres, it * 0.5, it * 0.5, ftool.id);
            g.calculateVelfromWP(0);
            m.dostepForward(s, g);
            mid[it - 1] = g.geotherm[g.getM3rkIndex(0, 20, 4)];
        }
        // halfway between the wells it cools step by step; behind the injector far less
        assertTrue(mid[0] > mid[1] && mid[1] > mid[2]);
        assertTrue(mid[2] < 60);
        assertTrue(g.geotherm[g.getM3rkIndex(0, 1, 4)] > mid[2]);
    }

    /** Wells take their container index as id, which their boundary conditions carry. */
    @Test
    public void wellIdsAreContainerIndices() {
        AquiferProperties.instantiateProperties(2);
        Property pmodel = PropertyFactory.getProperty(AquiferProperties.IMODELTEMPERATURE);
        GAPropertiesTemp gp = new GAPropertiesTemp(pmodel, PropertyFactory.getProperty(AquiferProperties.IINITIALTEMPERATURE));
        ModelComponentContainer mcc = new ModelComponentContainer();
        mcc.add(gp);
        Grid2Dregular g = doublet(mcc);
        g.addWellPerforation(new WellPerforation(500.0, 200.0, 0.02, 40, 10, 0.0896, g));
        g.getWpContainer().initializeWellBC(gp, 1);
        // only the two injectors get a fixed temperature
        assertEquals(2, gp.getBcContainer().size());
        for (int i = 0; i < g.getWpContainer().size(); i++) assertEquals(i, g.getWpContainer().getWellPerforation(i).getId());
        CellBC[][] cells = g.getBC(gp);
        ModelBC bc = cells[20][8].getTypes()[0];
        assertEquals(2, bc.getWellid());
        assertEquals(40.0, bc.getValue(), 0.0);
        assertEquals(null, cells[30][4]);
    }
}
