/*
 * Keeps a set of grids keyed by name in a hash map, filled from arrays of grids, from files read
 * through GridParser, or one at a time. Lookups, geometry checks and resampling all read that one
 * map. ResampleGrids rebuilds each grid on a template's geometry and stores it back under the same
 * name, so later lookups return the resampled grid. Iteration follows HashMap order, so which grid
 * counts as first is not fixed.
 */
package tno.geoenergy.data.grid;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A class holding grids assumed all overlap, thus there is only one grid geometry of one extent/size/rotation/grid connections
 */
public class GridCollection {

	Map<String,Grid> grids = new HashMap<String,Grid>();

	public GridCollection () {

	}

	/**
	 * The names array needs at least as many entries as gridsIn; a repeated name keeps the last
	 * grid. Each grid's name is set to its key.
	 */
	public GridCollection(Grid[] gridsIn, String[] gridNames) {

		for (int i=0;i<gridsIn.length;i++) {
			gridsIn[i].name= gridNames[i];
			grids.put(gridNames[i] , gridsIn[i]);
		}

	}

	/**
	 * Each file is read in turn; an IOException from any file ends construction.
	 */
	public GridCollection(String[] gridFilenames, String[] gridNames) throws IOException {

		for (int i=0;i<gridFilenames.length;i++) {
			Grid gridTemporary = GridParser.readGridFromFile(gridFilenames[i]);
			gridTemporary.name = gridNames[i];

			grids.put(gridNames[i] , gridTemporary);
		}

	}

	/**
	 * Throws NoSuchElementException when the collection is empty.
	 */
	public Grid getFirstGrid() {

		Set<String> keys = this.grids.keySet();
		Iterator<String> iterator = keys.iterator();

		return this.grids.get(iterator.next());

	}

	/**
	 * Unlike the constructors, this does not set the grid's name field.
	 */
	public void addGrid(Grid gridToAdd, String gridName) {

		this.grids.put(gridName, gridToAdd);

	}

	public Grid getGrid(String gridName) {

		// Checked first so a missing name fails with its name instead of returning null.
		if(!this.grids.containsKey(gridName)) throw new RuntimeException(gridName + " grid not found in grid collection");

		return this.grids.get(gridName);

	}

	public List<Grid> getGrids() {

		// A new list, so changing it leaves the map alone; the grids themselves are shared.
		return new ArrayList<Grid>(this.grids.values());

	}

	public void replaceGrid(String gridName, Grid newGrid) {

		this.grids.put(gridName, newGrid);

	}

	/**
	 * Compares every other grid with whichever one the iterator yields first, so the loop runs
	 * size minus one times; an empty collection throws at the first next().
	 */
	public boolean AssertAllGridsHaveTheSameGeometry() {

		Set<String> keys = this.grids.keySet();
		Iterator<String> iterator = keys.iterator();

		Grid grid0 = this.grids.get(iterator.next());

		for (int i=1 ; i<keys.size() ; i++) {

			Grid gridTest = this.grids.get(iterator.next());

			if (!GridOperations.assertGridsHaveTheSameGeometry(gridTest, grid0)) return false;

		}

		return true;

	}

	/**
	 * An empty collection returns true.
	 */
	public boolean AssertAllGridsHaveTheSameGeometryAsThisGrid(Grid gridToCheckAgainst) {

		Set<String> keys = this.grids.keySet();
		Iterator<String> iterator = keys.iterator();

		for (int i=0 ; i<keys.size() ; i++) {

			Grid gridTest = this.grids.get(iterator.next());

			if (!GridOperations.assertGridsHaveTheSameGeometry(gridTest, gridToCheckAgainst)) return false;

		}

		return true;

	}

	// resamples the grids to make them geometrically overlapping
	public void ResampleGrids(Grid templateGrid) {

		Set<String> keys = this.grids.keySet();
		Iterator<String> iterator = keys.iterator();

		for (int i=0;i<keys.size(); i++) {

			String gridName = iterator.next();
			Grid gridToResample = this.grids.get(gridName);

			if (gridToResample != null) {
				// The new grid takes the template's geometry and is then filled by sampling the
				// old grid.
				Grid resampledGrid = GridOperations.copyGridGeometry(templateGrid);
				resampledGrid.sample(gridToResample);

				// Putting a value for an existing key is not a structural change, so the keySet
				// iterator stays valid.
				this.replaceGrid(gridName, resampledGrid);

			}

		}

	}

}
