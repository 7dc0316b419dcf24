package quamevan;

import java.awt.Frame;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Vector;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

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
import tno.geoenergy.data.VoxetWriter;
import tno.geoenergy.gui.ProgressDialog;
import tno.geoenergy.gui.ProgressTracker;
import tno.geoenergy.gui.ProgressTrackerConsole;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import general.DoubletCalcApplicationInfo;
import properties.AquiferProperties;
import tno.geoenergy.data.Voxet;
import tno.geoenergy.data.VoxetReader;
import tno.geoenergy.data.eclipsegrid.EclipseGrid;
import tno.geoenergy.data.grid.Grid;
import tno.geoenergy.gui.MainProject;
import tno.geoenergy.gui.MainProjectFX;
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
		AquiferProperties.instantiateProperties(igeom);
	}

	/** Reads a project file. */
	public AquiferProject(File file) {
		try {
			Element root = getRootElement(file);
			int igeom = root.hasAttribute("geom") ? Integer.parseInt(root.getAttribute("geom")) : 2;
			AquiferProperties.instantiateProperties(igeom);
			readProperties(root);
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
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(root.getOwnerDocument()),
				new StreamResult(new File(filename)));
	}

	/**
	 * Reads again the grid and voxet files the properties use, and sets the region of interest to
	 * the geometry mask's grid or voxet when the mask uses one.
	 */
	@Override
	public void updateInput() {
		for (Property p : PropertyFactory.getALLPROPERTIES()) {
			try {
				if (p instanceof Grid2DProperty) {
					((Grid2DProperty) p).setInput(null);
				} else if (p instanceof Grid3DProperty && p.isUsegrid() && !p.getFileName().equals("none")) {
					((Grid3DProperty) p).setInput(readVoxetInput(p.getFileName()));
				}
			} catch (Exception e) {
				logger.error("cannot read input of " + p.getName() + ": " + p.getFileName(), e);
			}
		}
		Property mask = getGeometryMask();
		// 1 tells the 3D tools that the geometry comes from an Eclipse grid
		mask.setDefaultValue(mask instanceof Grid3DProperty && mask.isUsegrid() && ((Grid3DProperty) mask).getInput() != null
				&& ((Grid3DProperty) mask).getInput().isGeometry_only() ? 1 : 0);
		if (!mask.isUsegrid())
			return;
		if (mask instanceof Grid2DProperty && ((Grid2DProperty) mask).getInput() != null) {
			Grid g = ((Grid2DProperty) mask).getInput().m_Grid;
			setRoi(g.nx, g.originx, g.dx, g.ny, g.originy, g.dy, 0, 0, 0);
		} else if (mask instanceof Grid3DProperty && ((Grid3DProperty) mask).getInput() != null
				&& ((Grid3DProperty) mask).getInput().getVoxet() != null) {
			Voxet v = ((Grid3DProperty) mask).getInput().getVoxet();
			setRoi(v.getNx(), v.getOriginx(), v.getDx(), v.getNy(), v.getOriginy(), v.getDy(), v.getNz(), v.getOriginz(), v.getDz());
		}
	}

	/** Sets the region of interest to cells centred at origin + i * d. */
	private void setRoi(int nx, double orx, double dx, int ny, double ory, double dy, int nz, double orz, double dz) {
		getNx().setDefaultValue(nx);
		getMinx().setDefaultValue(orx - dx / 2);
		getMaxx().setDefaultValue(orx - dx / 2 + nx * dx);
		getNy().setDefaultValue(ny);
		getMiny().setDefaultValue(ory - dy / 2);
		getMaxy().setDefaultValue(ory - dy / 2 + ny * dy);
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
		if (file.contains("*")) {
			String[] parts = file.split("\\*", 2);
			return new Grid3DProperty.Input(file, new EclipseGrid(parts[0]).getPropertyVoxet(parts[1]), false, null);
		}
		if (file.toLowerCase().endsWith(".vo"))
			return new Grid3DProperty.Input(file, VoxetReader.read(file), false, null);
		Voxet geom = new EclipseGrid(file).getGeomVoxet();
		return new Grid3DProperty.Input(file, geom, true, new Vector<>(geom.getPropertyList().keySet()));
	}

	public float[] getWellsX() {
		return toFloat(((WellProperty) getWell_x()).getValues());
	}

	public float[] getWellsY() {
		return toFloat(((WellProperty) getWell_y()).getValues());
	}

	public String[] getWellsStrings() {
		return ((WellStringProperty) getWellNames()).getValues();
	}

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
		ArrayList<DisplayPolygon> list = null;
		String file = getPolygonXY().getFileName();
		if (licence && getUsePolygon().getDefaultValue() == 1 && new File(file).exists())
			list = new InputPolygon(file).getPolygons(list, "licence", true);
		file = getPolygonFaultXY().getFileName();
		if (faults && getUsePolygonFault().getDefaultValue() == 1 && new File(file).exists())
			list = new InputPolygonFault(file).getPolygons(list, "fault", false);
		return list;
	}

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

	public Property getWell_volrate() {
		return PropertyFactory.getProperty(AquiferProperties.IWELLFLOWRATE);
	}

	public Property getPressureMode() {
		return PropertyFactory.getProperty(AquiferProperties.ISWITCH_PRESSURE_CALC);
	}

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

	private WellPerforationContainer wellresults = new WellPerforationContainer();
	private OutputReferenceContainer gridresults = new OutputReferenceContainer();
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
		double tprod = val(getTimeproductionend()), tend = val(getTimeend());
		double dt = Math.max(val(getTimestep()), 1e-6), dtpost = Math.max(val(getTimestepPostProd()), 1e-6);
		List<Double> times = new ArrayList<>();
		for (double t = 0; t < tprod - 1e-9; t += dt)
			times.add(t);
		times.add(tprod);
		for (double t = tprod + dtpost; t < tend + dtpost - 1e-9; t += dtpost)
			times.add(Math.min(t, tend));
		return times;
	}

	/**
	 * Rates [m3/h] and injection temperatures per well at time t from the flow profile, a CSV of
	 * rows "time, rate well 1, temperature well 1, rate well 2, ..."; the last row at or before t
	 * counts. Null before the first row.
	 */
	private double[] profileAt(List<double[]> profile, double t) {
		double[] row = null;
		for (double[] r : profile)
			if (r[0] <= t + 1e-9)
				row = r;
		return row;
	}

	private List<double[]> readProfile() throws IOException {
		List<double[]> rows = new ArrayList<>();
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
		ProgressTracker pt = pd != null ? pd : new ProgressTrackerConsole();
		updateInput();
		String dir = curdir + File.separator;
		ModelRealisation.fys = SECONDSPERUNIT[(int) val(getTimestepunit())];
		// model temperature and pressure start from the initial values
		getProperty(AquiferProperties.IMODELTEMPERATURE).setDefaultValue(val(getAquifer_temp()));
		getProperty(AquiferProperties.IMODELPRESSURE).setDefaultValue(val(getProperty(AquiferProperties.IINITIALPRESSURE)));
		GAPropertiesTemp gp = new GAPropertiesTemp(getProperty(AquiferProperties.IMODELTEMPERATURE), getAquifer_temp());
		GAPropertiesPres gpp = new GAPropertiesPres(getProperty(AquiferProperties.IMODELPRESSURE), getProperty(AquiferProperties.IINITIALPRESSURE));
		ModelComponentContainer mcc = new ModelComponentContainer();
		mcc.add(gp);
		mcc.add(gpp);
		gridresults = new OutputReferenceContainer();
		pt.setTitle("Running simulation");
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
		int nx = (int) val(getNx()), ny = (int) val(getNy());
		double minx = val(getMinx()), miny = val(getMiny());
		double dx = (val(getMaxx()) - minx) / nx, dy = (val(getMaxy()) - miny) / ny;
		// GridParser writes no SURFER grids, so SURFER output is written as ARC grids
		int fmt = (int) val(getOutputfilemode()) == 0 ? 1 : (int) val(getOutputfilemode());
		Grid2Dregular g = new Grid2Dregular(mcc, 0, minx, miny, nx, ny, dx, dy, val(getAquifer_thickness()));
		PropertyFactory.updateGeometry(g);
		g.initializeValues();

		double[] q = ((WellProperty) getWell_volrate()).getValues(), temp = ((WellProperty) getWell_temp()).getValues();
		double[] x = ((WellProperty) getWell_x()).getValues(), y = ((WellProperty) getWell_y()).getValues();
		double[] p = ((WellProperty) getWell_pressure()).getValues(), diam = ((WellProperty) getWelldiameter()).getValues();
		double[] skin = ((WellProperty) getWellskin()).getValues();
		String[] names = getWellsStrings();
		for (int i = 0; i < q.length; i++) {
			WellPerforation wp = new WellPerforation(x[i], y[i], q[i] / 3600, temp[i], p[i], 0.5 * diam[i] * 0.0254, skin[i], g);
			wp.setWellName(names[i]);
			g.addWellPerforation(wp);
		}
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
		g.initializeBC();
		g.setUseVelocities(true);

		M3rk m = new M3rk(0.001);
		FtoolGrid2DregularGAPres ftool = new FtoolGrid2DregularGAPres(m);
		m.addftool(ftool);

		List<Double> times = outputTimes();
		List<double[]> profile = val(getFlowVariable()) == 1 ? readProfile() : null;
		double tprod = val(getTimeproductionend());
		boolean subsidence = val(getIncludesubsidence()) == 1;
		polyMinTemp = new double[times.size()];
		polyMaxTemp = new double[times.size()];
		Step s = new Step();
		for (int it = 0; it < times.size(); it++) {
			double t = times.get(it);
			int tstep = (int) Math.round(t);
			pt.setLine1("time " + t + " " + PropertyFactory.TIMESTEPUNIT[(int) val(getTimestepunit())]);
			pt.setProgress1(t / Math.max(times.get(times.size() - 1), 1e-9));
			double[] row = profile == null ? null : profileAt(profile, t);
			for (int i = 0; i < q.length; i++) {
				WellPerforation wp = g.getWpContainer().getWellPerforation(i);
				if (t > tprod + 1e-9)
					wp.updateWellPerforation(0.0, temp[i]); // production has ended
				else if (row != null && row.length > 2 * i + 2)
					wp.updateWellPerforation(row[2 * i + 1] / 3600, row[2 * i + 2]);
			}
			s.update(g, g.timepres, t, t, ftool.id);
			m.dostepForward(s, g);

			g.output(0, it == 0, dir + "temp" + tstep, fmt);
			gridresults.addMap(new OutputReference("temperature", tstep, "C", dir + "temp" + tstep + Grid2Dregular.GRIDEXTENSION[fmt]));
			g.output(1, it == 0, dir + "pres" + tstep, fmt);
			gridresults.addMap(new OutputReference("pressure", tstep, "bar", dir + "pres" + tstep + Grid2Dregular.GRIDEXTENSION[fmt]));
			g.outputWells(mcc.size(), it == 0, t, ftool.viscosity, ftool.salinity, ftool.totalpres);
			if (usePoly)
				g.outputPolygonTemp(it, polyMinTemp, polyMaxTemp, g.getGridValues(false, 0).m_Grid.values);
			if (subsidence) {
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
		int nx = (int) val(getNx()), ny = (int) val(getNy()), nz = (int) val(getNz());
		double minx = val(getMinx()), miny = val(getMiny()), minz = val(getMinz());
		double dx = (val(getMaxx()) - minx) / nx, dy = (val(getMaxy()) - miny) / ny, dz = (val(getMaxz()) - minz) / nz;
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
			int kTop = (int) Math.round((val(getAquifer_topdepth()) - minz) / dz);
			int kBottom = (int) Math.round((val(getAquifer_bottomdepth()) - minz) / dz);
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
			g = new Grid3Dregular(mcc, 0, minx, miny, minz, nx, ny, nz, dx, dy, dz);
			PropertyFactory.updateGeometry(g);
			g.initializeValues();
			for (int i = 0; i < q.length; i++) {
				WellPerforation wp = new WellPerforation(x[i], y[i], q[i] / 3600, temp[i], p[i], 0.5 * diam[i] * 0.0254, g, null);
				wp.setKstart(0);
				wp.setKend(nz);
				wp.setWellName(names[i]);
				g.addWellPerforation(wp);
			}
			ftool = new FtoolGrid3DregularGAPres(m);
		}
		m.addftool(ftool);
		g.getWpContainer().initializeWellBC(mcc.getModelComponent(0), g.getNz());
		g.getWpContainer().initializeWellBC(mcc.getModelComponent(1), g.getNz());
		g.calculateVelfromWP(1);
		g.initializeBC();
		g.setUseVelocities(true);

		List<Double> times = outputTimes();
		double tprod = val(getTimeproductionend());
		Step s = new Step();
		double[][][] buf = null, tempgrid = null;
		for (int it = 0; it < times.size(); it++) {
			double t = times.get(it);
			int tstep = (int) Math.round(t);
			pt.setLine1("time " + t + " " + PropertyFactory.TIMESTEPUNIT[(int) val(getTimestepunit())]);
			pt.setProgress1(t / Math.max(times.get(times.size() - 1), 1e-9));
			if (t > tprod + 1e-9)
				for (int i = 0; i < g.getWpContainer().size(); i++)
					g.getWpContainer().getWellPerforation(i).updateWellPerforation(0.0, temp[i]);
			s.update(g, g.timepres, t, t, ftool.id);
			m.dostepForward(s, g);
			VoxetWriter.write(PropertyFactory.getVoxet(dir, "temp" + tstep, g, buf = g.getVoxetValues(false, 0, buf)));
			VoxetWriter.write(PropertyFactory.getVoxet(dir, "pres" + tstep, g, buf = g.getVoxetValues(false, 1, buf)));
			tempgrid = PropertyFactory.getValues(getProperty(AquiferProperties.IMODELTEMPERATURE), tempgrid);
			// the ftools' viscosity, density, salinity and total pressure are these properties' cells
			g.outputWellsTempPres(mcc.size(), it == 0, t, mcc.getModelComponent(1).getBcContainer(), values3D(AquiferProperties.IVISCOSITY),
					values3D(AquiferProperties.IDENSITY), values3D(AquiferProperties.IWATERSALINITY), tempgrid, values3D(AquiferProperties.ICALC_TOTALPRES), null);
		}
		g.outputWells2File(dir);
		FtoolGrid3DregularGAPres.outputProp(dir, g, fmt);
		wellresults = g.getWpContainer();
	}

}
