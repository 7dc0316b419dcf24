package general;

import tno.geoenergy.ApplicationInfo;

public class DoubletCalcApplicationInfo implements ApplicationInfo {

	@Override
	 public String getVersion() {
		 return "1.0.1";
	 }
	 
	 @Override
	 public String getName() {
		 return "DoubletCalc 2D/3D";
	 }
	 
	 @Override
	 public String getAboutText() {
		 return "DoubletCalc 2D/3D is a software tool that is being developed by TNO. It enables "
		 		+ "to calculate the temperature and pressure development "
		 		+ "around two or more geothermal wells in two dimensions"
		 		+ " over time. "
		 		+ "The software aims at bridging the gap between simple 1D "
		 		+ "prediction tools like TNO's DoubletCalc v1.43 (DC1D, Jansen et al. 2014), and sophisticated 2D and 3D reservoir "
		 		+ "simulators like Eclipse.";
	 }
	 
	 @Override
	 public String getAuthors() {
		 return " Alex Vermeer \n Sam de Boer \n Kim Hoekstra \n contact@doubletcalc.example";
	 }
	 
	 @Override
	 public String getProductName() {
		 // Built from the two getters above, so a name or version change shows up here as well,
		 // for example the name followed by " v1.0.1".
		 return getName()+" v"+getVersion();
	 }
	 
	 @Override
	 public String getIconPngPath() {
		 // These are classpath resource paths, resolved from the root of the jar or classes
		 // directory because of the leading slash.
		 return "/tno/geoenergy/gui/icons/TNO_icon.png";
	 }
	 
	 @Override
	 public String getIconIcoPath() {
		 return "/tno/geoenergy/gui/icons/TNO_icon.ico";
	 }
	 
	 @Override
	 public String getLogoPngPath() {
		 return "/tno/geoenergy/gui/icons/TNOinnovationforlife_small.png";
	 }

	 /**
	  * Uses the same image as the logo path, so changing one does not change the other.
	  */
	 @Override
	 public String getIconSloganPath() {
		 return "/tno/geoenergy/gui/icons/TNOinnovationforlife_small.png";
	 }

	 @Override
	 public String getCopyright() {
		 return "(c)TNO 2013. All Rights Reserved.";
	 }	 
}
