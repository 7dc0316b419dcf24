/*
 * Builds the full set of parameters and grids for an aquifer flow and heat model. Each one has a
 * label, a unit string and a default value, and each is held both in a public field and in one
 * ordered list. The constructor fills the fields once through initializeProperties, which appends
 * each object to the list right after creating it. updateGeometry then walks that list in creation
 * order and passes the same grid to each entry. A property read through a field is therefore the
 * same object that gets geometry updates, as long as the field is not reassigned later.
 */
package properties;

import java.util.ArrayList;
import java.util.List;

import tno.geoenergy.properties.BaseModelGrid;
import tno.geoenergy.properties.Grid2DProperty;
import tno.geoenergy.properties.Grid3DProperty;
import tno.geoenergy.properties.Property;
import tno.geoenergy.properties.StringProperty;
import tno.geoenergy.properties.WellProperty;
import tno.geoenergy.properties.WellStringProperty;

/**
 * Holds no logic beyond construction and geometry forwarding. Other code reads and writes the
 * parameters directly through the public, non-final fields, which are null until
 * initializeProperties assigns them.
 */
public class DynamicAquiferProperties {
	// discretization
    public Property nxProp;
    public Property minxProp;
    public Property maxxProp;
    public Property nyProp;
    public Property minyProp;
    public Property maxyProp;
    public Property nzProp;
    public Property minzProp;
    public Property maxzProp;
    /**
     * Temperature and pressure come as model/initial pairs of 3D grid properties. Of the four,
     * only initial temperature passes true as the trailing constructor flag.
     */
    public Property modelTempProp;
    public Property initTempProp;
    public Property modelPresProp;
    public Property initPresProp;
    public Property geometryMaskProp; 
    public Property dxArrayProp;
    public Property dyArrayProp;	
    /**
     * Flow-side activity grid plus one connection grid for each minus and plus face in x, y and z.
     * All of them default to 1.0.
     */
    public Property actnumflowProp;
    public Property connectxminProp;
    public Property connectyminProp;
    public Property connectzminProp;
    public Property connectxplusProp;
    public Property connectyplusProp;
    public Property connectzplusProp;
    /**
     * Same layout as the flow connection grids, but kept as separate objects for the temperature
     * side so the two sets can hold different values.
     */
    public Property actnumTempProp;
    public Property connectxmin_tempProp;
    public Property connectymin_tempProp;
    public Property connectzmin_tempProp;
    public Property connectxplus_tempProp;
    public Property connectyplus_tempProp;
    public Property connectzplus_tempProp;
    
    
    // reservoir properties		
    public Property thicknessProp;
    /**
     * Reservoir grids with per-cell values. Until something writes into them, each holds the
     * single default given in initializeProperties.
     */
    public Property porosityProp; 
    public Property ntgProp;	
    public Property chProp;
    public Property permXProp;
    public Property permYProp;
    public Property permzProp;  
    public Property permFractionProp;   
    public Property anglePermZProp;
    public Property viscoInjectionProp;
    public Property waterDensityProp;
    public Property depthProp;
    public Property salinityProp;
    public Property actnumProp;
    public Property waterConductivityProp;
    public Property rockConductivityProp;
    public Property rockHeatCapacityProp;
    public Property rockDensityProp;
    /**
     * Switch-style options held as scalar doubles with defaults of 0.0 or 1.0.
     */
    public Property viscosityModeProp;
    public Property pressureModeProp;
    public Property includeWallProp;
    public Property includeHeatflowverticalProp;
    public Property fixTempTopBottomProp;
    public Property includeGravityProp;
    public Property noFlowBCProp;
    public Property wellTempGradualProp;

	/**
	 * The well name is a WellStringProperty, the string-valued counterpart of the numeric
	 * WellProperty fields further down.
	 */
	public Property wellNameProp;
    public Property bulkHeatCapacityProp;
    /**
     * Not every field name ends in Prop. recipHeatCapacity and recipStorageCapacity are 3D grids
     * like their neighbours.
     */
    public Property recipHeatCapacity;
    public Property ratioWaterResCpProp;
    public Property bulkCondProp;
    /**
     * There are two sets of directional conductances, tempCond for heat and presCond for pressure.
     * Each pair uses the same label per direction but a different unit.
     */
    public Property tempCondIDirProp;
    public Property tempCondJDirProp;
    public Property tempCondKDirProp;
    public Property modelDiffTempProp;
    public Property totalPresProp;
    public Property steadyStateCalcProp;
    public Property permMultiplierProp;
    public Property refDensityProp;
    public Property rightHandSideProp;
    public Property densPseudoIProp;
    public Property densPseudoJProp;
    public Property densPseudoKProp;
    public Property recipStorageCapacity;
    public Property presCondIDirProp;
    public Property presCondJDirProp;
    public Property presCondKDirProp;
    public Property massBalanceProp;
    public Property tensorRotationProp;
    public Property timeStepUnitProp;
    public Property axiModelModeProp;
    public Property aquiferTopDepthProp;
    public Property aquiferBottomDepthProp;
    public Property rockYoungProp;
    public Property rockPoissonProp;
    public Property rockCompactionProp;
    public Property rockThermalCompactionProp;
    public Property timeEndProp;
    public Property timeProductionEndProp;
    public Property timeStepProp;
    public Property timeStepPostProdProp;
    public Property includeSubsidenceProp;
    public Property force9pointProp;
    public Property outputFileModeProp;
    public Property vtkModeProp;
    public Property debugModeProp;
	/**
	 * Numeric per-well values built as WellProperty. wellNameProp above holds the matching names.
	 */
	public Property wellXProp;
    public Property wellYProp;
    public Property wellDiameterProp;
    public Property wellSkinProp;
    public Property wellTempProp;
    public Property wellPressureProp;
    public Property wellFlowRateProp;
    /**
     * Variable-flow switch, followed by its profile file name. The file name is a StringProperty
     * whose default is the text none.
     */
    public Property flowVariableProp;
    public Property profileProp;
    public Property usePolyProp;
    public Property polygonXYProp;
    public Property usePolyFaultProp;
    public Property polygonFaultXYProp;
    /**
     * Subsidence grid and a second permeability-multiplier grid, both derived values created with
     * a false trailing flag.
     */
    public Property subsidenceProp;
    public Property calcRanFactorsProp;

    /**
     * Registry of each property created in initializeProperties, kept in creation order. The list
     * reference is final, but each add grows its contents, and updateGeometry reaches a property
     * only through this list.
     */
    private final List<Property> allProps = new ArrayList<Property>();
	
	/**
	 * Properties are usable as soon as construction returns, because initialization runs here
	 * rather than on first use.
	 */
	public DynamicAquiferProperties() {
		initializeProperties();
	}
	
	/**
	 * Creates each property and appends it to allProps on the next line, so a field and its list
	 * entry are the same object. Each call passes a label, a unit string, null, a default and a
	 * trailing boolean. The method is public: a second call assigns new objects to every field and
	 * appends them after the first set, so the list then holds both sets and updateGeometry
	 * reaches both.
	 */
	public void initializeProperties() {
        // Default x extent is 50 cells from 0.0 to 5000.0, and y is the same. z uses 100 cells
        // from 0.0 to 500.0.
        nxProp = new Property("nx", "m", null, 50.0, true);
		allProps.add(nxProp);
        minxProp = new Property("xmin", "m", null, 0.0, true);
		allProps.add(minxProp);
        maxxProp = new Property("xmax", "m", null, 5000.0, true);
		allProps.add(maxxProp);
        nyProp = new Property("ny", "m", null, 50.0, true);
		allProps.add(nyProp);
        minyProp = new Property("ymin", "m", null, 0.0, true);
		allProps.add(minyProp);
        maxyProp = new Property("ymax", "m", null, 5000.0, true);
		allProps.add(maxyProp);
        nzProp = new Property("nz", "m", null, 100.0, true);
		allProps.add(nzProp);
        minzProp = new Property("zmin", "m", null, 0.0, true);
        allProps.add(minzProp);
        maxzProp = new Property("zmax", "m", null, 500.0, true);
        allProps.add(maxzProp);
        // From here most entries are Grid3DProperty rather than scalars. The geometry mask starts
        // at 0.0.
        geometryMaskProp = new Grid3DProperty("grid geometry", "", null, 0.0, true);
        allProps.add(geometryMaskProp);
        modelTempProp = new Grid3DProperty("model_temperature", "C", null, 65.0, false);
        allProps.add(modelTempProp);
        initTempProp = new Grid3DProperty("initial temperature", "C", null, 65.0, true);
        allProps.add(initTempProp);
        modelPresProp = new Grid3DProperty("model_pressure", "bar", null, 0.0, false);
        allProps.add(modelPresProp);
        initPresProp = new Grid3DProperty("initial pressure", "bar", null, 0.0, false);
        allProps.add(initPresProp);
        dxArrayProp = new Grid3DProperty("(cell) dx", "m", null, 50.0, true);
        allProps.add(dxArrayProp);
        dyArrayProp = new Grid3DProperty("(cell) dy", "m", null, 50.0, true);
        allProps.add(dyArrayProp);
        // The activity and connection grids pass false as the trailing flag, unlike actnumProp
        // further down, which passes true.
        actnumflowProp = new Grid3DProperty("actnumflow", "-", null, 1.0, false);
        allProps.add(actnumflowProp);
        connectxminProp = new Grid3DProperty("connectxmin", "-", null, 1.0, false);
        allProps.add(connectxminProp);
        connectyminProp	 = new Grid3DProperty("connectymin", "-", null, 1.0, false);
        allProps.add(connectyminProp);
        connectzminProp	 = new Grid3DProperty("connectzmin", "-", null, 1.0, false);
        allProps.add(connectzminProp);
        connectxplusProp = new Grid3DProperty("connectxplus", "-", null, 1.0, false);
        allProps.add(connectxplusProp);
        connectyplusProp = new Grid3DProperty("connectyplus", "-", null, 1.0, false);
        allProps.add(connectyplusProp);
        connectzplusProp = new Grid3DProperty("connectzplus", "-", null, 1.0, false);
        allProps.add(connectzplusProp);
        actnumTempProp = new Grid3DProperty("actnumtemp", "-", null, 1.0, false);
        allProps.add(actnumTempProp);
        connectxmin_tempProp = new Grid3DProperty("connectxmin_temp", "-", null, 1.0, false);
        allProps.add(connectxmin_tempProp);
        connectymin_tempProp = new Grid3DProperty("connectymin_temp", "-", null, 1.0, false);
        allProps.add(connectymin_tempProp);
        connectzmin_tempProp = new Grid3DProperty("connectzmin_temp", "-", null, 1.0, false);
        allProps.add(connectzmin_tempProp);
        connectxplus_tempProp = new Grid3DProperty("connectxplus_temp", "-", null, 1.0, false);
        allProps.add(connectxplus_tempProp);
        connectyplus_tempProp = new Grid3DProperty("connectyplus_temp", "-", null, 1.0, false);
        allProps.add(connectyplus_tempProp);
        connectzplus_tempProp = new Grid3DProperty("connectzplus_temp", "-", null, 1.0, false);
        allProps.add(connectzplus_tempProp);
        // Default cell thickness is 2.0 m and porosity is 0.12. Permeability starts at 200.0
        // mDarcy in each of the three directions.
        thicknessProp = new Grid3DProperty("(cell) thickness", "m", null, 2.0, true);
        allProps.add(thicknessProp);
        porosityProp = new Grid3DProperty("porosity", "-", null, 0.12, true);
        allProps.add(porosityProp);
        ntgProp = new Grid3DProperty("net to gross", "-", null, 1.0, true);
        allProps.add(ntgProp);
        chProp = new Grid3DProperty("storage capacity", "m3 Pa-1", null, 1e-9, true);
        allProps.add(chProp);
        permXProp = new Grid3DProperty("permeability in idir", "mDarcy", null, 200.0, true);
        allProps.add(permXProp);
        permYProp = new Grid3DProperty("permeability in jdir", "mDarcy", null, 200.0, true);
        allProps.add(permYProp);
        permzProp = new Grid3DProperty("permeability in kdir", "mDarcy", null, 200.0, true);
        allProps.add(permzProp);
        permFractionProp = new Grid3DProperty("Aquitard-Aquifer permeability fraction", "-", null, 0.001, true);
        allProps.add(permFractionProp);
        // anglePermZProp and tensorRotationProp share the label "permeability tensor rotation
        // around z-axis" but default to 1.0 and 0.0. Tell them apart by field, not by label.
        anglePermZProp = new Grid3DProperty("permeability tensor rotation around z-axis", "degrees", null, 1.0, true);
        allProps.add(anglePermZProp);
        viscoInjectionProp = new Grid3DProperty("viscosity", "Pa s", null, 0.001, true);
        allProps.add(viscoInjectionProp);
        waterDensityProp = new Grid3DProperty("density", "kg m-3", null, 1000.0, false);
        allProps.add(waterDensityProp);
        // Aquifer depth is the only Grid2DProperty. Its constructor takes an extra double after
        // the default, and -999999.25 is passed there as written.
        depthProp = new Grid2DProperty("aquifer depth", "m", null, 1500.0, -999999.25, true);
        allProps.add(depthProp);
        salinityProp = new Grid3DProperty("water salinity", "ppm", null, 70000.0, true);
        allProps.add(salinityProp);
        actnumProp = new Grid3DProperty("actnum", "-", null, 1.0, true);
        allProps.add(actnumProp);
        waterConductivityProp = new Grid3DProperty("water conductivity", "W K-1 m-1", null, 0.6, true);
        allProps.add(waterConductivityProp);
        rockConductivityProp = new Grid3DProperty("rock conductivity", "W K-1 m-1", null, 0.4, true);
        allProps.add(rockConductivityProp);
        rockHeatCapacityProp = new Grid3DProperty("heat capacity", "J kg-1 K-1", null, 1000.0, true);
        allProps.add(rockHeatCapacityProp);
        rockDensityProp = new Grid3DProperty("rock density", "kg m-3", null, 2700.0, true);
        allProps.add(rockDensityProp);
        // The switches below have 1.0 or 0.0 defaults. Temperature dependent viscosity, fix
        // temperatures top/bottom, the setting labelled temperature dependent density and gradual
        // well temperature start at 1.0. Pressure constraint, wall, natural heat flow and no flow
        // boundary start at 0.0.
        viscosityModeProp = new Property("temperature dependent viscosity", "-", null, 1.0, true);
        allProps.add(viscosityModeProp);
        pressureModeProp = new Property("pressure constraint", "-", null, 0.0, true);
        allProps.add(pressureModeProp);
        includeWallProp = new Property("include wall", "-", null, 0.0, true);
        allProps.add(includeWallProp);
        includeHeatflowverticalProp = new Property("natural heat flow", "-", null, 0.0, true);
        allProps.add(includeHeatflowverticalProp);
        fixTempTopBottomProp = new Property("fix temperatures top/bottom", "-", null, 1.0, true);
        allProps.add(fixTempTopBottomProp);
        includeGravityProp = new Property("temperature dependent density", "-", null, 1.0, true);
        allProps.add(includeGravityProp);
        noFlowBCProp = new Property("no flow boundary", "-", null, 0.0, true);
        allProps.add(noFlowBCProp);
        wellTempGradualProp = new Property("gradual temperature change injecting wells", "-", null, 1.0, true);
		allProps.add(wellTempGradualProp);    	
        
		wellNameProp = new WellStringProperty("well name", "", null, "well", true);
		allProps.add(wellNameProp);
        // From bulk heat capacity on, most grids pass false as the trailing flag. Several start at
        // small values such as 1.0e-6 or 0.001.
        bulkHeatCapacityProp = new Grid3DProperty("reservoir heat capacity", "J m-3 K-1", null, 2.7e6, false);
        allProps.add(bulkHeatCapacityProp);
        recipHeatCapacity = new Grid3DProperty("reciprocal heat capacity of cell volumes", "J-1 K", null, 1e-6, false);
        allProps.add(recipHeatCapacity);
        ratioWaterResCpProp = new Grid3DProperty("ratio water CP and reservoir CP", "-", null, 1.0e-6, false);
        allProps.add(ratioWaterResCpProp);
        bulkCondProp = new Grid3DProperty("bulk_conductivity", "W K-1 m-1", null, 1.0e-6, false);
        allProps.add(bulkCondProp);
        // Heat conductances in i, j and k, in W K-1. The labels "conductance in idir/jdir/kdir"
        // appear again for the pressure conductances below, which use m3/s bar-1.
        tempCondIDirProp = new Grid3DProperty("conductance in idir", "W K-1", null, 1.0e-6, false);
        allProps.add(tempCondIDirProp);
        tempCondJDirProp = new Grid3DProperty("conductance in jdir", "W K-1", null, 1.0e-6, false);
        allProps.add(tempCondJDirProp);
        tempCondKDirProp = new Grid3DProperty("conductance in kdir", "W K-1", null, 1.0e-6, false);
        allProps.add(tempCondKDirProp);
        modelDiffTempProp = new Grid3DProperty("model_dif_temperature", "C", null, 65.0, false);
        allProps.add(modelDiffTempProp);
        totalPresProp = new Grid3DProperty("total pressure", "bar", null, 0.0, false);
        allProps.add(totalPresProp);
        // steadyStateCalcProp is a scalar, not a grid. It defaults to 1.0 with a false trailing
        // flag.
        steadyStateCalcProp = new Property("steady state calculation", "-", null, 1.0, false);
        allProps.add(steadyStateCalcProp);
        // permMultiplierProp and calcRanFactorsProp, created near the end, share the label
        // "multiplication numbers for permeability" and the default 1.0. Only the field tells them
        // apart.
        permMultiplierProp = new Grid3DProperty("multiplication numbers for permeability", "-", null, 1.0, false);
        allProps.add(permMultiplierProp);
        refDensityProp = new Grid3DProperty("refdensity", "kg m-3", null, 0.001, false);
        allProps.add(refDensityProp);
        rightHandSideProp = new Grid3DProperty("righthandside", "bar", null, 0.001, false);
        allProps.add(rightHandSideProp);
        densPseudoIProp = new Grid3DProperty("densitypseudosource in idir", "bar", null, 0.001, false);
        allProps.add(densPseudoIProp);
        densPseudoJProp = new Grid3DProperty("densitypseudosource in jdir", "bar", null, 0.001, false);
        allProps.add(densPseudoJProp);
        densPseudoKProp = new Grid3DProperty("densitypseudosource in kdir", "bar", null, 0.001, false);
        allProps.add(densPseudoKProp);
        // Pressure-side reciprocal storage defaults to 1.0e9, and its three conductances default
        // to 1.0e6.
        recipStorageCapacity = new Grid3DProperty("reciprocal storage capacity of cell volumes", "m3/s bar-1", null, 1.0e9, false);
        allProps.add(recipStorageCapacity);
        presCondIDirProp = new Grid3DProperty("conductance in idir", "m3/s bar-1", null, 1.0e6, false);
        allProps.add(presCondIDirProp);
        presCondJDirProp = new Grid3DProperty("conductance in jdir", "m3/s bar-1", null, 1.0e6, false);
        allProps.add(presCondJDirProp);
        presCondKDirProp = new Grid3DProperty("conductance in kdir", "m3/s bar-1", null, 1.0e6, false);
        allProps.add(presCondKDirProp);
        massBalanceProp = new Grid3DProperty("mass balance of cell", "m3/h", null, 0.0, false);
        allProps.add(massBalanceProp);
        tensorRotationProp = new Grid3DProperty("permeability tensor rotation around z-axis", "degrees", null, 0.0, true);
        allProps.add(tensorRotationProp);
        // Timestep unit and axisymmetric mode are scalar switches starting at 0.0.
        timeStepUnitProp = new Property("timestep unit", "-", null, 0.0, true);
        allProps.add(timeStepUnitProp);
        axiModelModeProp = new Property("Axisymmetric grid geometry", "-", null, 0.0, true);
        allProps.add(axiModelModeProp);
        // Aquifer top at 100.0 m and bottom at 150.0 m give a 50 m interval by default.
        aquiferTopDepthProp = new Property("aquifer top depth", "m", null, 100.0, true);
        allProps.add(aquiferTopDepthProp);
        aquiferBottomDepthProp = new Property("aquifer bottom depth", "m", null, 150.0, true);
        allProps.add(aquiferBottomDepthProp);
        // Mechanical constants: Young's modulus 9e9 Pa, Poisson's ratio 0.35, compaction 1e-5 per
        // bar and thermal compaction 2e-5 per C.
        rockYoungProp = new Property("Young's modulus", "Pa", null, 9e9, true);
        allProps.add(rockYoungProp);
        rockPoissonProp = new Property("Poisson's ratio", "-", null, 0.35, true);
        allProps.add(rockPoissonProp);
        rockCompactionProp = new Property("compaction coefficient", "bar-1", null, 1e-5, true);
        allProps.add(rockCompactionProp);
        rockThermalCompactionProp = new Property("thermal compaction coefficient", "C-1", null, 2e-5, true);
        allProps.add(rockThermalCompactionProp);
        // Times use the unit label step. The end of analysis and the end of production both
        // default to 15.0, with an output interval of 1.0 and 250.0 after production.
        timeEndProp = new Property("time end analysis", "step", null, 15.0, true);
        allProps.add(timeEndProp);
        timeProductionEndProp = new Property("time end production", "step", null, 15.0, true);
        allProps.add(timeProductionEndProp);
        timeStepProp = new Property("output interval", "step", null, 1.0, true);
        allProps.add(timeStepProp);
        timeStepPostProdProp = new Property("output/calculation interval after production", "step", null, 250.0, true);
        allProps.add(timeStepPostProdProp);
        // The subsidence switch, 9-point scheme, output format, VTK output and debug grids all
        // start at 0.0.
        includeSubsidenceProp = new Property("calculate subsidence", "-", null, 0.0, true);
        allProps.add(includeSubsidenceProp);
        force9pointProp = new Property("force 9point scheme", "-", null, 0.0, true);
        allProps.add(force9pointProp);
        outputFileModeProp = new Property("output fileformat", "-", null, 0.0, true);
        allProps.add(outputFileModeProp);
        vtkModeProp = new Property("output VTK (ParaView) fileformat", "-", null, 0.0, true);
        allProps.add(vtkModeProp);
        debugModeProp = new Property("write debug output grids", "-", null, 0.0, true);
        allProps.add(debugModeProp);
		// The default well location (0.0, 0.0) matches the default xmin and ymin. The other
		// defaults are diameter 7.0 inch, injection temperature 80.0 C against an initial 65.0 C,
		// excess pressure 30.0 bar and flow 160.0 m3/h.
		wellXProp = new WellProperty("x", "m", null, 0.0, true);
        allProps.add(wellXProp);
        wellYProp = new WellProperty("y", "m", null, 0.0, true);
        allProps.add(wellYProp);
        wellDiameterProp = new WellProperty("well diameter", "inch", null, 7.0, true);
        allProps.add(wellDiameterProp);
        wellSkinProp = new WellProperty("well skin", "-", null, 0.0, true);
        allProps.add(wellSkinProp);
        wellTempProp = new WellProperty("well (inj) temperature", "C", null, 80.0, true);
        allProps.add(wellTempProp);
        wellPressureProp = new WellProperty("well excess pressure", "bar", null, 30.0, true);
        allProps.add(wellPressureProp);
        wellFlowRateProp = new WellProperty("well flow rate", "m3/h", null, 160.0, true);
        allProps.add(wellFlowRateProp);
        flowVariableProp = new Property("use variable flow", "-", null, 0.0, true);
        allProps.add(flowVariableProp);
        profileProp = new StringProperty("flow profile file", "-", null, "none", true);
        allProps.add(profileProp);
        // Each polygon switch starts at 0.0 and is paired with a file-name StringProperty whose
        // default is the text none.
        usePolyProp = new Property("use licence polygon", "-", null, 0.0, true);
        allProps.add(usePolyProp);
        polygonXYProp = new StringProperty("polygon file", "-", null, "none" , true);
        allProps.add(polygonXYProp);
        usePolyFaultProp = new Property("use fault polygons", "-", null, 0.0, true);
        allProps.add(usePolyFaultProp);
        polygonFaultXYProp = new StringProperty("fault polygons file", "-", null, "none" , true);
        allProps.add(polygonFaultXYProp);
        // Subsidence grid in mm with default 1000.0 and a false trailing flag.
        subsidenceProp = new Grid3DProperty("subsidence", "mm", null, 1000.0, false);
        allProps.add(subsidenceProp);
        calcRanFactorsProp = new Grid3DProperty("multiplication numbers for permeability", "-", null, 1.0, false);
        allProps.add(calcRanFactorsProp);
	}

	/**
	 * Passes one grid to each registered property in list order. Properties are reached only
	 * through allProps, so a public field set to a new object after construction is not updated
	 * here.
	 */
	public void updateGeometry(BaseModelGrid grid) {
        for (Property p : this.allProps) {
            // Each call dispatches on the runtime type of the entry. The list mixes Property,
            // Grid2DProperty, Grid3DProperty, WellProperty, StringProperty and WellStringProperty
            // objects.
            p.updateGeometry(grid);
        }
    }
}
