/*
 * Derives stress, strain and a shear-capacity ratio for every active cell of an Eclipse grid at
 * each restart report step, and writes them as new keywords next to the input data. Input comes
 * from the GUI properties through calculate, or from explicit paths through calculateBatch. Both
 * routes call checkAndSetInputValues to build per-layer parameter maps keyed by SATNUM, then
 * calculateBase. calculateBase loads geometry, SATNUM, pressure and temperature. At each step it
 * calls calculateSxy for stress changes relative to the first step, then calculateSCU to add them
 * to the in-situ stress. The helpers loop over nx, ny and nz, which only calculateBase sets, so
 * they must run after it.
 */
package jaldavo.calc;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.vecmath.Matrix3d;
import javax.vecmath.Vector3d;

import logging.Slf4jLogConfiguration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;

import jaldavo.JALDAVOBatch;
import jaldavo.gui.JaldavoFilesUtil;
import jaldavo.gui.JaldavoProperties;

import tno.geoenergy.data.eclbin.EclBinIO;
import tno.geoenergy.data.eclbin.EclBinKeyword;
import tno.geoenergy.data.eclbin.EclBinKeywordContainer;
import tno.geoenergy.data.eclipsegrid.EclipseGrid;
import tno.geoenergy.gui.Calculation;
import tno.geoenergy.gui.ProgressTracker;
import tno.geoenergy.gui.ProgressTrackerConsole;
import tno.geoenergy.properties.PropertyFactory;
import tno.geoenergy.properties.SpreadsheetProperty;

import wrapper.TectonicStress;

public class PostProcUniStressCalc implements Calculation {
    private final static Logger logger = LoggerFactory.getLogger(PostProcUniStressCalc.class);

    private final ProgressTracker progressTracker;
    private File inputFile;
    private File outputFile;
    private boolean showInResInsight;
    /**
     * Keys are layer numbers from 1 upward, with row n of the layer spreadsheet stored under key
     * n+1, so they match SATNUM values.
     */
    private Map<Integer, Double> youngModMap;
    private Map<Integer, Double> poissonMap;
    private Map<Integer, Double> uniThermExpMap;
    private Map<Integer, Double> cohesionMap;
    private Map<Integer, Double> k0Map;
    private Map<Integer, Double> k1Map;
    private Map<Integer, Double> fricAngleMap;
    private Map<Integer, Double> faultdipMap;
    private EclBinKeywordContainer eclKeywordContainer;

    /**
     * Each name is padded with spaces to eight characters, the fixed keyword-name width in Eclipse
     * binary files.
     */
    public static final String SHMAX = "SHMAX   ";
    public static final String SHMIN = "SHMIN   ";
    public static final String SZZ = "SZZ     ";
    public static final String DSH = "DSH     ";
    public static final String DSZ = "DSZ     ";
    public static final String SCU = "SCU     ";
    public static final String EZZ = "EZZ     ";

    /**
     * Grid dimensions taken from the shape of the ACTNUM array; every 3D array here is indexed
     * [k][j][i].
     */
    int nx;
    int ny;
    int nz;

    public PostProcUniStressCalc(ProgressTracker progressTracker) {
        this.progressTracker = progressTracker;
    }

    /**
     * Computes, for each active cell, the vertical strain from the temperature change dt and the
     * pressure change dp since the initial arrays. From that strain it derives the horizontal
     * stress change sxx = ezz·E/(1+v) − dp and the vertical change szz = −dp, stored in MPa. E is
     * multiplied by 1E9 (GPa to Pa) and pressures by 1E5 (bar to Pa). Example with dt=0, dp=10
     * bar, E=10, v=0.25: ezz = 1e6·0.625/7.5e9 ≈ 8.33e-5, sxx ≈ 0.667 − 1 = −0.333 MPa, and szz =
     * −1 MPa.
     */
    private void calculateSxy(float[][][] actnum, float[][][] satnum, float[][][] tempini, float[][][] tempValuesDouble, float[][][] initialPres, float[][][] presValuesDouble, Map<Integer, Double> rockE,
                              Map<Integer, Double> rockv, Map<Integer, Double> rockct, float[][][] sxxvalues, float[][][] szzvalues, float[][][] ezzvalues) {
        // Declared outside the loops and only replaced when satnum is non-null, so a null satnum
        // puts every cell in layer 1. A SATNUM value with no map entry makes get return null, and
        // unboxing it throws NullPointerException. Inactive cells keep the zeros their arrays were
        // allocated with.
        int ilayer = 1;
        for (int i = 0; i < nx; i++) {
            for (int j = 0; j < ny; j++) {
                for (int k = 0; k < nz; k++) {
                    int iact = (int) actnum[k][j][i];

                    if (iact > 0) {
                        // use SATNUM as layer indication. default is layer 1
                        if (satnum != null) {
                            ilayer = (int) satnum[k][j][i];
                        }
                        double dt = tempValuesDouble[k][j][i] - tempini[k][j][i];
                        double dp = (presValuesDouble[k][j][i] - initialPres[k][j][i]) * 100000.0; // bar to Pa
                        double e = rockE.get(ilayer) * 1E9;
                        double v = rockv.get(ilayer);
                        double tempalfa = rockct.get(ilayer);
                        // The thermal term is (1+v)/(1−v)·α·dt; the pressure term uses 1−v−2v²,
                        // which equals (1+v)(1−2v).
                        double ezz = (1.0 + v) * dt * tempalfa / (1.0 - v);
                        ezz += dp * (1.0 - v - 2.0 * v * v) / ((1.0 - v) * e);
                        double sxx = ezz * e / (1.0 + v) - dp;
                        double szz = -dp;

                        sxxvalues[k][j][i] = (float) (sxx / (1E6)); //1E6 to get result in MPa
                        szzvalues[k][j][i] = (float) (szz / (1E6));
                        ezzvalues[k][j][i] = (float) (ezz);
                    }
                }
            }
        }
    }

    /**
     * Builds an effective stress tensor per active cell and rates the shear on a plane against its
     * strength. The vertical part is lithgrad·|depth·0.001| minus the pressure in MPa. The two
     * horizontal parts are K0 and K1 times that vertical value. The induced sxx is then added to
     * both horizontals and szz to the vertical. Example: depth 2000, lithgrad 22 and pressure 200
     * bar give 44 − 20 = 24. With K0 = 0.7 and K1 = 0.9, that gives shmin 16.8 and shmax 21.6
     * before the induced terms.
     */
    private void calculateSCU(float[][][] actnum, float[][][] satnum, float[][][] depth, double lithgrad, float[][][] pres, Map<Integer, Double> cohesion,
                              Map<Integer, Double> k0Map, Map<Integer, Double> k1Map,
                              Map<Integer, Double> frictionangle, Map<Integer, Double> faultdip, float[][][] sxxvalues, float[][][] szzvalues,
                              float[][][] scu, float[][][] shmin, float[][][] shmax, float[][][] sveff) {
        int ilayer = 1;
        for (int i = 0; i < nx; i++) {
            for (int j = 0; j < ny; j++) {
                for (int k = 0; k < nz; k++) {
                    int iact = (int) actnum[k][j][i];

                    if (iact > 0) {
                        // use SATNUM as layer indication. default is layer 1
                        if (satnum != null) {
                            ilayer = (int) satnum[k][j][i];
                        }
                        Matrix3d sigma_tectonic = new Matrix3d();
                        sigma_tectonic.m22 = 1.0;
                        Matrix3d ts = new Matrix3d(sigma_tectonic);
                        double d = depth[k][j][i] * 0.001;
                        ts.mul(lithgrad * Math.abs(d));

                        Matrix3d insituStress = new Matrix3d();//0,0,0,0,0,0,0,0,0
                        double p = pres[k][j][i] * 0.1; //bar to MPa
                        // add(a, b) overwrites insituStress with ts plus the pressure tensor, so
                        // its starting zeros are replaced, not accumulated.
                        insituStress.add(ts, new Matrix3d(0, 0, 0, 0, 0, 0, 0, 0, -p));
                        //stress = sigma_tectonic * lithgrad * depth + sigma_hydrostatic;

                        double k0 = k0Map.get(ilayer);
                        double k1 = k1Map.get(ilayer);

                        // The horizontals are set after the pressure is subtracted, so K0 and K1
                        // scale the effective vertical stress.
                        insituStress.m00 = k0 * insituStress.m22;
                        insituStress.m11 = k1 * insituStress.m22;

                        double sxx = sxxvalues[k][j][i];
                        double szz = szzvalues[k][j][i];
                        insituStress.add(new Matrix3d(sxx, 0, 0, 0, sxx, 0, 0, 0, szz));
                        //insituStress += stress_induced;
                        shmin[k][j][i] = (float) insituStress.m00;
                        shmax[k][j][i] = (float) insituStress.m11;
                        sveff[k][j][i] = (float) insituStress.m22;

                        double phi = frictionangle.get(ilayer) * Math.PI / 180.0; //friction angle in radians.
                        double zeta = faultdip.get(ilayer) * Math.PI / 180.0; //fault dip in radians.
                        // A negative dip selects the plane angle π/4 − φ/2; for φ = 30° that gives
                        // 30°. Otherwise zeta is the complement of the dip, so a dip of 60° also
                        // gives 30° and the normal (0.866, 0, 0.5).
                        if (zeta < 0) {
                            zeta = Math.PI / 4.0 - 0.5 * phi;
                        } else {
                            zeta = Math.PI / 2.0 - zeta;
                        }
                        Vector3d norm = new Vector3d(Math.cos(zeta), 0, Math.sin(zeta));

                        Vector3d t = new Vector3d();
                        TectonicStress.getStress(norm, insituStress, t);

                        // sn is the traction's projection on the unit normal, and ss is the
                        // remaining component, since |t|² = sn² + ss².
                        double sn = t.dot(norm);
                        double ss = Math.sqrt(t.lengthSquared() - sn * sn);

                        double cc = cohesion.get(ilayer);
                        // The ratio is shear stress over cohesion plus tan φ times normal stress.
                        double scuval = ss / (cc + Math.tan(phi) * sn);
                        // Cells whose shmin is negative get −1 instead of the computed ratio.
                        if (shmin[k][j][i] < 0) {
                            scu[k][j][i] = (float) (-1);
                        } else {
                            scu[k][j][i] = (float) scuval;
                        }

                    }
                }
            }
        }
    }

    @Override
    public void readPropertyValues() throws Exception {
        File projectOutputDir = new File(PropertyFactory.getProperty(JaldavoProperties.IOUTPUTDIR).getInput().toString());
        String scenName = PropertyFactory.getProperty(JaldavoProperties.IOUTPUTSCENNAME).getInput().toString();
        // The scenario directory is <output dir>/<scenario>.jaldavo. mkdir creates only the last
        // level, and its false result for an existing directory is ignored.
        File scenDir = new File(projectOutputDir, scenName + ".jaldavo");
        String postProcOutputName = PropertyFactory.getProperty(JaldavoProperties.IPOSTPROCOUTPUTNAME).getInput().toString();
        File outputDir = JaldavoFilesUtil.getPostProcDir(scenDir, scenName);
        outputDir.mkdir();
        inputFile = new File(PropertyFactory.getProperty(JaldavoProperties.IPOSTPROCINPUTFILE).getInput().toString());
        outputFile = JaldavoFilesUtil.getPostProcEgridFile(scenDir, scenName, postProcOutputName);

        checkAndSetInputValues();

        // True only when the property's default value equals 1.
        showInResInsight = PropertyFactory.getProperty(JaldavoProperties.IOUTPUTRESINPOSTPROC).getDefaultValue() == 1;
    }

    private void checkAndSetInputValues() throws Exception {
        youngModMap = new HashMap<>();
        poissonMap = new HashMap<>();
        uniThermExpMap = new HashMap<>();
        cohesionMap = new HashMap<>();
        k0Map = new HashMap<>();
        k1Map = new HashMap<>();
        fricAngleMap = new HashMap<>();
        faultdipMap = new HashMap<>();
        // Each row holds, by column: E, Poisson ratio, thermal expansion, cohesion, K0, K1,
        // friction angle and fault dip. A non-numeric cell makes Double.valueOf throw
        // NumberFormatException.
        List<List<String>> postProcPropList = ((SpreadsheetProperty) PropertyFactory.getProperty(JaldavoProperties.ILAYERPOSTPROCUNISTRESSPROPS)).getValues();

        // This container only serves the SATNUM check here, because calculateBase replaces it with
        // a new one.
        eclKeywordContainer = new EclBinKeywordContainer();
        EclBinIO.readAllEclFiles(inputFile, eclKeywordContainer);
        EclBinKeyword satnumKeyword = eclKeywordContainer.findKeyword("SATNUM", "INIT");
        // getAsInt throws when the SATNUM array for step 0 is empty.
        int maxSatnum = Arrays.stream(satnumKeyword.valuesInteger.get(0 /*only one time reportstep*/)).max().getAsInt();
        // A mismatch is only logged, to the tracker if one exists and otherwise to the logger, and
        // processing continues. Layers missing from the maps then fail later, inside the
        // calculation loops.
        if (maxSatnum != postProcPropList.size()) {
            String errorMessage = "The number of layers in 'layer properties' is not equal to the number of layers in the 3D static model: " + maxSatnum;
            if (progressTracker == null)
                logger.error(errorMessage);
            else
                progressTracker.setLogError(errorMessage);
        }

        for (int iLayer = 0; iLayer < postProcPropList.size(); iLayer++) {
            youngModMap.put(iLayer + 1, Double.valueOf(postProcPropList.get(iLayer).get(0)));
            poissonMap.put(iLayer + 1, Double.valueOf(postProcPropList.get(iLayer).get(1)));
            uniThermExpMap.put(iLayer + 1, Double.valueOf(postProcPropList.get(iLayer).get(2)));
            cohesionMap.put(iLayer + 1, Double.valueOf(postProcPropList.get(iLayer).get(3)));
            k0Map.put(iLayer + 1, Double.valueOf(postProcPropList.get(iLayer).get(4)));
            k1Map.put(iLayer + 1, Double.valueOf(postProcPropList.get(iLayer).get(5)));
            fricAngleMap.put(iLayer + 1, Double.valueOf(postProcPropList.get(iLayer).get(6)));
            faultdipMap.put(iLayer + 1, Double.valueOf(postProcPropList.get(iLayer).get(7)));
        }
    }

    /**
     * Flattens in k, j, i order with i varying fastest, keeping active cells only. For example,
     * ACTNUM {1,0,1} along i gives a two-element array. If nactnum is smaller than the active
     * count the method throws ArrayIndexOutOfBoundsException, and if it is larger the tail of the
     * array stays zero.
     */
    public float[] get1DFloatArrayValuesForEgrid(float[][][] values, float[][][] actnum, int nactnum) {
        float[] values1DFloat = new float[nactnum];
        int floatIndex = 0;
        for (int k = 0; k < nz; k++) {
            for (int j = 0; j < ny; j++) {
                for (int i = 0; i < nx; i++) {
                    if (actnum[k][j][i] > 0) {
                        values1DFloat[floatIndex] = values[k][j][i];
                        floatIndex++;
                    }
                }
            }
        }
        return values1DFloat;
    }

    /**
     * The viewer is opened only on this GUI route, and completion is reported only when a tracker
     * exists.
     */
    @Override
    public void calculate() throws Exception {
        readPropertyValues();
        calculateBase();

        // Open resultfile in ResInsight
        if (showInResInsight) {
            ViewModel viewModel = new ViewModel(progressTracker);
            viewModel.setInput(outputFile, showInResInsight, false);
            viewModel.calculate();
        }

        if (progressTracker != null)
            progressTracker.setLogFinished();
    }

    /**
     * Skips readPropertyValues, so nothing is shown in ResInsight and no output directory is
     * created. calculateBase still reads the lithostatic gradient through PropertyFactory, so the
     * properties must already be loaded.
     */
    public void calculateBatch(String egridInput, String egridOutput) throws Exception {
        getGuiInputBatch(egridInput, egridOutput);
        calculateBase();
    }

    public void getGuiInputBatch(String egridInput, String egridOutput) throws Exception {
        inputFile = new File(egridInput);
        outputFile = new File(egridOutput);

        checkAndSetInputValues();
    }

    private void calculateBase() throws Exception {
        EclipseGrid egr = new EclipseGrid();
        eclKeywordContainer = new EclBinKeywordContainer();
        egr.readGeomFromEGRID(inputFile.getPath());
        EclBinIO.readAllEclFiles(inputFile, eclKeywordContainer);
        EclBinKeyword eclBinKeyword = eclKeywordContainer.findKeyword("PRESSURE", "UNRST");
        // The number of report steps is the number of PRESSURE arrays in the restart data.
        int ntimesteps = eclBinKeyword.valuesFloat.size();
        float[][][] depth = egr.getCenterz_f();
        float[][][] actnum = egr.getActnum_f();
        nz = actnum.length;
        ny = actnum[0].length;
        nx = actnum[0][0].length;

        // get satnum index
        // SATNUM
        int[] satnumValues = eclKeywordContainer.findKeyword("SATNUM", "INIT").valuesInteger.get(0);
        float[][][] satnum = new float[nz][ny][nx];
        for (int k = 0; k < nz; k++) {
            for (int j = 0; j < ny; j++) {
                for (int i = 0; i < nx; i++) {
                    satnum[k][j][i] = satnumValues[k * ny * nx + j * nx + i];
                }

            }
        }
        float[][][] presinitial = null;
        float[][][] tempinitial = null;
        // Multiplying by 1d turns the default value into a double before it is used in the depth
        // scaling.
        double lithgrad = PropertyFactory.getProperty(JaldavoProperties.IPOSTPROCUNISTRESSLITHGRAD).getDefaultValue() * 1d;

        for (int it = 0; it < ntimesteps; it++) {

            // The restart path comes from the input path by String.replace, which changes every
            // occurrence of EGRID, including any in directory names. Each step's arrays are stored
            // under their own names, such as PRES3 and TEMP3.
            String keyWordNames[] = {"PRESSURE" , "TEMP    " };
            String[] outputKeyWordNames = {"PRES" + it, "TEMP" + it};
            egr.readGridPropsFromBin(inputFile.getPath().replace("EGRID", "UNRST"), keyWordNames, it, outputKeyWordNames);
            float[][][] pres = egr.getPropertyVoxet(outputKeyWordNames[0]).getValues();
            float[][][] temp = egr.getPropertyVoxet(outputKeyWordNames[1]).getValues();

            // The first step's pressure and temperature become the reference for every later step,
            // and the seven output keywords are registered once.
            if (it == 0) {
                presinitial = pres;
                tempinitial = temp;

                eclKeywordContainer.addNew4DKeyword(SHMIN);
                eclKeywordContainer.addNew4DKeyword(SHMAX);
                eclKeywordContainer.addNew4DKeyword(SZZ);
                eclKeywordContainer.addNew4DKeyword(DSH);
                eclKeywordContainer.addNew4DKeyword(DSZ);
                eclKeywordContainer.addNew4DKeyword(EZZ);
                eclKeywordContainer.addNew4DKeyword(SCU);
            }

            float[][][] shminvalues = new float[nz][ny][nx];
            float[][][] shmaxvalues = new float[nz][ny][nx];
            float[][][] sveffvalues = new float[nz][ny][nx];
            float[][][] dshvalues = new float[nz][ny][nx];
            float[][][] dszvalues = new float[nz][ny][nx];
            float[][][] ezzvalues = new float[nz][ny][nx];
            float[][][] scuvalues = new float[nz][ny][nx];

            // At step 0 the induced arrays stay zero, so DSH, DSZ and EZZ are zero, and SHMIN,
            // SHMAX, SZZ and SCU show in-situ stress only.
            if (it != 0)
                calculateSxy(actnum, satnum, tempinitial, temp, presinitial, pres, youngModMap, poissonMap, uniThermExpMap, dshvalues, dszvalues, ezzvalues);

            // The initial pressure is passed here, so later pressure changes enter only through
            // the dsh and dsz arrays.
            calculateSCU(actnum, satnum, depth, lithgrad, presinitial, cohesionMap, k0Map, k1Map, fricAngleMap, faultdipMap, dshvalues, dszvalues, scuvalues, shminvalues, shmaxvalues, sveffvalues);

            int nactnum = egr.getNactnum();

            // input 3D array is converted in 1D array for EGRID save
            // add output properties for the current timestep to eclipse bin container
            eclKeywordContainer.setValuesLastReportStep(get1DFloatArrayValuesForEgrid(shminvalues, actnum, nactnum), SHMIN, it != 0);
            eclKeywordContainer.setValuesLastReportStep(get1DFloatArrayValuesForEgrid(shmaxvalues, actnum, nactnum), SHMAX, it != 0);
            eclKeywordContainer.setValuesLastReportStep(get1DFloatArrayValuesForEgrid(sveffvalues, actnum, nactnum), SZZ, it != 0);
            eclKeywordContainer.setValuesLastReportStep(get1DFloatArrayValuesForEgrid(dshvalues, actnum, nactnum), DSH, it != 0);
            eclKeywordContainer.setValuesLastReportStep(get1DFloatArrayValuesForEgrid(dszvalues, actnum, nactnum), DSZ, it != 0);
            eclKeywordContainer.setValuesLastReportStep(get1DFloatArrayValuesForEgrid(scuvalues, actnum, nactnum), SCU, it != 0);
            eclKeywordContainer.setValuesLastReportStep(get1DFloatArrayValuesForEgrid(ezzvalues, actnum, nactnum), EZZ, it != 0);
        }

        // All steps are written in a single call after the loop.
        EclBinIO.writeAllEclFiles(outputFile, eclKeywordContainer);
    }

    /**
     * After calculateBase this holds the keywords that were written; earlier it is the
     * SATNUM-check container, or null if none was created.
     */
    public EclBinKeywordContainer getEclKeywordContainer() {
        return eclKeywordContainer;
    }


    /**
     * Exactly three arguments replace the built-in XML, input and output paths; any other count
     * keeps the defaults.
     */
    public static void main(String[] args) throws Exception {
        Slf4jLogConfiguration slf4JLogConfiguration = new Slf4jLogConfiguration();
        slf4JLogConfiguration.configure(Level.DEBUG, null, null);
        logger.debug("PostProcUniStressCalc");
        String xmlFilePath = "\\\\fileserver.example\\data\\projects\\users\\user1\\batch_stress_model.xml";
        String egridInput = "\\\\fileserver.example\\data\\projects\\users\\user1\\model\\MODEL.EGRID";
        String egridOutput = "\\\\fileserver.example\\data\\projects\\users\\user1\\model\\MODELOUT.EGRID";
        if (args.length == 3) {
            xmlFilePath = args[0];
            egridInput = args[1];
            egridOutput = args[2];
        }
        logger.debug("xml:{}", xmlFilePath);
        logger.debug("egridInput:{}", egridInput);
        logger.debug("egridOutput:{}", egridOutput);

        File file = new File(xmlFilePath);

        JALDAVOBatch.createJaldavoProperties();
        JALDAVOBatch.getJaldavoProperties().instantiateProperties();
        // The separator is set before the project XML is read.
        PropertyFactory.setXMLSEPARATOR(";");

        // The project object is discarded; only its loading of the XML into the shared property
        // store matters, and it instantiates the store once more before reading.
        new JaldavoProject(file);
        PostProcUniStressCalc calc = new PostProcUniStressCalc(new ProgressTrackerConsole());
        calc.calculateBatch(egridInput, egridOutput);
    }

}
