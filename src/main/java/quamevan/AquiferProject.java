/*
 * Keeps an aquifer model's inputs as Property objects in the static PropertyFactory registry,
 * indexed by AquiferProperties. It saves them as XML together with the geometry type and the 3D
 * grid file links. calculate builds a 2D, 3D regular or axisymmetric grid from these values, steps
 * it over outputTimes and writes grids, voxets and well results. initiateAquiferProperties must
 * run before calculate3D, which models an Eclipse grid from JaldavoData. calculate3D either runs
 * over the report dates into Eclipse files, or advances one step per call, keeping states that
 * reverseTimeSteps restores.
 */
package quamevan;

import galmedex.integration.Ftool;
import galmedex.integration.M3rk;
import galmedex.integration.Step;
import galmedex.model.GAPropertiesPres;
import galmedex.model.GAPropertiesTemp;
import galmedex.model.ModelComponentContainer;
import galmedex.model.ModelRealisation;
import galmedex.model.WellPerforation;
import galmedex.model.WellPerforationContainer;
import galmedex.model.model2d.FtoolGrid2DregularGAPres;
import galmedex.model.model2d.Grid2Dregular;
import galmedex.model.model3d.FtoolGrid3DaxiGAPres;
import galmedex.model.model3d.FtoolGrid3DregularGAPres;
import galmedex.model.model3d.Grid3Daxi;
import galmedex.model.model3d.Grid3Dregular;
import general.DoubletCalcApplicationInfo;
import properties.AquiferProperties;

import java.awt.Frame;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import tno.geoenergy.data.Voxet;
import tno.geoenergy.data.VoxetReader;
import tno.geoenergy.data.VoxetWriter;
import tno.geoenergy.data.eclipsegrid.EclipseGrid;
import tno.geoenergy.data.grid.Grid;
import tno.geoenergy.gui.MainProject;
import tno.geoenergy.gui.MainProjectFX;
import tno.geoenergy.gui.ProgressDialog;
import tno.geoenergy.gui.ProgressTracker;
import tno.geoenergy.gui.ProgressTrackerConsole;
import tno.geoenergy.gui.gridview.DisplayPolygon;
import tno.geoenergy.properties.Grid2DProperty;
import tno.geoenergy.properties.Grid3DProperty;
import tno.geoenergy.properties.Property;
import tno.geoenergy.properties.PropertyFactory;
import tno.geoenergy.properties.WellProperty;
import tno.geoenergy.properties.WellStringProperty;
import tno.geoenergy.tableutil.InputPolygon;
import tno.geoenergy.tableutil.InputPolygonFault;

/**
 * An aquifer project: the AquiferProperties in the PropertyFactory registry, their XML file, and
 * the calculation of the doublet. The geometry (2: 2D grid, 3: 3D grid) and the well count are
 * stored in the file with the properties.
 */
public class AquiferProject extends MainProjectFX implements MainProject {
	private static final Logger logger = LoggerFactory.getLogger(AquiferProject.class);

	/** A new project of the given geometry (2 or 3) with two wells and the default values. */
	public AquiferProject(int igeom) {
		// The properties live in the static registry, not in this object, so every project reads
		// and writes the same shared set.
		AquiferProperties.instantiateProperties(igeom);
	}

	/** Reads a project file. */
	public AquiferProject(File file) {
		try {
			Element root = getRootElement(file);
			// A file without a geom attribute opens as a 2D project.
			int igeom = root.hasAttribute("geom") ? Integer.parseInt(root.getAttribute("geom")) : 2;
			// The registry is built for the geometry before readProperties fills it, so values
			// land in the properties of that geometry.
			AquiferProperties.instantiateProperties(igeom);
			readProperties(root);
			// A second pass restores each 3D property's voxet file and usegrid flag, matched by
			// name. Elements without a file attribute leave the property as readProperties set it.
			NodeList nodes = root.getElementsByTagName("property");
			for (int i = 0; i < nodes.getLength(); i++) {
				Element e = (Element) nodes.item(i);
				for (Property p : PropertyFactory.getALLPROPERTIES()) {
					if (p instanceof Grid3DProperty && p.getName().equals(e.getAttribute("name")) && e.hasAttribute("file")) {
						p.setUsegrid(Boolean.parseBoolean(e.getAttribute("usegrid")));
						((Grid3DProperty) p).setFileName(e.getAttribute("file"));
					}
				}
			}
		} catch (Exception e) {
			// Any failure, including a geom attribute that is not a number, is rethrown unchecked
			// with the file name.
			throw new RuntimeException("Cannot read project " + file + ": " + e.getMessage(), e);
		}
	}

	/** Reads a project file; the frame is the parent of messages. */
	public AquiferProject(File file, Frame parent) {
		this(file);
	}

	/**
	 * Writes all properties, the geometry and the voxet inputs of a 3D project.
	 */
	@Override
	public void saveProject(String filename, Frame parent) throws Exception {
		// writeXml writes the file first. It is then parsed again, given the geometry and the 3D
		// file attributes, and written over by the transformer below.
		writeXml(filename, new DoubletCalcApplicationInfo());
		Element root = getRootElement(new File(filename));
		root.setAttribute("geom", Integer.toString(PropertyFactory.getITYPEGEOM()));
		NodeList nodes = root.getElementsByTagName("property");
		for (int i = 0; i < nodes.getLength(); i++) {
			Element e = (Element) nodes.item(i);
			for (Property p : PropertyFactory.getALLPROPERTIES()) {
				if (p instanceof Grid3DProperty && p.getName().equals(e.getAttribute("name"))) {
					e.setAttribute("usegrid", Boolean.toString(p.isUsegrid()));
					e.setAttribute("file", p.getFileName());
				}
			}
		}
		// A default transformer writes the whole document back to the same file.
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(root.getOwnerDocument()),
				new StreamResult(new File(filename)));
	}

	/**
	 * Reads again the grid and voxet files the properties use, and sets the region of interest to
	 * the geometry mask's grid or voxet when the mask uses one.
	 */
	@Override
	public void updateInput() {
		// 2D properties lose their input. Only 3D properties with usegrid on and a file other than
		// "none" are read again.
		for (Property p : PropertyFactory.getALLPROPERTIES()) {
			try {
				if (p instanceof Grid2DProperty) {
					((Grid2DProperty) p).setInput(null);
				} else if (p instanceof Grid3DProperty && p.isUsegrid() && !p.getFileName().equals("none")) {
					((Grid3DProperty) p).setInput(readVoxetInput(p.getFileName()));
				}
			} catch (Exception e) {
				// A read failure is logged and the loop goes on, so that property keeps its
				// previous input.
				logger.error("cannot read input of " + p.getName() + ": " + p.getFileName(), e);
			}
		}
		// A 2D mask, a mask with usegrid off, one with no loaded input, or one whose input holds
		// property values gets 0.
		Property mask = getGeometryMask();
		// 1 tells the 3D tools that the geometry comes from an Eclipse grid
		mask.setDefaultValue(mask instanceof Grid3DProperty && mask.isUsegrid() && ((Grid3DProperty) mask).getInput() != null
				&& ((Grid3DProperty) mask).getInput().isGeometry_only() ? 1 : 0);
		// Without a grid on the mask, the region of interest is left as it is.
		if (!mask.isUsegrid())
			return;
		if (mask instanceof Grid2DProperty && ((Grid2DProperty) mask).getInput() != null) {
			Grid g = ((Grid2DProperty) mask).getInput().m_Grid;
			// A 2D grid passes nz 0, so setRoi leaves the z bounds alone.
			setRoi(g.nx, g.originx, g.dx, g.ny, g.originy, g.dy, 0, 0, 0);
		} else if (mask instanceof Grid3DProperty && ((Grid3DProperty) mask).getInput() != null
				&& ((Grid3DProperty) mask).getInput().getVoxet() != null) {
			Voxet v = ((Grid3DProperty) mask).getInput().getVoxet();
			setRoi(v.getNx(), v.getOriginx(), v.getDx(), v.getNy(), v.getOriginy(), v.getDy(), v.getNz(), v.getOriginz(), v.getDz());
		}
	}

	/** Sets the region of interest to cells centred at origin + i * d. */
	private void setRoi(int nx, double orx, double dx, int ny, double ory, double dy, int nz, double orz, double dz) {
		// The origin is a cell centre, so the bounds lie half a cell outside it: nx 10, origin 100
		// and dx 20 give min 90 and max 290.
		getNx().setDefaultValue(nx);
		getMinx().setDefaultValue(orx - dx / 2);
		getMaxx().setDefaultValue(orx - dx / 2 + nx * dx);
		getNy().setDefaultValue(ny);
		getMiny().setDefaultValue(ory - dy / 2);
		getMaxy().setDefaultValue(ory - dy / 2 + ny * dy);
		// Only a voxet has layers, so 2D inputs keep the z values.
		if (nz > 0) {
			getNz().setDefaultValue(nz);
			getMinz().setDefaultValue(orz - dz / 2);
			getMaxz().setDefaultValue(orz - dz / 2 + nz * dz);
		}
	}

	/**
	 * A voxet file (*.vo), an Eclipse property ("grid.GRDECL*PORO") or an Eclipse grid, of which
	 * only the geometry is used and whose properties can be chosen.
	 */
	private static Grid3DProperty.Input readVoxetInput(String file) {
		// "grid.GRDECL*PORO" splits at the first star into the grid file and the keyword. The
		// limit of 2 keeps any later star in the keyword.
		if (file.contains("*")) {
			String[] parts = file.split("\\*", 2);
			return new Grid3DProperty.Input(file, new EclipseGrid(parts[0]).getPropertyVoxet(parts[1]), false, null);
		}
		// The extension test ignores case, so ".VO" also reads as a voxet.
		if (file.toLowerCase().endsWith(".vo"))
			return new Grid3DProperty.Input(file, VoxetReader.read(file), false, null);
		// Any other file is a whole Eclipse grid. Its input is flagged geometry-only, which
		// updateInput turns into the mask value 1, and its property names are offered as choices.
		Voxet geom = new EclipseGrid(file).getGeomVoxet();
		return new Grid3DProperty.Input(file, geom, true, new Vector<>(geom.getPropertyList().keySet()));
	}

	/**
	 * The coordinates are narrowed to float by toFloat.
	 */
	public float[] getWellsX() {
		return toFloat(((WellProperty) getWell_x()).getValues());
	}

	public float[] getWellsY() {
		return toFloat(((WellProperty) getWell_y()).getValues());
	}

	public String[] getWellsStrings() {
		return ((WellStringProperty) getWellNames()).getValues();
	}

	/**
	 * Narrowing keeps about seven digits: 123456.789 becomes 123456.79.
	 */
	private static float[] toFloat(double[] d) {
		float[] f = new float[d.length];
		for (int i = 0; i < d.length; i++)
			f[i] = (float) d[i];
		return f;
	}

	/**
	 * The licence polygon and the fault polygons that are switched on and have a file; null when
	 * there are none.
	 */
	public ArrayList<DisplayPolygon> getPolyList(boolean licence, boolean faults) {
		// The list starts null and is threaded through both getPolygons calls, so licence and
		// fault polygons end up in one list. A switch that is off, or a file that does not exist,
		// skips that kind.
		ArrayList<DisplayPolygon> list = null;
		String file = getPolygonXY().getFileName();
		if (licence && getUsePolygon().getDefaultValue() == 1 && new File(file).exists())
			list = new InputPolygon(file).getPolygons(list, "licence", true);
		file = getPolygonFaultXY().getFileName();
		if (faults && getUsePolygonFault().getDefaultValue() == 1 && new File(file).exists())
			list = new InputPolygonFault(file).getPolygons(list, "fault", false);
		return list;
	}

	/**
	 * Each getter looks the property up by index on every call and none of them caches it, so
	 * after instantiateProperties they return the new registry's objects.
	 */
	public Property getNx() {
		return PropertyFactory.getProperty(AquiferProperties.INX);
	}

	public Property getNy() {
		return PropertyFactory.getProperty(AquiferProperties.INY);
	}

	public Property getNz() {
		return PropertyFactory.getProperty(AquiferProperties.INZ);
	}

	public Property getMinx() {
		return PropertyFactory.getProperty(AquiferProperties.IMINX);
	}

	public Property getMaxx() {
		return PropertyFactory.getProperty(AquiferProperties.IMAXX);
	}

	public Property getMiny() {
		return PropertyFactory.getProperty(AquiferProperties.IMINY);
	}

	public Property getMaxy() {
		return PropertyFactory.getProperty(AquiferProperties.IMAXY);
	}

	public Property getMinz() {
		return PropertyFactory.getProperty(AquiferProperties.IMINZ);
	}

	public Property getMaxz() {
		return PropertyFactory.getProperty(AquiferProperties.IMAXZ);
	}

	public Property getGeometryMask() {
		return PropertyFactory.getProperty(AquiferProperties.IMASKGEOM);
	}

	public Property getAximodelmode() {
		return PropertyFactory.getProperty(AquiferProperties.ISWITCH_AXIMODEL);
	}

	public Property getAquifer_temp() {
		return PropertyFactory.getProperty(AquiferProperties.IINITIALTEMPERATURE);
	}

	/**
	 * In the Eclipse-grid run this property holds each column's top depth, set by
	 * initiateAquiferProperties.
	 */
	public Property getAquifer_depth() {
		return PropertyFactory.getProperty(AquiferProperties.IAQUIFERDEPTH);
	}

	public Property getAquifer_topdepth() {
		return PropertyFactory.getProperty(AquiferProperties.IAQUIFERTOPDEPTH);
	}

	public Property getAquifer_bottomdepth() {
		return PropertyFactory.getProperty(AquiferProperties.IAQUIFERBOTTOMDEPTH);
	}

	public Property getAquifer_thickness() {
		return PropertyFactory.getProperty(AquiferProperties.ITHICKNESS);
	}

	public Property getAquifer_porosity() {
		return PropertyFactory.getProperty(AquiferProperties.IPOROSITY);
	}

	public Property getAquifer_ntg() {
		return PropertyFactory.getProperty(AquiferProperties.ING);
	}

	public Property getAquifer_actnum() {
		return PropertyFactory.getProperty(AquiferProperties.IACTNUM);
	}

	public Property getAquifer_perm_x_mdarcy() {
		return PropertyFactory.getProperty(AquiferProperties.IPERMEABILITYI);
	}

	public Property getAquifer_perm_y_mdarcy() {
		return PropertyFactory.getProperty(AquiferProperties.IPERMEABILITYJ);
	}

	public Property getAquifer_perm_z_mdarcy() {
		return PropertyFactory.getProperty(AquiferProperties.IPERMEABILITYK);
	}

	public Property getAquifer_perm_fraction() {
		return PropertyFactory.getProperty(AquiferProperties.IPERMEABILITYFRACTION);
	}

	public Property getAquifer_angle_perm_z() {
		return PropertyFactory.getProperty(AquiferProperties.ITENSORROTATIONZAXIS);
	}

	public Property getAquifer_salinity() {
		return PropertyFactory.getProperty(AquiferProperties.IWATERSALINITY);
	}

	/**
	 * Its value indexes both SECONDSPERUNIT and PropertyFactory.TIMESTEPUNIT.
	 */
	public Property getTimestepunit() {
		return PropertyFactory.getProperty(AquiferProperties.ITIMESTEPUNIT);
	}

	public Property getTimeproductionend() {
		return PropertyFactory.getProperty(AquiferProperties.ILIFETIMEPROD);
	}

	public Property getTimeend() {
		return PropertyFactory.getProperty(AquiferProperties.ILIFETIMECALC);
	}

	public Property getTimestep() {
		return PropertyFactory.getProperty(AquiferProperties.ITIMESTEP);
	}

	public Property getTimestepPostProd() {
		return PropertyFactory.getProperty(AquiferProperties.ITIMESTEP_POSTPROD);
	}

	public Property getAquifer_ch() {
		return PropertyFactory.getProperty(AquiferProperties.ISTORAGECAPACITY);
	}

	public Property getAquifer_c() {
		return PropertyFactory.getProperty(AquiferProperties.IWATERCONDUCTIVITY);
	}

	public Property getAquifer_viscoinjection() {
		return PropertyFactory.getProperty(AquiferProperties.IVISCOSITY);
	}

	public Property getViscosityMode() {
		return PropertyFactory.getProperty(AquiferProperties.ISWITCH_PTS_VISCOSITY);
	}

	public Property getIncludegravity() {
		return PropertyFactory.getProperty(AquiferProperties.ISWITCH_PTS_DENSITY);
	}

	public Property getRock_c() {
		return PropertyFactory.getProperty(AquiferProperties.IROCKCONDUCTIVITY);
	}

	public Property getRock_ch() {
		return PropertyFactory.getProperty(AquiferProperties.IROCKHEATCAPACITY);
	}

	public Property getRock_rho() {
		return PropertyFactory.getProperty(AquiferProperties.IROCKDENSITY);
	}

	public Property getRock_E() {
		return PropertyFactory.getProperty(AquiferProperties.IROCKYOUNGSMODULUS);
	}

	public Property getRock_v() {
		return PropertyFactory.getProperty(AquiferProperties.IROCKPOISSONSRATIO);
	}

	public Property getRock_cm() {
		return PropertyFactory.getProperty(AquiferProperties.IROCKCOMPACTION);
	}

	public Property getRock_ct() {
		return PropertyFactory.getProperty(AquiferProperties.IROCKTHERMALCOMPACTION);
	}

	public Property getIncludewall() {
		return PropertyFactory.getProperty(AquiferProperties.ISWITCH_INCLUDEWALL);
	}

	public Property getIncludefixtemptopbottom() {
		return PropertyFactory.getProperty(AquiferProperties.ISWITCH_FIXTEMPTOPBOTTOM);
	}

	public Property getIncludesubsidence() {
		return PropertyFactory.getProperty(AquiferProperties.ISWITCH_PTS_SUBSIDENCE);
	}

	public Property getNoFlowBC() {
		return PropertyFactory.getProperty(AquiferProperties.ISWITCH_NOFLOWBC);
	}

	public Property getForce9point() {
		return PropertyFactory.getProperty(AquiferProperties.ISWITCH_FORCE9POINT);
	}

	public Property getVtkmode() {
		return PropertyFactory.getProperty(AquiferProperties.IFILEFORMATVTK);
	}

	public Property getOutputfilemode() {
		return PropertyFactory.getProperty(AquiferProperties.IFILEFORMAT);
	}

	public Property getDebugmode() {
		return PropertyFactory.getProperty(AquiferProperties.IDEBUG_OUTPUT);
	}

	public Property getUsePolygon() {
		return PropertyFactory.getProperty(AquiferProperties.IUSEPOLY);
	}

	public Property getPolygonXY() {
		return PropertyFactory.getProperty(AquiferProperties.IPOLYGONXY);
	}

	public Property getUsePolygonFault() {
		return PropertyFactory.getProperty(AquiferProperties.IUSEPOLYFAULT);
	}

	public Property getPolygonFaultXY() {
		return PropertyFactory.getProperty(AquiferProperties.IPOLYGONFAULTXY);
	}

	public Property getWellNames() {
		return PropertyFactory.getProperty(AquiferProperties.IWELLNAME);
	}

	public Property getWell_x() {
		return PropertyFactory.getProperty(AquiferProperties.IWELLX);
	}

	public Property getWell_y() {
		return PropertyFactory.getProperty(AquiferProperties.IWELLY);
	}

	/**
	 * The calculations treat these as inches and take the radius as 0.5 * d * 0.0254 m, so 7 gives
	 * 0.0889 m.
	 */
	public Property getWelldiameter() {
		return PropertyFactory.getProperty(AquiferProperties.IWELLDIAMETER);
	}

	public Property getWellskin() {
		return PropertyFactory.getProperty(AquiferProperties.IWELLSKIN);
	}

	public Property getWell_temp() {
		return PropertyFactory.getProperty(AquiferProperties.IWELLTEMP);
	}

	public Property getWell_pressure() {
		return PropertyFactory.getProperty(AquiferProperties.IWELLPRES);
	}

	/**
	 * Rates are per hour; wells are built with the rate divided by 3600, per second.
	 */
	public Property getWell_volrate() {
		return PropertyFactory.getProperty(AquiferProperties.IWELLFLOWRATE);
	}

	public Property getPressureMode() {
		return PropertyFactory.getProperty(AquiferProperties.ISWITCH_PRESSURE_CALC);
	}

	/**
	 * The value 1 makes the runs take rates and temperatures over time from the profile file.
	 */
	public Property getFlowVariable() {
		return PropertyFactory.getProperty(AquiferProperties.IFLOW_VARIABLE);
	}

	public Property getProfile() {
		return PropertyFactory.getProperty(AquiferProperties.IPROFILE);
	}


	// ---------------------------------------------------------------------------------------
	// calculation (2D, 3D regular, 3D axisymmetric) and its results
	// ---------------------------------------------------------------------------------------

	/** Seconds per time step unit (PropertyFactory.TIMESTEPUNIT: year, month, week, day). */
	private static final double[] SECONDSPERUNIT = { 365.0 * 24 * 3600, 365.0 * 24 * 3600 / 12, 7.0 * 24 * 3600, 24.0 * 3600 };

	/**
	 * Replaced by each run's well container; the getter returns that live container.
	 */
	private WellPerforationContainer wellresults = new WellPerforationContainer();
	/**
	 * Replaced at the start of calculate; it lists each grid file written, with its quantity, time
	 * and unit.
	 */
	private OutputReferenceContainer gridresults = new OutputReferenceContainer();
	/**
	 * Sized to the output times and filled by calculateGrid2D only when the licence polygon is in
	 * use; calculateGrid3D leaves them as they were.
	 */
	private double[] polyMinTemp = new double[0];
	private double[] polyMaxTemp = new double[0];

	public WellPerforationContainer getWellresults() {
		return wellresults;
	}

	public OutputReferenceContainer getGridresults() {
		return gridresults;
	}

	public double[] getPolyMinTemp() {
		return polyMinTemp;
	}

	public double[] getPolyMaxTemp() {
		return polyMaxTemp;
	}

	private static double val(Property p) {
		return p.getDefaultValue();
	}

	/**
	 * The output times: every time step until the end of production, then every post-production
	 * step until the end of the calculation.
	 */
	private List<Double> outputTimes() {
		// With production end 3, end 5.5 and both steps 1 the times are 0, 1, 2, 3, then 4, 5,
		// 5.5, the last clipped to the end.
		double tprod = val(getTimeproductionend()), tend = val(getTimeend());
		// The floor of 1e-6 keeps a zero or negative step from looping forever.
		double dt = Math.max(val(getTimestep()), 1e-6), dtpost = Math.max(val(getTimestepPostProd()), 1e-6);
		List<Double> times = new ArrayList<>();
		// The 1e-9 margin keeps rounding error from adding a time just below tprod.
		for (double t = 0; t < tprod - 1e-9; t += dt)
			times.add(t);
		// tprod is always in the list, even when it is 0, so there is at least one output time.
		times.add(tprod);
		// When the end is not after tprod this loop adds nothing.
		for (double t = tprod + dtpost; t < tend + dtpost - 1e-9; t += dtpost)
			times.add(Math.min(t, tend));
		return times;
	}

	/**
	 * The wells' rates and injection temperatures at time t: shut in after the production end, else
	 * from the flow profile's row when there is one; then the temperature conditions (none for a
	 * shut-in well) as the wells now have them. The grid's own conditions follow by initializeBC.
	 */
	private void updateWells(WellPerforationContainer wells, List<double[]> profile, double t, double tprod, double[] temp,
			ModelComponentContainer mcc, int nz) {
		// row is null before the first profile row or without a profile; the wells then keep their
		// current rate and temperature.
		double[] row = profile == null ? null : profileAt(profile, t);
		for (int i = 0; i < wells.size(); i++) {
			WellPerforation wp = wells.getWellPerforation(i);
			// After production ends each well gets rate 0 and its input temperature.
			if (t > tprod + 1e-9)
				wp.updateWellPerforation(0.0, temp[i]); // production has ended
			else if (row != null && row.length > 2 * i + 2)
				wp.updateWellPerforation(row[2 * i + 1] / 3600, row[2 * i + 2]);
		}
		// Only component 0's conditions are cleared and rebuilt here.
		mcc.getModelComponent(0).getBcContainer().clear();
		wells.initializeWellBC(mcc.getModelComponent(0), nz);
	}

	/**
	 * Rates [m3/h] and injection temperatures per well at time t from the flow profile, a CSV of
	 * rows "time, rate well 1, temperature well 1, rate well 2, ..."; the last row at or before t
	 * counts. Null before the first row.
	 */
	private double[] profileAt(List<double[]> profile, double t) {
		// Rows count in file order, so for a sorted file this is the latest row not after t: rows
		// at 0, 2 and 5 give the row at 2 for t = 3.
		double[] row = null;
		for (double[] r : profile)
			if (r[0] <= t + 1e-9)
				row = r;
		return row;
	}

	private List<double[]> readProfile() throws IOException {
		List<double[]> rows = new ArrayList<>();
		// Fields are split at commas, semicolons or blanks, with spaces around them: "1, 2.5;3"
		// gives 1, 2.5, 3.
		for (String line : Files.readAllLines(Paths.get(getProfile().getFileName()))) {
			try {
				String[] f = line.trim().split("\\s*[,;\\s]\\s*");
				double[] r = new double[f.length];
				for (int i = 0; i < f.length; i++)
					r[i] = Double.parseDouble(f[i]);
				rows.add(r);
			} catch (NumberFormatException e) {
				// header line
			}
		}
		return rows;
	}

	/**
	 * Runs the model of the project's geometry and writes its results to curdir: grid or voxet
	 * files per output time and the well results. pd shows the progress (null in batch mode).
	 */
	public void calculate(String curdir, ProgressDialog pd) throws IOException {
		// Without a dialog, progress goes to the console tracker.
		ProgressTracker pt = pd != null ? pd : new ProgressTrackerConsole();
		// updateInput runs first, so the region of interest read below already follows the mask's
		// grid.
		updateInput();
		String dir = curdir + File.separator;
		// A static value shared by all models: unit index 1 (month) gives 31536000 / 12 = 2628000
		// seconds.
		ModelRealisation.fys = SECONDSPERUNIT[(int) val(getTimestepunit())];
		// model temperature and pressure start from the initial values
		getProperty(AquiferProperties.IMODELTEMPERATURE).setDefaultValue(val(getAquifer_temp()));
		getProperty(AquiferProperties.IMODELPRESSURE).setDefaultValue(val(getProperty(AquiferProperties.IINITIALPRESSURE)));
		// The order makes temperature component 0 and pressure component 1, the indices the output
		// and boundary calls below use.
		GAPropertiesTemp gp = new GAPropertiesTemp(getProperty(AquiferProperties.IMODELTEMPERATURE), getAquifer_temp());
		GAPropertiesPres gpp = new GAPropertiesPres(getProperty(AquiferProperties.IMODELPRESSURE), getProperty(AquiferProperties.IINITIALPRESSURE));
		ModelComponentContainer mcc = new ModelComponentContainer();
		mcc.add(gp);
		mcc.add(gpp);
		gridresults = new OutputReferenceContainer();
		pt.setTitle("Running simulation");
		// Geometry type 2 runs the 2D grid; any other value runs 3D.
		if (PropertyFactory.getITYPEGEOM() == 2)
			calculateGrid2D(dir, mcc, pt);
		else
			calculateGrid3D(dir, mcc, pt);
		pt.setFinished();
		pt.setLogFinished();
	}

	private static Property getProperty(int i) {
		return PropertyFactory.getProperty(i);
	}

	private void calculateGrid2D(String dir, ModelComponentContainer mcc, ProgressTracker pt) throws IOException {
		// Cell sizes come from the region bounds: min 90, max 290 and nx 10 give dx 20 and the
		// first centre at 100.
		int nx = (int) val(getNx()), ny = (int) val(getNy());
		double minx = val(getMinx()), miny = val(getMiny());
		double dx = (val(getMaxx()) - minx) / nx, dy = (val(getMaxy()) - miny) / ny;
		int fmt = (int) val(getOutputfilemode());
		// The thickness property is the single layer's thickness.
		Grid2Dregular g = new Grid2Dregular(mcc, 0, minx + 0.5 * dx, miny + 0.5 * dy, nx, ny, dx, dy, val(getAquifer_thickness()));
		// The registry learns the grid before the grid takes its initial values.
		PropertyFactory.updateGeometry(g);
		g.initializeValues();

		// The rate array sets the well count; the other well arrays and the names must be at least
		// as long.
		double[] q = ((WellProperty) getWell_volrate()).getValues(), temp = ((WellProperty) getWell_temp()).getValues();
		double[] x = ((WellProperty) getWell_x()).getValues(), y = ((WellProperty) getWell_y()).getValues();
		double[] p = ((WellProperty) getWell_pressure()).getValues(), diam = ((WellProperty) getWelldiameter()).getValues();
		double[] skin = ((WellProperty) getWellskin()).getValues();
		String[] names = getWellsStrings();
		for (int i = 0; i < q.length; i++) {
			// The rate goes from m3/h to m3/s and the diameter from inches to a radius in metres.
			WellPerforation wp = new WellPerforation(x[i], y[i], q[i] / 3600, temp[i], p[i], 0.5 * diam[i] * 0.0254, skin[i], g);
			wp.setWellName(names[i]);
			g.addWellPerforation(wp);
		}
		// Both components get the wells' conditions before the velocities are taken from the well
		// rates.
		g.getWpContainer().initializeWellBC(mcc.getModelComponent(0), g.getNz());
		g.getWpContainer().initializeWellBC(mcc.getModelComponent(1), g.getNz());
		g.calculateVelfromWP(1);

		boolean usePoly = val(getUsePolygon()) == 1;
		ArrayList<DisplayPolygon> licence = getPolyList(true, false);
		if (usePoly && licence != null)
			for (DisplayPolygon dp : licence)
				g.identifyPolygon(toDouble(dp.getVertex_x()), toDouble(dp.getVertex_y()), 2.0, 1);
		ArrayList<DisplayPolygon> faults = getPolyList(false, true);
		if (faults != null)
			for (int f = 0; f < faults.size(); f++) {
				float[] fx = faults.get(f).getVertex_x(), fy = faults.get(f).getVertex_y();
				for (int i = 0; i + 1 < fx.length; i++)
					g.initializeFault(fx[i], fy[i], fx[i + 1], fy[i + 1], f + 1);
			}
		// The boundary conditions are set once the wells and faults are in place.
		g.initializeBC();
		g.setUseVelocities(true);

		M3rk m = new M3rk(0.001);
		FtoolGrid2DregularGAPres ftool = new FtoolGrid2DregularGAPres(m);
		m.addftool(ftool);

		List<Double> times = outputTimes();
		// The profile file is read once, before the time loop.
		List<double[]> profile = val(getFlowVariable()) == 1 ? readProfile() : null;
		double tprod = val(getTimeproductionend());
		boolean subsidence = val(getIncludesubsidence()) == 1;
		polyMinTemp = new double[times.size()];
		polyMaxTemp = new double[times.size()];
		Step s = new Step();
		for (int it = 0; it < times.size(); it++) {
			double t = times.get(it);
			// File names use the time rounded to an integer, so times that round alike, such as
			// 2.2 and 2.4, share names and the later files replace the earlier ones.
			int tstep = (int) Math.round(t);
			pt.setLine1("time " + t + " " + PropertyFactory.TIMESTEPUNIT[(int) val(getTimestepunit())]);
			// The max with 1e-9 avoids dividing by zero when the only output time is 0.
			pt.setProgress1(t / Math.max(times.get(times.size() - 1), 1e-9));
			updateWells(g.getWpContainer(), profile, t, tprod, temp, mcc, g.getNz());
			g.initializeBC();
			s.update(g, g.timepres, t, t, ftool.id);
			m.dostepForward(s, g);

			// it == 0 marks each output's first write; fmt chooses the grid format and its
			// extension.
			g.output(0, it == 0, dir + "temp" + tstep, fmt);
			gridresults.addMap(new OutputReference("temperature", tstep, "C", dir + "temp" + tstep + Grid2Dregular.GRIDEXTENSION[fmt]));
			g.output(1, it == 0, dir + "pres" + tstep, fmt);
			gridresults.addMap(new OutputReference("pressure", tstep, "bar", dir + "pres" + tstep + Grid2Dregular.GRIDEXTENSION[fmt]));
			g.outputWells(mcc.size(), it == 0, t, ftool.viscosity, ftool.salinity, ftool.totalpres);
			if (usePoly)
				g.outputPolygonTemp(it, polyMinTemp, polyMaxTemp, g.getGridValues(false, 0).m_Grid.values);
			if (subsidence) {
				// The static subsidence inputs are set from the rock properties on every output
				// step.
				AquiferCalculateSubsidence.E = val(getRock_E());
				AquiferCalculateSubsidence.v = val(getRock_v());
				AquiferCalculateSubsidence.cm = val(getRock_cm());
				AquiferCalculateSubsidence.ct = val(getRock_ct());
				AquiferCalculateSubsidence.calculate2D(minx, miny, dx, dy, 2, dir + "subsidence_sources" + tstep + ".txt");
				PropertyFactory.outputGrid(getProperty(AquiferProperties.ISUBSIDENCE), dir, "subsidence" + tstep, fmt);
				gridresults.addMap(new OutputReference("subsidence", tstep, "mm", dir + "subsidence" + tstep + Grid2Dregular.GRIDEXTENSION[fmt]));
			}
			if (val(getVtkmode()) == 1)
				g.outputVTKformat(dir + "model" + tstep + ".vtk");
			if (val(getDebugmode()) == 1) {
				PropertyFactory.outputGrid(getProperty(AquiferProperties.IVISCOSITY), dir, "viscosity" + tstep, fmt);
				PropertyFactory.outputGrid(getProperty(AquiferProperties.ICALC_P_CONDUCTANCEI), dir, "conductancei" + tstep, fmt);
			}
		}
		// Well results, licence boundary and fault lines are written once, after the last step.
		g.outputWells2File(dir);
		if (usePoly)
			g.outputLicBoundary(dir + "licboundary", fmt);
		if (faults != null)
			g.outputFaults(dir + "faults", fmt);
		wellresults = g.getWpContainer();
	}

	private static double[][][] values3D(int iprop) {
		return PropertyFactory.getValues(getProperty(iprop), (double[][][]) null);
	}

	private static double[] toDouble(float[] f) {
		double[] d = new double[f.length];
		for (int i = 0; i < f.length; i++)
			d[i] = f[i];
		return d;
	}

	/**
	 * 3D regular grid, or in axisymmetric mode a radial grid around the first well with the
	 * aquifer between top and bottom depth.
	 */
	private void calculateGrid3D(String dir, ModelComponentContainer mcc, ProgressTracker pt) throws IOException {
		// z is split like x and y: min 2000, max 2100 and nz 10 give dz 10.
		int nx = (int) val(getNx()), ny = (int) val(getNy()), nz = (int) val(getNz());
		double minx = val(getMinx()), miny = val(getMiny()), minz = val(getMinz());
		double dx = (val(getMaxx()) - minx) / nx, dy = (val(getMaxy()) - miny) / ny, dz = (val(getMaxz()) - minz) / nz;
		// the 3D tools and wells take the thickness property as each layer's thickness
		getAquifer_thickness().setDefaultValue(dz);
		// Output mode 0 becomes 1 here. fmt is only used by outputProp after the loop.
		int fmt = (int) val(getOutputfilemode()) == 0 ? 1 : (int) val(getOutputfilemode());
		boolean axi = val(getAximodelmode()) == 1;
		double[] q = ((WellProperty) getWell_volrate()).getValues(), temp = ((WellProperty) getWell_temp()).getValues();
		double[] x = ((WellProperty) getWell_x()).getValues(), y = ((WellProperty) getWell_y()).getValues();
		double[] p = ((WellProperty) getWell_pressure()).getValues(), diam = ((WellProperty) getWelldiameter()).getValues();
		String[] names = getWellsStrings();
		M3rk m = new M3rk(0.001);
		Grid3Dregular g;
		Ftool ftool;
		if (axi) {
			// Depths become layer indices: top 2040 with min 2000 and dz 10 gives layer 4, and
			// bottom 2080 gives layer 8.
			int kTop = (int) Math.round((val(getAquifer_topdepth()) - minz) / dz);
			int kBottom = (int) Math.round((val(getAquifer_bottomdepth()) - minz) / dz);
			// Only the first well is modelled, at the axis, with its radius as the inner radius.
			Grid3Daxi ga = new Grid3Daxi(mcc, 0, nx, nz, 0.5 * diam[0] * 0.0254, 0.5, 1.1, dx, dz, kTop, kBottom, val(getAquifer_perm_fraction()));
			PropertyFactory.updateGeometry(ga);
			ga.initializeValues();
			WellPerforation wp = new WellPerforation(q[0] / 3600, temp[0], p[0], 0.5 * diam[0] * 0.0254, ga);
			wp.setKstart(kTop);
			wp.setKend(kBottom);
			wp.setWellName(names[0]);
			ga.addWellPerforation(wp);
			ftool = new FtoolGrid3DaxiGAPres(m);
			g = ga;
		} else {
			g = new Grid3Dregular(mcc, 0, minx + 0.5 * dx, miny + 0.5 * dy, minz, nx, ny, nz, dx, dy, dz);
			PropertyFactory.updateGeometry(g);
			g.initializeValues();
			for (int i = 0; i < q.length; i++) {
				// On the regular grid every well is open from layer 0 through nz.
				WellPerforation wp = new WellPerforation(x[i], y[i], q[i] / 3600, temp[i], p[i], 0.5 * diam[i] * 0.0254, g, null);
				wp.setKstart(0);
				wp.setKend(nz);
				wp.setWellName(names[i]);
				g.addWellPerforation(wp);
			}
			ftool = new FtoolGrid3DregularGAPres(m);
		}
		m.addftool(ftool);
		// As in 2D, both components get the wells' conditions before the velocities and the
		// boundary conditions.
		g.getWpContainer().initializeWellBC(mcc.getModelComponent(0), g.getNz());
		g.getWpContainer().initializeWellBC(mcc.getModelComponent(1), g.getNz());
		g.calculateVelfromWP(1);
		g.initializeBC();
		g.setUseVelocities(true);

		List<Double> times = outputTimes();
		List<double[]> profile = val(getFlowVariable()) == 1 ? readProfile() : null;
		double tprod = val(getTimeproductionend());
		Step s = new Step();
		double[][][] buf = null, tempgrid = null;
		for (int it = 0; it < times.size(); it++) {
			double t = times.get(it);
			int tstep = (int) Math.round(t);
			pt.setLine1("time " + t + " " + PropertyFactory.TIMESTEPUNIT[(int) val(getTimestepunit())]);
			pt.setProgress1(t / Math.max(times.get(times.size() - 1), 1e-9));
			updateWells(g.getWpContainer(), profile, t, tprod, temp, mcc, g.getNz());
			g.initializeBC();
			s.update(g, g.timepres, t, t, ftool.id);
			m.dostepForward(s, g);
			// The arrays of the previous step are passed back in, and the returned ones kept for
			// the next step and the well output.
			VoxetWriter.write(PropertyFactory.getVoxet(dir, "temp" + tstep, g, tempgrid = g.getVoxetValues(false, 0, tempgrid)));
			VoxetWriter.write(PropertyFactory.getVoxet(dir, "pres" + tstep, g, buf = g.getVoxetValues(false, 1, buf)));
			// the wells report the cells of the step just written; the ftools' viscosity, density and salinity are these properties' cells
			g.outputWellsTempPres(mcc.size(), it == 0, t, mcc.getModelComponent(1).getBcContainer(), values3D(AquiferProperties.IVISCOSITY),
					values3D(AquiferProperties.IDENSITY), values3D(AquiferProperties.IWATERSALINITY), tempgrid, buf, null);
		}
		g.outputWells2File(dir);
		// The 3D properties are written once after the loop, in format fmt.
		FtoolGrid3DregularGAPres.outputProp(dir, g, fmt);
		wellresults = g.getWpContainer();
	}

	// ---- Eclipse-grid (doublet calculation) run ----
	// The doublet calculation (jaldavo.calc.DoubletCalc, JaldavoSequential): the 3D model on the
	// cells of JaldavoData's Eclipse grid, wells from its COMPDAT lines and constraints, results as
	// Eclipse binary files, or stepped one time step at a time.

	/** true: this project keeps the run's properties in its own DynamicAquiferProperties, else in the static registry */
	public static boolean useDynamicProps = false;
	private tno.geoenergy.data.jaldavo.JaldavoData jaldavoData;
	private properties.DynamicAquiferProperties dynProps;
	private galmedex.integration.M3rkDyn m3rkDyn;
	private FtoolGrid3DregularGAPres dcFtool;
	private Grid3Dregular dcGrid;
	private ModelComponentContainer dcMcc;
	private Property dcModelTemp;
	/**
	 * Wells with COMPDAT lines, in the order of their perforations in dcGrid, so index w means the
	 * same well in both.
	 */
	private final List<tno.geoenergy.data.jaldavo.JaldavoWell> dcWells = new ArrayList<>();
	// sequential run: rates [m3/h] and temperatures of the next step and its length; model states per step
	private double[] seqFlows, seqTemps;
	private int seqHours;
	/**
	 * Each state holds the model time at [0], then a copy of geotherm.
	 */
	private final java.util.LinkedList<double[]> seqStates = new java.util.LinkedList<>();
	private final java.util.LinkedList<double[][][]> seqTemps3D = new java.util.LinkedList<>();

	/**
	 * The supplier runs only when dynamic properties exist, so a null dp is never dereferenced.
	 */
	private Property dcProp(java.util.function.Supplier<Property> dyn, int istatic) {
		return dynProps != null ? dyn.get() : getProperty(istatic);
	}

	/** cell values [i][j][k] of an Eclipse grid keyword into a 3D property, when the grid has them */
	private void dcFill(Property p, String keyword) {
		dcFill(p, keyword, 1.0);
	}

	private void dcFill(Property p, String keyword, double factor) {
		tno.geoenergy.data.eclipsegrid.EclipseGrid eg = jaldavoData.eclipseGrid;
		// The voxet is indexed [k][j][i] and the model [i][j][k], so v[2][1][0] becomes
		// d[0][1][2]. An absent keyword, or a property that is not 3D, leaves the property
		// unchanged.
		float[][][] v = eg.getPropertyVoxet(keyword).getValues();
		if (v == null || !(p instanceof Grid3DProperty))
			return;
		double[][][] d = new double[eg.nx][eg.ny][eg.nz];
		for (int i = 0; i < eg.nx; i++)
			for (int j = 0; j < eg.ny; j++)
				for (int k = 0; k < eg.nz; k++)
					d[i][j][k] = v[k][j][i] * factor;
		((Grid3DProperty) p).setValues(d);
	}

	private static void dcSwitch(Property p, boolean on) {
		// Switches are stored as the values 1.0 and 0.0.
		p.setDefaultValue(on ? 1.0 : 0.0);
	}

	/**
	 * Builds the model of the doublet calculation from jaldavoData: its Eclipse grid (read from
	 * grdecl when the data has none, as after reading a .DCINPUT file), the cell properties, the
	 * initial pressures and the wells with their COMPDAT lines.
	 */
	public void initiateAquiferProperties(tno.geoenergy.data.jaldavo.JaldavoData jaldavoData, File grdecl, ProgressTracker pt) throws Exception {
		this.jaldavoData = jaldavoData;
		// An existing tracker in the data is kept; otherwise pt is used, or the console.
		if (jaldavoData.progressTracker == null)
			jaldavoData.progressTracker = pt != null ? pt : new ProgressTrackerConsole();
		// The grid is read only when the data has none.
		if (jaldavoData.eclipseGrid == null) {
			jaldavoData.eclipseGrid = new EclipseGrid(grdecl.getPath());
			// loaded so that the run's INIT holds them, as OPM Flow's does
			for (String kw : new String[] { "SATNUM", "PVTNUM" })
				if (jaldavoData.eclipseGrid.keywords.contains(kw))
					jaldavoData.eclipseGrid.getPropertyVoxet(kw);
		}
		// Initial pressures are computed only once per data object.
		if (jaldavoData.initPres3D == null)
			jaldavoData.calcInitPressures();
		EclipseGrid eg = jaldavoData.eclipseGrid;
		int nx = eg.nx, ny = eg.ny, nz = eg.nz;
		dynProps = useDynamicProps ? new properties.DynamicAquiferProperties() : null;
		properties.DynamicAquiferProperties dp = dynProps;

		// switches of the run
		dcProp(() -> dp.geometryMaskProp, AquiferProperties.IMASKGEOM).setDefaultValue(1.0);
		dcProp(() -> dp.timeStepUnitProp, AquiferProperties.ITIMESTEPUNIT).setDefaultValue(0.0);
		dcProp(() -> dp.steadyStateCalcProp, AquiferProperties.ISWITCH_STEADYSTATE).setDefaultValue(1.0);
		dcProp(() -> dp.pressureModeProp, AquiferProperties.ISWITCH_PRESSURE_CALC).setDefaultValue(0.0);
		dcSwitch(dcProp(() -> dp.viscosityModeProp, AquiferProperties.ISWITCH_PTS_VISCOSITY), jaldavoData.waterViscTempDep);
		dcSwitch(dcProp(() -> dp.includeGravityProp, AquiferProperties.ISWITCH_PTS_DENSITY), jaldavoData.waterDensTempDep);
		dcSwitch(dcProp(() -> dp.includeWallProp, AquiferProperties.ISWITCH_INCLUDEWALL), jaldavoData.includeWall);
		dcSwitch(dcProp(() -> dp.includeHeatflowverticalProp, AquiferProperties.ISWITCH_INCLUDEHEATFLOWVERTICAL), jaldavoData.includeHeatflowvertical);
		dcSwitch(dcProp(() -> dp.noFlowBCProp, AquiferProperties.ISWITCH_NOFLOWBC), jaldavoData.noFlowBoundary);
		dcSwitch(dcProp(() -> dp.fixTempTopBottomProp, AquiferProperties.ISWITCH_FIXTEMPTOPBOTTOM), jaldavoData.tempTopBottomOption);
		dcSwitch(dcProp(() -> dp.includeSubsidenceProp, AquiferProperties.ISWITCH_PTS_SUBSIDENCE), jaldavoData.calcSubsidence);
		dcSwitch(dcProp(() -> dp.force9pointProp, AquiferProperties.ISWITCH_FORCE9POINT), jaldavoData.force9point);
		// injection temperature in the well cells themselves (type 0), else gradually (type 9)
		dcSwitch(dcProp(() -> dp.wellTempGradualProp, AquiferProperties.ISWITCH_WELLTEMPGRADUAL), !jaldavoData.wellCellsInjTemp);

		// temperature and (relative) pressure components
		ModelRealisation.fys = SECONDSPERUNIT[0];
		Property modelTemp = dcProp(() -> dp.modelTempProp, AquiferProperties.IMODELTEMPERATURE);
		Property initTemp = dcProp(() -> dp.initTempProp, AquiferProperties.IINITIALTEMPERATURE);
		Property modelPres = dcProp(() -> dp.modelPresProp, AquiferProperties.IMODELPRESSURE);
		Property initPres = dcProp(() -> dp.initPresProp, AquiferProperties.IINITIALPRESSURE);
		// The model runs on pressure relative to the start. The absolute initial pressures go to
		// the ftool as initAbsPres.
		modelPres.setDefaultValue(0.0);
		initPres.setDefaultValue(0.0);
		dcModelTemp = modelTemp;
		dcMcc = new ModelComponentContainer();
		dcMcc.add(new GAPropertiesTemp(modelTemp, initTemp));
		dcMcc.add(new GAPropertiesPres(modelPres, initPres));
		// The layer size is the mean thickness of column (0, 0): 10, 20 and 30 m give dz 20.
		double dz = 0;
		float[][][] th = eg.getPropertyVoxet(EclipseGrid.THICKNESS).getValues();
		for (int k = 0; k < nz; k++)
			dz += th[k][0][0] / nz;
		dcGrid = new Grid3Dregular(dcMcc, 0, jaldavoData.originX, jaldavoData.originY, 0, nx, ny, nz, eg.dx, eg.dy, dz, dp);
		if (dp != null)
			dp.updateGeometry(dcGrid);
		else
			PropertyFactory.updateGeometry(dcGrid);

		// cell properties of the Eclipse grid
		dcFill(dcProp(() -> dp.actnumProp, AquiferProperties.IACTNUM), EclipseGrid.ACTNUM);
		dcFill(dcProp(() -> dp.porosityProp, AquiferProperties.IPOROSITY), EclipseGrid.PORO);
		dcFill(dcProp(() -> dp.ntgProp, AquiferProperties.ING), EclipseGrid.NTG);
		dcFill(dcProp(() -> dp.permXProp, AquiferProperties.IPERMEABILITYI), EclipseGrid.PERMX);
		dcFill(dcProp(() -> dp.permYProp, AquiferProperties.IPERMEABILITYJ), EclipseGrid.PERMY);
		dcFill(dcProp(() -> dp.permzProp, AquiferProperties.IPERMEABILITYK), EclipseGrid.PERMZ);
		// Initial and model temperature both take TEMPI, so the run starts from the initial field.
		dcFill(initTemp, EclipseGrid.TEMPI);
		dcFill(modelTemp, EclipseGrid.TEMPI);
		dcFill(dcProp(() -> dp.salinityProp, AquiferProperties.IWATERSALINITY), EclipseGrid.SALINITY);
		// the grid's conductivities are in kJ/(m day K), the model's in W/(m K)
		dcFill(dcProp(() -> dp.rockConductivityProp, AquiferProperties.IROCKCONDUCTIVITY), EclipseGrid.THCROCK, 1 / 86.4);
		// 86.4 kJ per day is 1 W, so 216 becomes 2.5.
		dcFill(dcProp(() -> dp.waterConductivityProp, AquiferProperties.IWATERCONDUCTIVITY), EclipseGrid.THCWATER, 1 / 86.4);
		dcFill(dcProp(() -> dp.rockHeatCapacityProp, AquiferProperties.IROCKHEATCAPACITY), EclipseGrid.HEATCR);
		dcFill(dcProp(() -> dp.rockDensityProp, AquiferProperties.IROCKDENSITY), EclipseGrid.ROCKDENSITY);
		dcFill(dcProp(() -> dp.thicknessProp, AquiferProperties.ITHICKNESS), EclipseGrid.THICKNESS);
		dcFill(dcProp(() -> dp.dxArrayProp, AquiferProperties.IDXARRAY), EclipseGrid.DX);
		dcFill(dcProp(() -> dp.dyArrayProp, AquiferProperties.IDYARRAY), EclipseGrid.DY);
		dcFill(dcProp(() -> dp.actnumflowProp, AquiferProperties.IACTNUMFLOW), EclipseGrid.ACTNUMFLOW);
		dcFill(dcProp(() -> dp.actnumTempProp, AquiferProperties.IACTNUMTEMP), EclipseGrid.ACTNUMTEMP);
		dcFill(dcProp(() -> dp.connectxminProp, AquiferProperties.ICONNECTXMIN), EclipseGrid.CONNECTXMIN);
		dcFill(dcProp(() -> dp.connectxplusProp, AquiferProperties.ICONNECTXPLUS), EclipseGrid.CONNECTXPLUS);
		dcFill(dcProp(() -> dp.connectyminProp, AquiferProperties.ICONNECTYMIN), EclipseGrid.CONNECTYMIN);
		dcFill(dcProp(() -> dp.connectyplusProp, AquiferProperties.ICONNECTYPLUS), EclipseGrid.CONNECTYPLUS);
		dcFill(dcProp(() -> dp.connectzminProp, AquiferProperties.ICONNECTZMIN), EclipseGrid.CONNECTZMIN);
		dcFill(dcProp(() -> dp.connectzplusProp, AquiferProperties.ICONNECTZPLUS), EclipseGrid.CONNECTZPLUS);
		dcFill(dcProp(() -> dp.connectxmin_tempProp, AquiferProperties.ICONNECTXMINTEMP), EclipseGrid.CONNECTXMINTEMP);
		dcFill(dcProp(() -> dp.connectxplus_tempProp, AquiferProperties.ICONNECTXPLUSTEMP), EclipseGrid.CONNECTXPLUSTEMP);
		dcFill(dcProp(() -> dp.connectymin_tempProp, AquiferProperties.ICONNECTYMINTEMP), EclipseGrid.CONNECTYMINTEMP);
		dcFill(dcProp(() -> dp.connectyplus_tempProp, AquiferProperties.ICONNECTYPLUSTEMP), EclipseGrid.CONNECTYPLUSTEMP);
		dcFill(dcProp(() -> dp.connectzmin_tempProp, AquiferProperties.ICONNECTZMINTEMP), EclipseGrid.CONNECTZMINTEMP);
		dcFill(dcProp(() -> dp.connectzplus_tempProp, AquiferProperties.ICONNECTZPLUSTEMP), EclipseGrid.CONNECTZPLUSTEMP);
		// top depth of each column
		float[][][] cz = eg.getCenterz_f();
		// Each top is the top layer's centre minus half its thickness: centre 2010 and thickness
		// 20 give 2000.
		double[][] top = new double[nx][ny];
		for (int i = 0; i < nx; i++)
			for (int j = 0; j < ny; j++)
				top[i][j] = cz[0][j][i] - 0.5 * th[0][j][i];
		((Grid2DProperty) dcProp(() -> dp.depthProp, AquiferProperties.IAQUIFERDEPTH)).setValues(top);
		// The grid takes its values only after all cell properties are set.
		dcGrid.initializeValues();

		// wells: those with COMPDAT lines in the grid, at the column of their first line
		dcWells.clear();
		for (tno.geoenergy.data.jaldavo.JaldavoWell jw : jaldavoData.wells) {
			// Wells without COMPDAT lines are skipped and get no index in dcWells.
			if (jw.compdatLines == null || jw.compdatLines.isEmpty())
				continue;
			// COMPDAT indices start at 1, the grid's at 0.
			int i = jw.compdatLines.get(0).i - 1, j = jw.compdatLines.get(0).j - 1;
			// Wells start with rate 0 and temperature -1, no injection, until dcStep sets them.
			// The diameter is halved as given, without the inch factor.
			WellPerforation wp = new WellPerforation(dcGrid.getX(i), dcGrid.getY(j), 0.0, -1.0, 0.0, 0.5 * jw.diameter, dcGrid, dp);
			wp.setWellName(jw.name);
			dcGrid.getWpContainer().add(wp, jw);
			dcWells.add(jw);
		}
		dcGrid.calculateVelfromWP(1);
		dcGrid.setUseVelocities(true);
		m3rkDyn = new galmedex.integration.M3rkDyn(0.001);
		dcFtool = new FtoolGrid3DregularGAPres(m3rkDyn, dp);
		dcFtool.viscosityMode = jaldavoData.viscosityMode;
		dcFtool.initAbsPres = jaldavoData.initPres3D;
		m3rkDyn.addftool(dcFtool);
	}

	/** the wells' rates [m3/h] and injection temperatures for the next step, then the model over years */
	private void dcStep(double[] flows, double[] temps, double years) throws Exception {
		// flows and temps are indexed like dcWells; rates go from m3/h to m3/s.
		for (int i = 0; i < dcWells.size(); i++)
			dcGrid.getWpContainer().getWellPerforation(i).updateWellPerforation(flows[i] / 3600, temps[i]);
		// as the pressure solver sets it: rate-driven wells, or inactive ones when no well flows
		dcGrid.getWpContainer().setDischargeMode(dcGrid.getWpContainer().checkInactive() ? WellPerforation.INACTIVE : WellPerforation.SOURCE);
		// Unlike updateWells, every component's conditions are rebuilt here.
		for (int c = 0; c < dcMcc.size(); c++) {
			dcMcc.getModelComponent(c).getBcContainer().clear();
			dcGrid.getWpContainer().initializeWellBC(dcMcc.getModelComponent(c), dcGrid.getNz());
		}
		dcGrid.initializeBC();
		Step s = new Step();
		// With years 0 the step solves at the current time, which is how the initial state is
		// computed.
		double t = dcGrid.timepres + years;
		s.update(dcGrid, dcGrid.timepres, t, t, dcFtool.id);
		m3rkDyn.dostepForward(s, dcGrid);
		dcGrid.timepres = t;
		// This appends one result per well to its time-step lists; the last entries are what
		// calculate3D and the getters read.
		dcGrid.outputWellsTempPres(dcMcc.size(), false, t, null, dcFtool.viscosity, dcFtool.density, dcFtool.salinity,
				PropertyFactory.getValues(dcModelTemp, (double[][][]) null), dcField(1), jaldavoData.initPres3D);
	}

	/** component values [i][j][k] of the model state (the temperatures the wells report are the model temperature property's) */
	private double[][][] dcField(int comp) {
		// Component 1 is the relative pressure, read from the flat geotherm state through
		// getM3rkIndex.
		double[][][] v = new double[dcGrid.getNx()][dcGrid.getNy()][dcGrid.getNz()];
		for (int i = 0; i < v.length; i++)
			for (int j = 0; j < v[0].length; j++)
				for (int k = 0; k < v[0][0].length; k++)
					v[i][j][k] = dcGrid.geotherm[dcGrid.getM3rkIndex(comp, i, j, k)];
		return v;
	}

	/** active cells' values in Eclipse order (i fastest, then j, then k) */
	private float[] dcActive(double[][][] v) {
		// Without ACTNUM every cell counts; otherwise a 2×1×1 grid with ACTNUM 1, 0 yields one
		// value.
		float[][][] act = jaldavoData.eclipseGrid.getPropertyVoxet(EclipseGrid.ACTNUM).getValues();
		List<Float> l = new ArrayList<>();
		for (int k = 0; k < v[0][0].length; k++)
			for (int j = 0; j < v[0].length; j++)
				for (int i = 0; i < v.length; i++)
					if (act == null || act[k][j][i] > 0)
						l.add((float) v[i][j][k]);
		float[] f = new float[l.size()];
		for (int i = 0; i < f.length; i++)
			f[i] = l.get(i);
		return f;
	}

	private static tno.geoenergy.data.jaldavo.WellConstraint dcConstraint(tno.geoenergy.data.jaldavo.JaldavoWell jw, java.time.LocalDate date) {
		// The latest constraint dated on or before date wins: dates Jan 1 and Jul 1 give Jan 1 for
		// Mar 1, and a date before all of them gives null.
		java.time.LocalDate last = null;
		for (java.time.LocalDate d : jw.constraintsMap.keySet())
			if (!d.isAfter(date) && (last == null || d.isAfter(last)))
				last = d;
		return last == null ? null : jw.constraintsMap.get(last);
	}

	/**
	 * Runs the doublet calculation over the report dates of jaldavoData (each report step in
	 * dcNrOfCalcIntervals calculation steps) and writes the Eclipse files next to egrid; with
	 * sequential, advances one step with the rates of setFlowTempNextSeqTimeStep instead (the first
	 * call only solves the initial state).
	 */
	public void calculate3D(File voxetDir, ProgressTracker pt, File staticEgrid, File egrid, boolean sequential) throws Exception {
		int nw = dcWells.size();
		// The first call, or one before any rates are set, runs a zero-year step with no flow.
		// Later calls run seqHours as years: 24 hours is 24 / 8760.
		if (sequential) {
			if (!seqStates.isEmpty() && seqFlows != null)
				dcStep(seqFlows, seqTemps, seqHours / (24.0 * 365.0));
			else
				dcStep(new double[nw], new double[nw], 0.0);
			// The time goes in at [0] ahead of the copied state, as reverseTimeSteps reads it
			// back.
			double[] state = new double[dcGrid.geotherm.length + 1];
			System.arraycopy(dcGrid.geotherm, 0, state, 1, dcGrid.geotherm.length);
			state[0] = dcGrid.timepres;
			seqStates.add(state);
			// Rows are cloned so the saved temperatures share no arrays with the property's.
			double[][][] t3 = PropertyFactory.getValues(dcModelTemp, (double[][][]) null), c3 = new double[t3.length][t3[0].length][];
			for (int i = 0; i < t3.length; i++)
				for (int j = 0; j < t3[0].length; j++)
					c3[i][j] = t3[i][j].clone();
			seqTemps3D.add(c3);
			// A value of 0 or less keeps every state; 3 keeps four, the current one plus three to
			// go back to.
			int keep = jaldavoData.sequentialNrOfTimeStepsInMemory;
			// the oldest states beyond those kept in memory are dropped
			while (keep > 0 && seqStates.size() > keep + 1) {
				seqStates.removeFirst();
				seqTemps3D.removeFirst();
			}
			return;
		}
		tno.geoenergy.data.eclbin.EclBinKeywordContainer ecl = new tno.geoenergy.data.eclbin.EclKeywordCreator(jaldavoData).getKeywordContainer();
		float[] initPres = ecl.getInitialPressureValues();
		List<java.time.LocalDate> dates = jaldavoData.getReportDates();
		// Each report interval runs at least one calculation step.
		int nint = Math.max(1, jaldavoData.dcNrOfCalcIntervals);
		double[] flows = new double[nw], temps = new double[nw];
		for (int r = 1; r < dates.size(); r++) {
			for (int w = 0; w < nw; w++) {
				// The rates of an interval are the constraints in force at its start date; no
				// constraint means no flow and temperature -1.
				tno.geoenergy.data.jaldavo.WellConstraint c = dcConstraint(dcWells.get(w), dates.get(r - 1));
				flows[w] = c == null ? 0.0 : c.maxRate;
				temps[w] = c == null ? -1.0 : c.injTemperature;
			}
			long days = java.time.temporal.ChronoUnit.DAYS.between(dates.get(r - 1), dates.get(r));
			for (int s = 0; s < nint; s++)
				dcStep(flows, temps, days / 365.0 / nint);
			ecl.appendTimeStepWithLastValues(dates.get(r));
			ecl.setPTValuesLastReportStep(initPres, dcActive(dcField(1)), dcActive(PropertyFactory.getValues(dcModelTemp, (double[][][]) null)));
			float[] q = new float[nw], p = new float[nw], t = new float[nw];
			for (int w = 0; w < nw; w++) {
				WellPerforation wp = dcGrid.getWpContainer().getWellPerforation(w);
				// 150 m3/h gives 3600 m3/day.
				q[w] = (float) (flows[w] * 24); // m3/day
				p[w] = wp.timeStepAbsPressures.get(wp.timeStepAbsPressures.size() - 1).floatValue();
				t[w] = wp.timeStepTemperatures.get(wp.timeStepTemperatures.size() - 1).floatValue();
			}
			// The report step's length goes in seconds: 30 days give 2592000.
			ecl.setWellDataLastReportStep(q, p, t, days * 86400f);
			if (pt != null) {
				pt.setLine1("report step " + r + " of " + (dates.size() - 1) + ": " + dates.get(r));
				pt.setProgress1(r / (double) (dates.size() - 1));
			}
			// Voxets are written only with both a directory and the additional-output flag.
			if (voxetDir != null && jaldavoData.dcAdditionalOutput) {
				VoxetWriter.write(PropertyFactory.getVoxet(voxetDir.getPath() + File.separator, "temp" + r, dcGrid, dcGrid.getVoxetValues(false, 0, null)));
				VoxetWriter.write(PropertyFactory.getVoxet(voxetDir.getPath() + File.separator, "pres" + r, dcGrid, dcGrid.getVoxetValues(false, 1, null)));
			}
		}
		// All Eclipse files are written once, after the last report step.
		tno.geoenergy.data.eclbin.EclBinIO.writeAllEclFiles(egrid, ecl);
		wellresults = dcGrid.getWpContainer();
	}

	/** rates [m3/h, injection positive] and injection temperatures (-1: none) of the wells for the next sequential step */
	public void setFlowTempNextSeqTimeStep(double[] flows, double[] temps, int hours) {
		// Copies, so the caller may reuse its arrays; the values are used by the next sequential
		// calculate3D call.
		seqFlows = flows.clone();
		seqTemps = temps.clone();
		seqHours = hours;
	}

	/** per well, the temperature [C] at the end of the last sequential step */
	public double[] getTempsLastSeqTimeStep() {
		// Needs at least one step, since it reads the last entry of each well's list.
		double[] t = new double[dcWells.size()];
		for (int w = 0; w < t.length; w++) {
			List<Double> l = dcGrid.getWpContainer().getWellPerforation(w).timeStepTemperatures;
			t[w] = l.get(l.size() - 1);
		}
		return t;
	}

	/** per well, the absolute pressure [bar] at the end of the last sequential step */
	public double[] getPressuresLastSeqTimeStep() {
		double[] p = new double[dcWells.size()];
		for (int w = 0; w < p.length; w++) {
			List<Double> l = dcGrid.getWpContainer().getWellPerforation(w).timeStepAbsPressures;
			p[w] = l.get(l.size() - 1);
		}
		return p;
	}

	/** goes back nrOfTimeSteps sequential steps: the model state and well results of that step return */
	public void reverseTimeSteps(int nrOfTimeSteps) throws Exception {
		// At least one state must remain: with four kept, up to three steps can be reversed. With
		// 0 the current state is only restored.
		if (nrOfTimeSteps >= seqStates.size())
			throw new Exception("Cannot reverse " + nrOfTimeSteps + " time steps: " + (seqStates.size() - 1) + " are kept in memory");
		for (int n = 0; n < nrOfTimeSteps; n++) {
			seqStates.removeLast();
			seqTemps3D.removeLast();
			// Each reversed step drops one entry per well from its rate, temperature and pressure
			// lists, as dcStep appended them.
			for (int w = 0; w < dcWells.size(); w++) {
				WellPerforation wp = dcGrid.getWpContainer().getWellPerforation(w);
				wp.timeStepFlowRates.remove(wp.timeStepFlowRates.size() - 1);
				wp.timeStepTemperatures.remove(wp.timeStepTemperatures.size() - 1);
				wp.timeStepAbsPressures.remove(wp.timeStepAbsPressures.size() - 1);
			}
		}
		double[] state = seqStates.getLast();
		System.arraycopy(state, 1, dcGrid.geotherm, 0, dcGrid.geotherm.length);
		dcGrid.timepres = state[0];
		double[][][] t3 = PropertyFactory.getValues(dcModelTemp, (double[][][]) null), c3 = seqTemps3D.getLast();
		// The saved temperatures are copied into the property's own arrays, not swapped for new
		// ones.
		for (int i = 0; i < t3.length; i++)
			for (int j = 0; j < t3[0].length; j++)
				System.arraycopy(c3[i][j], 0, t3[i][j], 0, c3[i][j].length);
	}
}
