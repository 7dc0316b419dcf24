/*
 * Holds the settings of one model layer and writes them into the EclipseGrid kept on jaldavoData.
 * The first constructor copies average values from an existing EclipseGrid and adds default
 * properties over its full k range. The second constructor builds the layer from a row of text
 * fields, where each field is either a number, used as a constant, or a grid file name resolved
 * under model3DDir. fillEclipseGridProps then writes the layer's properties into a k range. Fault
 * cells and the license operation number are written over those values. The averaging methods
 * depend on firstKLayer and lastKLayer; only the second constructor sets these, and the first
 * leaves both at 0.
 */
package tno.geoenergy.data.jaldavo;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.List;

import tno.geoenergy.data.SmartGrid;
import tno.geoenergy.data.eclipsegrid.EclipseGrid;
import tno.geoenergy.data.grid.Grid;
import tno.geoenergy.properties.Grid2DProperty;

public class ModelLayer implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Being transient, jaldavoData is not serialized and is null after deserialization.
	 */
	public transient JaldavoData jaldavoData;
	
	public String name;
	/**
	 * firstKLayer and lastKLayer form an inclusive k range.
	 */
	public int layerId, nz, firstKLayer, lastKLayer;
	public double  salinity, rockHeatCapacity, rockDensity;
	
	public Grid2DProperty topDepthProp, baseDepthProp, thicknessProp;
	public Grid2DProperty poroProp, ntgProp, actnumProp, tempInitProp, tempGradientProp;
	public Grid2DProperty permXProp, permYProp, permZProp;
	public Grid2DProperty rockThermalCProp, waterThermalCProp;
	
	public ModelLayer(String name, EclipseGrid eclipseGrid, JaldavoData jaldavoData) {
		this.name = name;
		this.jaldavoData = jaldavoData;
		this.nz = eclipseGrid.nz;
		salinity = eclipseGrid.getPropertyVoxet("SALINITY").getAverageValue();
		rockHeatCapacity = eclipseGrid.getPropertyVoxet("HEATCR").getAverageValue();
		rockDensity = eclipseGrid.getPropertyVoxet("ROCKDENSITY").getAverageValue();
		
		//Adding defaults
		eclipseGrid.addPropConstant("PVTNUM", 1f);
		eclipseGrid.addPropConstant("SATNUM", 1f);
		eclipseGrid.addPropConstant("PRESSURE", 0f);
		eclipseGrid.copyValuesFromOtherProp("TEMP", "TEMPI", 0, eclipseGrid.nz - 1);
		eclipseGrid.addPropConstant("SWAT", 1f);
		eclipseGrid.addPropConstant("SGAS", 0f);
	}
	
	public ModelLayer(List<String> modelLayerParamsList, Grid2DProperty topDepthProp, int layerId, int firstKLayer, JaldavoData jaldavoData) throws Exception {
		this.topDepthProp = topDepthProp;
		this.layerId = layerId;
		this.firstKLayer = firstKLayer;
		this.jaldavoData = jaldavoData;
		
		// Fields 0 (name) and 1 (nz) must be non-empty. The list needs at least 17 entries, since
		// indexes 0 to 16 are read.
		if(modelLayerParamsList.get(0).equals("") || modelLayerParamsList.get(1).equals("")) {
			throw new NullPointerException("For layer "+layerId+" '"+modelLayerParamsList.get(0)+"' empty input found");
		}

		name = modelLayerParamsList.get(0); //Name
		nz = Integer.parseInt(modelLayerParamsList.get(1)); //nz
		// For firstKLayer 10 and nz 5, lastKLayer is 10 + 5 - 1 = 14.
		lastKLayer = firstKLayer + nz-1;
		// Field 3 is the thickness unless field 2 is "base". In that case field 3 holds the base
		// depth, and the call with factors 1 and -1 against the top depth turns it into base minus
		// top, for example 2100 - 2000 = 100.
		thicknessProp = grid2dPropertyFromString(modelLayerParamsList.get(3)); //Thickness
		if(modelLayerParamsList.get(2).equals("base")) { //Top/Base
			thicknessProp.setGridValuesToAtimesThisPropPlusBtimesOtherProp(1f, -1f, topDepthProp);
		}
		if(thicknessProp.removeNegativeGridValues(true)) {
			jaldavoData.progressTracker.addLogWarning("Negative thickness found for layer '"+name+"', check crossing top and base");
		}
		//Calculating base depth
		baseDepthProp = topDepthProp.copy();
		baseDepthProp.setGridValuesToAtimesThisPropPlusBtimesOtherProp(1f, 1f, thicknessProp);
		
		actnumProp = grid2dPropertyFromString(modelLayerParamsList.get(4)); //Actnum
		tempInitProp = grid2dPropertyFromString(modelLayerParamsList.get(5)); //Tempi
		tempGradientProp = grid2dPropertyFromString(modelLayerParamsList.get(6)); //Tgrad
		poroProp = grid2dPropertyFromString(modelLayerParamsList.get(7)); //Poro
		ntgProp = grid2dPropertyFromString(modelLayerParamsList.get(8)); //NTG
		permXProp = grid2dPropertyFromString(modelLayerParamsList.get(9)); //PermX
		permYProp = grid2dPropertyFromString(modelLayerParamsList.get(10)); //PermY
		permZProp = grid2dPropertyFromString(modelLayerParamsList.get(11)); //PermZ
		rockThermalCProp = grid2dPropertyFromString(modelLayerParamsList.get(12)); //ThermalCRock
		waterThermalCProp = grid2dPropertyFromString(modelLayerParamsList.get(13)); //ThermalCWater
		salinity = getDoubleValue(modelLayerParamsList.get(14)); //Salinity
		rockHeatCapacity = getDoubleValue(modelLayerParamsList.get(15)); //HeatCRock
		rockDensity = getDoubleValue(modelLayerParamsList.get(16)); //DensityRock
	}

	private double getDoubleValue(String string) throws Exception {
		try {
			return Double.parseDouble(string);
		} catch (NumberFormatException nfe) {
			// The NumberFormatException is thrown again with the layer id and name added.
			throw new NumberFormatException("For layer "+layerId+" '"+name+"' illegal input: '"+string+"'");
		}
	}

	private Grid2DProperty grid2dPropertyFromString(String string) throws NullPointerException, Exception {
		// A numeric string becomes a constant default value. Any other string is taken as a grid
		// file name under model3DDir, and an empty model3DDir path raises an IOException.
		if(string.equals("")) {
			throw new NullPointerException("For layer "+layerId+" '"+name+"' empty input found");
		}
		Grid2DProperty grid2dProperty = new Grid2DProperty(0d);
		try {
			grid2dProperty.setDefaultValue(Double.parseDouble(string));
		} catch (NumberFormatException nfe) {
			try {
				grid2dProperty.setUsegrid(true);
				grid2dProperty.setName(string);
				if(jaldavoData.model3DDir.getPath().equals("")) {
					throw new IOException("A grid file(s) seems to be specified in the model layers spreadsheet, but the 'directory layer for grids (optional)' is not set.");
				}
				File gridFile = new File(jaldavoData.model3DDir+File.separator+string);
				grid2dProperty.setInput(new SmartGrid(gridFile.getAbsolutePath(), gridFile.getName()));
			} catch (NullPointerException npe) {
				// A NullPointerException while loading the grid is reported as a missing file,
				// with the full path.
				throw new NullPointerException("For layer "+layerId+" '"+name+"' file not found: "+jaldavoData.model3DDir+File.separator+string);
			}
		}
		// The grid is checked only when a progress tracker exists.
		if(jaldavoData.progressTracker!=null) grid2dProperty.checkSmartGrid(jaldavoData.progressTracker);
		return grid2dProperty;
	}

	public void fillEclipseGridProps(int kFirst, int kLast) throws Exception {
		// SATNUM and PVTNUM are set to layerId over kFirst to kLast, so each layer gets its own
		// region number.
		jaldavoData.eclipseGrid.addPropConstant("SATNUM", layerId, 1f, kFirst, kLast);
		jaldavoData.eclipseGrid.addPropConstant("PVTNUM", layerId, 1f, kFirst, kLast);
		
		jaldavoData.eclipseGrid.addPropFrom2DGridProperty("ACTNUM", actnumProp, 1f, kFirst, kLast);
		jaldavoData.eclipseGrid.addPropFrom2DGridProperty("NTG", ntgProp, 1f, kFirst, kLast);
		jaldavoData.eclipseGrid.addPropFrom2DGridProperty("PORO", poroProp, 1f, kFirst, kLast);
		jaldavoData.eclipseGrid.addPropFrom2DGridProperty("PERMX", permXProp, 1f, kFirst, kLast);
		jaldavoData.eclipseGrid.addPropFrom2DGridProperty("PERMY", permYProp, 1f, kFirst, kLast);
		jaldavoData.eclipseGrid.addPropFrom2DGridProperty("PERMZ", permZProp, 1f, kFirst, kLast);
		// This factor scales the rock and water conductivities, and also the fault conductivity
		// below.
		float conducConv = 86.4f; //thermal conductivity unit conversion
		jaldavoData.eclipseGrid.addPropFrom2DGridProperty("THCROCK", rockThermalCProp, conducConv, kFirst, kLast);
		jaldavoData.eclipseGrid.addPropFrom2DGridProperty("THCWATER", waterThermalCProp, conducConv, kFirst, kLast);
		jaldavoData.eclipseGrid.addPropConstant("SALINITY", (float)salinity, 1f, kFirst, kLast);
		jaldavoData.eclipseGrid.addPropConstant("HEATCR", (float)rockHeatCapacity, 1f, kFirst, kLast);
		jaldavoData.eclipseGrid.addPropConstant("ROCKDENSITY", (float)rockDensity, 1f, kFirst, kLast);
		jaldavoData.eclipseGrid.addTemperatureProperty(tempInitProp, tempGradientProp, kFirst, kLast);
		
		//Adding defaults
		jaldavoData.eclipseGrid.addPropConstant("PRESSURE", 0f, 1f, kFirst, kLast);
		jaldavoData.eclipseGrid.copyValuesFromOtherProp("TEMP", "TEMPI", kFirst, kLast);
		jaldavoData.eclipseGrid.addPropConstant("SWAT", 1f, 1f, kFirst, kLast);
		jaldavoData.eclipseGrid.addPropConstant("SGAS", 0f, 1f, kFirst, kLast);
		
		if (jaldavoData.faults!=null)	{
			// Faults are handled from the last list entry to the first. Each fault writes its own
			// full IJ arrays over the same k range.
			for (int iFault=jaldavoData.faults.size();iFault-->0;) {
				JaldavoFault fault = jaldavoData.faults.get(iFault);
				float[][] inOutOnValues = fault.getHexGridInOutOnValues();	
				// The arrays take their size from the first row of the fault's in/out values, so
				// that array is treated as rectangular.
				float[][] porosityIJ = new float[inOutOnValues.length][inOutOnValues[0].length]; 
				float[][] permXIJ = new float[inOutOnValues.length][inOutOnValues[0].length]; 
				float[][] permYIJ = new float[inOutOnValues.length][inOutOnValues[0].length]; 
				float[][] permZIJ = new float[inOutOnValues.length][inOutOnValues[0].length]; 
				float[][] matrixThermalConductIJ = new float[inOutOnValues.length][inOutOnValues[0].length]; 
				
				for (int i = 0; i< inOutOnValues.length; i++) {
					for (int j = 0; j<inOutOnValues[i].length; j++) {
						// Only cells marked 2 get the fault porosity, permeability and
						// conductivity; all other cells get the grid's unknown value.
						if (inOutOnValues[i][j] == 2) {
							porosityIJ[i][j] = fault.porosity;
							permXIJ[i][j] = fault.permeability;
							permYIJ[i][j] = fault.permeability;
							permZIJ[i][j] = fault.permeability;
							matrixThermalConductIJ[i][j] = fault.matrixThermalConduct * conducConv;
						} else {
							porosityIJ[i][j] = jaldavoData.eclipseGrid.getUnknown();
							permXIJ[i][j] = jaldavoData.eclipseGrid.getUnknown();
							permYIJ[i][j] = jaldavoData.eclipseGrid.getUnknown();
							permZIJ[i][j] = jaldavoData.eclipseGrid.getUnknown();
							matrixThermalConductIJ[i][j] = jaldavoData.eclipseGrid.getUnknown();
						}
					}
				}
				
				jaldavoData.eclipseGrid.setIJValues("PORO", porosityIJ, kFirst, kLast);
				jaldavoData.eclipseGrid.setIJValues("PERMX", permXIJ, kFirst, kLast);
				jaldavoData.eclipseGrid.setIJValues("PERMY", permYIJ, kFirst, kLast);
				jaldavoData.eclipseGrid.setIJValues("PERMZ", permZIJ, kFirst, kLast);
				jaldavoData.eclipseGrid.setIJValues("THCROCK", matrixThermalConductIJ, kFirst, kLast);
			}
		}
		
		//OPERNUM
		if(jaldavoData.licenseShapeFile!=null) {
			// Computed once and kept on jaldavoData, so later layers reuse it.
			if(jaldavoData.licenseInOutOnValues==null) jaldavoData.calcLicenseInOutOnValues();
			jaldavoData.eclipseGrid.addPropFrom2DGridProperty("OPERNUM", jaldavoData.licenseInOutOnValues, 1.0f, kFirst, kLast);
		}
	}

	public double getAveragePressure(EclipseGrid eclipseGrid) {
		// The layer's top is the grid top when the layer starts at k 0, and otherwise the base of
		// the k layer just above. Averaging it with the base of lastKLayer gives a mid-layer depth
		// surface. For a top of 2000 and a base of 2100 the middle is 2050, and the method returns
		// 205.
		Grid topGrid = eclipseGrid.getTopGrid();
		Grid topLayerGrid;
		if (firstKLayer==0) topLayerGrid=topGrid;	
		else topLayerGrid = eclipseGrid.getBaseKLayerGrid(topGrid,firstKLayer-1);
		Grid middleGrid = eclipseGrid.getBaseKLayerGrid(topGrid,lastKLayer);
		middleGrid.addTwoGrids(topLayerGrid); middleGrid.scale(0.5);
		return middleGrid.getAverage()*0.1;
	}

	public double getAverageTemperature(EclipseGrid eclipseGrid) {
		// TEMPI is averaged over the layer's inclusive k range.
		return eclipseGrid.getPropertyVoxet("TEMPI").getAverageValue(firstKLayer, lastKLayer);
	}	
}
