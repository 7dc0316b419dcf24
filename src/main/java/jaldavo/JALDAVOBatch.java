package jaldavo;

import java.io.File;
import java.io.IOException;

import logging.Slf4jLogConfiguration;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;

import jaldavo.calc.DoubletCalc;
import jaldavo.calc.GenStaticModelDeck;
import jaldavo.calc.OpmFlow;
import jaldavo.calc.JaldavoProject;
import jaldavo.gui.JaldavoFilesUtil;
import jaldavo.gui.JaldavoProperties;

import tno.geoenergy.gui.ProgressTracker;
import tno.geoenergy.gui.ProgressTrackerConsole;
import tno.geoenergy.properties.PropertyFactory;
import tno.geoenergy.properties.StringProperty;

/**
 * the MAIN JALDAVO console application: read user input and call JALDAVO processes
 * supress the start of GUI
 *
 */
public class JALDAVOBatch {

  private static final Logger logger = LoggerFactory.getLogger(JALDAVOBatch.class);
  public static JaldavoProject project = null;
  private static JaldavoProperties jaldavoProp = null;

  private static HelpFormatter formatter;
  private static Options options;  
  private static boolean runFailed = false;
  
  /**
   * Replaces any project loaded before; an IOException from reading is passed on.
   */
  public static void read(File file) throws IOException {
    project = new JaldavoProject(file);
  }
  
  public static void createJaldavoProperties() {
    jaldavoProp = new JaldavoProperties();
    jaldavoProp.instantiateProperties();
  }
  
  /**
   * Setup all options that should be recognized
   * by this program.
   * 
   * such as -h, --help -f some-file.xml, etc.
   * @return CommandLine
   */
  public CommandLine setupCommandLineOptions( final String[] args )
  {
    // Parses with only help registered, so any other option makes this parse fail and cmd stays
    // null; the full parse happens in readCommandLineOptions. The options and formatter set here
    // must exist before readCommandLineOptions and batchPrintHelpAndExit run.
    formatter = new HelpFormatter();
    CommandLine cmd = null;
    options = new Options();
    
    Option helpArg = new Option( "h", "help", false, "Print this help message and exit" );
    helpArg.setRequired( false );
    options.addOption(helpArg);
    
    // first parse to check if the help message is requested
    // because if we do the other one first it is checked
    // that at least the options in there are present
    try {
      cmd = new DefaultParser().parse( options, args );
    } catch (Exception e) { /*not caught yet*/ }
    
    
    final Option inputFileArg = new Option( "f", "jaldavo-settings-file", true, "JALDAVO settings xml file (required)" );
    inputFileArg.setRequired( true );
    options.addOption( inputFileArg );
    
    final Option outputDirArg = new Option( "o", "output-dir", true, "output directory, if not given use directory and scenario name in settings file" );
    outputDirArg.setRequired( false );
    options.addOption( outputDirArg );
    
    final Option logLevelArg = new Option( "l", "log-level", true, "Log level options: 'debug', 'info' (default), 'warn', 'error'" );
    logLevelArg.setRequired( false );
    options.addOption( logLevelArg );
    
    final Option logFileArg = new Option( "lf", "log-file", true, "Log level file path: no logging to file if not specified" );
    logFileArg.setRequired( false );
    options.addOption( logFileArg );
    
    return cmd;
  }

  /**
   * Read command line arguments, recognize them,
   * and make themn available for the main program.
   * @param args
   * @param cmd
   */
  public void readCommandLineOptions(final String[] args, CommandLine cmd)  {

    
    // No arguments, or help requested: print usage and exit with status 1.
    if ( args.length == 0 )
    {
      batchPrintHelpAndExit();
    }
    else if ( cmd != null && cmd.hasOption("help") )
    {
      batchPrintHelpAndExit();
    }
    else {
      
      CommandLineParser parser = new DefaultParser();
      
      // Parse the program arguments
      try
      {
        // Full parse. The settings file option is required, so leaving it out raises
        // ParseException and the process exits.
        cmd = parser.parse( options, args );
      }
      catch( ParseException e )
      {
        logger.error( e.getMessage() );
        batchPrintHelpAndExit();
      }
      
      
      Level logLevel = Level.INFO;
      if (cmd.hasOption( "log-level" )) {
        // Matching is case-insensitive, so 'DEBUG' and 'Debug' both give debug.
        String levelString = cmd.getOptionValue( "log-level" ).toLowerCase();
        switch (levelString) {
          case "debug": 
            logLevel = Level.DEBUG;
            break;
          case "info":  
            logLevel = Level.INFO;
            break;
          case "warn":  
            logLevel = Level.WARN;
            break;
          case "error": 
            logLevel = Level.ERROR;
            break;
          default: 
            logger.error("Invalid log level '{}', should be one of: 'debug', 'info', 'warn', 'error'", levelString);
            batchPrintHelpAndExit();
        }
      }

      String logFile = null;
      if (cmd.hasOption( "log-file" )) {
        // Without this option logFile stays null, so nothing is logged to a file.
        logFile = absolutePathFile(cmd.getOptionValue( "log-file" )).getAbsolutePath();
      }
      
      Slf4jLogConfiguration slf4JLogConfiguration = new Slf4jLogConfiguration();
      slf4JLogConfiguration.configure(logLevel, logFile, logLevel);
      
      File inputFile = JALDAVOBatch.absolutePathFile( cmd.getOptionValue( "jaldavo-settings-file" ) );
      
      
      try { 
        read(inputFile); 
      } catch (IOException ioe) {
        logger.error("Error reading JALDAVO settings xml file: {}",
            inputFile.getAbsolutePath());
        System.exit(1); 
        return;
      }
      
      if (cmd.hasOption( "output-dir" )) {
        // The last path part becomes the scenario name and its parent the output directory. For
        // example, /data/runs/Case1.JALDAVO gives directory /data/runs and scenario case1, because
        // the name is lower-cased before '.jaldavo' is removed.
        File outputDir = JALDAVOBatch.absolutePathFile( cmd.getOptionValue( "output-dir" ) );

        ((StringProperty)PropertyFactory.getProperty(JaldavoProperties.IOUTPUTDIR)).setInput(outputDir.getParent());
        String scenarioName = outputDir.getName().toLowerCase().replace(".jaldavo", "");
        ((StringProperty)PropertyFactory.getProperty(JaldavoProperties.IOUTPUTSCENNAME)).setInput(scenarioName);
      }
      
      
      // Runs after the settings file is read, so these three defaults are 0 for every batch run.
      PropertyFactory.getProperty(JaldavoProperties.IINPUTDECKRESIN).setDefaultValue((double)0);
      PropertyFactory.getProperty(JaldavoProperties.IOUTPUTRESIN3DMODEL).setDefaultValue((double)0);
      PropertyFactory.getProperty(JaldavoProperties.IOUTPUTRESINWELLS).setDefaultValue((double)0);		    
    }
  }

  public void runCalculation() {
    // The output folder is <output dir>/<scenario>.jaldavo. For example, /data/runs with case1 gives
    // /data/runs/case1.jaldavo, the reverse of how -o is split.
    File projectOutputDir = new File(PropertyFactory.getProperty(JaldavoProperties.IOUTPUTDIR).getInput().toString());
    String scenName = PropertyFactory.getProperty(JaldavoProperties.IOUTPUTSCENNAME).getInput().toString();
    File scenDir = new File(projectOutputDir, scenName + ".jaldavo");
    logger.info("OUTPUT FOLDER: {}", scenDir.getPath());

    // The flag is forced true for the run and restored in finally, so an exception cannot leave it
    // changed.
    boolean betaStatus = ROSIMAPP.isBetaVersion;
    
    ProgressTracker progressTracker = new ProgressTrackerConsole();

    try {
      
      logger.info("=====  generate static model and flow input deck  =====");
      ROSIMAPP.isBetaVersion = true;

      GenStaticModelDeck genStaticModelDeck = new GenStaticModelDeck(progressTracker);
      genStaticModelDeck.calculate();
      project.saveProject(JaldavoFilesUtil.getLastRunSettingsFile(scenDir, scenName).toString());
      
      logger.info("=====  flow modeling  =====");
      // Read from the default value rather than the input, then cast to int.
      int flowSimulatorOption = (int)PropertyFactory.getProperty(JaldavoProperties.IFLOWSIMULATOROPTION).getDefaultValue();
      // 0 = doublet calculation, otherwise OPM flow
      if (flowSimulatorOption == 0) {
        DoubletCalc doubletCalc = new DoubletCalc(progressTracker);
        doubletCalc.calculate();
      } else {
        OpmFlow opmFlow = new OpmFlow(progressTracker);
        opmFlow.calculate();
      }
    } catch (Exception e) {
      // Errors are logged, not rethrown, so the finished message still prints; main then exits
      // with status 1.
      runFailed = true;
      progressTracker.setError(e.getMessage());
      logger.error("Ex", e);
      logger.error("ERROR occurred during JALDAVO run.");
    } finally {
      ROSIMAPP.isBetaVersion = betaStatus;
    }

    logger.info("==========  JALDAVO finished  ==========");
  }
  
  /**
   * Make sure that the file path an absolute version
   * @param filePath
   * @return File
   */
  public static File absolutePathFile(final String filePath ) {
    // A bare name or a missing parent directory is resolved against user.dir. For example,
    // 'settings.xml' becomes <user.dir>/settings.xml.
    File f = new File( filePath );
    if ( f.getParentFile() == null || !f.getParentFile().exists() )
    {
      f = new File( System.getProperty( "user.dir" ), filePath );
    }
    return f;
  }

  /**
   * Print command line argument help and exit
   */
  public void batchPrintHelpAndExit() {
    // Lists only the options registered so far, and exits with status 1 even when help was asked
    // for.
    formatter.printHelp( "java -jar <jaldavo jar> -f <jaldavo settings xml file> [options]\"" 
        + "\nRun GUI application: java -jar <jaldavo jar>."
        + "\nJALDAVO, a Sample Lab geothermal subsurface model builder and reservoir simulator.\"" 
        + "\n\nRecognized options:\n", options );
    System.exit(1);
  }

  
  
  
  public static JaldavoProperties getJaldavoProperties() {
    return jaldavoProp;
  }
  
  
  public static void main(final String[] args) {
    
    // Separator is set before the settings file is read, as in the GUI start.
    PropertyFactory.setXMLSEPARATOR(";");

    // Setup the possible commandline arguments
    JALDAVOBatch jaldavoBatch = new JALDAVOBatch();
    CommandLine cmd = jaldavoBatch.setupCommandLineOptions( args );
    jaldavoBatch.readCommandLineOptions( args, cmd );

    // all necessary input files and parameters 
    // should be retrieved in the calculations
    jaldavoBatch.runCalculation();
    if (runFailed) {
      System.exit(1);
    }
  }

}
