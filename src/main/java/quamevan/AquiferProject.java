package quamevan;

import java.awt.Frame;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Vector;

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
		PropertyFactory.setITYPEGEOM(igeom);
		PropertyFactory.setITYPEVECTOR(2);
		PropertyFactory.updateVector();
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

}
