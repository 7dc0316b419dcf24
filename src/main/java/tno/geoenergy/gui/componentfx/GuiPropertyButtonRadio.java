package tno.geoenergy.gui.componentfx;

import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tno.geoenergy.properties.guicomponents.GuiProperty;

/**
 * Allows user to select between a set of buttons.
 *
 */
public class GuiPropertyButtonRadio extends GuiProperty {

	private static final Logger logger = LoggerFactory.getLogger(GuiPropertyButtonRadio.class);

	
	// coupled properties
	Vector<GuiProperty> coupledgp = new Vector<>();
	// per coupled property: whether the coupling is inverted
	Vector<Boolean> inverse = new Vector<>();
	Vector<Integer> geomtype = new Vector<>();
	Vector<String> eclipseproperties;

	/**
	 * Holds the same value, -1, as ALLGEOM in GuiDirectoryLocation.
	 */
	protected static int ALLGEOM=-1;

}
