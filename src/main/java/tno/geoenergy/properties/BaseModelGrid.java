package tno.geoenergy.properties;

/**
 * A model grid the properties are laid out on (the galmedex model grids implement it).
 * Grid properties hold one value per cell, indexed [i][j] or [i][j][k].
 */
public interface BaseModelGrid {

	int getNx();

	int getNy();

	int getNz();

	/** x of the first cell; cell i lies at getOrx() + i * getDx() (also in written grids). */
	default double getOrx() {
		return 0.0;
	}

	default double getOry() {
		return 0.0;
	}

	default double getOrz() {
		return 0.0;
	}

	/** Cell size in x. */
	default double getDx() {
		return 1.0;
	}

	default double getDy() {
		return 1.0;
	}

	default double getDz() {
		return 1.0;
	}
}
