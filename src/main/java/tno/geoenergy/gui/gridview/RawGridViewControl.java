package tno.geoenergy.gui.gridview;

import java.awt.Toolkit;
import java.net.URL;
import java.util.ArrayList;

import tno.geoenergy.ApplicationInfo;
import tno.geoenergy.data.Voxet;
import tno.geoenergy.data.VoxetReader;
import tno.geoenergy.data.eclipsegrid.EclipseGrid;
import tno.geoenergy.data.grid.Grid;

/**
 * Opens the grid viewer: one RawGridView for a 2D grid file, or, for a voxet (*.vo, or an Eclipse
 * property named "file*PROPERTY"), three linked slices in I, J and K direction. A click in one
 * slice moves the other two to the picked cell.
 */
public class RawGridViewControl {

	public Voxet v = null;
	public RawGridView rvgI, rvgJ, rvgK;
	private boolean closeOthers = true;
	private int icur, jcur, kcur;
	private final ApplicationInfo appInfo;

	public RawGridViewControl(String file, ApplicationInfo appInfo, float[] xw, float[] yw, String[] names, boolean cellCentered) {
		this(file, appInfo, xw, yw, names, null, cellCentered);
	}

	public RawGridViewControl(String file, ApplicationInfo appInfo, float[] xw, float[] yw, String[] names,
			ArrayList<DisplayPolygon> polygons, boolean cellCentered) {
		this.appInfo = appInfo;
		if (file.contains("*")) {
			String[] parts = file.split("\\*", 2);
			v = new EclipseGrid(parts[0]).getPropertyVoxet(parts[1]);
		} else if (file.toLowerCase().endsWith(".vo")) {
			v = VoxetReader.read(file);
		}
		if (v == null) {
			rvgK = new RawGridView(file, xw, yw, names, polygons, this, false, "I", "J", cellCentered);
			show(rvgK, 0);
			return;
		}
		icur = v.getNx() / 2;
		jcur = v.getNy() / 2;
		kcur = v.getNz() / 2;
		rvgK = new RawGridView(slice(Voxet.KDIR, kcur), name(Voxet.KDIR, kcur), xw, yw, names, polygons, this, false, "I", "J", cellCentered);
		rvgI = new RawGridView(slice(Voxet.IDIR, icur), name(Voxet.IDIR, icur), null, null, null, null, this, true, "J", "K", cellCentered);
		rvgJ = new RawGridView(slice(Voxet.JDIR, jcur), name(Voxet.JDIR, jcur), null, null, null, null, this, true, "I", "K", cellCentered);
		show(rvgK, 0);
		show(rvgI, 1);
		show(rvgJ, 2);
	}

	private Grid slice(int dir, int index) {
		return v.getGrid(name(dir, index), dir, index);
	}

	private String name(int dir, int index) {
		return v.getPropName() + " " + "IJK".charAt(dir) + "=" + (index + 1);
	}

	private void show(RawGridView rvg, int pos) {
		if (appInfo != null) {
			URL icon = getClass().getResource(appInfo.getIconPngPath());
			if (icon != null) rvg.setIconImage(Toolkit.getDefaultToolkit().getImage(icon));
		}
		rvg.setSize(700, 700);
		rvg.setLocation(40 * pos, 40 * pos);
		rvg.setVisible(true);
	}

	/**
	 * Moves the two other slices to the cell picked in rvg; col and row are 1-based (row counted
	 * along the second axis of the slice).
	 */
	public void modifyView(RawGridView rvg, int col, int row) {
		if (v == null) return;
		if (rvg == rvgK) {
			icur = clamp(col - 1, v.getNx());
			jcur = clamp(row - 1, v.getNy());
		} else if (rvg == rvgI) {
			jcur = clamp(col - 1, v.getNy());
			kcur = clamp(row - 1, v.getNz());
		} else if (rvg == rvgJ) {
			icur = clamp(col - 1, v.getNx());
			kcur = clamp(row - 1, v.getNz());
		}
		if (rvg != rvgK) update(rvgK, Voxet.KDIR, kcur);
		if (rvg != rvgI) update(rvgI, Voxet.IDIR, icur);
		if (rvg != rvgJ) update(rvgJ, Voxet.JDIR, jcur);
	}

	/** Redraws all three slices at their current index, e.g. after the voxet property changed. */
	public void modifyViewSamegrid(RawGridView rvg) {
		if (v == null) return;
		update(rvgK, Voxet.KDIR, kcur);
		update(rvgI, Voxet.IDIR, icur);
		update(rvgJ, Voxet.JDIR, jcur);
	}

	private void update(RawGridView rvg, int dir, int index) {
		rvg.updateGrid(slice(dir, index), name(dir, index));
		rvg.setTitle(name(dir, index));
		rvg.repaint();
	}

	private static int clamp(int i, int n) {
		return Math.max(0, Math.min(n - 1, i));
	}

	public boolean isCloseOthers() {
		return closeOthers;
	}

	public void setCloseOthers(boolean closeOthers) {
		this.closeOthers = closeOthers;
	}
}
