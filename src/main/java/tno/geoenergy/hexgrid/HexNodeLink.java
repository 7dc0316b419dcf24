package tno.geoenergy.hexgrid;

import java.util.HashMap;

/**
 * Links a fault node to the grid node snapped onto it.
 */
public class HexNodeLink extends HashMap<HexNode, HexNode> {

	private static final long serialVersionUID = 1L;
}
