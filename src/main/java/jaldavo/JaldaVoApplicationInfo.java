package jaldavo;

import tno.geoenergy.ApplicationInfo;
import tno.geoenergy.gui.PomPropertiesReader;

public class JaldaVoApplicationInfo implements ApplicationInfo {

  /**
   * getVersion and getName query this reader on every call instead of storing the result.
   */
  private final PomPropertiesReader pomReader = new PomPropertiesReader("jaldavo");

  @Override public String getVersion() { return pomReader.getProperty("version"); }

  @Override public String getName() { return pomReader.getProperty("name"); }

  /**
   * Starts with getName(), so the text follows whatever name the reader reports.
   */
  @Override public String getAboutText() {
    return getName() 
        + " is a tool to calculate the subsurface pressure and temperature evolution around geothermal wells.\n"
        + "It makes use of ResInsight (resinsight.org) and OPM flow (opm-project.org).";
  }

  @Override public String getAuthors() {
    return "Alex Example\nSam Sample\njaldavo@mail.example\n";
  }
  
  /**
   * Used as the window title. For example, name JALDAVO and version 1.2 give 'JALDAVO v1.2'.
   */
  @Override public String getProductName() { return getName() +" v"+getVersion(); }

  /**
   * The icon, logo and slogan getters return fixed resource paths rooted at '/'.
   */
  @Override public String getIconPngPath() {
    return "/tno/geoenergy/gui/icons/JALDAVO_icon.png";
  }

  @Override public String getIconIcoPath() {
    return "/tno/geoenergy/gui/icons/JALDAVO_icon.ico";
  }

  @Override public String getLogoPngPath() {
    return "/tno/geoenergy/gui/icons/JALDAVO_logo_small.png";
  }

  @Override public String getIconSloganPath() {
    return "/tno/geoenergy/gui/icons/TNOinnovationforlife_small.png";
  }

  @Override public String getCopyright() {
    return "© Sample Lab 2023 all rights reserved";
  }

 
}
