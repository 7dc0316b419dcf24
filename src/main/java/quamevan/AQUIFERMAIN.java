/*
 * Starts the aquifer application, either as a Swing dialog or as a headless batch run on one
 * project file. main sets up logging and the look and feel, picks the mode from the command-line
 * arguments, and starts a single AQUIFERMAIN thread whose run method opens the dialog or runs the
 * calculation. The project, dialog, current directory and mode are all static, so read, setProject
 * and setCurrentDir must happen before run or calculate use them. The GUI update methods go
 * through the static dialog and need the dialog path of run to have completed first.
 */
package quamevan;

import general.DoubletCalcApplicationInfo;

import quamevan.gui.AquiferDialog;

import java.awt.Font;
import java.awt.Frame;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import logging.Slf4jLogConfiguration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;

import pcg.SymBandMatrix;

import tno.geoenergy.ApplicationInfo;
import tno.geoenergy.data.eclipsegrid.EclipseGrid;
import tno.geoenergy.gui.MainProgram;
import tno.geoenergy.gui.ProgressDialog;

public class AQUIFERMAIN extends Thread implements MainProgram {
	
	private static final Logger logger = LoggerFactory.getLogger(AQUIFERMAIN.class);
	private static AQUIFERMAIN mainprogram=null;
	public static AquiferDialog m=null;
	private static AquiferProject aquiferProject=null;
	private static String curdir=null;
	private static int guimode;
	/**
	 * Maps command-line keywords to GUI modes; the value 2 stands for batch mode and is tested
	 * directly in main and run.
	 */
	private static final Map<String, Integer> GUIMODES = new HashMap<>();
	
	static {
		GUIMODES.put("3DMode", AquiferDialog.GUIMODE2D3D);
		GUIMODES.put("batch", 2);
	}
	
	// load a project from file, with a parent frame
	public static void read(File f, Frame par) {
		aquiferProject = new AquiferProject(f, par);
	}

	// load a project from file
	public static void read(File f) {
		aquiferProject = new AquiferProject(f);
	}

	/**
	 * Accepts zero or one argument for GUI mode, or exactly two for batch mode ("batch" plus a
	 * project file); any other count only configures logging and the look and feel.
	 */
	public static void main (String argv[]) {

		Slf4jLogConfiguration slf4JLogConfiguration = new Slf4jLogConfiguration();
		slf4JLogConfiguration.configure(Level.DEBUG, "doubletcalc.log", Level.INFO);
		try { UIManager.setLookAndFeel(
				UIManager.getSystemLookAndFeelClassName());
		// Applies this font to every font entry in the Swing defaults, so it has to run after the
		// look and feel is set, or the new look and feel would bring back its own fonts.
		setUIFont (new javax.swing.plaf.FontUIResource("Segoe UI",Font.PLAIN,11)); }
		catch (UnsupportedLookAndFeelException | ClassNotFoundException | InstantiationException | IllegalAccessException e) { 
			logger.error("Ex", e);
		}

		if (argv.length==1 || argv.length==0) {
			if (argv.length==1) {
				try {
					// An unknown keyword makes the map return null, and unboxing that null throws,
					// so the catch below falls back to 2D mode.
					guimode =GUIMODES.get(argv[0]); 
					// With a single argument, "batch" still opens the GUI, in 2D mode; batch runs
					// need the file as a second argument.
					if (guimode==2) { guimode=AquiferDialog.GUIMODE2D; }
					// assume 2D mode
				} catch (Exception e) {
					guimode=AquiferDialog.GUIMODE2D;
				}
			} else {
				guimode = AquiferDialog.GUIMODE2D3D;
			}
			AQUIFERMAIN app = new AQUIFERMAIN(); mainprogram=app; app.start();
		} else {
			if (argv.length==2) {
				// The keyword is lowercased before the lookup, so of the two keys only "batch" can
				// match here.
				Integer mode = GUIMODES.get(argv[0].toLowerCase());
				guimode = (mode != null) ? mode : -1;
				if (guimode==2) { // batch mode
					AQUIFERMAIN app = new AQUIFERMAIN(); mainprogram=app; 
					String filename=argv[1]; File file=new File(filename);	
					// The project is loaded and the current directory set to the file's folder
					// before the thread starts, because run passes that directory straight to the
					// calculation.
					if (file.exists()) { read(file); setCurrentDir(file.getAbsoluteFile().getParent());
					app.start(); }
					else { logger.debug("problem reading file "+filename); }
				} else {
					logger.debug("argument "+argv[0]+"not recognized, use batch");
				}
			}
		}								
	}// main

	/**
	 * Replaces only values that are FontUIResource instances, leaving fonts that were set
	 * explicitly on components alone.
	 */
	public static void setUIFont (javax.swing.plaf.FontUIResource f) {
		java.util.Enumeration<Object> keys = UIManager.getDefaults().keys();
		while (keys.hasMoreElements()) {
			Object key = keys.nextElement();
			Object value = UIManager.get (key);
			if (value instanceof javax.swing.plaf.FontUIResource)
				UIManager.put (key, f);
		}
	} 
	
	// run() 
	@SuppressWarnings("restriction")
	@Override
	public void run() {
		try { 			
			logger.info("Starting Aquifer");	
			// These global flags are set before either path, so both the batch calculation and the
			// dialog see the same grid loading and single-core solver settings.
			EclipseGrid.directLoadGlobalCoords=true;
			SymBandMatrix.SINGLECORE=true;

			if (guimode==2) { // batch mode
				logger.info("calculating in batch mode");

				// The null progress dialog tells the project calculation that there is no GUI to
				// report to.
				getProject().calculate(curdir, null);
				try { this.finalize(); } catch (Throwable t) { logger.error("Ex", t); }
			} else {
				ApplicationInfo dc = new DoubletCalcApplicationInfo();
				// The dialog gets the shared static mainprogram so that it can call back into
				// calculate and the update methods.
				m = new AquiferDialog(dc, guimode, mainprogram);
				m.setSize(900, 900);

				m.setVisible(true); 
			}
		} catch (Exception e) { logger.error("Ex", e); }
	}

	@Override
	public AquiferProject getProject() {
		return this.aquiferProject;
	}
	
	public static void setProject(AquiferProject p) {
		aquiferProject=p;
	}
	
	// get handle on the dialog
	@Override
	public AquiferDialog getDialog() {
		return m;
	}

	// do the actual calculations
	public void calculate(String curdir, ProgressDialog pd) throws IOException {

		// The results are pushed to the dialog after the project calculation, so this needs the
		// dialog created by run in GUI mode.
		getProject().calculate(curdir, pd);
		updateGUIResults();
	} // calculate

	public static void setCurrentDir(String dirname) {
		curdir=dirname;
	}

	public static String getCurrentDir() {
		return curdir;
	}
	
	@Override
	public void updateGUIFromProject() {
		m.updateGUIFromProject(mainprogram.getProject());
	}

	@Override
	public void updateProjectFromGUI() {
		m.updateProjectFromGUI(mainprogram.getProject());  
	}

	public void updateGUIResults() throws IOException {
		m.updateGUIResults(mainprogram.getProject());
	}
	
}
