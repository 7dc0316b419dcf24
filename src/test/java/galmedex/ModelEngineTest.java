/*
 * Tests the M3rk integrator on decay and rest problems with known answers, and the grid tools and
 * well perforations that set velocities and boundary conditions for temperature and pressure. Each
 * integrator test registers an Ftool whose id it passes to Step.update, then checks geotherm and
 * timepres after dostepForward. The grid tests first call AquiferProperties.instantiateProperties
 * with 2 or 3. tempPres puts temperature at component 0 and pressure at component 1, the indices
 * the assertions use.
 */
package galmedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import galmedex.integration.Ftool;
import galmedex.integration.M3rk;
import galmedex.integration.Step;
import galmedex.model.CellBC;
import galmedex.model.GAPropertiesPres;
import galmedex.model.GAPropertiesTemp;
import galmedex.model.ModelBC;
import galmedex.model.ModelBCContainer;
import galmedex.model.ModelComponentContainer;
import galmedex.model.ModelRealisation;
import galmedex.model.WellPerforation;
import galmedex.model.model2d.FtoolGrid2DregularGATemp;
import galmedex.model.model2d.Grid2Dregular;
import galmedex.model.model3d.FtoolGrid3DaxiGAPres;
import galmedex.model.model3d.FtoolGrid3DregularGATemp;
import galmedex.model.model3d.Grid3Daxi;
import galmedex.model.model3d.Grid3Dregular;

import java.util.List;

import org.junit.Test;

import properties.AquiferProperties;
import tno.geoenergy.data.jaldavo.CompdatLine;
import tno.geoenergy.data.jaldavo.JaldavoWell;
import tno.geoenergy.properties.Property;
import tno.geoenergy.properties.PropertyFactory;

public class ModelEngineTest {

    /** The integrator steps a stiff decay y' = -l y (times in years) to its exact solution. */
    @Test
    public void m3rkIntegratesStiffDecay() {
        // Node 0 is unused, because l and geotherm are indexed 1..n, so l has n + 1 entries.
        final int n = 20;
        final double[] l = new double[n + 1];
        // Rates 1e-7 i^2 range from 1e-7 at i = 1 to 4e-5 at i = 20, a 400-fold spread.
        for (int i = 1; i <= n; i++) l[i] = 1e-7 * i * i;
        ModelRealisation g = new ModelRealisation(new ModelComponentContainer(), 0.0);
        M3rk m = decayIntegrator(g, l);
        Step s = new Step();
        // Asks for the whole span from the current time to 1.0 in a single dostepForward call.
        s.update(g, g.timepres, 1.0, 1.0, "decay");
        m.dostepForward(s, g);
        assertTrue(s.finish);
        assertEquals(1.0, g.timepres, 1e-9);
        for (int i = 1; i <= n; i++) {
            // Expects the exact exp(-l t) with t = 1.0 scaled by ModelRealisation.fys, checked to
            // 1e-4 absolute.
            assertEquals(Math.exp(-l[i] * ModelRealisation.fys), g.geotherm[i], 1e-4);
        }
    }

    /** A caller that steps a quarter of the span per call reaches the end time with the same decay. */
    @Test(timeout = 20000)
    public void m3rkAdvancesOverSeveralCalls() {
        // The 20 s timeout turns a call that never reaches its end into a failure rather than a
        // hang.
        final int n = 5;
        final double[] l = new double[n + 1];
        for (int i = 1; i <= n; i++) l[i] = 1e-8 * i;
        ModelRealisation g = new ModelRealisation(new ModelComponentContainer(), 0.0);
        M3rk m = decayIntegrator(g, l);
        Step s = new Step();
        // End time 1.0 with 0.25 per call, so the four calls must land at 0.25, 0.5, 0.75 and 1.0.
        // finish is checked after the fourth.
        s.update(g, g.timepres, 1.0, 0.25, "decay");
        for (int call = 1; call <= 4; call++) {
            m.dostepForward(s, g);
            assertEquals(0.25 * call, g.timepres, 1e-9);
        }
        assertTrue(s.finish);
        for (int i = 1; i <= n; i++) {
            assertEquals(Math.exp(-l[i] * ModelRealisation.fys), g.geotherm[i], 1e-4);
        }
    }

    /** An integrator holding the decay y' = -l y (Ftool id "decay") for nodes 1..l.length-1, all starting at 1. */
    private static M3rk decayIntegrator(ModelRealisation g, double[] l) {
        final int n = l.length - 1;
        // Sets the node count to n, matching the entries the Ftool fills.
        g.maxnodes = n;
        // Every node starts at 1, so exp(-l t) is the exact solution for each node.
        for (int i = 1; i <= n; i++) g.geotherm[i] = 1.0;
        M3rk m = new M3rk(1e-6);
        // f overwrites y in place with its derivative -l y, setting only entries 1..n. l and n are
        // captured from the enclosing method.
        Ftool decay = new Ftool(m) {
            @Override
            public void f(double[] y) {
                for (int i = 1; i <= n; i++) y[i] = -l[i] * y[i];
            }
        };
        // The tests pass this same id to Step.update.
        decay.id = "decay";
        m.addftool(decay);
        return m;
    }

    /** A system at rest (every derivative zero, as when all layers are held) steps to its end unchanged. */
    @Test(timeout = 20000)
    public void m3rkStepsASystemAtRest() {
        ModelRealisation g = new ModelRealisation(new ModelComponentContainer(), 0.0);
        g.maxnodes = 5;
        // With zero derivatives, 65 must come back exactly, hence the zero tolerance below.
        for (int i = 1; i <= 5; i++) g.geotherm[i] = 65.0;
        M3rk m = new M3rk(1e-3);
        Ftool rest = new Ftool(m) {
            @Override
            public void f(double[] y) {
                for (int i = 1; i <= 5; i++) y[i] = 0;
            }
        };
        rest.id = "rest";
        m.addftool(rest);
        Step s = new Step();
        s.update(g, g.timepres, 1.0, 1.0, rest.id);
        m.dostepForward(s, g);
        assertEquals(1.0, g.timepres, 1e-9);
        assertEquals(65.0, g.geotherm[3], 0);
    }

    /**
     * Two wells on a grid of 25 m cells: an injector at 250 m, 100 m with rate 0.01 and
     * temperature 30, and a producer at 750 m with rate -0.01 and temperature -1.
     */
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
        // Model and initial temperatures both default to 65, the reservoir that the 30-degree
        // water cools.
        pmodel.setDefaultValue(65);
        Property pinitial = PropertyFactory.getProperty(AquiferProperties.IINITIALTEMPERATURE);
        pinitial.setDefaultValue(65);
        GAPropertiesTemp gp = new GAPropertiesTemp(pmodel, pinitial);
        ModelComponentContainer mcc = new ModelComponentContainer();
        mcc.add(gp);
        Grid2Dregular g = doublet(mcc);
        // Order used here: well boundary conditions for one layer, velocities from the wells,
        // initializeBC, then velocities switched on.
        g.getWpContainer().initializeWellBC(gp, 1);
        g.calculateVelfromWP(0);
        g.initializeBC();
        g.setUseVelocities(true);
        m.addftool(ftool);
        // Cell (10, 4), at 250 m by 100 m, is the injector's cell and holds its 30 before any
        // step.
        assertEquals(30.0, g.geotherm[g.getM3rkIndex(0, 10, 4)], 0.0);
        Step s = new Step();
        double[] mid = new double[3];
        for (int it = 1; it <= 3; it++) {
            // Each pass moves the end time on by 0.5, to 0.5, 1.0 and 1.5.
            s.update(g, g.timepres, it * 0.5, it * 0.5, ftool.id);
            // Velocities are recomputed from the wells before every step.
            g.calculateVelfromWP(0);
            m.dostepForward(s, g);
            // Cell (20, 4) is at 500 m along x, midway between 250 and 750.
            mid[it - 1] = g.geotherm[g.getM3rkIndex(0, 20, 4)];
        }
        // halfway between the wells it cools step by step; behind the injector far less
        assertTrue(mid[0] > mid[1] && mid[1] > mid[2]);
        // After three steps the midpoint has cooled more than 5 degrees below 65.
        assertTrue(mid[2] < 60);
        assertTrue(g.geotherm[g.getM3rkIndex(0, 1, 4)] > mid[2]);
    }

    private static ModelComponentContainer tempPres() {
        ModelComponentContainer mcc = new ModelComponentContainer();
        // Temperature is added first and pressure second, so components 0 and 1 are temperature
        // and pressure in the tests below.
        mcc.add(new GAPropertiesTemp(PropertyFactory.getProperty(AquiferProperties.IMODELTEMPERATURE),
                PropertyFactory.getProperty(AquiferProperties.IINITIALTEMPERATURE)));
        mcc.add(new GAPropertiesPres(PropertyFactory.getProperty(AquiferProperties.IMODELPRESSURE),
                PropertyFactory.getProperty(AquiferProperties.IINITIALPRESSURE)));
        return mcc;
    }

    /** The 3D temperature tool carries cold water from the injector with the wells' velocities. */
    @Test
    public void temperatureFrontMoves3D() {
        M3rk m = new M3rk(1e-3);
        FtoolGrid3DregularGATemp ftool = new FtoolGrid3DregularGATemp(m);
        AquiferProperties.instantiateProperties(3);
        // Default thickness is set to 10 before the grid and the temperature properties are built.
        PropertyFactory.getProperty(AquiferProperties.ITHICKNESS).setDefaultValue(10);
        GAPropertiesTemp gp = new GAPropertiesTemp(PropertyFactory.getProperty(AquiferProperties.IMODELTEMPERATURE),
                PropertyFactory.getProperty(AquiferProperties.IINITIALTEMPERATURE));
        ModelComponentContainer mcc = new ModelComponentContainer();
        mcc.add(gp);
        // 40 by 9 by 1 cells of 25 by 25 by 10, the 2D doublet as a single layer.
        Grid3Dregular g = new Grid3Dregular(mcc, 0, 0, 0, 0, 40, 9, 1, 25, 25, 10);
        PropertyFactory.updateGeometry(g);
        g.initializeValues();
        // The same two wells as doublet, through the constructor that takes a trailing null.
        g.addWellPerforation(new WellPerforation(250.0, 100.0, 0.01, 30, 10, 0.0896, g, null));
        g.addWellPerforation(new WellPerforation(750.0, 100.0, -0.01, -1, 10, 0.0896, g, null));
        g.getWpContainer().initializeWellBC(gp, 1);
        g.calculateVelfromWP(0);
        g.initializeBC();
        g.setUseVelocities(true);
        m.addftool(ftool);
        Step s = new Step();
        double[] front = new double[3];
        for (int it = 1; it <= 3; it++) {
            s.update(g, g.timepres, it * 0.5, it * 0.5, ftool.id);
            m.dostepForward(s, g);
            // Column 15 is five columns past the injector's column 10.
            front[it - 1] = g.geotherm[g.getM3rkIndex(0, 15, 4, 0)];
        }
        // 125 m from the injector it cools step by step (the injected volume asks for ~150 m)
        assertTrue(front[0] > front[1] && front[1] > front[2]);
        // The message shows the temperature reached when the check fails.
        assertTrue("" + front[2], front[2] < 45);
    }

    /** A well perforating layers 4 and 5 of ten puts its whole rate into them. */
    @Test
    public void perforatedLayersTakeTheWholeRate() {
        AquiferProperties.instantiateProperties(3);
        ModelComponentContainer mcc = tempPres();
        // Ten layers of 2 with 50 by 50 cells, so each cell holds 2 * 50 * 50 = 5000 of volume,
        // the factor used in the sum below.
        Grid3Dregular g = new Grid3Dregular(mcc, 0, 0, 0, 0, 5, 5, 10, 50, 50, 2);
        PropertyFactory.updateGeometry(g);
        WellPerforation wp = new WellPerforation(100, 100, 0.04, 30, 10, 0.0896, g, null);
        // Kstart 4 and Kend 6 perforate layers 4 and 5, so the end index is exclusive.
        wp.setKstart(4);
        wp.setKend(6);
        g.addWellPerforation(wp);
        // Component 1 is pressure, which receives the rate boundary conditions.
        g.getWpContainer().initializeWellBC(mcc.getModelComponent(1), g.getNz());
        ModelBCContainer bcs = mcc.getModelComponent(1).getBcContainer();
        double q = 0;
        for (int i = 0; i < bcs.size(); i++)
            q += bcs.getModelBoundaryCondition(i).getValue() * 2 * 50 * 50; // rate per cell volume
        // Over every pressure boundary condition, value times 5000 must give back the rate 0.04 to
        // 1e-12, so the values total 0.04/5000 = 8e-6.
        assertEquals(0.04, q, 1e-12);
    }

    /** A well on COMPDAT lines gives temperature BCs only to temperature, rate BCs only to pressure. */
    @Test
    public void compdatWellKeepsTemperatureAndPressureApart() {
        AquiferProperties.instantiateProperties(3);
        ModelComponentContainer mcc = tempPres();
        Grid3Dregular g = new Grid3Dregular(mcc, 0, 0, 0, 0, 5, 5, 4, 50, 50, 2);
        PropertyFactory.updateGeometry(g);
        JaldavoWell jw = new JaldavoWell("w", "G", 100, 100, 0, 8.5, 0, 5, 3, null);
        // The well's completion comes from this one COMPDAT line and is attached with the
        // perforation through the container's add.
        jw.compdatLines = List.of(new CompdatLine("w", 3, 3, 2, 3, "OPEN", "1", 1f, 0.2f));
        g.getWpContainer().add(new WellPerforation(100, 100, 0.04, 30, 10, 0.1, g, null), jw);
        // The same perforation gives boundary conditions to both components, and each must take
        // only its own kind.
        g.getWpContainer().initializeWellBC(mcc.getModelComponent(0), g.getNz());
        g.getWpContainer().initializeWellBC(mcc.getModelComponent(1), g.getNz());
        ModelBCContainer temp = mcc.getModelComponent(0).getBcContainer();
        ModelBCContainer pres = mcc.getModelComponent(1).getBcContainer();
        assertEquals(2, temp.size());
        assertEquals(2, pres.size());
        for (int i = 0; i < 2; i++) {
            // Temperature conditions carry the perforation's injection temperature of 30.
            assertEquals(30.0, temp.getModelBoundaryCondition(i).getValue(), 0.0);
            // Pressure conditions carry the type code 7 that the test expects.
            assertEquals(7, pres.getModelBoundaryCondition(i).getType());
        }
    }

    /** The axisymmetric pressure tool reports the rate its well injects. */
    @Test
    public void axisymmetricWellReportsItsRate() {
        M3rk m = new M3rk(1e-3);
        FtoolGrid3DaxiGAPres ftool = new FtoolGrid3DaxiGAPres(m);
        AquiferProperties.instantiateProperties(3);
        ModelComponentContainer mcc = tempPres();
        // Four layers, with aquifer layers 1 and 2 (start 1, stop 3).
        Grid3Daxi g = new Grid3Daxi(mcc, 0, 20, 4, 0.0896, 1.0, 1.5, 50.0, 2.0, 1, 3, 0.001);
        PropertyFactory.updateGeometry(g);
        g.initializeValues();
        WellPerforation wp = new WellPerforation(0.04, 30, 10, 0.0896, g);
        g.addWellPerforation(wp);
        g.getWpContainer().initializeWellBC(mcc.getModelComponent(0), g.getNz());
        g.getWpContainer().initializeWellBC(mcc.getModelComponent(1), g.getNz());
        g.calculateVelfromWP(1);
        g.initializeBC();
        g.setUseVelocities(true);
        m.addftool(ftool);
        Step s = new Step();
        // One step of 0.1 comes before the rate is checked.
        s.update(g, g.timepres, 0.1, 0.1, ftool.id);
        m.dostepForward(s, g);
        // The calculated rate matches the 0.04 given to the perforation, to 1e-9.
        assertEquals(0.04, wp.getQ_calculated(), 1e-9);
    }

    /** An injecting well on an axisymmetric grid of four layers, aquifer layers start..stop-1. */
    private static WellPerforation axiWell(ModelComponentContainer mcc, int start, int stop) {
        Grid3Daxi g = new Grid3Daxi(mcc, 0, 20, 4, 0.0896, 1.0, 1.5, 50.0, 2.0, start, stop, 0.001);
        PropertyFactory.updateGeometry(g);
        WellPerforation wp = new WellPerforation(0.04, 30, 10, 0.0896, g);
        g.addWellPerforation(wp);
        return wp;
    }

    /** An injecting axisymmetric well holds each of its four layers at the injection temperature once. */
    @Test
    public void axisymmetricWellSetsEachLayerTemperatureOnce() {
        AquiferProperties.instantiateProperties(3);
        ModelComponentContainer mcc = tempPres();
        // Aquifer layers 1..3 through getBCAXI: four conditions in all, one for each of the four
        // layers.
        axiWell(mcc, 1, 4).getBCAXI(mcc.getModelComponent(0), 4);
        assertEquals(4, mcc.getModelComponent(0).getBcContainer().size());
        // A fresh container each time, so the counts do not build on the earlier case.
        mcc = tempPres();
        axiWell(mcc, 0, 3).getBCAXI(mcc.getModelComponent(0), 4);
        assertEquals(4, mcc.getModelComponent(0).getBcContainer().size());
        mcc = tempPres();
        // getBCAXIRest with aquifer layers 1..2 also ends with four.
        axiWell(mcc, 1, 3).getBCAXIRest(mcc.getModelComponent(0), 4);
        assertEquals(4, mcc.getModelComponent(0).getBcContainer().size());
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
        // A third well, an injector at 500 m, 200 m with temperature 40, gets container index 2.
        g.addWellPerforation(new WellPerforation(500.0, 200.0, 0.02, 40, 10, 0.0896, g));
        g.getWpContainer().initializeWellBC(gp, 1);
        // only the two injectors get a fixed temperature
        assertEquals(2, gp.getBcContainer().size());
        // Ids run 0, 1 and 2 in the order the wells were added.
        for (int i = 0; i < g.getWpContainer().size(); i++) assertEquals(i, g.getWpContainer().getWellPerforation(i).getId());
        // The per-cell conditions are indexed [column][row]. Cell [20][8] is 500 m by 200 m, the
        // third well's cell.
        CellBC[][] cells = g.getBC(gp);
        ModelBC bc = cells[20][8].getTypes()[0];
        assertEquals(2, bc.getWellid());
        assertEquals(40.0, bc.getValue(), 0.0);
        // The producer's cell, at 750 m by 100 m, holds no temperature condition.
        assertEquals(null, cells[30][4]);
    }
}
