package selrabex;

import Jama.Matrix;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Title: Equivalent Source Technique Method Test Source
 * </p>
 * 
 * <p>
 * Description:<br/>
 * This class calculates the Influence Function due to a source in an
 * Homogeneous Halfspace for the computation of the horizontal and vertical
 * Interferograms. The ESTM focus only on the calculation of the Influence
 * Function corresponding to Point Source.<br/>
 * <strong>Referencias:</strong><br/>
 * <ul>
 * <li>Haagmans, R. y Van Gelderen, M., 1991, Analytical expressions of the
 * discontinuous surface gravity field , geoid, and its derivatives: Deutesche
 * Geodetische Kommission, 378.</li>
 * <li>Heiskanen, W. y Moritz, H., 1967, Physical geodesy: W. H. Freeman.</li>
 * <li>Mogi, K., 1958, Relations between the eruptions of various volcanoes and
 * the deformations of the ground surfaces around them: Bulletin of Earthquake
 * Research Institute, 36, 99134.</li>
 * <li>Okubo, S., 1992, Potential and gravity changes raised by point dislocation
 * and point mass sources: Bulletin of the Geographical Survey Institute,
 * 38(8).</li>
 * <li>Oliver, J. y Murray, M., 1965, Simultaneous approach to the magnetic and
 * gravitational problems of the prospector bouguer plane: Geophysics, 30,
 * 340360.</li>
 * <li>Tanaka, S., Furuya, M., Ohdake, M., Hamaguchi, T., y Sugimoto, S., 2007,
 * The centroid moment tensor solutions for 2003 to 2005 deformation events of
 * iwojima volcano: Bulletin of the Volcanological Society of Japan, 52, 3748.</
 * li>
 * <li>Tanaka, Y., Furuya, M., y Nishimura, T., 1999, Point deformation source
 * type for inversion of vertical surface displacement due to volcanic caldera
 * deformation: Journal of Geophysical Research, 104 (B10), 23.</li>
 * <li>Tanaka, Y., Nishimura, T., y Ueda, H., 2002, Monte carlo quadrant search
 * algorithm for crustal deformation source distribution: Geophysical Research
 * Letters,29(13), 19.</li>
 * <li>Yang, X., Davis, P. M., y Dieterich, J. H., 1988, Deformation from
 * interference of volcanic point dislocation and point pressure sources:
 * Journal of Geophysical Research, 93(B5), 26.</li>
 * <li>Yang, X., Davis, P. M., y Dieterich, J. H., 1988, Deformation from inflation of a dipping finite prolate spheroid in an elastic half-space as a model for volcanic stressing: Journal of Geophysical Research, 93(B5), 26.</li>
 * </ul>
 * </p>
 */

public class AEsubs {

	private static final Logger logger = LoggerFactory.getLogger(AEsubs.class);

	/**
	 * Auxiliar module parameters &rarr; Auxiliar Test Points Position
	 */
	public static final int nTest = 100;

	public static final double rmaxrel = 7;

	public static final double MaxExtSurf = 5;

	/**
	 * Auxiliar module parameters &rarr; Auxiliar Sources
	 */
	public static final int nAux = 13;

	public static final double AuxMin = 0.25, AuxMax = 13.0;

	public static final int nAuxType = 3; // B3, E and H3 types

	/**
	 * Field module parameters &rarr; Layers
	 */
	private static final int Ninterfaces = 4;

	/**
	 * Field module parameters &rarr; Interfaces
	 */
	private static double DInterface[] = {0.0, 855.0, 1635.0, 1747.0};

	/**
	 * Field module parameters &rarr; Young Modulus for Layers
	 */
	private static double Emodulus[] = {3e9, 5e9, 2e9, 15e9};

	/**
	 * Field module parameters &rarr; Poisson Ratio for Layers
	 */
	private static double PoissonRat[] = {0.25, 0.30, 0.30, 0.25};

	/**
	 * Field module parameters &rarr; Scaling Deviation
	 */
	public static final double DField = 2000.0;

	public static double nUD, PosZ;

	public static int iAuxTot, nTT, nFF;

	public static String AuxUpDo;

	public static double ThePoissonRat, TheGScaled;

	public static double sigE[][] = new double[3][3];

	public static double sig2E[][] = new double[3][3];

	public static double uEL[] = new double[3];

	public static double u2E[] = new double[3];

	public static double sig1[][] = new double[3][3];

	public static double sig2[][] = new double[3][3];

	public static double u1[] = new double[3];

	public static double u2[] = new double[3];

	public static double sig[][] = new double[3][3];

	public static double u[] = new double[3];

	public static int iTestTot, AuxLa, iLayField;

	public static String AuxUpD, AuxTyp;

	/**
	 * Profile parameters &rarr; grid, depth range and printed grid point
	 */
	public static final int nx = 50;

	public static final int ny = 50;

	public static final double xmin = -10000.0, xmax = 10000.0;

	public static final double ymin = -10000.0, ymax = 10000.0;

	public static final double MinDepth = 0.5, MaxDepth = 4000.0;

	public static final int DepthStep = 3;

	public static final int DepthInter = 1334; // number of depth samples

	public static final int ix = 25, iy = 25;

	public static double Sigma[][] = new double[3][3];

	public static double Disp[] = new double[3];

	public static double sigL[][] = new double[3][3];

	public static double uL[] = new double[3];

	/**
	 * DInterface must stay declared above this line, since static initializers run in textual
	 * order.
	 */
	public static final int nLay = DInterface.length;

	private static int nTypesT[] = new int[nLay];

	private static double ShearModulus[] = new double[4];

	public static double G0 = 0.0;

	private static double GScaled[] = new double[4];

	private static double DepthScaled[] = new double[4];

	public static final int DFieldScaled = 1;

	// Initial position of field point
	private static int PosField[] = {0, 0, 1};

	private static double drel[] = new double[4];

	/**
	 * Runs the point source test and prints the influence functions
	 */
	public static void TestPointSource() {

		// Counts interfaces no deeper than DField, giving the 1-based layer of the source. It adds
		// to the static iLayField, which is reset to 0 here. All four interfaces are above 2000, so
		// each run gives 4. The break assumes DInterface is increasing.
		iLayField = 0;
		for (int i = 0; i < Ninterfaces; i++) {
			if (DInterface[i] <= DField) {
				iLayField = iLayField + 1;
			} else if (DInterface[i] > DField) {
				break;
			}
		}

		// variables definition
		int nLay = DInterface.length;
		double[] ShearModulus = new double[nLay];
		double[] drel = new double[nLay];

		for (int i = 0; i < nLay; i++) {
			nTypesT[i] = 6; // Types of Tests for Layers different from uppermost layer
			// Worked example, layer 0: 2 * 3e9 / 1.25 = 4.8e9.
			ShearModulus[i] = 2.0 * Emodulus[i] / (1 + PoissonRat[i]);
			// Depths in units of DField: {0, 0.4275, 0.8175, 0.8735}; drel = {1, 0.5725, 0.1825,
			// 0.1265}.
			DepthScaled[i] = DInterface[i] / DField;
			drel[i] = Math.abs(1.0 - DepthScaled[i]);
		}

		// Must follow the loop, which sets every layer to 6.
		nTypesT[0] = 3; // Types of Tests for uppermost layer

		// Scale Shear Modulos
		double G0 = ShearModulus[iLayField - 1];

		// Assigns the static GScaled that Inf_Funct_Sigma/Inf_Funct_Disp read later, so it must be
		// set before those calls.
		GScaled = new double[nLay];

		for (int i = 0; i < nLay; i++) {
			GScaled[i] = ShearModulus[i] / G0;
		}

		// Auxiliar Sources inside each Layer

		// Scale the radial position of the Sources for logarithmic scale in the
		// z direction
		double[] RPosAuxScaled = RPosAuxSc(AuxMin, AuxMax, nAux);

		// Computation of the total of rows (numbers of Imaginary Sources) in
		// matrix A
		int nAuxTot = ((1 + (nLay - 1) * Ninterfaces / 2) * nAux * nAuxType) - 1;

		String[] AuxType = TypesA(nLay, nAux, nAuxTot);
		double[][] AuxPos = PosA(nLay, nAux, nAuxTot, DepthScaled, drel,
				RPosAuxScaled);
		String[] AuxUpDo = UpDos(nLay, nAux, nAuxTot);
		int[] AuxLay = LayIdAux(nLay, nAux, nAuxTot);

		// Computation of the total of rows (numbers of Tests) in matrix A
		// Total number of tests points in all layers
		int nTestTot = (nTest * 3) + ((nLay - 1) * (nTest * 6));
		// TypesT
		String[] TestType = TypesT(nTestTot, nLay, nTest);

		double[][] TestPos = PosT(nTestTot, nLay, nTest, rmaxrel, drel,
				DepthScaled);

		int[] TestLay = LayIdTest(nTestTot, nLay, nTest);

		// Computation of Field Source Vector YE
		double[] YE = FieldSources(nTestTot, PosField, TestType, TestPos,
				TestLay);

		// A is 2100 x 273 for these parameters.
		double[][] A = FieldAux(nTestTot, nAuxTot, AuxPos, TestPos, TestLay,
				AuxType, AuxLay, AuxUpDo, TestType);

		// Computation of Operative Strength Vector X
		double[] XE = OpStrengthArr(A, YE);
		// *************Computation of Influence Function
		// ********************************
		// Calculate Influence Function for Stress and Displacement for any point in the field

		// Setting of Profile

		int nx = 50;
		int ny = 50;

		double[] xlin = LinSpace(-10000, 10000, nx);
		double[] ylin = LinSpace(-10000, 10000, ny);
		double[][] xx = MeshGridX(xlin, nx);
		double[][] yy = MeshGridY(ylin, ny);

		// MaxD is not read by DepthProfile; the 1334 samples run from 0.5 to 0.5 + 1333*3 =
		// 3999.5.
		double[] zz = DepthProfile(0.5, 4000, 3.0);

		double[][][] InfluenceFunctionSigma = Inf_Funct_Sigma(xx, yy, zz,
				nAuxTot, AuxType, AuxPos, AuxUpDo, AuxLay, XE);

		double[][] InfluenceFunctionDisp = Inf_Funct_Disp(xx, yy, zz, nAuxTot,
				AuxType, AuxPos, AuxUpDo, AuxLay, XE);

		// *********************Print Stress and Disp
		// ********************************************
		// Print Stress and Disp at matrix defined point
		PrintLoopMat3(InfluenceFunctionSigma, InfluenceFunctionDisp, zz);
	}// end of TestPointSource

	public static double[] LinSpace(double Min, double Max, int dn) {
		double[] LinSpace = new double[dn];
		// dn must be at least 2, or the step divides by zero. For (-10000, 10000, 50) the step is
		// 20000/49 ≈ 408.16.
		double dx = (Max - Min) / (dn - 1);
		final int m = dn; // rows
		// fill the Linear Space of FieldPoints profile
		for (int i = 0; i < m; ++i) {
			LinSpace[i] = Min + i * dx;
		}
		return LinSpace;
	}

	/**
	 * X varies along columns and Y along rows; both grids are square dn x dn.
	 */
	public static double[][] MeshGridX(double[] LinSpace, int dn) {
		double[][] MeshGridX = new double[dn][dn];
		final int m = dn; // rows
		final int n = dn; // cols
		for (int i = 0; i < m; ++i) {
			for (int j = 0; j < n; ++j) {
				MeshGridX[i][j] = LinSpace[j];
			}
		}
		return MeshGridX;
	}

	public static double[][] MeshGridY(double[] LinSpace, int dn) {
		double[][] MeshGridY = new double[dn][dn];
		final int m = dn; // rows
		final int n = dn; // cols
		for (int i = 0; i < m; ++i) {
			for (int j = 0; j < n; ++j) {
				MeshGridY[i][j] = LinSpace[i];
			}
		}
		return MeshGridY;
	}

	/**
	 * Length is fixed by DepthInter, not by MaxD.
	 */
	public static double[] DepthProfile(double MinD, double MaxD, double Dstep) {
		double[] DepthProfile = new double[DepthInter];
		final int m = DepthInter;
		// fill the Linear Space of FieldPoints profile
		for (int i = 0; i < m; ++i) {
			if (i == 0)
				DepthProfile[i] = MinD;
			else
				DepthProfile[i] = DepthProfile[i - 1] + Dstep;
		}
		return DepthProfile;
	}

	// *******************************************
	// Get Stress Influence Function for any point in the field
	// Stress Influence Function
	public static double[][][] Inf_Funct_Sigma(double[][] xx, double[][] yy,
			double[] zz, int nAuxTot, String[] AuxType, double[][] AuxPos,
			String[] AuxUpDo, int[] AuxLay, double[] XE) {
		// Set Profile
		double[][][] Inf_Funct_Sigma = new double[zz.length][3][3];
		double[] Position = new double[3];
		final int m = zz.length; // rows
		for (int iz = 0; iz < m; iz++) {
			Sigma[0][0] = 0.;
			Sigma[1][1] = 0.;
			Sigma[2][2] = 0.;
			Sigma[1][2] = 0.;
			Sigma[2][1] = 0.;
			Sigma[2][0] = 0.;
			Sigma[0][2] = 0.;
			Sigma[0][1] = 0.;
			Sigma[1][0] = 0.;
			// Only grid node [25][25] is read: x = y = -10000 + 25*408.16 ≈ 204.08, so the profile
			// is one vertical line just off the origin.
			Position[0] = xx[25][25];
			Position[1] = yy[25][25];
			Position[2] = zz[iz];
			Sigma = FieldNucSources_Sigma(Position, AuxType, AuxPos, AuxLay,
					nAuxTot, XE, AuxUpDo, GScaled, PoissonRat, DepthScaled,
					PosField, DField);
			Inf_Funct_Sigma[iz][0][0] = Sigma[0][0];
			Inf_Funct_Sigma[iz][1][1] = Sigma[1][1];
			Inf_Funct_Sigma[iz][2][2] = Sigma[2][2];
			Inf_Funct_Sigma[iz][1][2] = Sigma[1][2];
			Inf_Funct_Sigma[iz][2][1] = Sigma[2][1];
			Inf_Funct_Sigma[iz][2][0] = Sigma[2][0];
			Inf_Funct_Sigma[iz][0][2] = Sigma[0][2];
			Inf_Funct_Sigma[iz][0][1] = Sigma[0][1];
			Inf_Funct_Sigma[iz][1][0] = Sigma[1][0];
		}
		return Inf_Funct_Sigma;
	}// end Stress Influence Function

	// Create function for Field Nuclear Sources Vector
	// Get field nuclear sources for any point in the field
	public static double[][] FieldNucSources_Sigma(double[] Position,
			String[] AuxType, double[][] AuxPos, int[] AuxLay, int nAuxTot,
			double[] XE, String[] AuxUpDo, double[] GScaled,
			double[] PoissonRat, double[] DepthScaled, int[] PosField,
			double DField) {
		// Set Profile
		double[][] FieldNucSources_Sigma = new double[3][3];
		double[] FieldVector;
		int nLay = DepthScaled.length;
		int iLayPos = 0;
		int iLayField = 0;
		double Position_depth = Position[2];
		FieldVector = new double[Position.length]; // Compute the position
		// vector
		for (int iP = 1; iP <= nLay; iP++) {
			// Position is in metres, so DepthScaled is scaled back by DField; iLayPos ends as the
			// 0-based index of the deepest interface above the point.
			if (Position_depth >= (DepthScaled[iP - 1] * DField)) {
				iLayPos = iP - 1; // Position of Position Point in Layer
			}
			// PosField is already in DField units; with PosField[2] = 1 every interface qualifies,
			// so this local 0-based iLayField is 3, unlike the static 1-based count.
			if (PosField[2] >= (DepthScaled[iP - 1])) {
				iLayField = iP - 1;
			}
		}

		FieldVector[0] = ((Position[0] / DField) - PosField[0]);
		FieldVector[1] = ((Position[1] / DField) - PosField[1]);
		FieldVector[2] = ((Position[2] / DField) - PosField[2]);

		// The direct point-source term is added only when the field point is in the source's
		// layer, here depths of at least 1747 m.
		if (iLayPos == iLayField) {
			// compute contribution of ECentreCompr to Nuclear Sources Vector
			sigL[0][0] = 0.;
			sigL[1][1] = 0.;
			sigL[2][2] = 0.;
			sigL[1][2] = 0.;
			sigL[2][1] = 0.;
			sigL[2][0] = 0.;
			sigL[0][2] = 0.;
			sigL[0][1] = 0.;
			sigL[1][0] = 0.;
			TheGScaled = GScaled[iLayPos];
			sigL = ECentreComprSigma(FieldVector, TheGScaled);
		} else // iLayPos /= iLayField;
		{
			sigL[0][0] = 0.;
			sigL[1][1] = 0.;
			sigL[2][2] = 0.;
			sigL[1][2] = 0.;
			sigL[2][1] = 0.;
			sigL[2][0] = 0.;
			sigL[0][2] = 0.;
			sigL[0][1] = 0.;
			sigL[1][0] = 0.;
		}

		// The direct term is subtracted; stresses are divided by DField^4 and displacements by
		// DField^3 to return from scaled units.
		FieldNucSources_Sigma[0][0] = (-(sigL[0][0]) / Math.pow(DField, 4));
		FieldNucSources_Sigma[1][1] = (-(sigL[1][1]) / Math.pow(DField, 4));
		FieldNucSources_Sigma[2][2] = (-(sigL[2][2]) / Math.pow(DField, 4));
		FieldNucSources_Sigma[1][2] = (-(sigL[1][2]) / Math.pow(DField, 4));
		FieldNucSources_Sigma[2][1] = (-(sigL[2][1]) / Math.pow(DField, 4));
		FieldNucSources_Sigma[2][0] = (-(sigL[2][0]) / Math.pow(DField, 4));
		FieldNucSources_Sigma[0][2] = (-(sigL[0][2]) / Math.pow(DField, 4));
		FieldNucSources_Sigma[0][1] = (-(sigL[0][1]) / Math.pow(DField, 4));
		FieldNucSources_Sigma[1][0] = (-(sigL[1][0]) / Math.pow(DField, 4));

		for (int jAuxTot = 0; jAuxTot < (nAuxTot + 1); jAuxTot++) {
			// Compute taking every auxiliary test point at a time
			FieldVector[0] = ((Position[0] / DField) - AuxPos[jAuxTot][0]);
			FieldVector[1] = ((Position[1] / DField) - AuxPos[jAuxTot][1]);
			FieldVector[2] = ((Position[2] / DField) - AuxPos[jAuxTot][2]);

			// Determine the layer were auxiliary point is embedded
			AuxLa = AuxLay[jAuxTot];
			AuxTyp = AuxType[jAuxTot]; // compute contribution of auxiliar
			// sources depending the layer they are
			// placed on field nuclear sources vector
			AuxUpD = AuxUpDo[jAuxTot];

			sigL[0][0] = 0.0;
			sigL[1][1] = 0.0;
			sigL[2][2] = 0.0;
			sigL[1][2] = 0.0;
			sigL[2][1] = 0.0;
			sigL[2][0] = 0.0;
			sigL[0][2] = 0.0;
			sigL[0][1] = 0.0;
			sigL[1][0] = 0.0;

			// The == tests compare references, so they match only because UpDos stores the same
			// interned "Up"/"Do" literals. "Up" sources of layer iLayPos+1 sit above its top
			// interface, and "Do" sources of layer iLayPos+2 sit below its bottom interface, so
			// only sources outside the field point's layer contribute.
			if ((AuxUpD == "Up" && AuxLa == iLayPos + 1)
					|| (AuxUpD == "Do" && AuxLa == iLayPos + 2)) {
				sigL = NucFieldSigma(AuxTyp, FieldVector, GScaled[iLayPos],
						PoissonRat[iLayPos]);
			}

			FieldNucSources_Sigma[0][0] = (FieldNucSources_Sigma[0][0] + ((sigL[0][0] / Math
					.pow(DField, 4)) * XE[jAuxTot]));
			FieldNucSources_Sigma[1][1] = (FieldNucSources_Sigma[1][1] + ((sigL[1][1] / Math
					.pow(DField, 4)) * XE[jAuxTot]));
			FieldNucSources_Sigma[2][2] = (FieldNucSources_Sigma[2][2] + ((sigL[2][2] / Math
					.pow(DField, 4)) * XE[jAuxTot]));
			FieldNucSources_Sigma[1][2] = (FieldNucSources_Sigma[1][2] + ((sigL[1][2] / Math
					.pow(DField, 4)) * XE[jAuxTot]));
			FieldNucSources_Sigma[2][1] = (FieldNucSources_Sigma[2][1] + ((sigL[2][1] / Math
					.pow(DField, 4)) * XE[jAuxTot]));
			FieldNucSources_Sigma[2][0] = (FieldNucSources_Sigma[2][0] + ((sigL[2][0] / Math
					.pow(DField, 4)) * XE[jAuxTot]));
			FieldNucSources_Sigma[0][2] = (FieldNucSources_Sigma[0][2] + ((sigL[0][2] / Math
					.pow(DField, 4)) * XE[jAuxTot]));
			FieldNucSources_Sigma[0][1] = (FieldNucSources_Sigma[0][1] + ((sigL[0][1] / Math
					.pow(DField, 4)) * XE[jAuxTot]));
			FieldNucSources_Sigma[1][0] = (FieldNucSources_Sigma[1][0] + ((sigL[1][0] / Math
					.pow(DField, 4)) * XE[jAuxTot]));
		} // End of Main Auxiliary for loop
		return FieldNucSources_Sigma;
	}

	// Create matrix for Displacement Influence Function for any point in the
	// field Displacement Influence Function
	public static double[][] Inf_Funct_Disp(double[][] xx, double[][] yy,
			double[] zz, int nAuxTot, String[] AuxType, double[][] AuxPos,
			String[] AuxUpDo, int[] AuxLay, double[] XE) {
		// Set Profile
		double[][] Inf_Funct_Disp = new double[zz.length][3];
		double[] Position = new double[3];
		final int m = zz.length; // rows
		for (int iz = 0; iz < m; ++iz) {
			Disp[0] = 0.;
			Disp[1] = 0.;
			Disp[2] = 0.;
			Position[0] = xx[25][25];
			Position[1] = yy[25][25];
			Position[2] = zz[iz];
			// Reads the static GScaled, PoissonRat, DepthScaled and PosField set by
			// TestPointSource.
			Disp = FieldNucSources_Disp(Position, AuxType, AuxPos, AuxLay,
					nAuxTot, XE, AuxUpDo, GScaled, PoissonRat, DepthScaled,
					PosField, DField);
			Inf_Funct_Disp[iz][0] = Disp[0];
			Inf_Funct_Disp[iz][1] = Disp[1];
			Inf_Funct_Disp[iz][2] = Disp[2];
		}
		return Inf_Funct_Disp;
	} // end of Disp Influence Function

	// Get field nuclear sources for any point in the field
	public static double[] FieldNucSources_Disp(double[] Position,
			String[] AuxType, double[][] AuxPos, int[] AuxLay, int nAuxTot,
			double[] XE, String[] AuxUpDo, double[] GScaled,
			double[] PoissonRat, double[] DepthScaled, int[] PosField,
			double DField) {
		// Set Profile
		double[] FieldNucSources_Disp = new double[3];
		double[] FieldVector;
		int nLay = DepthScaled.length;
		int iLayPos = 0;
		int iLayField = 0;
		double Position_depth = Position[2]; // compute the position vector
		FieldVector = new double[Position.length];
		for (int iP = 1; iP <= nLay; iP++) {
			if (Position_depth >= (DepthScaled[iP - 1] * DField)) {
				iLayPos = iP - 1; // Position of Position Point in Layer
			}
			if (PosField[2] >= (DepthScaled[iP - 1])) {
				iLayField = iP - 1;
			}
		}

		FieldVector[0] = ((Position[0] / DField) - PosField[0]);
		FieldVector[1] = ((Position[1] / DField) - PosField[1]);
		FieldVector[2] = ((Position[2] / DField) - PosField[2]);

		if (iLayPos == iLayField) {
			// compute contribution of ECentreCompr to Nuclear Sources Vector
			uL[0] = 0.0;
			uL[1] = 0.0;
			uL[2] = 0.0;
			uL = ECentreComprDisp(FieldVector);
		} else {
			// iLayPos /= iLayField;
			uL[0] = 0.0;
			uL[1] = 0.0;
			uL[2] = 0.0;
		}

		FieldNucSources_Disp[0] = (-(uL[0]) / Math.pow(DField, 3));
		FieldNucSources_Disp[1] = (-(uL[1]) / Math.pow(DField, 3));
		FieldNucSources_Disp[2] = (-(uL[2]) / Math.pow(DField, 3));

		for (int jAuxTot = 0; jAuxTot < (nAuxTot + 1); jAuxTot++) {
			// Compute taking every auxiliary test point at a time
			FieldVector[0] = ((Position[0] / DField) - AuxPos[jAuxTot][0]);
			FieldVector[1] = ((Position[1] / DField) - AuxPos[jAuxTot][1]);
			FieldVector[2] = ((Position[2] / DField) - AuxPos[jAuxTot][2]);

			AuxLa = AuxLay[jAuxTot]; // Determine the layer were auxiliary point
			// is embedded
			AuxTyp = AuxType[jAuxTot]; // compute contribution of auxiliar
			// sources depending the layer they are
			// placed on field nuclear sources vector
			AuxUpD = AuxUpDo[jAuxTot];

			uL[0] = 0.0;
			uL[1] = 0.0;
			uL[2] = 0.0;

			// Same layer selection as the stress version: Up sources of the point's own layer and
			// Do sources of the layer below, both with the point's layer properties.
			if ((AuxUpD == "Up" && AuxLa == iLayPos + 1)
					|| (AuxUpD == "Do" && AuxLa == iLayPos + 2)) {
				uL = NucFieldDisp(AuxTyp, FieldVector, GScaled[iLayPos],
						PoissonRat[iLayPos]);
			}

			FieldNucSources_Disp[0] += ((uL[0] / Math.pow(DField, 3)) * XE[jAuxTot]);
			FieldNucSources_Disp[1] += ((uL[1] / Math.pow(DField, 3)) * XE[jAuxTot]);
			FieldNucSources_Disp[2] += ((uL[2] / Math.pow(DField, 3)) * XE[jAuxTot]);
		} // End of Main Auxiliary for loop
		return FieldNucSources_Disp;
	}

	public static void PrintLoopMat3(double[][][] SigPrint,
			double[][] DispPrint, double[] DepthPrint) {
		// DepthPrint and DispPrint must have at least SigPrint.length rows; only the s13, s23 and
		// s33 stress components are logged, at debug level.
		final int m = SigPrint.length - 1; // row
		logger.debug("Z S13 S23 S33 U1 U2 U3");
		for (int i = 0; i <= m; ++i) {
			logger.debug(DepthPrint[i] + " " + SigPrint[i][0][2] + " "
					+ SigPrint[i][1][2] + " " + SigPrint[i][2][2] + " "
					+ DispPrint[i][0] + " " + DispPrint[i][1] + " "
					+ DispPrint[i][2]);
		}
	}

	public static double[] OpStrengthArr(double A[][], double[] YE) {

		// Set Profile
		final int m = A[0].length; // rows
		double[] OpStrengthArr = new double[m];

		// Call Solve Least Squares method
		Matrix lhs = new Matrix(A);
		// Builds YE as a single-column matrix.
		Matrix rhs = new Matrix(YE, YE.length);
		// With more rows than columns JAMA's solve returns the QR least-squares solution; it
		// throws a RuntimeException if A is rank deficient.
		Matrix OpStrength = lhs.solve(rhs);

		for (int i = 0; i < m; ++i) {
			OpStrengthArr[i] = OpStrength.get(i, 0);
		}
		return OpStrengthArr;
	}

	/**
	 * Needs A with at least 1584 rows and 122 columns.
	 */
	public static double[][] Acut(double A[][]) {
		final int m = 11; // rows
		final int n = 5; // cols
		double[][] Acut = new double[m][n];
		for (int i = 0; i < m; ++i) {
			for (int j = 0; j < n; ++j) {
				Acut[i][j] = A[i + 1573][j + 117];
			}
		}
		return Acut;
	}

	/**
	 * Needs YE of length at least 1584; rows line up with Acut.
	 */
	public static double[] YEcut(double YE[]) {
		final int m = 11; // rows
		double[] YEcut = new double[m];
		for (int i = 0; i < m; ++i) {
			YEcut[i] = YE[i + 1573];
		}
		return YEcut;
	}

	/**
	 * Logs all entries row after row on one line with no row separator; needs at least one row.
	 */
	public static void PrintLoopMat(double matriz[][]) {
		final int m = matriz.length; // row
		final int n = matriz[0].length; // col
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < m; ++i) {
			for (int j = 0; j < n; ++j) {
				sb.append(matriz[i][j]).append(" ");
			}
		}
		logger.debug(sb.toString());
	}

	public static void PrintLoopArr(double YE[]) {
		final int m = YE.length; // row
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < m; ++i) {
			sb.append(YE[i]).append(" ");
		}
		logger.debug(sb.toString());
	}

	public static void PrintLoopArrInt(int TheInt[]) {
		final int m = TheInt.length; // row
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < m; ++i) {
			sb.append(TheInt[i]).append(" ");
		}
		logger.debug(sb.toString());
	}

	// Create matrix A
	public static double[][] FieldAux(int nTestTot, int nAuxTot,
			double[][] AuxPos, double[][] TestPos, int[] TestLay,
			String[] AuxType, int[] AuxLay, String[] AuxUpDo, String[] TestType) {
		// Row i is a test condition, column j an auxiliary source.
		double[][] FieldAux = new double[nTestTot][nAuxTot + 1];
		double[] FieldVector = new double[3];
		int TesLay = 0;
		for (int j = 0; j < (nAuxTot + 1); j++) {
			// Compute taking every auxiliary test point at a time
			iTestTot = 0;
			AuxLa = AuxLay[j];
			AuxTyp = AuxType[j];
			AuxUpD = AuxUpDo[j];
			while (iTestTot < nTestTot) {
				FieldVector[0] = (TestPos[iTestTot][0] - AuxPos[j][0]);
				FieldVector[1] = (TestPos[iTestTot][1] - AuxPos[j][1]);
				FieldVector[2] = (TestPos[iTestTot][2] - AuxPos[j][2]);
				TesLay = TestLay[iTestTot];
				// TestLay values are 1-based, hence the -1.
				nFF = nTypesT[TesLay - 1];
				sig1[0][0] = 0.0;
				sig1[1][1] = 0.0;
				sig1[2][2] = 0.0;
				sig1[1][2] = 0.0;
				sig1[2][1] = 0.0;
				sig1[2][0] = 0.0;
				sig1[0][2] = 0.0;
				sig1[0][1] = 0.0;
				sig1[1][0] = 0.0;

				sig2[0][0] = 0.0;
				sig2[1][1] = 0.0;
				sig2[2][2] = 0.0;
				sig2[1][2] = 0.0;
				sig2[2][1] = 0.0;
				sig2[2][0] = 0.0;
				sig2[0][2] = 0.0;
				sig2[0][1] = 0.0;
				sig2[1][0] = 0.0;

				u1[0] = 0.0;
				u1[1] = 0.0;
				u1[2] = 0.0;

				u2[0] = 0.0;
				u2[1] = 0.0;
				u2[2] = 0.0;

				// Layer 1 rows sit at z = 0 and only take stress from layer-1 Up and layer-2 Do
				// sources, so u stays zero there. Deeper rows sit on the layer's top interface.
				// Side 1 uses the test layer's G and nu, side 2 those of the layer above.
				if (TesLay == 1) {
					if (AuxLa == 1 || (AuxUpD == "Do" && AuxLa == 2)) {
						sig1 = NucFieldSigma(AuxTyp, FieldVector,
								GScaled[TesLay - 1], PoissonRat[TesLay - 1]);
					}
				} else if (TesLay > 1) {
					if (AuxUpD == "Up") {
						if (AuxLa == TesLay) {
							sig1 = NucFieldSigma(AuxTyp, FieldVector,
									GScaled[TesLay - 1], PoissonRat[TesLay - 1]);
							u1 = NucFieldDisp(AuxTyp, FieldVector,
									GScaled[TesLay - 1], PoissonRat[TesLay - 1]);
						} else if (AuxLa == TesLay - 1) {
							sig2 = NucFieldSigma(AuxTyp, FieldVector,
									GScaled[TesLay - 2], PoissonRat[TesLay - 2]);
							u2 = NucFieldDisp(AuxTyp, FieldVector,
									GScaled[TesLay - 2], PoissonRat[TesLay - 2]);
						}
					} else if (AuxUpDo[j] == "Do") {
						if (AuxLay[j] == TesLay) {
							sig2 = NucFieldSigma(AuxType[j], FieldVector,
									GScaled[TesLay - 2], PoissonRat[TesLay - 2]);
							u2 = NucFieldDisp(AuxType[j], FieldVector,
									GScaled[TesLay - 2], PoissonRat[TesLay - 2]);
						} else if (AuxLay[j] == TesLay + 1) {
							sig1 = NucFieldSigma(AuxType[j], FieldVector,
									GScaled[TesLay - 1], PoissonRat[TesLay - 1]);
							u1 = NucFieldDisp(AuxType[j], FieldVector,
									GScaled[TesLay - 1], PoissonRat[TesLay - 1]);
						}
					}
				}
				// compute Matrix 'A' values depending every kind of stresses and
				// displacements
				u[0] = u1[0] - u2[0];
				u[1] = u1[1] - u2[1];
				u[2] = u1[2] - u2[2];

				// Each A entry is the side-1 field minus the side-2 field at the test point.
				sig[0][0] = sig1[0][0] - sig2[0][0];
				sig[1][1] = sig1[1][1] - sig2[1][1];
				sig[2][2] = sig1[2][2] - sig2[2][2];
				sig[1][2] = sig1[1][2] - sig2[1][2];
				sig[2][1] = sig1[2][1] - sig2[2][1];
				sig[2][0] = sig1[2][0] - sig2[2][0];
				sig[0][2] = sig1[0][2] - sig2[0][2];
				sig[0][1] = sig1[0][1] - sig2[0][1];
				sig[1][0] = sig1[1][0] - sig2[1][0];

				// Each pass writes nFF consecutive rows and advances iTestTot by nFF, because
				// TypesT/PosT/LayIdTest give every test point a block of 3 (layer 1) or 6 rows
				// sharing one position and layer. The while test runs only at block starts, so the
				// blocks must line up with nTypesT or iTestTot overruns the arrays.
				for (int iTypes = 0; iTypes < nFF; iTypes++) {
					switch (TestType[iTestTot]) {

					case "s13":
						FieldAux[iTestTot][j] = sig[0][2]; // sZX
						break;

					case "s23":
						FieldAux[iTestTot][j] = sig[1][2]; // sZY
						break;

					case "s33":
						FieldAux[iTestTot][j] = sig[2][2]; // sZZ
						break;

					case "u1":
						FieldAux[iTestTot][j] = u[0]; // uX
						break;

					case "u2":
						FieldAux[iTestTot][j] = u[1]; // uY
						break;

					case "u3":
						FieldAux[iTestTot][j] = u[2]; // uZ
						break;

					default:
						break;
					}// end of switch
					iTestTot++; // Total number of tests
				} // end of for:types of tensor
			}// end of while
		}// end of main for
		return FieldAux;
	}// end of FieldAux

	public static double[][] NucFieldSigma(String Type, double[] Pos, double G,
			double nu) {
		double[][] NucFieldSigma = new double[3][3];
		// An unknown Type falls through and returns an all-zero tensor.
		switch (Type) {
		case "B3":
			// NucField_Sigma of a B3 double forces
			NucFieldSigma = B3DoubleForceSigma(Pos, G, nu);
			break;

		case "E":
			// NucField_Sigma of a E Centre of Compression
			NucFieldSigma = ECentreComprSigma(Pos, G);
			break;

		case "H3":
			// NucField_Sigma of a H3 dipoles
			NucFieldSigma = H3DipoleSigma(Pos, G, nu);
			break;

		}// end of switch

		return NucFieldSigma;
	}// end of NucField_Sigma

	public static double[] NucFieldDisp(String Type, double[] Pos, double G,
			double nu) {
		double[] NucFieldDisp = new double[3];
		// An unknown Type returns a zero vector.
		switch (Type) {
		case "B3":
			// NucField_Disp of a B3 double forces
			NucFieldDisp = B3DoubleForceDisp(Pos, G, nu);
			break;

		case "E":
			// NucField_Disp of a E Centre of Compression
			NucFieldDisp = ECentreComprDisp(Pos);
			break;

		case "H3":
			// NucField_Disp of a H3 dipoles
			NucFieldDisp = H3DipoleDisp(Pos, G, nu);
			break;

		}// end of switch

		return NucFieldDisp;
	}// end of NucField_Disp

	// Create Functions for B3 Stress Tensor
	public static double[][] B3DoubleForceSigma(double[] Pos, double G, double nu) {
		// r = 0 gives non-finite results; callers keep the evaluation point off the source.
		double[][] B3DoubleForceSigma = new double[3][3];
		double x, y, z, r;
		x = Pos[0];
		y = Pos[1];
		z = Pos[2];
		r = Math.sqrt(x * x + y * y + z * z);

		// compute Stress components for a horizontal double forces
		// Stress Tensor;
		B3DoubleForceSigma[0][0] = (-(2.0) * Math.pow(x, 4) * (1 + nu)
				- (Math.pow(y, 2) - 2 * Math.pow(z, 2))
				* (Math.pow(y, 2) + Math.pow(z, 2)) * (-1 + 2 * nu) - Math.pow(
				x, 2)
				* (-(Math.pow(z, 2) * (11 + 2 * nu)) + Math.pow(y, 2)
						* (1 + 4 * nu)));
		B3DoubleForceSigma[1][1] = (Math.pow(x, 4) * (1 - 2 * nu) - 2
				* Math.pow(y, 4) * (1 + nu) + 2 * Math.pow(z, 4)
				* (-1 + 2 * nu) + (Math.pow(y, 2) * Math.pow(z, 2))
				* (11 + 2 * nu) - Math.pow(x, 2)
				* (Math.pow(z, 2) * (1 - 2 * nu) + Math.pow(y, 2) * (1 + 4
						* nu)));
		B3DoubleForceSigma[2][2] = (-(4.0) * Math.pow(z, 4) * (-2 + nu)
				- 2 * Math.pow(y, 2) * Math.pow(z, 2) * (4 + nu) + Math.pow(x,
				4) * (-1 + 2 * nu) + Math.pow(y, 4) * (-1 + 2 * nu) + Math.pow(
				x, 2)
				* (-2 * Math.pow(z, 2) * (4 + nu) + Math.pow(y, 2) * (-2 + 4
						* nu)));
		B3DoubleForceSigma[1][2] = (-3 * y * z * (Math.pow(x, 2)
				+ Math.pow(y, 2) - 4 * Math.pow(z, 2) + 2 * Math.pow(r, 2) * nu));
		B3DoubleForceSigma[2][1] = B3DoubleForceSigma[1][2];
		B3DoubleForceSigma[2][0] = (-3 * x * z * (Math.pow(x, 2)
				+ Math.pow(y, 2) - 4 * Math.pow(z, 2) + 2 * Math.pow(r, 2) * nu));
		B3DoubleForceSigma[0][2] = B3DoubleForceSigma[2][0];
		B3DoubleForceSigma[0][1] = (-3 * x * y * (Math.pow(x, 2)
				+ Math.pow(y, 2) - 4 * Math.pow(z, 2)));
		B3DoubleForceSigma[1][0] = B3DoubleForceSigma[0][1];

		// The raw polynomials are scaled by 2G/r^7 in a separate pass.
		B3DoubleForceSigma[0][0] = 2.0 * G * B3DoubleForceSigma[0][0]
				/ Math.pow(r, 7);
		B3DoubleForceSigma[1][1] = 2.0 * G * B3DoubleForceSigma[1][1]
				/ Math.pow(r, 7);
		B3DoubleForceSigma[2][2] = 2.0 * G * B3DoubleForceSigma[2][2]
				/ Math.pow(r, 7);
		B3DoubleForceSigma[1][2] = 2.0 * G * B3DoubleForceSigma[1][2]
				/ Math.pow(r, 7);
		B3DoubleForceSigma[2][1] = 2.0 * G * B3DoubleForceSigma[2][1]
				/ Math.pow(r, 7);
		B3DoubleForceSigma[2][0] = 2.0 * G * B3DoubleForceSigma[2][0]
				/ Math.pow(r, 7);
		B3DoubleForceSigma[0][2] = 2.0 * G * B3DoubleForceSigma[0][2]
				/ Math.pow(r, 7);
		B3DoubleForceSigma[0][1] = 2.0 * G * B3DoubleForceSigma[0][1]
				/ Math.pow(r, 7);
		B3DoubleForceSigma[1][0] = 2.0 * G * B3DoubleForceSigma[1][0]
				/ Math.pow(r, 7);
		return B3DoubleForceSigma;
	}// end of function

	// Create functions for Disp
	public static double[] B3DoubleForceDisp(double[] Pos, double G, double nu) {
		// G is not read; only nu enters the displacement.
		double[] B3DoubleForceDisp = new double[3];
		double x, y, z, r;
		x = Pos[0];
		y = Pos[1];
		z = Pos[2];
		r = Math.sqrt(x * x + y * y + z * z);

		// compute Displacemente components for a double forces
		B3DoubleForceDisp[0] = x * (Math.pow(x, 2) + Math.pow(y, 2) - 2
				* Math.pow(z, 2))
				/ Math.pow(r, 5);

		B3DoubleForceDisp[1] = y * (Math.pow(x, 2) + Math.pow(y, 2) - 2
				* Math.pow(z, 2))
				/ Math.pow(r, 5);

		B3DoubleForceDisp[2] = z
				* (4 * Math.pow(z, 2) * (-1 + nu) + Math.pow(x, 2)
						* (-1 + 4 * nu) + Math.pow(y, 2) * (-1 + 4 * nu))
				/ Math.pow(r, 5);

		return B3DoubleForceDisp;
	}// end ComputeB3DoubleForce

	// Create Function for Stress and Disp
	// Compute Stress and Disp of a H3 seismic moment
	// Create Functions for H3 Stress Tensor
	public static double[][] H3DipoleSigma(double[] Pos, double G, double nu) {
		// nu is not read.
		double[][] H3DipoleSigma = new double[3][3];
		double x, y, z, r;
		x = Pos[0];
		y = Pos[1];
		z = Pos[2];
		r = Math.sqrt(x * x + y * y + z * z); // compute Stress components for
		// a horizontal dipole
		// Stress Tensor;
		H3DipoleSigma[0][0] = (-3 * z * (-4 * Math.pow(x, 2) + Math.pow(y, 2) + Math
				.pow(z, 2)));
		H3DipoleSigma[1][1] = (-3 * z * (Math.pow(x, 2) - 4 * Math.pow(y, 2) + Math
				.pow(z, 2)));
		// With the xx and yy rows, the trace works out to zero.
		H3DipoleSigma[2][2] = (-9 * z * (Math.pow(x, 2) + Math.pow(y, 2)) + 6 * Math
				.pow(z, 3));
		H3DipoleSigma[1][2] = (-3 * y * (Math.pow(x, 2) + Math.pow(y, 2) - 4 * Math
				.pow(z, 2)));
		H3DipoleSigma[2][1] = H3DipoleSigma[1][2];
		H3DipoleSigma[2][0] = (-3 * x * (Math.pow(x, 2) + Math.pow(y, 2) - 4 * Math
				.pow(z, 2)));
		H3DipoleSigma[0][2] = H3DipoleSigma[2][0];
		H3DipoleSigma[0][1] = (15 * x * y * z);
		H3DipoleSigma[1][0] = H3DipoleSigma[0][1];

		H3DipoleSigma[0][0] = 2.0 * G * H3DipoleSigma[0][0] / Math.pow(r, 7);
		H3DipoleSigma[1][1] = 2.0 * G * H3DipoleSigma[1][1] / Math.pow(r, 7);
		H3DipoleSigma[2][2] = 2.0 * G * H3DipoleSigma[2][2] / Math.pow(r, 7);
		H3DipoleSigma[1][2] = 2.0 * G * H3DipoleSigma[1][2] / Math.pow(r, 7);
		H3DipoleSigma[2][1] = 2.0 * G * H3DipoleSigma[2][1] / Math.pow(r, 7);
		H3DipoleSigma[2][0] = 2.0 * G * H3DipoleSigma[2][0] / Math.pow(r, 7);
		H3DipoleSigma[0][2] = 2.0 * G * H3DipoleSigma[0][2] / Math.pow(r, 7);
		H3DipoleSigma[0][1] = 2.0 * G * H3DipoleSigma[0][1] / Math.pow(r, 7);
		H3DipoleSigma[1][0] = 2.0 * G * H3DipoleSigma[1][0] / Math.pow(r, 7);

		return H3DipoleSigma;
	}

	public static double[] H3DipoleDisp(double[] Pos, double G, double nu) {
		// Neither G nor nu is read.
		double[] H3DipoleDisp = new double[3];
		double x, y, z, r;
		x = Pos[0];
		y = Pos[1];
		z = Pos[2];
		r = Math.sqrt(x * x + y * y + z * z);

		// compute Displacemente components for a horizontal dipole
		// Disp Tensor:
		H3DipoleDisp[0] = (-3 * x * z / Math.pow(r, 5));
		H3DipoleDisp[1] = (-3 * y * z / Math.pow(r, 5));
		H3DipoleDisp[2] = ((Math.pow(x, 2) + Math.pow(y, 2) - 2 * Math.pow(z,
				2)) / Math.pow(r, 5));

		return H3DipoleDisp;
	}// end H3

	// Compute Field Sources Vector YE
	public static double[] FieldSources(int nTestTot, int[] PosField,
			String[] TestType, double[][] TestPos, int[] TestLay) {
		double[] FieldSources = new double[nTestTot];
		double[] FieldVector = new double[3];
		int TesLay = 0;
		iTestTot = 0;
		TheGScaled = 0.0;
		while (iTestTot < nTestTot) {
			FieldVector[0] = (TestPos[iTestTot][0] - PosField[0]);
			FieldVector[1] = (TestPos[iTestTot][1] - PosField[1]);
			FieldVector[2] = (TestPos[iTestTot][2] - PosField[2]);
			TesLay = TestLay[iTestTot];
			nFF = nTypesT[TesLay - 1];

			sigE[0][0] = 0.0;
			sigE[1][1] = 0.0;
			sigE[2][2] = 0.0;
			sigE[1][2] = 0.0;
			sigE[2][1] = 0.0;
			sigE[2][0] = 0.0;
			sigE[0][2] = 0.0;
			sigE[0][1] = 0.0;
			sigE[1][0] = 0.0;

			sig2E[0][0] = 0.0;
			sig2E[1][1] = 0.0;
			sig2E[2][2] = 0.0;
			sig2E[1][2] = 0.0;
			sig2E[2][1] = 0.0;
			sig2E[2][0] = 0.0;
			sig2E[0][2] = 0.0;
			sig2E[0][1] = 0.0;
			sig2E[1][0] = 0.0;

			uEL[0] = 0.0;
			uEL[1] = 0.0;
			uEL[2] = 0.0;

			u2E[0] = 0.0;
			u2E[1] = 0.0;
			u2E[2] = 0.0;

			// TesLay is 1-based and compared with the static 1-based iLayField; only that layer's
			// rows get the point-source field, all others stay zero.
			if (TesLay == iLayField) {
				TheGScaled = GScaled[iLayField - 1]; // Scaling the ShearModulus
				// in the Point Source for
				// ECentreCompr Stress
				sigE = ECentreComprSigma(FieldVector, TheGScaled);
				uEL = ECentreComprDisp(FieldVector);
			} else if (TesLay == iLayField + 1) {
				// TheGScaled here is the value left by the earlier TesLay == iLayField rows; rows
				// are ordered by ascending layer, so those come first. With iLayField = 4 and four
				// layers this branch is not reached.
				sig2E = ECentreComprSigma(FieldVector, TheGScaled);
				u2E = ECentreComprDisp(FieldVector);
				uEL[0] = -(u2E[0]);
				uEL[1] = -(u2E[1]);
				uEL[2] = -(u2E[2]);

				sigE[0][0] = -(sig2E[0][0]);
				sigE[1][1] = -(sig2E[1][1]);
				sigE[2][2] = -(sig2E[2][2]);
				sigE[1][2] = -(sig2E[1][2]);
				sigE[2][1] = -(sig2E[2][1]);
				sigE[2][0] = -(sig2E[2][0]);
				sigE[0][2] = -(sig2E[0][2]);
				sigE[0][1] = -(sig2E[0][1]);
				sigE[1][0] = -(sig2E[1][0]);
			} else {
				uEL[0] = 0.0;
				uEL[1] = 0.0;
				uEL[2] = 0.0;

				sigE[0][0] = 0.0;
				sigE[1][1] = 0.0;
				sigE[2][2] = 0.0;
				sigE[1][2] = 0.0;
				sigE[2][1] = 0.0;
				sigE[2][0] = 0.0;
				sigE[0][2] = 0.0;
				sigE[0][1] = 0.0;
				sigE[1][0] = 0.0;
			}

			// Unlike FieldAux, iTestTot is not advanced inside this loop: every row is visited
			// once by the while, and the repeated switch rewrites the same entry nFF times.
			for (int iTypes = 0; iTypes < nFF; iTypes++) {
				switch (TestType[iTestTot]) {

				case "s13":
					FieldSources[iTestTot] = sigE[0][2]; // sZX
					break;

				case "s23":
					FieldSources[iTestTot] = sigE[1][2]; // sZY
					break;

				case "s33":
					FieldSources[iTestTot] = sigE[2][2]; // sZZ
					break;

				case "u1":
					FieldSources[iTestTot] = uEL[0]; // uX
					break;

				case "u2":
					FieldSources[iTestTot] = uEL[1]; // uY
					break;

				case "u3":
					FieldSources[iTestTot] = uEL[2]; // uZ
					break;
				}// end of switch
			}// end of types for loop types
			iTestTot++;
		} // end of main whileloop
		return FieldSources;
	}// end of FieldSources

	// Create Functions for ECentreCompr Stress Tensor
	public static double[][] ECentreComprSigma(double[] FieldVector,
			double TheGScaled) {
		// The diagonal terms sum to zero, so the tensor is traceless; off-diagonal terms are
		// mirrored.
		double[][] ECentreComprSigma = new double[3][3];
		double x, y, z, r;
		x = FieldVector[0];
		y = FieldVector[1];
		z = FieldVector[2];
		r = Math.sqrt(x * x + y * y + z * z); // compute Stress components for
		// horizontal ECentreCompr
		// Stress Tensor;
		ECentreComprSigma[0][0] = (-2 * Math.pow(x, 2) + Math.pow(y, 2) + Math
				.pow(z, 2))
				* 2.0
				* TheGScaled / Math.pow(r, 5);
		ECentreComprSigma[1][1] = (Math.pow(x, 2) - 2 * Math.pow(y, 2) + Math
				.pow(z, 2))
				* 2.0 * TheGScaled / Math.pow(r, 5);
		ECentreComprSigma[2][2] = (Math.pow(x, 2) + Math.pow(y, 2) - 2
				* Math.pow(z, 2))
				* 2.0
				* TheGScaled / Math.pow(r, 5);
		ECentreComprSigma[1][2] = (-3 * y * z) * 2.0 * TheGScaled
				/ Math.pow(r, 5);
		ECentreComprSigma[2][1] = ECentreComprSigma[1][2];
		ECentreComprSigma[2][0] = (-3 * x * z) * 2.0 * TheGScaled
				/ Math.pow(r, 5);
		ECentreComprSigma[0][2] = ECentreComprSigma[2][0];
		ECentreComprSigma[0][1] = (-3 * x * y) * 2.0 * TheGScaled
				/ Math.pow(r, 5);
		ECentreComprSigma[1][0] = ECentreComprSigma[0][1];
		return ECentreComprSigma;
	}// end of ECentreCompr_Sigma Function

	public static double[] ECentreComprDisp(double[] FieldVector) {
		// Radial field FieldVector / r^3, independent of the shear modulus.
		double[] ECentreComprDisp = new double[3];
		double x, y, z, r;
		x = FieldVector[0];
		y = FieldVector[1];
		z = FieldVector[2];
		r = Math.sqrt(x * x + y * y + z * z);
		// compute Displacemente components for ECentreCompr
		ECentreComprDisp[0] = x / Math.pow(r, 3);

		ECentreComprDisp[1] = y / Math.pow(r, 3);

		ECentreComprDisp[2] = z / Math.pow(r, 3);
		return ECentreComprDisp;
	}// end ECentreCompr Disp

	public static String[] TypesT(int nTestTot, int nLay, int nTest) {
		// TypesT, PosT and LayIdTest share one loop order (layer, test point, type), so row i of
		// each describes the same condition. The bound check silently drops rows beyond nTestTot.
		String[] TypesT = new String[nTestTot];
		String[] TypesT6 = {"s13", "s23", "s33", "u1", "u2", "u3"};

		iTestTot = 0;
		for (int iL = 0; iL < nLay; iL++) {
			if (iL == 0) {
				nTT = 3;
			} else {
				nTT = 6;
			}
			for (int iTest = 0; iTest < nTest; ++iTest) {
				for (int iType = 0; iType < nTT; iType++) {
					if (iTestTot <= TypesT.length - 1) {
						TypesT[iTestTot] = TypesT6[iType];
						iTestTot++;
					}
				}
			}
		}
		return TypesT;
	}

	public static double[][] PosT(int nTestTot, int nLay, int nTest,
			double rmaxrel, double[] drel, double[] DepthScaled) {
		double[][] PosT = new double[nTestTot][3];

		iTestTot = 0;
		for (int iL = 0; iL < nLay; iL++) {
			if (iL == 0) {
				nTT = 3;
			} else {
				nTT = 6;
			}
			for (int iTest = 0; iTest < nTest; ++iTest) {
				// rho grows linearly to rmaxrel*drel, e.g. 7 scaled units (14000 m) in layer 0.
				double rho = (rmaxrel) * drel[iL] * (iTest) / (nTest - 1);
				// 20π over 99 steps makes ten full turns, so the points form a spiral.
				double theta = 20 * Math.PI * (iTest) / (nTest - 1);
				double[] Pos = new double[3];
				Pos[0] = rho * Math.sin(theta);
				Pos[1] = rho * Math.cos(theta);
				// Test points lie on interface iL, with z = 0 for the first layer.
				Pos[2] = DepthScaled[iL];
				for (int iType = 0; iType < nTT; iType++) {
					if (iTestTot <= PosT.length - 1) {
						PosT[iTestTot][0] = Pos[0];
						PosT[iTestTot][1] = Pos[1];
						PosT[iTestTot][2] = Pos[2];
						iTestTot++;
					}
				}
			}
		}
		return PosT;
	}

	public static int[] LayIdTest(int nTestTot, int nLay, int nTest) {
		int[] LayIdTest = new int[nTestTot];
		iTestTot = 0;
		for (int iL = 0; iL < nLay; iL++) {
			if (iL == 0) {
				nTT = 3;
			} else {
				nTT = 6;
			}
			for (int iTest = 0; iTest < nTest; ++iTest) {
				for (int iType = 0; iType < nTT; iType++) {
					if (iTestTot <= LayIdTest.length - 1) {
						LayIdTest[iTestTot] = iL + 1;
						iTestTot++;
					}
				}
			}
		}

		return LayIdTest;
	}

	// FUNCIONES AUXILIARES
	public static double[] RPosAuxSc(double AuxMin, double AuxMax, int nAux) {
		// Radii are spaced geometrically, with the step adjusted so that index ndist0 lands
		// exactly on 1.0.
		double[] RPosAuxSc = new double[nAux];
		// Worked example: step = ln(52)/13 ≈ 0.3039 and dist0 = ln 4 ≈ 1.3863.
		double step = Math.log(AuxMax / AuxMin) / nAux, dist0, ndist0, stepnew;
		dist0 = -Math.log(AuxMin);
		// Truncation: (int)(1.3863/0.3039) = 4, so stepnew = ln 4 / 4 = ln √2 and the radii are
		// 0.25·2^(i/2): 0.25, 0.354, 0.5, …, 1.0 at i = 4, …, 16 at i = 12. If AuxMin ≥ 1 or dist0
		// < step, ndist0 is 0 and stepnew is not finite.
		ndist0 = (int)(dist0 / step);
		stepnew = dist0 / ndist0;
		for (int i = 0; i <= (nAux - 1); i++) {
			RPosAuxSc[i] = AuxMin * Math.exp(i * stepnew);
		}
		return RPosAuxSc;
	}

	public static String[] TypesA(int nLay, int nAux, int nAuxTot) {
		// TypesA, UpDos, PosA and LayIdAux share one loop order (layer, Up then Do, radius, type),
		// so index j of each refers to the same source. Layer 0 has Up sources only.
		String[] TypesA = new String[nAuxTot + 1];
		String[] TypesA7 = {"B3", "E", "H3"};
		iAuxTot = 0;
		for (int iL = 0; iL < nLay; iL++) {
			if (iL == 0) {
				nUD = 0;
			} else {
				nUD = 1;
			}
			for (int iUpDo = 0; iUpDo <= nUD; iUpDo++) {
				for (int iAux = 0; iAux <= (nAux - 1); iAux++) {
					for (int iType = 0; iType < nAuxType; iType++) {
						if (iAuxTot <= TypesA.length - 1) {
							TypesA[iAuxTot] = TypesA7[iType];
							iAuxTot++;
						}
					}
				}
			}
		}

		return TypesA;
	}

	public static String[] UpDos(int nLay, int nAux, int nAuxTot) {
		String[] UpDos = new String[nAuxTot + 1];
		iAuxTot = 0;
		for (int iL = 0; iL < nLay; iL++) {
			if (iL == 0) {
				nUD = 0;
			} else {
				nUD = 1;
			}
			for (int iUpDo = 0; iUpDo <= nUD; iUpDo++) {
				for (int iAux = 0; iAux <= (nAux - 1); iAux++) {
					if (iUpDo == 0) {
						// This writes the static String AuxUpDo, not the array of the same name in
						// TestPointSource.
						AuxUpDo = "Up";
					} else {
						AuxUpDo = "Do";
					}
					for (int iType = 0; iType < nAuxType; iType++) {
						if (iAuxTot <= UpDos.length - 1) {
							UpDos[iAuxTot] = AuxUpDo;
							iAuxTot++;
						}
					}
				}
			}
		}

		return UpDos;
	}// end of UpDos

	public static double[][] PosA(int nLay, int nAux, int nAuxTot,
			double[] DepthScaled, double[] drel, double[] RPosAuxScaled) {
		// Only z is set; x and y stay 0, so every auxiliary source lies on the vertical axis.
		double[][] PosA = new double[(nAuxTot + 1)][3];
		iAuxTot = 0;
		PosZ = 0;
		for (int iL = 0; iL < nLay; iL++) {
			if (iL == 0) {
				nUD = 0;
			} else {
				nUD = 1;
			}
			for (int iUpDo = 0; iUpDo <= nUD; iUpDo++) {
				for (int iAux = 0; iAux <= (nAux - 1); iAux++) {
					if (iUpDo == 0) {
						// Up sources go above interface iL and Do sources below it, at distances
						// drel·radius.
						PosZ = DepthScaled[iL] - drel[iL] * RPosAuxScaled[iAux];
					} else {
						PosZ = DepthScaled[iL] + drel[iL] * RPosAuxScaled[iAux];
					}
					for (int iType = 0; iType < nAuxType; iType++) {
						if (iAuxTot <= PosA.length - 1) {
							PosA[iAuxTot][2] = PosZ;
							iAuxTot++;
						}
					}
				}
			}
		}

		return PosA;
	}

	public static int[] LayIdAux(int nLay, int nAux, int nAuxTot) {
		// Layer ids are 1-based.
		int[] LayIdAux = new int[nAuxTot + 1];
		iAuxTot = 0;
		for (int iL = 0; iL < nLay; iL++) {
			if (iL == 0) {
				nUD = 0;
			} else {
				nUD = 1;
			}
			for (int iUpDo = 0; iUpDo <= nUD; iUpDo++) {
				for (int iAux = 0; iAux <= (nAux - 1); iAux++) {
					for (int iType = 0; iType < nAuxType; iType++) {
						if (iAuxTot <= LayIdAux.length - 1) {
							LayIdAux[iAuxTot] = iL + 1;
							iAuxTot++;
						}
					}
				}
			}
		}

		return LayIdAux;
	}

	public static void main(String[] args) {
		// Call Test function
		TestPointSource();
	}

}// End of AESubs
