/*
 * Derives every file and directory location of a scenario from a scenario directory, a scenario
 * name and fixed suffix/extension constants, so all callers agree on one naming scheme. Deck,
 * grid-input and settings files sit directly in the scenario directory, while each tool's output
 * sits in a subdirectory named scenName+suffix. Output EGRID files inside those subdirectories
 * have fully upper-cased names. Besides the path builders, it can create a new scenario folder,
 * with a custom icon on Windows. It also holds one process-wide static reference to the
 * post-processing EGRID file chosen for viewing.
 */
package jaldavo.gui;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import tno.geoenergy.util.CMD;
import tno.geoenergy.util.CMDCommands;

public class JaldavoFilesUtil {
    
    public static final String SCENARIO_FOLDER_EXTENSION = ".jaldavo";
    public static final String ICON_ICO_PATH = "/tno/geoenergy/gui/icons/JALDAVO_icon.ico";
    public static final String WICALC_SUFFIX = "_WICALC";
    public static final String WELLGEOM_FILE_SUFFIX = "_well_geom.txt";
    public static final String COMPDAT_FILE_SUFFIX = "_compdat.txt";
    public static final String STATICMODEL_SUFFIX = "_STATIC_MODEL";
    public static final String OPMFLOW_SUFFIX = "_OPM_FLOW";
    public static final String OPMFLOW_ONEPHASE_SUFFIX = "_OPM_FLOW_ONEPHASE";
    public static final String DOUBLETCALC_SUFFIX = "_DOUBLETCALC";
    public static final String DOUBLETCALC_VOXET_DIR = "voxet";
    public static final String POST_PROC_SUFFIX = "_POST_PROC";
    public static final String OPM_DECK_EXTENSION = ".DATA";
    public static final String GRDECL_EXTENTION = ".GRDECL";
    public static final String EGRID_EXTENSION = ".EGRID";
    public static final String DOUBLETCALC_INPUT_EXTENSION = ".DCINPUT";
    public static final String LAST_RUN_SETTINGS_FILE_EXTENSION = "_last_run_settings.xml";
    public static final String[] OPM_OUTPUT_FILES_EXTENSIONS = {".EGRID", ".INIT", ".OPM.DBG", ".OPM.PRT", 
        ".SMSPEC", ".UNSMRY", ".UNRST", ".INFOSTEP"};
    /**
     * Process-wide mutable state shared through the static getter and setter; it stays null until
     * a caller sets it, and access is not synchronized.
     */
    private static File postProcEgridFileToView;
    
    /**
     * Throwing here also stops instantiation through reflection, not only through ordinary
     * constructor calls.
     */
    private JaldavoFilesUtil() {
        throw new IllegalStateException("Utility class");
    }
    
    /**
     * The deck lives in the scenario directory itself, not in the OPM output subdirectory; for
     * example, scenName "S1" gives scenDir/S1_OPM_FLOW.DATA.
     */
    public static File getOpmDeckFile(File scenDir, String scenName) {
        return new File(scenDir, scenName + OPMFLOW_SUFFIX + OPM_DECK_EXTENSION);
    }
    
    public static File getOpmOnePhaseDeckFile(File scenDir, String scenName) {
        return new File(scenDir, scenName + OPMFLOW_ONEPHASE_SUFFIX + OPM_DECK_EXTENSION);
    }
    
    public static File getOpmGrdeclFile(File scenDir, String scenName) {
        return new File(scenDir, scenName + OPMFLOW_SUFFIX + GRDECL_EXTENTION);
    }
    
    public static File getDoubletCalcInputFile(File scenDir, String scenName) {
        return new File(scenDir, scenName + DOUBLETCALC_SUFFIX + DOUBLETCALC_INPUT_EXTENSION);
    }
    
    public static File getDoubletCalcGrdeclFile(File scenDir, String scenName) {
        return new File(scenDir, scenName + DOUBLETCALC_SUFFIX + GRDECL_EXTENTION);
    }
    
    public static File getStaticEgridFile(File scenDir, String scenName) {
        return getEgridFile(scenDir, scenName, STATICMODEL_SUFFIX);
    }
    
    public static File getOpmEgridFile(File scenDir, String scenName) {
        return getEgridFile(scenDir, scenName, OPMFLOW_SUFFIX);
    }
    
    public static File getOpmOnePhaseEgridFile(File scenDir, String scenName) {
        return getEgridFile(scenDir, scenName, OPMFLOW_ONEPHASE_SUFFIX);
    }
    
    public static File getDoubletCalcEgridFile(File scenDir, String scenName) {
        return getEgridFile(scenDir, scenName, DOUBLETCALC_SUFFIX);
    }
    
    /**
     * The name is upper-cased before ".EGRID" is stripped, so a lower-case extension is removed as
     * well; for example, "doubletcalc-doubletcalc-head.egrid" becomes
     * "DOUBLETCALC-DOUBLETCALC-HEAD" and then gets ".EGRID" appended in the post-processing
     * directory.
     */
    public static File getPostProcEgridFile(File scenDir, String scenName, String outputName) {
        // Consolidate input: 'outputName' may be 'DOUBLETCALC-DOUBLETCALC-HEAD.EGRID' or 'DOUBLETCALC-DOUBLETCALC-HEAD'
        outputName = outputName.toUpperCase().replace(EGRID_EXTENSION, "");
        // return e.g. 'DOUBLETCALC-DOUBLETCALC-HEAD.EGRID'
        return new File(getPostProcDir(scenDir, scenName), outputName + EGRID_EXTENSION);
    }
    
    /**
     * Only the file name is upper-cased, not the directory; for example, scenName "Test" with
     * "_OPM_FLOW" gives scenDir/Test_OPM_FLOW/TEST_OPM_FLOW.EGRID.
     */
    public static File getEgridFile(File scenDir, String scenName, String suffix) {
        return new File(new File(scenDir, scenName + suffix), (scenName + suffix + EGRID_EXTENSION).toUpperCase());
    }
    
    public static File getCustomOpmDir(File customOpmDeckFile) {
        // String.replace is case-sensitive and removes every occurrence, so only an upper-case
        // ".DATA" is stripped; /x/RUN.DATA yields the directory /x/RUN.
        String outputDirName = customOpmDeckFile.getName().replace(OPM_DECK_EXTENSION, "");
        return new File(customOpmDeckFile.getParent(), outputDirName);
    }
    
    /**
     * For /x/RUN.DATA this resolves to /x/RUN/RUN.EGRID, mirroring how getEgridFile upper-cases
     * the output file name.
     */
    public static File getCustomOpmEgridFile(File customOpmDeckFile) {
        return new File(getCustomOpmDir(customOpmDeckFile), 
                customOpmDeckFile.getName().replace(OPM_DECK_EXTENSION, EGRID_EXTENSION).toUpperCase());
    }
    
    public static File getLastRunSettingsFile(File scenDir, String scenName) {
        return new File(scenDir, scenName + LAST_RUN_SETTINGS_FILE_EXTENSION);
    }
    
    public static File getWicalcDir(File scenDir, String scenName) {
        return new File(scenDir, scenName + WICALC_SUFFIX);
    }
    
    public static File getStaticModelDir(File scenDir, String scenName) {
        return new File(scenDir, scenName + STATICMODEL_SUFFIX);
    }
    
    public static File getOpmDir(File scenDir, String scenName) {
        return new File(scenDir, scenName + OPMFLOW_SUFFIX);
    }
    
    public static File getOpmOnePhaseDir(File scenDir, String scenName) {
        return new File(scenDir, scenName + OPMFLOW_ONEPHASE_SUFFIX);
    }
    
    public static File getDoubletCalcDir(File scenDir, String scenName) {
        return new File(scenDir, scenName + DOUBLETCALC_SUFFIX);
    }
    
    public static File getPostProcDir(File scenDir, String scenName) {
        return new File(scenDir, scenName + POST_PROC_SUFFIX);
    }
    
    public static void createNewScenarioFolderStatic(File dir, URL iconURL) throws Exception {
        // Files.createDirectory fails if the directory already exists or its parent is missing, so
        // the icon step is only reached for a freshly created folder.
        Files.createDirectory(dir.toPath());
        // Set a custom folder icon on Windows
        if (System.getProperty("os.name").toLowerCase().contains("windows")) {
            // A null URL falls back to the bundled .ico resource, looked up through
            // JaldavoDialog's class.
            if (iconURL == null) {
                iconURL = JaldavoDialog.class.getResource(ICON_ICO_PATH);
            }
            // URL paths are percent-encoded; decoding as UTF-8 turns sequences such as %20 back
            // into the characters of the real file-system path.
            File iconFile = new File(URLDecoder.decode(iconURL.getPath(), StandardCharsets.UTF_8));
            
            // When running from JAR iconFile will not be found
            InputStream inputStream = null;
            // Inside a jar the decoded path points into the archive rather than to a real file, so
            // a resource stream is passed alongside; for plain files the stream stays null.
            if (iconURL.getProtocol().equals("jar")) {
                inputStream = JaldavoDialog.class.getResourceAsStream(ICON_ICO_PATH);
            }
            
             // The generated command string is prefixed with "cmd /c", so it runs through the
             // Windows command interpreter.
             new CMD(Runtime.getRuntime(), null).runCommands("cmd /c " 
                     + CMDCommands.addIconToFolder(dir, iconFile, 
                             "Renaming this directory, or altering its content, might corrupt this JALDAVO project.", inputStream), true, false);
        }
    }
    
    public static File getPostProcEgridFileToView() {
        return postProcEgridFileToView;
    }
    
    public static void setPostProcEgridFileToView(File postProcEgridFileToView) {
        JaldavoFilesUtil.postProcEgridFileToView = postProcEgridFileToView;
    }
}
