/*
 * Registers the aquifer model's properties with PropertyFactory and keeps the integer handle that
 * each generateProperty call returns in a public static field, so other code can address a
 * property by handle instead of by name. instantiateProperties first configures the factory
 * (vector type, cleared registry, grid geometry type). It then generates each property with a
 * display name, a unit string, a type code, a default value and a boolean flag. Handles start at
 * -1 (the four polygon handles at 0) until that method runs, so it must be called before any
 * handle is used. The state is static and shared by every caller, and each new call overwrites all
 * handles.
 */
package properties;

import tno.geoenergy.properties.Properties;
import tno.geoenergy.properties.PropertyFactory;

/**
 * Extends Properties, so the unqualified generateProperty calls below resolve to the inherited
 * helper; the class has no instance state.
 */
public class AquiferProperties extends Properties
{

	/**
	 * Converts square metres to millidarcy: one darcy is about 9.869E-13 m2, so 1 m2 is about
	 * 1.0133E15 mD. For example, the 1.0E-15 m2 matrix permeability default below is roughly 1.01
	 * mD.
	 */
	public static final double SI2MDARCY = 1.0132502738308866E15;

	/**
	 * Handles for the grid extent: cell count and lower and upper coordinate bound per axis. A
	 * value of -1 means instantiateProperties has not yet assigned the handle.
	 */
	public static int INX = -1;
	public static int IMINX = -1;
	public static int IMAXX = -1;
	public static int INY = -1;
	public static int IMINY = -1;
	public static int IMAXY = -1;
	public static int INZ = -1;
	public static int IMINZ = -1;
	public static int IMAXZ = -1;
	/**
	 * From here on, most handles refer to per-cell grids registered with the geometry type igeom,
	 * not to single values.
	 */
	public static int IMASKGEOM = -1;
	public static int IMODELPRESSURE = -1;
	public static int IMODELTEMPERATURE = -1;
	public static int IMODELDIFTEMPERATURE = -1;
	public static int IINITIALPRESSURE = -1;
	public static int IINITIALTEMPERATURE = -1;
	public static int ISWITCH_AXIMODEL = -1;
	public static int IPERMEABILITYFRACTION = -1;
	public static int ISWITCH_PTS_SUBSIDENCE = -1;
	public static int ISWITCH_PTS_VISCOSITY = -1;
	public static int ISWITCH_PTS_DENSITY = -1;
	public static int ISWITCH_STEADYSTATE = -1;
	public static int ISWITCH_PRESSURE_CALC = -1;
	public static int IFLOW_VARIABLE = -1;
	public static int IPROFILE = -1;
	public static int IPERMEABILITYI = -1;
	public static int IPERMEABILITYJ = -1;
	public static int IPERMEABILITYK = -1;
	public static int IOUTPUTMASSBAL = -1;
	public static int ITENSORROTATIONZAXIS = -1;
	public static int IPOROSITY = -1;
	public static int ITHICKNESS = -1;
	public static int IDXARRAY = -1;
	public static int IDYARRAY = -1;
	public static int IACTNUM = -1;
	public static int ING = -1;
	public static int IVISCOSITY = -1;
	public static int ISUBSIDENCE = -1;
	public static int IDENSITY = -1;
	public static int IREFDENSITY = -1;
	public static int IRHS = -1;
	public static int IBCCODES = -1;
	public static int IDENSITYPSEUDOSOURCEI = -1;
	public static int IDENSITYPSEUDOSOURCEJ = -1;
	public static int IDENSITYPSEUDOSOURCEK = -1;
	public static int ISTORAGECAPACITY = -1;
	public static int IFINITEELEMENTLENGTH = -1;
	/**
	 * Six flow connection flags, one per face direction. A parallel set with the TEMP suffix
	 * follows, so flow and heat connectivity are separate properties with separate handles.
	 */
	public static int ICONNECTXMIN = -1;
	public static int ICONNECTXPLUS = -1;
	public static int ICONNECTYMIN = -1;
	public static int ICONNECTYPLUS = -1;
	public static int ICONNECTZMIN = -1;
	public static int ICONNECTZPLUS = -1;
	public static int IACTNUMFLOW = -1;
	public static int ICONNECTXMINTEMP = -1;
	public static int ICONNECTXPLUSTEMP = -1;
	public static int ICONNECTYMINTEMP = -1;
	public static int ICONNECTYPLUSTEMP = -1;
	public static int ICONNECTZMINTEMP = -1;
	public static int ICONNECTZPLUSTEMP = -1;
	public static int IACTNUMTEMP = -1;
	public static int IROCKDENSITY = -1;
	public static int IROCKHEATCAPACITY = -1;
	public static int IROCKCONDUCTIVITY = -1;
	public static int IWATERCONDUCTIVITY = -1;
	public static int IROCKYOUNGSMODULUS = -1;
	public static int IROCKPOISSONSRATIO = -1;
	public static int IROCKCOMPACTION = -1;
	public static int IROCKTHERMALCOMPACTION = -1;
	public static int IWATERSALINITY = -1;
	public static int IAQUIFERDEPTH = -1;
	public static int IAQUIFERTOPDEPTH = -1;
	public static int IAQUIFERBOTTOMDEPTH = -1;
	public static int IINJECTIONTEMPERATURE = -1;
	public static int ISWITCH_INCLUDEWALL = -1;
	public static int ISWITCH_INCLUDEHEATFLOWVERTICAL = -1;
	public static int ISWITCH_FIXTEMPTOPBOTTOM = -1;
	public static int ISWITCH_NOFLOWBC = -1;
	public static int ISWITCH_FORCE9POINT = -1;
	public static int ISWITCH_WELLTEMPGRADUAL = -1;
	/**
	 * Handles for derived grids, temperature first and then pressure. Each is registered with flag
	 * false and a numeric default.
	 */
	public static int ICALC_T_C = -1;
	public static int ICALC_T_OVERC = -1;
	public static int ICALC_T_RATIORHOCP = -1;
	public static int ICALC_T_CONDUC = -1;
	public static int ICALC_T_CONDUCTANCEI = -1;
	public static int ICALC_T_CONDUCTANCEJ = -1;
	public static int ICALC_T_CONDUCTANCEK = -1;
	public static int ICALC_P_OVERC = -1;
	public static int ICALC_P_CONDUCTANCEI = -1;
	public static int ICALC_P_CONDUCTANCEJ = -1;
	public static int ICALC_P_CONDUCTANCEK = -1;
	public static int ICALC_TOTALPRES = -1;
	public static int ICALC_RANFACTORS = -1;
	public static int ITIMESTEPUNIT = -1;
	public static int ILIFETIMECALC = -1;
	public static int ILIFETIMEPROD = -1;
	public static int ITIMESTEP = -1;
	public static int ITIMESTEP_POSTPROD = -1;
	public static int IFILEFORMAT = -1;
	public static int IFILEFORMATVTK = -1;
	public static int IDEBUG_OUTPUT = -1;
	/**
	 * Per-well handles registered with the vector type, so each holds one entry per well rather
	 * than one per cell.
	 */
	public static int IWELLNAME = -1;
	public static int IWELLX = -1;
	public static int IWELLY = -1;
	public static int IWELLDIAMETER = -1;
	public static int IWELLSKIN = -1;
	public static int IWELLFLOWRATE = -1;
	public static int IWELLTEMP = -1;
	public static int IWELLPRES = -1;
	/**
	 * Fracture handles share type code 7; the matrix and total permeability handles after them are
	 * plain scalars.
	 */
	public static int ISPACING = -1;
	public static int IAPERTURE = -1;
	public static int ISTRIKE = -1;
	public static int EQPERM = -1;
	public static int IMATPERMX = -1;
	public static int IMATPERMY = -1;
	public static int IMATPERMROT = -1;
	public static int ITOTPERMXX = -1;
	public static int ITOTPERMXY = -1;
	public static int ITOTPERMYY = -1;
	public static int ITOTPERM1 = -1;
	public static int ITOTPERM2 = -1;
	public static int ITOTPERMROT = -1;
  /**
   * These four have no initializer, so before instantiateProperties they read Java's default 0
   * rather than the -1 of the other handles.
   */
  public static int IUSEPOLY;
  public static int IPOLYGONXY;
  public static int IUSEPOLYFAULT;
  public static int IPOLYGONFAULTXY;

	/**
	 * Rebuilds the property registry for the geometry type modelgeom and stores every returned
	 * handle in its field. Properties are registered in the order the statements appear, and each
	 * handle is whatever generateProperty returns for that call.
	 */
	public static void instantiateProperties(int modelgeom)
	{
		// The vector type is set to 2 before the registry is cleared, and the geometry type right
		// after, so both are in place before the first generateProperty call.
		PropertyFactory.setITYPEVECTOR(1 + 1);

		PropertyFactory.clearAllProperties();
		PropertyFactory.setITYPEGEOM(modelgeom);
		// igeom is read back from the factory rather than taken from modelgeom, so every per-cell
		// property uses the value the factory actually stores.
		int igeom = PropertyFactory.getITYPEGEOM();

		//create properties
		int iscalar = 0; // scalar
		// Type codes passed to generateProperty: 0 scalar, 5 per-well vector, 7 fracture, 4
		// string, 8 vector of strings. Per-cell properties use igeom instead.
		int ivector = 5; // vector
		int ifrac = 7;
		int istring = 4;
		int ivecstring = 8;

		/*****************************************************************************/
		//static input/settings
		/*****************************************************************************/
		INX = generateProperty("nx", "-", iscalar, 50.0, true);
		// Default extent: x and y each span 0 to 5000 m with 50 cells, and z spans 0 to 500 m with
		// 100 cells.
		IMINX = generateProperty("xmin", "m", iscalar, 0.0, true);
		IMAXX = generateProperty("xmax", "m", iscalar, 5000.0, true);

		INY = generateProperty("ny", "-", iscalar, 50.0, true);
		IMINY = generateProperty("ymin", "m", iscalar, 0.0, true);
		IMAXY = generateProperty("ymax", "m", iscalar, 5000.0, true);

		INZ = generateProperty("nz", "-", iscalar, 100.0, true);
		IMINZ = generateProperty("zmin", "m", iscalar, 0.0, true);
		IMAXZ = generateProperty("zmax", "m", iscalar, 500.0, true);

		// The geometry mask is itself a per-cell property of type igeom with default 0.0.
		IMASKGEOM = generateProperty("grid geometry", "", igeom, 0.0, true);

		// Model pressure and model temperature grids take flag false, while initial temperature
		// takes true. The flag is passed to generateProperty unchanged.
		IMODELPRESSURE = generateProperty("model_pressure", "bar", igeom, 0.0, false);
		IINITIALPRESSURE = generateProperty("initial pressure", "bar", igeom, 0.0, false);

		IMODELTEMPERATURE = generateProperty("model_temperature", "C", igeom, 65.0, false);
		IMODELDIFTEMPERATURE = generateProperty("model_dif_temperature", "C", igeom, 65.0, false);
		IINITIALTEMPERATURE = generateProperty("initial temperature", "C", igeom, 65.0, true);

		// Directional permeabilities are stored per cell, in mDarcy, defaulting to 200 in each of
		// the i, j and k directions.
		IPERMEABILITYI = generateProperty("permeability in idir", "mDarcy", igeom, 200.0, true);
		IPERMEABILITYJ = generateProperty("permeability in jdir", "mDarcy", igeom, 200.0, true);
		IPERMEABILITYK = generateProperty("permeability in kdir", "mDarcy", igeom, 200.0, true);

		IPERMEABILITYFRACTION = generateProperty("Aquitard-Aquifer permeability fraction", "-", iscalar, 0.001, true);
		ITENSORROTATIONZAXIS = generateProperty("permeability tensor rotation around z-axis", "degrees", igeom, 0.0, true);

		IOUTPUTMASSBAL = generateProperty("mass balance of cell", "m3/h", igeom, 0.0, false);

		IPOROSITY = generateProperty("porosity", "-", igeom, 0.12, true);
		ITHICKNESS = generateProperty("(cell) thickness", "m", igeom, 2.0, true);

		IDXARRAY = generateProperty("(cell) dx", "m", igeom, 50.0, true);
		IDYARRAY = generateProperty("(cell) dy", "m", igeom, 50.0, true);

		// actnum and all connection and activity flags default to 1.0 for every cell. Only actnum
		// is registered with flag true.
		IACTNUM = generateProperty("actnum", "-", igeom, 1.0, true);
		ICONNECTXMIN = generateProperty("connectxmin", "-", igeom, 1.0, false);
		ICONNECTXPLUS = generateProperty("connectxplus", "-", igeom, 1.0, false);
		ICONNECTYMIN = generateProperty("connectymin", "-", igeom, 1.0, false);
		ICONNECTYPLUS = generateProperty("connectyplus", "-", igeom, 1.0, false);
		ICONNECTZMIN = generateProperty("connectzmin", "-", igeom, 1.0, false);
		ICONNECTZPLUS = generateProperty("connectzplus", "-", igeom, 1.0, false);

		ICONNECTXMINTEMP = generateProperty("connectxmin_temp", "-", igeom, 1.0, false);
		ICONNECTXPLUSTEMP = generateProperty("connectxplus_temp", "-", igeom, 1.0, false);
		ICONNECTYMINTEMP = generateProperty("connectymin_temp", "-", igeom, 1.0, false);
		ICONNECTYPLUSTEMP = generateProperty("connectyplus_temp", "-", igeom, 1.0, false);
		ICONNECTZMINTEMP = generateProperty("connectzmin_temp", "-", igeom, 1.0, false);
		ICONNECTZPLUSTEMP = generateProperty("connectzplus_temp", "-", igeom, 1.0, false);
		IACTNUMTEMP = generateProperty("actnumtemp", "-", igeom, 1.0, false);
		IACTNUMFLOW = generateProperty("actnumflow", "-", igeom, 1.0, false);

		ING = generateProperty("net to gross", "m", igeom, 1.0, true);

		IVISCOSITY = generateProperty("viscosity", "Pa s", igeom, 1E-3, true);
		ISUBSIDENCE = generateProperty("subsidence", "mm", igeom, 1E-3, false);
		IDENSITY = generateProperty("density", "kg m-3", igeom, 1E3, false);

		// Reference density, right-hand side, boundary codes and the three density pseudosource
		// grids all share default 1E-3 and flag false.
		IREFDENSITY = generateProperty("refdensity", "kg m-3", igeom, 1E-3, false);
		IRHS = generateProperty("righthandside", "bar", igeom, 1E-3, false);
		IBCCODES = generateProperty("bccodes", "bar", igeom, 1E-3, false);

		IDENSITYPSEUDOSOURCEI = generateProperty("densitypseudosource in idir", "bar", igeom, 1E-3, false);
		IDENSITYPSEUDOSOURCEJ = generateProperty("densitypseudosource in jdir", "bar", igeom, 1E-3, false);
		IDENSITYPSEUDOSOURCEK = generateProperty("densitypseudosource in kdir", "bar", igeom, 1E-3, false);

		// Storage capacity is a single scalar in m3 Pa-1, whereas its reciprocal below is a
		// per-cell grid in m-3 bar-1.
		ISTORAGECAPACITY = generateProperty("storage capacity", "m3 Pa-1", iscalar, 1E-9, true);

		// A scalar length scale with default 1E+3, expressed in the unit string as a multiple of
		// dx and dy.
		IFINITEELEMENTLENGTH = generateProperty("finite element length scale", "times dx dy", iscalar, 1E+3, false);

		// thermal
		IROCKDENSITY = generateProperty("rock density", "kg m-3", igeom, 2700.0, true);
		// Thermal properties are per cell. The rock density default of 2700 kg m-3 times the heat
		// capacity default of 1E+3 J kg-1 K-1 gives 2.7E6 J m-3 K-1, which is the default of the
		// reservoir heat capacity grid below.
		IROCKHEATCAPACITY = generateProperty("heat capacity", "J kg-1 K-1", igeom, 1E+3, true);
		IROCKCONDUCTIVITY = generateProperty("rock conductivity", "W K-1 m-1", igeom, 4.0, true);
		IWATERCONDUCTIVITY = generateProperty("water conductivity", "W K-1 m-1", igeom, 0.6, true);
		IWATERSALINITY = generateProperty("water salinity", "ppm", igeom, 70000.0, true);

		//Geomechanical properties
		//Young's modulus in SI-units (N/m2), so without bar-conversion
		IROCKYOUNGSMODULUS = generateProperty("Young's modulus", "Pa", iscalar, 9.E+9, true);
		// The remaining geomechanical inputs are scalars: Poisson's ratio 0.35, compaction per bar
		// and thermal compaction per degree C.
		IROCKPOISSONSRATIO = generateProperty("Poisson's ratio", "-", iscalar, 0.35, true);
		IROCKCOMPACTION = generateProperty("compaction coefficient", "bar-1", iscalar, 1E-5, true);
		IROCKTHERMALCOMPACTION = generateProperty("thermal compaction coefficient", "C-1", iscalar, 2E-5, true);

		// Aquifer depth is registered with the literal type code 2 rather than iscalar or igeom.
		// Top and bottom depths are scalars, 100 m and 150 m, so the default interval is 50 m.
		IAQUIFERDEPTH = generateProperty("aquifer depth", "m", 2, 1500.0, true);
		IAQUIFERTOPDEPTH = generateProperty("aquifer top depth", "m", iscalar, 100.0, true);
		IAQUIFERBOTTOMDEPTH = generateProperty("aquifer bottom depth", "m", iscalar, 150.0, true);

		// Switches are scalars that take 0.0 for off and 1.0 for on; the axisymmetric grid is off
		// by default.
		ISWITCH_AXIMODEL = generateProperty("Axisymmetric grid geometry", "-", iscalar, 0.0, true);
		IINJECTIONTEMPERATURE = generateProperty("injection temperature", "C", iscalar, 35.0, true);

		ISWITCH_INCLUDEWALL = generateProperty("include wall", "-", iscalar, 0.0, true);
		ISWITCH_INCLUDEHEATFLOWVERTICAL = generateProperty("natural heat flow", "-", iscalar, 0.0, true);
		// Off by default, as the doublet calculation's "no heat flow": the 3D tools then hold the
		// sides, so the top and bottom layers, which may be the aquifer itself, are computed.
    ISWITCH_FIXTEMPTOPBOTTOM = generateProperty("fix temperatures top/bottom", "-", iscalar, 0.0, true);
		ISWITCH_NOFLOWBC = generateProperty("no flow boundary", "-", iscalar, 0.0, true);

		ISWITCH_FORCE9POINT = generateProperty("force 9point scheme", "-", iscalar, 0.0, true);
		// Of the switches in this group, only the gradual temperature change for injecting wells
		// defaults to on.
		ISWITCH_WELLTEMPGRADUAL = generateProperty("gradual temperature change injecting wells", "-", iscalar, 1.0, true);

		/*****************************************************************************/
		//calc props
		/*****************************************************************************/
		//temperature
		ICALC_T_C = generateProperty("reservoir heat capacity", "J m-3 K-1", igeom, 2.7E6, false);
		// Derived temperature grids: the reciprocal heat capacity and the water-to-reservoir ratio
		// start at 1E-6, and the bulk conductivity and the i, j, k conductances at 1E6.
		ICALC_T_OVERC = generateProperty("reciprocal heat capacity of cell volumes", "J-1 K", igeom, 1E-6, false);
		ICALC_T_RATIORHOCP = generateProperty("ratio water CP and reservoir CP", "-", igeom, 1E-6, false);
		ICALC_T_CONDUC = generateProperty("bulk_conductivity", "W K-1 m-1", igeom, 1E6, false);
		ICALC_T_CONDUCTANCEI = generateProperty("conductance in idir", "W K-1", igeom, 1E6, false);
		ICALC_T_CONDUCTANCEJ = generateProperty("conductance in jdir", "W K-1", igeom, 1E6, false);
		ICALC_T_CONDUCTANCEK = generateProperty("conductance in kdir", "W K-1", igeom, 1E6, false);

		//pressure
		ICALC_P_OVERC = generateProperty("reciprocal storage capacity of cell volumes", "m-3 bar-1", igeom, 1E9, false);
		// Pressure conductances default to 1E6 m3/s bar-1 per direction. The reciprocal storage
		// grid's 1E9 is numerically 1 over the 1E-9 storage capacity default.
		ICALC_P_CONDUCTANCEI = generateProperty("conductance in idir", "m3/s bar-1", igeom, 1E6, false);
		ICALC_P_CONDUCTANCEJ = generateProperty("conductance in jdir", "m3/s bar-1", igeom, 1E6, false);
		ICALC_P_CONDUCTANCEK = generateProperty("conductance in kdir", "m3/s bar-1", igeom, 1E6, false);
		// Permeability multiplication numbers and total pressure are per-cell grids with defaults
		// 1.0 and 0.0.
		ICALC_RANFACTORS = generateProperty("multiplication numbers for permeability", "-", igeom, 1.0, false);
		ICALC_TOTALPRES = generateProperty("total pressure", "bar", igeom, 0.0, false);

		//subsidence
		ISWITCH_PTS_SUBSIDENCE = generateProperty("calculate subsidence", "-", iscalar, 0.0, true);
		// Temperature-dependent viscosity and density default to on; subsidence and the pressure
		// constraint default to off. Steady state defaults to 1.0 but is the only switch here
		// registered with flag false.
		ISWITCH_PTS_VISCOSITY = generateProperty("temperature dependent viscosity", "-", iscalar, 1.0, true);
		ISWITCH_PTS_DENSITY = generateProperty("temperature dependent density", "-", iscalar, 1.0, true);
		ISWITCH_STEADYSTATE = generateProperty("steady state calculation", "-", iscalar, 1.0, false);
		ISWITCH_PRESSURE_CALC = generateProperty("pressure constraint", "-", iscalar, 0.0, true);

		//variable flow
		IFLOW_VARIABLE = generateProperty("use variable flow", "-", iscalar, 0.0, true);
		// The flow profile is a string property that defaults to "none", and IFLOW_VARIABLE at 0.0
		// keeps variable flow off by default.
		IPROFILE = generateProperty("flow profile file", "-", istring, "none", true);

		/*****************************************************************************/
		// settings
		/*****************************************************************************/
		ITIMESTEPUNIT = generateProperty("timestep unit", "-", iscalar, 0.0, true);
		// Time settings are counted in steps. Analysis and production both end at step 15, output
		// comes every step, and every 250 steps after production. The timestep unit and file
		// format codes default to 0.0.
		ILIFETIMECALC = generateProperty("time end analysis", "step", iscalar, 15.0, true);
		ILIFETIMEPROD = generateProperty("time end production", "step", iscalar, 15.0, true);
		ITIMESTEP = generateProperty("output interval", "step", iscalar, 1.0, true);
		ITIMESTEP_POSTPROD = generateProperty("output/calculation interval after production", "step", iscalar, 250.0, true);
		IFILEFORMAT = generateProperty("output fileformat", "-", iscalar, 0.0, true);
		IFILEFORMATVTK = generateProperty("output VTK (ParaView) fileformat", "-", iscalar, 0.0, true);
		IDEBUG_OUTPUT = generateProperty("write debug output grids", "-", iscalar, 0.0, true);

		/*****************************************************************************/
		// well properties (not extensive)
		/*****************************************************************************/
		IWELLNAME = generateProperty("well name", "", ivecstring, "well", true);
		// Well defaults: position 0, 0 m, 7 inch diameter, zero skin, 160 m3/h flow rate, 80 C
		// injection temperature and 30 bar excess pressure. The well name is a string vector
		// defaulting to "well".
		IWELLX = generateProperty("x", "m", ivector, 0.0, true);
		IWELLY = generateProperty("y", "m", ivector, 0.0, true);
		IWELLDIAMETER = generateProperty("well diameter", "inch", ivector, 7.0, true);
		IWELLSKIN = generateProperty("well skin", "-", ivector, 0.0, true);
		IWELLFLOWRATE = generateProperty("well flow rate", "m3/h", ivector, 160., true);
		IWELLTEMP = generateProperty("well (inj) temperature", "C", ivector, 80., true);
		IWELLPRES = generateProperty("well excess pressure", "bar", ivector, 30., true);

		/*****************************************************************************/
		//fracture properties
		/*****************************************************************************/
		ISPACING = generateProperty("fracture spacing", "m", ifrac, 1.0, true);
		// Fracture spacing defaults to 1 m, aperture to 1E-4 m and strike to 90 degrees.
		IAPERTURE = generateProperty("fracture aperture", "m", ifrac, 1E-4, true);
		ISTRIKE = generateProperty("fracture strike", "degrees", ifrac, 90.0, true);
		// This default equals the default aperture squared over twelve: (1E-4)^2 / 12 = 1E-8 / 12
		// ≈ 8.33E-10 m2.
		EQPERM = generateProperty("fracture perm", "m2", ifrac, 8.333333e-10, true);

		/*****************************************************************************/
		//matrix properties
		/*****************************************************************************/
		IMATPERMX = generateProperty("perm in xdir", "m2", iscalar, 1.0E-15, false);
		// Matrix permeability defaults to 1.0E-15 m2 in both x and y, with zero rotation; all
		// three are scalars with flag false.
		IMATPERMY = generateProperty("perm in ydir", "m2", iscalar, 1.0E-15, false);
		IMATPERMROT = generateProperty("rotation of yaxis", "degrees", iscalar, 0.0, false);

		/*****************************************************************************/
		//total reservoir properties
		/*****************************************************************************/
		ITOTPERMXX = generateProperty("perm_xx", "m2", iscalar, 0.0, false);
		// Total permeability tensor components xx, xy and yy, principal values k1 and k2, and the
		// rotation of k2 all start at 0.0 with flag false.
		ITOTPERMXY = generateProperty("perm_xy", "m2", iscalar, 0.0, false);
		ITOTPERMYY = generateProperty("perm_yy", "m2", iscalar, 0.0, false);
		ITOTPERM1 = generateProperty("perm_k1", "m2", iscalar, 0.0, false);
		ITOTPERM2 = generateProperty("perm_k2", "m2", iscalar, 0.0, false);
		ITOTPERMROT = generateProperty("rotation of k2", "degrees", iscalar, 0.0, false);

    /*****************************************************************************/
		// polygon props
		/*****************************************************************************/

    IUSEPOLY = generateProperty("use licence polygon", "-", iscalar, 0.0, true);
    // The polygon switches are scalars that default to off, and their file names are string
    // properties that default to "none".
    IPOLYGONXY = generateProperty("polygon file", "-", istring, "none", true);
    
    IUSEPOLYFAULT = generateProperty("use fault polygons", "-", iscalar, 0.0, true);
    IPOLYGONFAULTXY = generateProperty("fault polygons file", "-", istring, "none", true);
	}
}
