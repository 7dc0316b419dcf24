/*
 * Computes the displacement and stress at an observation point caused by a source of strength POT
 * buried at depth |DField| in a stack of layers, by fitting auxiliary point nuclei to conditions
 * on the layer interfaces. For each evaluation, AEsubs_disp or AEsubs_stress divides lengths by
 * the source depth and shear moduli by the source layer's modulus. It then places test points on
 * each interface and auxiliary nuclei of kinds B3, E and H3 above and below them. Next it builds a
 * matrix of nucleus responses at the test points plus a right-hand side from the radial E source
 * itself. OpStrengthArr solves that system for the nucleus strengths, and FieldNucSources_Sigma or
 * FieldNucSources_Disp sums the source and the weighted nuclei at the observation point and undoes
 * the scaling. The builder methods share instance counters and scratch arrays, so calls on one
 * instance must not overlap; the static test methods log profiles along vertical lines.
 */
package selrabex;

import static java.lang.Math.*;

import Jama.Matrix;

import javax.vecmath.Vector3d;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The inherited UX, UY, UZ and Sxx to Szy fields receive the results of
 * calculateAtObservation_AEsubs.
 */
public class MindlinDC3DPointNonStatic extends SelrabexDC3DPointNonStatic {
	private static final Logger logger = LoggerFactory.getLogger(MindlinDC3DPointNonStatic.class);
	
    /**
     * Last displacement and stress set by calculateAtObservation_AEsubs; each call replaces these
     * with new arrays returned by AEsubs_disp and AEsubs_stress, so references taken earlier keep
     * the old values.
     */
    public double[] DISP = new double[3];
    public double[][] STRESS = new double[3][3];

    /**
     * Depths of the layer interfaces in the units of DField, in ascending order; their count is
     * the number of layers, and layer i (1-based) starts at DInterface[i-1]. The default single
     * interface at 0 gives one layer. Emodulus and PoissonRat passed in need at least as many
     * entries as this array.
     */
    public double[] DInterface = {0.0};

	/**
	 * Grid constants for the fit: nTest test points per interface, reaching out to rmaxrel times
	 * that interface's drel; auxiliary distance ratios from AuxMin to AuxMax in nAux steps; and
	 * nAuxType nucleus kinds at every auxiliary depth. The 100 and the three kinds are also
	 * written literally in nTestTot and TypesA, so they must change together.
	 */
	public static final int 	nTest=100;
	public static final double	rmaxrel=7.0;
	public static final double AuxMin = 0.5;
	public static final double AuxMax=2.00;
	public static final int nAux=3;
	public static final int nAuxType=3;
	
	/**
	 * Counters and loop bounds shared by TypesT, PosT, LayIdTest, FieldSources, FieldAux, TypesA,
	 * UpDos, PosA and LayIdAux; each builder resets the ones it uses before looping, so their
	 * values between calls carry no meaning.
	 */
	public double nUD;
	public int iAuxTot;
	public double PosZ;
	public String AuxUpDo;
	public int iTestTot;
	public int nTT;
	public int nFF;
	public double TheGScaled;
		
	/**
	 * Scratch values of the E source in FieldSources: sigE and uEL for rows on the source layer's
	 * top interface, sig2E and u2E for rows on the next interface down.
	 */
	public double[][]sigE= new double[3][3];
	public double[][]sig2E= new double[3][3];
	public double[]uEL= new double[3];
	public double[]u2E= new double[3];
	
	/**
	 * Scratch values in FieldAux: sig1 and u1 hold a nucleus field with the properties of the
	 * layer below the test interface, sig2 and u2 with the layer above, and sig and u their
	 * difference.
	 */
	public double[][]sig1=new double[3][3];
	public double[][]sig2=new double[3][3];
	public double[]u1=new double[3];
	public double[]u2=new double[3];
	public double[][]sig= new double[3][3];
	public double[]u= new double[3];
	/**
	 * Layer number, kind and Up/Do tag of the nucleus being processed, copied from the per-nucleus
	 * arrays inside the loops.
	 */
	public int AuxLa;
	public String AuxTyp;
	public String AuxUpD;
	
	public double[][] Sigma=new double[3][3];
	public double[] Disp=new double[3];
	
	/**
	 * Field of one nucleus at the observation point; it is zeroed before every nucleus so that a
	 * nucleus not belonging to the observation layer adds nothing to the sum.
	 */
	public double[][] sigL=new double[3][3];
	public double[] uL=new double[3];

	

	/**
	 * Adapter for the parent's signature: POT4 serves as the source strength, and YOUNG and POIS
	 * become one-element arrays, which is enough for the default single-layer DInterface but not
	 * for more interfaces.
	 */
	@Override
    public void calculateAtObservation(double x, double y, double z, double depth, double POT1, double POT2, double POT3, double POT4,
            double ALPHA, double YOUNG, double POIS) {

        double[] young = {YOUNG};
        double[] pois = {POIS};
        calculateAtObservation_AEsubs(x, y, z, depth, POT4, young, pois);

    }

    /**
     * AEsubs_disp and AEsubs_stress each rebuild and solve the whole auxiliary system from
     * scratch, so the fit runs twice per call.
     */
    public void calculateAtObservation_AEsubs(double x, double y, double z,
            double depth, double POT, double[] YOUNG, double[] POIS) {

        DISP = AEsubs_disp(x, y, z, depth, YOUNG, POIS, POT);
        UX =DISP[0];
        UY =DISP[1];
        UZ =DISP[2];
        STRESS = AEsubs_stress(x, y, z, depth, YOUNG, POIS, POT);
        Sxx=STRESS[0][0];
        Syy=STRESS[1][1];
        Szz=STRESS[2][2];
        Sxy=STRESS[0][1];
        // The nucleus stress builders write equal values into each symmetric pair, so copying the
        // upper-triangle entries into Syx, Szx and Szy loses nothing.
        Syx=STRESS[0][1];
        Sxz=STRESS[0][2];
        Szx=STRESS[0][2];
        Syz=STRESS[1][2];
        Szy=STRESS[1][2];

    }
    
    /**
     * Returns the displacement at (X, Y, Z), where Z is negative below the top, from a source of
     * strength POT at depth |DField|. DField must not be 0, since it is a divisor, and DInterface
     * must hold at least one depth not below |DField|. Everything before the final call depends
     * only on DField, the moduli and DInterface, not on the observation point.
     */
    public double[] AEsubs_disp(double X, double Y, double Z, double DField,
            double[] Emodulus, double[] PoissonRat, double POT) {
        // One layer per interface.
        int Ninterfaces=DInterface.length;
        int nLay=DInterface.length;
        int iLayField=0;
        int[] nTypesT=new int[nLay];
        double[] DepthScaled=new double[Ninterfaces];
        // Depths are divided by |DField|, so the source always sits on the axis at scaled depth 1.
        int DFieldScaled=1;
        int[] PosField={0,0,DFieldScaled};
        double DScaling;
        double GScaling=0.0;

        // The scaling length is the magnitude; the sign of DField still reaches Inf_Funct_Disp,
        // where it selects the sign convention.
        if (DField<0){
            DScaling=abs(DField);
        } else{
            DScaling=DField;
        }
        // Counts interfaces at or above the source depth, giving the 1-based layer holding the
        // source; the early break relies on DInterface being ascending. Example: interfaces {0,
        // 1000} with DField 1500 give iLayField 2. If the first interface is already deeper than
        // the source, the count stays 0 and the ShearModulus[iLayField-1] lookup below throws.
        for (int i=0; i<Ninterfaces;i++ ){
            if (DInterface[i]<=DScaling){
                iLayField=iLayField+1;
            } else if (DInterface[i]>DScaling){
                break;
            }
        }

        double[] ShearModulus=new double[nLay];
        double[] drel=new double[nLay];

        // With E 1.8e10 and ν 0.2 the shear value here is 2·1.8e10/1.2 = 3.0e10. DepthScaled
        // expresses interfaces in units of the source depth, and drel is each interface's scaled
        // distance from the source, e.g. 1 for the default interface at 0.
        for (int i=0; i<nLay;i++ ){
            nTypesT[i]=6;
            ShearModulus[i]=2.0*(Emodulus[i]/(1.0+PoissonRat[i]));
            DepthScaled[i]=DInterface[i]/DScaling;
            drel[i]=abs(DFieldScaled-DepthScaled[i]);
        }
        // The first layer is fitted on three stress types per test point only, matching the
        // three-type groups TypesT, PosT and LayIdTest build for it.
        nTypesT[0]=3;
        // GScaled is 1 in the source layer; only modulus ratios between layers enter the fit, and
        // GScaling multiplies the stress back at the end.
        GScaling=ShearModulus[iLayField-1];

        double[] GScaled=new double[nLay];
        for (int i=0; i<nLay;i++ ){
            GScaled[i]=ShearModulus[i]/GScaling;
        }

        // With AuxMin 0.5, AuxMax 2 and nAux 3 this yields the ratios 0.5, 1 and 2 (traced at
        // RPosAuxSc).
        double[] RPosAuxScaled = RPosAuxSc(AuxMin, AuxMax, nAux);

        // nAuxTot is the last nucleus index, not the count: the first layer has one Up group,
        // every other layer an Up and a Do group, each of nAux ratios times nAuxType kinds. One
        // layer gives 1·3·3 − 1 = 8, i.e. 9 nuclei; the four builders below must agree on this
        // ordering.
        int nAuxTot=(1+2*(nLay-1))*nAux*nAuxType-1;
        String[] AuxType=TypesA(nLay, nAux, nAuxTot, nAuxType);

        double[][] AuxPos=PosA(nLay, nAux, nAuxTot, DepthScaled, drel, RPosAuxScaled, nAuxType);
        String[] AuxUpDo=UpDos(nLay, nAux, nAuxTot, nAuxType);
        int[] AuxLay=LayIdAux(nLay, nAux, nAuxTot, nAuxType);

        // Row count: 100 test points times 3 types on the first interface plus 100 times 6 on each
        // further one, so 300 rows for one layer; it must match nTest and nTypesT.
        int nTestTot=300+(nLay-1)*100*(3+3);
        String[] TestType=TypesT(nTestTot, nLay, nTest);
        double[][] TestPos=PosT(nTestTot, nLay, nTest, rmaxrel, drel, DepthScaled);
        int[] TestLay=LayIdTest(nTestTot, nLay, nTest);


        // YE holds, per row, the requested component of the E source's unit field at that test
        // point; A below holds the same component for every auxiliary nucleus at unit strength,
        // one column per nucleus.
        double[] YE=FieldSources(nTestTot, PosField, TestType, TestPos, TestLay, nTypesT, GScaled, iLayField);


        double[][] A=FieldAux(nTestTot, nAuxTot, AuxPos, TestPos, TestLay, AuxType, AuxLay, AuxUpDo, TestType, nTypesT, GScaled, PoissonRat);


        // XE are the nucleus strengths that best reproduce YE at the test rows, e.g. 9 strengths
        // fitted to 300 rows for one layer.
        double[] XE=OpStrengthArr(A, YE);

        double[] InfluenceFunctionDisp=Inf_Funct_Disp(X, Y, Z, nAuxTot, AuxType, AuxPos, AuxUpDo, AuxLay, XE, GScaled, PoissonRat, DepthScaled, PosField, DScaling, GScaling, DField, POT);

        return InfluenceFunctionDisp;
    }
    
    /**
     * Same set-up and solve as AEsubs_disp, ending in Inf_Funct_Sigma; the two must stay in step,
     * since calculateAtObservation_AEsubs combines their outputs as one solution.
     */
    public double[][] AEsubs_stress(double X, double Y, double Z, double DField, double[] Emodulus, double[] PoissonRat, double POT) {
        int Ninterfaces=DInterface.length;
        int nLay=DInterface.length;
        int iLayField=0;
        int[] nTypesT=new int[nLay];
        double[] DepthScaled=new double[Ninterfaces];
        int DFieldScaled=1;
        int[] PosField={0,0,DFieldScaled};
        double DScaling;
        double GScaling=0.0;

        if (DField<0){
            DScaling=abs(DField);
        } else{
            DScaling=DField;
        }
        for (int i=0; i<Ninterfaces;i++ ){
            if (DInterface[i]<=DScaling){
            	iLayField=iLayField+1;
            } else if (DInterface[i]>DScaling){
                break;
            }
        }

        double[] ShearModulus=new double[nLay];
        double[] drel=new double[nLay];

        for (int i=0; i<nLay;i++ ){
            nTypesT[i]=6;
            ShearModulus[i]=2.0*(Emodulus[i]/(1.0+PoissonRat[i]));
            DepthScaled[i]=DInterface[i]/DScaling;
            drel[i]=abs(DFieldScaled-DepthScaled[i]);
        }
        nTypesT[0]=3;
        GScaling=ShearModulus[iLayField-1];

        double[] GScaled=new double[nLay];
        for (int i=0; i<nLay;i++ ){
            GScaled[i]=ShearModulus[i]/GScaling;
        }

        double[] RPosAuxScaled = RPosAuxSc(AuxMin,AuxMax,nAux);
        int nAuxTot=(1+2*(nLay-1))*nAux*nAuxType-1;
        String[] AuxType=TypesA(nLay, nAux, nAuxTot, nAuxType);

        double[][] AuxPos=PosA(nLay, nAux, nAuxTot, DepthScaled, drel, RPosAuxScaled, nAuxType);
        String[] AuxUpDo=UpDos(nLay, nAux, nAuxTot, nAuxType);
        int[] AuxLay=LayIdAux(nLay, nAux, nAuxTot, nAuxType);

        int nTestTot=300+(nLay-1)*100*(3+3);
        String[] TestType=TypesT(nTestTot, nLay, nTest);
        double[][] TestPos=PosT(nTestTot, nLay, nTest, rmaxrel, drel, DepthScaled);
        int[] TestLay=LayIdTest(nTestTot, nLay, nTest);

        double[] YE=FieldSources(nTestTot, PosField, TestType, TestPos, TestLay, nTypesT, GScaled, iLayField);

        double[][] A=FieldAux(nTestTot, nAuxTot, AuxPos, TestPos, TestLay, AuxType, AuxLay, AuxUpDo, TestType, nTypesT, GScaled, PoissonRat);

        double[] XE=OpStrengthArr(A, YE);

        double[][] InfluenceFunctionSigma = Inf_Funct_Sigma(X, Y, Z, nAuxTot, AuxType, AuxPos, AuxUpDo, AuxLay, XE, GScaled, PoissonRat, DepthScaled, PosField, DScaling, GScaling, DField, POT);

        return InfluenceFunctionSigma;
    }

    /**
     * Returns dn evenly spaced values from Min to Max inclusive, e.g. (0, 1, 5) gives 0, 0.25,
     * 0.5, 0.75, 1. With dn 1 the step divides by zero and the single entry becomes NaN; with dn 0
     * an empty array comes back.
     */
    public static double[] LinSpace(double Min, double Max, int dn) {
        double[] LinSpace = new double[dn];

        double dx = (Max - Min) / (dn - 1);

        int m = dn;
        for (int i = 0; i < m; i++) {
            LinSpace[i] = Min + i * dx;
        }

        return LinSpace;
    }

    /**
     * Stress tensor at (xx, yy, zz): zz is negated so that depth is positive downwards, the sum
     * from FieldNucSources_Sigma is multiplied by POT/4, and then every component changes sign.
     * Example: a summed component of 2.0e-9 with POT 8 becomes −4.0e-9.
     */
    public double[][] Inf_Funct_Sigma(double xx, double yy, double zz, int nAuxTot, String[] AuxType, double[][] AuxPos, String[] AuxUpDo, int[] AuxLay, double[] XE, double[] GScaled, double[] PoissonRat, double[] DepthScaled, int[] PosField, double DScaling, double GScaling, double DField, double POT){

        double[][]Inf_Funct_Sigma=new double[3][3];
        double[] Position=new double[3];
        Sigma[0][0]=0.0;
        Sigma[1][1]=0.0;
        Sigma[2][2]=0.0;
        Sigma[1][2]=0.0;
        Sigma[2][1]=0.0;
        Sigma[2][0]=0.0;
        Sigma[0][2]=0.0;
        Sigma[0][1]=0.0;
        Sigma[1][0]=0.0;
        Position[0]=xx;
        Position[1]=yy;
        Position[2]=-zz;

        Sigma=FieldNucSources_Sigma(Position, AuxType, AuxPos, AuxLay, nAuxTot, XE, AuxUpDo, GScaled, PoissonRat, DepthScaled, PosField, DScaling, GScaling, DField);


        Inf_Funct_Sigma[0][0]=((Sigma[0][0]))*POT/4.0;
        Inf_Funct_Sigma[1][1]=((Sigma[1][1]))*POT/4.0;
        Inf_Funct_Sigma[2][2]=((Sigma[2][2]))*POT/4.0;
        Inf_Funct_Sigma[1][2]=((Sigma[1][2]))*POT/4.0;
        Inf_Funct_Sigma[2][1]=((Sigma[2][1]))*POT/4.0;
        Inf_Funct_Sigma[2][0]=((Sigma[2][0]))*POT/4.0;
        Inf_Funct_Sigma[0][2]=((Sigma[0][2]))*POT/4.0;
        Inf_Funct_Sigma[0][1]=((Sigma[0][1]))*POT/4.0;
        Inf_Funct_Sigma[1][0]=((Sigma[1][0]))*POT/4.0;
        Inf_Funct_Sigma[0][0]=-Inf_Funct_Sigma[0][0];
        Inf_Funct_Sigma[1][1]=-Inf_Funct_Sigma[1][1];
        Inf_Funct_Sigma[2][2]=-Inf_Funct_Sigma[2][2];
        Inf_Funct_Sigma[1][2]=-Inf_Funct_Sigma[1][2];
        Inf_Funct_Sigma[2][1]=-Inf_Funct_Sigma[2][1];
        Inf_Funct_Sigma[2][0]=-Inf_Funct_Sigma[2][0];
        Inf_Funct_Sigma[0][2]=-Inf_Funct_Sigma[0][2];
        Inf_Funct_Sigma[0][1]=-Inf_Funct_Sigma[0][1];
        Inf_Funct_Sigma[1][0]=-Inf_Funct_Sigma[1][0];
        return Inf_Funct_Sigma;
    }
    
    /**
     * Sums the fitted stress at Position (x, y, positive depth, physical units). The E source
     * itself counts with a minus sign when the point lies in the source's layer. Each auxiliary
     * nucleus tagged for the observation layer adds its unit field, evaluated with that layer's
     * properties, times its XE strength.
     */
    public double[][] FieldNucSources_Sigma(double[]Position, String[] AuxType,double[][] AuxPos, int[] AuxLay, int nAuxTot, double[] XE,String[] AuxUpDo, double[] GScaled, double[] PoissonRat,double[] DepthScaled, int[] PosField, double DScaling, double GScaling, double DField){

            int nLay=DepthScaled.length;

        double[][] FieldNucSources_Sigma=new double [3][3];
        int iLayPos=0;
        int iLayField=0;
        double Position_depth=Position[2];
        double[] FieldVector=new double[Position.length];

        // Finds the 0-based layer of the observation point by comparing its depth with the
        // unscaled interface depths, and the source's layer from its scaled depth PosField[2] = 1.
        // Both keep the last interface not below the point, so DInterface must be ascending; a
        // point above the first interface stays in layer 0.
        for (int iP=1;iP<=nLay; iP++){
                if (Position_depth>=(DepthScaled[iP-1]*(DScaling))){
                        iLayPos=iP-1;
                }
                if (PosField[2]>=DepthScaled[iP-1]){
                        iLayField=iP-1;
                }

        }

        // Vector from the source to the scaled observation point; e.g. the point on the top
        // interface straight above the source gives (0, 0, −1).
        FieldVector[0]=(Position[0])/(DScaling)-(PosField[0]);
        FieldVector[1]=(Position[1])/(DScaling)-(PosField[1]);
        FieldVector[2]=(Position[2])/(DScaling)-(PosField[2]);


        // If the observation lies in a layer other than the source's, only the nuclei contribute.
        if (iLayPos==iLayField){
                sigL[0][0]=0.0;
                sigL[1][1]=0.0;
                sigL[2][2]=0.0;
                sigL[1][2]=0.0;
                sigL[2][1]=0.0;
                sigL[2][0]=0.0;
                sigL[0][2]=0.0;
                sigL[0][1]=0.0;
                sigL[1][0]=0.0;

                TheGScaled=GScaled[iLayPos];
                sigL=ECentreComprSigma(FieldVector,TheGScaled);
        } else {
                sigL[0][0]=0.0;
                sigL[1][1]=0.0;
                sigL[2][2]=0.0;
                sigL[1][2]=0.0;
                sigL[2][1]=0.0;
                sigL[2][0]=0.0;
                sigL[0][2]=0.0;
                sigL[0][1]=0.0;
                sigL[1][0]=0.0;
        }

        FieldNucSources_Sigma[0][0]=-sigL[0][0];
        FieldNucSources_Sigma[1][1]=-sigL[1][1];
        FieldNucSources_Sigma[2][2]=-sigL[2][2];
        FieldNucSources_Sigma[1][2]=-sigL[1][2];
        FieldNucSources_Sigma[2][1]=-sigL[2][1];
        FieldNucSources_Sigma[2][0]=-sigL[2][0];
        FieldNucSources_Sigma[0][2]=-sigL[0][2];
        FieldNucSources_Sigma[0][1]=-sigL[0][1];
        FieldNucSources_Sigma[1][0]=-sigL[1][0];
        for (int jAuxTot=0; jAuxTot<(nAuxTot+1); jAuxTot++){

                FieldVector[0]=(Position[0])/(DScaling)-(AuxPos[jAuxTot][0]);
                FieldVector[1]=(Position[1])/(DScaling)-(AuxPos[jAuxTot][1]);
                FieldVector[2]=(Position[2])/(DScaling)-(AuxPos[jAuxTot][2]);

                AuxLa=AuxLay[jAuxTot];
                AuxTyp=AuxType[jAuxTot];
                AuxUpD=AuxUpDo[jAuxTot];
                sigL[0][0]=0.0;
                sigL[1][1]=0.0;
                sigL[2][2]=0.0;
                sigL[1][2]=0.0;
                sigL[2][1]=0.0;
                sigL[2][0]=0.0;
                sigL[0][2]=0.0;
                sigL[0][1]=0.0;
                sigL[1][0]=0.0;
                // Layer rule shared with FieldAux: the field in 0-based layer k comes from Up
                // nuclei numbered k+1, placed above that layer's top interface, and Do nuclei
                // numbered k+2, placed below its bottom interface. The == tests on the tags match
                // only because UpDos stores the string literals, which Java interns.
                if (((AuxUpD=="Up") && (AuxLa==(iLayPos+1))) ||((AuxUpD=="Do") && (AuxLa==(iLayPos+2)))){
                        sigL=NucFieldSigma(AuxTyp,FieldVector,GScaled[iLayPos],PoissonRat[iLayPos]);
                }
                FieldNucSources_Sigma[0][0]=FieldNucSources_Sigma[0][0]+sigL[0][0]*XE[jAuxTot];
                FieldNucSources_Sigma[1][1]=FieldNucSources_Sigma[1][1]+sigL[1][1]*XE[jAuxTot];
                FieldNucSources_Sigma[2][2]=FieldNucSources_Sigma[2][2]+sigL[2][2]*XE[jAuxTot];
                FieldNucSources_Sigma[1][2]=FieldNucSources_Sigma[1][2]+sigL[1][2]*XE[jAuxTot];
                FieldNucSources_Sigma[2][1]=FieldNucSources_Sigma[2][1]+sigL[2][1]*XE[jAuxTot];
                FieldNucSources_Sigma[2][0]=FieldNucSources_Sigma[2][0]+sigL[2][0]*XE[jAuxTot];
                FieldNucSources_Sigma[0][2]=FieldNucSources_Sigma[0][2]+sigL[0][2]*XE[jAuxTot];
                FieldNucSources_Sigma[0][1]=FieldNucSources_Sigma[0][1]+sigL[0][1]*XE[jAuxTot];
                FieldNucSources_Sigma[1][0]=FieldNucSources_Sigma[1][0]+sigL[1][0]*XE[jAuxTot];

    }
        // Undoes the scaling by multiplying by GScaling/(4π·DScaling³); e.g. DScaling 2000 gives a
        // divisor of 4π·8e9, about 1.0e11, before the GScaling factor.
        FieldNucSources_Sigma[0][0]=(1.0/(PI*4))*(FieldNucSources_Sigma[0][0])*(GScaling)/ (pow(DScaling,3));
        FieldNucSources_Sigma[1][1]=(1.0/(PI*4))*(FieldNucSources_Sigma[1][1])*(GScaling)/ (pow(DScaling,3));
        FieldNucSources_Sigma[2][2]=(1.0/(PI*4))*(FieldNucSources_Sigma[2][2])*(GScaling)/ (pow(DScaling,3));
        FieldNucSources_Sigma[1][2]=(1.0/(PI*4))*(FieldNucSources_Sigma[1][2])*(GScaling)/ (pow(DScaling,3));
        FieldNucSources_Sigma[2][1]=(1.0/(PI*4))*(FieldNucSources_Sigma[2][1])*(GScaling)/ (pow(DScaling,3));
        FieldNucSources_Sigma[2][0]=(1.0/(PI*4))*(FieldNucSources_Sigma[2][0])*(GScaling)/ (pow(DScaling,3));
        FieldNucSources_Sigma[0][2]=(1.0/(PI*4))*(FieldNucSources_Sigma[0][2])*(GScaling)/ (pow(DScaling,3));
        FieldNucSources_Sigma[0][1]=(1.0/(PI*4))*(FieldNucSources_Sigma[0][1])*(GScaling)/ (pow(DScaling,3));
        FieldNucSources_Sigma[1][0]=(1.0/(PI*4))*(FieldNucSources_Sigma[1][0])*(GScaling)/ (pow(DScaling,3));

        return FieldNucSources_Sigma;
    }
    /**
     * Displacement at (xx, yy, zz), with zz negated into positive depth, times POT. For positive
     * DField the horizontal components change sign and the vertical stays. For negative DField
     * only the vertical changes sign.
     */
    public double[] Inf_Funct_Disp(double xx, double yy, double zz, int nAuxTot, String[] AuxType, double[][] AuxPos, String[] AuxUpDo, int[] AuxLay, double[] XE, double[] GScaled, double[] PoissonRat, double[] DepthScaled, int[] PosField, double DScaling, double GScaling, double DField, double POT){

        double[]Inf_Funct_Disp=new double[3];
        double[] Position=new double[3];

        Disp[0]=0.0;
        Disp[1]=0.0;
        Disp[2]=0.0;

        Position[0]=xx;
        Position[1]=yy;
        Position[2]=-zz;

        Disp=FieldNucSources_Disp(Position, AuxType, AuxPos, AuxLay, nAuxTot, XE, AuxUpDo, GScaled, PoissonRat, DepthScaled, PosField, DScaling, GScaling, DField);


        Inf_Funct_Disp[0]=((Disp[0]))*POT;
        Inf_Funct_Disp[1]=((Disp[1]))*POT;
        Inf_Funct_Disp[2]=((Disp[2]))*POT;

        if (DField>0.0){
                Inf_Funct_Disp[0]=-Inf_Funct_Disp[0];
                Inf_Funct_Disp[1]=-Inf_Funct_Disp[1];
                Inf_Funct_Disp[2]=Inf_Funct_Disp[2];
        }
        if (DField<0.0){
                Inf_Funct_Disp[0]=+Inf_Funct_Disp[0];
                Inf_Funct_Disp[1]=+Inf_Funct_Disp[1];
                Inf_Funct_Disp[2]=-Inf_Funct_Disp[2];
        }


        return Inf_Funct_Disp;
    }

    /**
     * Counterpart of FieldNucSources_Sigma for displacement. Here positions are divided by the
     * signed DField rather than DScaling, so for negative DField both the scaled point and the
     * layer test use coordinates mirrored in depth. The final factor is 1/(4π·DScaling²) without
     * GScaling.
     */
    public double[] FieldNucSources_Disp(double[]Position, String[] AuxType, double[][]AuxPos, int[]AuxLay, int nAuxTot, double[]XE, String[]AuxUpDo, double[]GScaled, double[] PoissonRat, double[]DepthScaled, int[]PosField, double DScaling, double GScaling, double DField){

        int nLay = DepthScaled.length;

        double[] FieldNucSourcesDisp=new double[3];
        int iLayPos = 0;
        int iLayField = 0;
        double Position_depth=Position[2];

        double[] FieldVector=new double[Position.length];

        double sumxEDispS2 = 0.0;
        double sumyEDispS2 = 0.0;
        double sumzEDispS2 = 0.0;

        for (int iP=1;iP<=nLay; iP++){
                if (Position_depth>=DepthScaled[iP-1]*DField){
                        iLayPos=iP-1;
                }
                if (PosField[2]>=DepthScaled[iP-1]){
                        iLayField=iP-1;
                }

        }

        FieldVector[0]=(Position[0]/DField)-(PosField[0]);
        FieldVector[1]=(Position[1]/DField)-(PosField[1]);
        FieldVector[2]=(Position[2]/DField)-PosField[2];

        
        // The E source counts only in its own layer and enters negated, as in the stress path.
        if (iLayPos == iLayField){
                uL[0] = 0.0;
                uL[1] = 0.0;
                uL[2] = 0.0;
                uL=ECentreComprDisp(FieldVector);
        } else {
                uL[0] = 0.0;
                uL[1] = 0.0;
                uL[2] = 0.0;
        }
        FieldNucSourcesDisp[0] = -uL[0];
        FieldNucSourcesDisp[1] = -uL[1];
        FieldNucSourcesDisp[2] = -uL[2];
        for (int jAuxTot=0; jAuxTot< (nAuxTot+1);jAuxTot++){


                FieldVector[0]=(Position[0]/DField)-AuxPos[jAuxTot][0];
                FieldVector[1]=(Position[1]/DField)-AuxPos[jAuxTot][1];
                FieldVector[2]=(Position[2]/DField)-AuxPos[jAuxTot][2];


                AuxLa=AuxLay[jAuxTot];
                AuxTyp=AuxType[jAuxTot];
                AuxUpD=AuxUpDo[jAuxTot];
                uL[0] = 0.0;
                uL[1] = 0.0;
                uL[2] = 0.0;
                // Same layer rule as in FieldNucSources_Sigma.
                if (((AuxUpD=="Up") && (AuxLa==(iLayPos+1))) ||((AuxUpD=="Do") && (AuxLa==(iLayPos+2)))){
                        uL=NucFieldDisp(AuxTyp,FieldVector,GScaled[iLayPos],PoissonRat[iLayPos]);
                        }
                sumxEDispS2=uL[0];
                sumyEDispS2=uL[1];
                sumzEDispS2=uL[2];
                FieldNucSourcesDisp[0]=FieldNucSourcesDisp[0]+sumxEDispS2*XE[jAuxTot];
                FieldNucSourcesDisp[1]=FieldNucSourcesDisp[1]+sumyEDispS2*XE[jAuxTot];
                FieldNucSourcesDisp[2]=FieldNucSourcesDisp[2]+sumzEDispS2*XE[jAuxTot];
        }

        // Example: DScaling 2000 divides the sum by 4π·4e6, about 5.0e7.
        FieldNucSourcesDisp[0]=(1.0/(PI*4))*(FieldNucSourcesDisp[0])/ (pow(DScaling,2));
        FieldNucSourcesDisp[1]=(1.0/(PI*4))*(FieldNucSourcesDisp[1])/ (pow(DScaling,2));
        FieldNucSourcesDisp[2]=(1.0/(PI*4))*(FieldNucSourcesDisp[2])/ (pow(DScaling,2));

        return FieldNucSourcesDisp;
    }
    // Solves A * x = YE (least squares for non-square A) for the auxiliary source strengths
    public static double[] OpStrengthArr(double[][] A, double[] YE) {
        // A has one row per test condition and one column per nucleus, e.g. 300 × 9 for one layer.
        double[] OpStrengthArr = new double[A[0].length];


        // Jama's Matrix(double[], int) packs YE into a single column. Its solve uses LU for a
        // square matrix and QR least squares otherwise, and throws a RuntimeException if A is
        // singular or rank deficient.
        Matrix lhs = new Matrix(A);
        Matrix rhs = new Matrix(YE, YE.length);

        Matrix OpStrength=lhs.solve(rhs);

        int n=A[0].length;
        for (int i=0; i<n; i++)
            OpStrengthArr[i]=OpStrength.get(i,0);
        return OpStrengthArr;
    }
    /**
     * Builds A: column jAuxTot holds, for every test row, the requested component of that
     * nucleus's unit field at the test point. On interfaces past the first, the field belonging to
     * the layer below (sig1/u1, with its properties) minus the one belonging to the layer above
     * (sig2/u2) enters the row. On the first interface, only nuclei serving layer 0 give stress,
     * with nothing subtracted.
     */
    public double[][] FieldAux(int nTestTot, int nAuxTot, double[][]AuxPos, double[][]TestPos, int[]TestLay, String[]AuxType, int[]AuxLay, String[]AuxUpDo, String[]TestType, int[]nTypesT, double[]GScaled, double[]PoissonRat){

        double[][] FieldAux = new double[nTestTot][nAuxTot+1];
        double[] FieldVector=new double[3];


            int TesLay=0;

        for (int jAuxTot=0; jAuxTot<(nAuxTot+1);jAuxTot++){
            // Restarted for every column, since the while loop walks all rows per nucleus.
            iTestTot=0;
                AuxLa=AuxLay[jAuxTot];
                AuxTyp=AuxType[jAuxTot];
                AuxUpD=AuxUpDo[jAuxTot];
                while (iTestTot<nTestTot){
                        FieldVector[0]=TestPos[iTestTot][0]-AuxPos[jAuxTot][0];
                        FieldVector[1]=TestPos[iTestTot][1]-AuxPos[jAuxTot][1];
                        FieldVector[2]=TestPos[iTestTot][2]-AuxPos[jAuxTot][2];

            TesLay=TestLay[iTestTot];
            // Number of condition rows per test point in this row's layer, 3 for the first layer
            // and 6 otherwise.
            nFF=nTypesT[TesLay-1];

            sig1[0][0]=0.0;
            sig1[1][1]=0.0;
            sig1[2][2]=0.0;
            sig1[1][2]=0.0;
            sig1[2][1]=0.0;
            sig1[2][0]=0.0;
            sig1[0][2]=0.0;
            sig1[0][1]=0.0;
            sig1[1][0]=0.0;
            sig2[0][0]=0.0;
            sig2[1][1]=0.0;
            sig2[2][2]=0.0;
            sig2[1][2]=0.0;
            sig2[2][1]=0.0;
            sig2[2][0]=0.0;
            sig2[0][2]=0.0;
            sig2[0][1]=0.0;
            sig2[1][0]=0.0;
            u1[0]=0.0;
            u1[1]=0.0;
            u1[2]=0.0;
            u2[0]=0.0;
            u2[1]=0.0;
            u2[2]=0.0;
            if (TesLay==1){
                if ((AuxLa==1)||(AuxUpD=="Do" && AuxLa==2)){
                                sig1=NucFieldSigma(AuxTyp,FieldVector,GScaled[TesLay-1],PoissonRat[TesLay-1]);
                }
                } else{
                if (TesLay>1){
                    if (AuxUpD=="Up"){
                            if (AuxLa==TesLay){
                            sig1=NucFieldSigma(AuxTyp,FieldVector,GScaled[TesLay-1],PoissonRat[TesLay-1]);
                                u1=NucFieldDisp(AuxTyp,FieldVector,GScaled[TesLay-1],PoissonRat[TesLay-1]);
                            } else if (AuxLa==TesLay-1){
                                sig2=NucFieldSigma(AuxTyp,FieldVector,GScaled[TesLay-2],PoissonRat[TesLay-2]);
                                u2=NucFieldDisp(AuxTyp,FieldVector,GScaled[TesLay-2],PoissonRat[TesLay-2]);
                        }
                    } else if (AuxUpDo[jAuxTot]=="Do"){
                        if (AuxLay[jAuxTot]==TesLay){
                                sig2=NucFieldSigma(AuxType[jAuxTot],FieldVector,GScaled[TesLay-2],PoissonRat[TesLay-2]);
                                u2=NucFieldDisp(AuxType[jAuxTot],FieldVector,GScaled[TesLay-2],PoissonRat[TesLay-2]);
                            } else if (AuxLay[jAuxTot]==TesLay+1){
                                sig1=NucFieldSigma(AuxType[jAuxTot],FieldVector,GScaled[TesLay-1],PoissonRat[TesLay-1]);
                                u1=NucFieldDisp(AuxType[jAuxTot],FieldVector,GScaled[TesLay-1],PoissonRat[TesLay-1]);
                            }
                    }
                }
                }

                // For TesLay 1, u1 and u2 stay zero, and the first interface has no displacement
                // rows anyway.
                u[0]=u1[0]-u2[0];
                u[1]=u1[1]-u2[1];
                u[2]=u1[2]-u2[2];


                sig[0][0]=sig1[0][0]-sig2[0][0];
                sig[1][1]=sig1[1][1]-sig2[1][1];
                sig[2][2]=sig1[2][2]-sig2[2][2];
                sig[1][2]=sig1[1][2]-sig2[1][2];
                sig[2][1]=sig1[2][1]-sig2[2][1];
                sig[2][0]=sig1[2][0]-sig2[2][0];
                sig[0][2]=sig1[0][2]-sig2[0][2];
                sig[0][1]=sig1[0][1]-sig2[0][1];
                sig[1][0]=sig1[1][0]-sig2[1][0];



            // Each test point occupies nFF consecutive rows with the same position and layer, so
            // the field computed from the first of them serves the whole group. This loop fills
            // those rows by type and advances iTestTot past the group. That depends on TypesT,
            // PosT and LayIdTest grouping rows exactly as nTypesT says.
            for (int iTypes=0; iTypes<nFF; iTypes++){
                            		switch (TestType[iTestTot]) {
                                                        case "s13" :
                                                            FieldAux[iTestTot][jAuxTot]=sig[0][2];
                                                            break;
                                                        case "s23" :
                                                                FieldAux[iTestTot][jAuxTot]=sig[1][2];
                                                            break;
                                             			case "s33":
                                                                FieldAux[iTestTot][jAuxTot]=sig[2][2];
                                                                break;
                                                        case "u1" :
                                                                FieldAux[iTestTot][jAuxTot]=u[0];
                                                            break;
                                                        case "u2" :
                                                                FieldAux[iTestTot][jAuxTot]=u[1];
                                                            break;
                                                        case "u3" :
                                                                FieldAux[iTestTot][jAuxTot]=u[2];
                                                            break;
                                                   };
                            iTestTot=iTestTot+1;
            }
                }
        }
        return FieldAux;
    }
    /**
     * Unit-strength stress of the nucleus named by Type at offset Pos; a name other than B3, E or
     * H3 leaves the zero tensor.
     */
    public static double[][] NucFieldSigma(String Type, double[] Pos, double G, double nu){

        double[][] NucFieldSigma=new double[3][3];

        switch (Type) {
            case "B3" :
                NucFieldSigma=B3DoubleForceSigma(Pos, G, nu);
                break;
            case "E" :
                NucFieldSigma=ECentreComprSigma(Pos, G);
                break;
            case "H3" :
                NucFieldSigma=H3DipoleSigma(Pos, G, nu);
                break;
        }
        return NucFieldSigma;
    }

    /**
     * Unit-strength displacement of the named nucleus; an unknown name returns the zero vector.
     */
    public static double[] NucFieldDisp(String Type, double[] Pos, double G, double nu){

        double[] NucFieldDisp=new double[3];

        switch (Type) {
            case "B3" :
                NucFieldDisp=B3DoubleForceDisp(Pos, G, nu);
                break;
            case "E" :
                NucFieldDisp=ECentreComprDisp(Pos);
                break;
            case "H3" :
                NucFieldDisp=H3DipoleDisp(Pos, G, nu);

                break;
        }
        return NucFieldDisp;
    }
    /**
     * Stress of the B3 nucleus: each entry is a quartic polynomial in the offset, scaled by 2G/r⁷.
     * At r = 0 every entry is 0/0 and becomes NaN, so no evaluation point may coincide with a
     * nucleus. Example with G = 1 and ν = 0 at (1, 0, 0): the xx entry is −2·2 = −4.
     */
    public static double[][] B3DoubleForceSigma (double[] Pos, double G, double nu) {

        double[][] B3DoubleForceSigma=new double[3][3];

        double x=Pos[0];
        double y=Pos[1];
        double z=Pos[2];
        double r=sqrt(pow(x,2)+pow(y,2)
        +pow(z,2));


        B3DoubleForceSigma[0][0] = -2*pow(x,4)*(1.0+nu) - (pow(y,2)-2.0*pow(z,2))*(pow(y,2)+pow(z,2))*(-1.0+2.0*nu)
                  - pow(x,2)*(-(pow(z,2)*(11.0+2.0*nu))+pow(y,2)*(1.0+4.0*nu));
        B3DoubleForceSigma[1][1] = pow(x,4)*(1.0-2.0*nu) - 2*pow(y,4)*(1.0+nu) + 2*pow(z,4)*(-1.0+2.0*nu)
                  + pow(y,2)*pow(z,2)*(11.0+2.0*nu)
                  - pow(x,2)*(pow(z,2)*(1.0-2.0*nu)+pow(y,2)*(1.0+4.0*nu));
        B3DoubleForceSigma[2][2] =  -4.0*pow(z,4)*(-2.0+nu) - 2.0*pow(y,2)*pow(z,2)*(4.0+nu) + pow(x,4)*(-1.0+2.0*nu)
                  + pow(y,4)*(-1.0+2.0*nu) + pow(x,2)*(-2.0*pow(z,2)*(4.0+nu)+pow(y,2)*(-2.0+4.0*nu));
        B3DoubleForceSigma[1][2] = -3.0*y*z*(pow(x,2)+pow(y,2)-4*pow(z,2)+2.0*pow(r,2)*nu);
        B3DoubleForceSigma[2][1] = B3DoubleForceSigma[1][2];
        B3DoubleForceSigma[2][0] = -3.0*x*z*(pow(x,2)+pow(y,2)-4*pow(z,2)+2.0*pow(r,2)*nu);
        B3DoubleForceSigma[0][2] = B3DoubleForceSigma[2][0];
        B3DoubleForceSigma[0][1] = -3.0*x*y*(pow(x,2)+pow(y,2)-4*pow(z,2));
        B3DoubleForceSigma[1][0] = B3DoubleForceSigma[0][1];

        B3DoubleForceSigma[0][0]=(2.0*G*(B3DoubleForceSigma[0][0]))/pow(r,7);
        B3DoubleForceSigma[1][1]=(2.0*G*(B3DoubleForceSigma[1][1]))/pow(r,7);
        B3DoubleForceSigma[2][2]=(2.0*G*(B3DoubleForceSigma[2][2]))/pow(r,7);
        B3DoubleForceSigma[1][2]=(2.0*G*(B3DoubleForceSigma[1][2]))/pow(r,7);
        B3DoubleForceSigma[2][1]=(2.0*G*(B3DoubleForceSigma[2][1]))/pow(r,7);
        B3DoubleForceSigma[2][0]=(2.0*G*(B3DoubleForceSigma[2][0]))/pow(r,7);
        B3DoubleForceSigma[0][2]=(2.0*G*(B3DoubleForceSigma[0][2]))/pow(r,7);
        B3DoubleForceSigma[0][1]=(2.0*G*(B3DoubleForceSigma[0][1]))/pow(r,7);
        B3DoubleForceSigma[1][0]=(2.0*G*(B3DoubleForceSigma[1][0]))/pow(r,7);

        return B3DoubleForceSigma;
    }

    /**
     * B3 displacement; e.g. at (1, 0, 0) it is (1, 0, 0), and on the axis at (0, 0, 1) with ν = 0
     * it is (0, 0, −4).
     */
    public static double[] B3DoubleForceDisp (double[] Pos, double G, double nu) {

        double[] B3DoubleForceDisp=new double[3];
        
         double x=Pos[0];
         double y=Pos[1];
         double z=Pos[2];

         double r=sqrt(
                         pow(x,2)+pow(y,2)
                         +pow(z,2));
        
         B3DoubleForceDisp[0] = x*(pow(x,2)+pow(y,2)-2.0*pow(z,2))/pow(r,5);
         B3DoubleForceDisp[1] = y*(pow(x,2)+pow(y,2)-2.0*pow(z,2))/pow(r,5);
         B3DoubleForceDisp[2] = z*(4.0*pow(z,2)*(-1.0+nu)+pow(x,2)*(-1.0+4.0*nu)+pow(y,2)*(-1.0+4.0*nu))/pow(r,5);

        return B3DoubleForceDisp;
    }


    /**
     * Stress of the H3 nucleus, a cubic polynomial scaled by 2G/r⁷; the three diagonal polynomials
     * sum to zero, so the tensor is traceless. Example with G = 1 at (0, 0, 1): diagonal (−6, −6,
     * 12) and no shear.
     */
    public static double[][] H3DipoleSigma(double[] Pos, double G, double nu) {


        double[][] H3DipoleSigma=new double[3][3];


        double x=Pos[0];
        double y=Pos[1];
        double z=Pos[2];
        double r=sqrt(pow(x,2)+pow(y,2)+pow(z,2));

        H3DipoleSigma[0][0] = -3.0*z*(-4.0*pow(x,2)+pow(y,2)+pow(z,2));
        H3DipoleSigma[1][1] = -3.0*z*(pow(x,2)-4.0*pow(y,2)+pow(z,2));
        H3DipoleSigma[2][2] = -9.0*(pow(x,2)+pow(y,2))*z+6.0*pow(z,3);
        H3DipoleSigma[1][2] = -3.0*y*(pow(x,2)+pow(y,2)-4.0*pow(z,2));
        H3DipoleSigma[2][1] = H3DipoleSigma[1][2];
        H3DipoleSigma[2][0] = -3.0*x*(pow(x,2)+pow(y,2)-4.0*pow(z,2));
        H3DipoleSigma[0][2] = H3DipoleSigma[2][0];
        H3DipoleSigma[0][1] = 15.0*x*y*z;
        H3DipoleSigma[1][0] = H3DipoleSigma[0][1];

                H3DipoleSigma[0][0]=(2.0*G*(H3DipoleSigma[0][0]))/pow(r,7);
                        H3DipoleSigma[1][1]=(2.0*G*(H3DipoleSigma[1][1]))/pow(r,7);
                        H3DipoleSigma[2][2]=(2.0*G*(H3DipoleSigma[2][2]))/pow(r,7);
                        H3DipoleSigma[1][2]=(2.0*G*(H3DipoleSigma[1][2]))/pow(r,7);
                        H3DipoleSigma[2][1]=(2.0*G*(H3DipoleSigma[2][1]))/pow(r,7);
                        H3DipoleSigma[2][0]=(2.0*G*(H3DipoleSigma[2][0]))/pow(r,7);
                        H3DipoleSigma[0][2]=(2.0*G*(H3DipoleSigma[0][2]))/pow(r,7);
                        H3DipoleSigma[0][1]=(2.0*G*(H3DipoleSigma[0][1]))/pow(r,7);
                        H3DipoleSigma[1][0]=(2.0*G*(H3DipoleSigma[1][0]))/pow(r,7);
        return H3DipoleSigma;
    }


    /**
     * H3 displacement; e.g. at (0, 0, 1) it is (0, 0, −2), and at (1, 0, 0) it is (0, 0, 1).
     */
    public static double[] H3DipoleDisp(double[] Pos, double G, double nu) {

        double[] H3DipoleDisp=new double[3];

    double x=Pos[0];
    double y=Pos[1];
    double z=Pos[2];
    double r=sqrt(pow(x,2)+pow(y,2)
    +pow(z,2));

        H3DipoleDisp[0] = -3.0*x*z/pow(r,5);
        H3DipoleDisp[1] = -3.0*y*z/pow(r,5);
        H3DipoleDisp[2] = (pow(x,2)+pow(y,2)-2.0*pow(z,2))/pow(r,5);

    return H3DipoleDisp;
    }
    /**
     * Builds YE: for each test row, the requested component of the E source's unit field at that
     * point. Rows on the source layer's top interface take the field as is, and rows on the next
     * interface down take it negated, matching FieldAux's below-minus-above rule. Rows on any
     * other interface stay 0. iLayField is 1-based here.
     */
    public double[] FieldSources(int nTestTot, int[]PosField, String[]TestType, double[][]TestPos, int[]TestLay, int[]nTypesT, double[]GScaled, int iLayField){

        double[] FieldSources = new double[nTestTot];
        double[] FieldVector=new double[3];
        int TesLay=0;

        iTestTot=0;
        TheGScaled=0.0;
        while (iTestTot<nTestTot){
            FieldVector[0]=(TestPos[iTestTot][0])-PosField[0];
            FieldVector[1]=(TestPos[iTestTot][1])-PosField[1];
            FieldVector[2]=(TestPos[iTestTot][2])-PosField[2];
            TesLay=TestLay[iTestTot];
            nFF=nTypesT[TesLay-1];
            sigE[0][0]=0.0;
            sigE[1][1]=0.0;
            sigE[2][2]=0.0;
            sigE[1][2]=0.0;
            sigE[2][1]=0.0;
            sigE[2][0]=0.0;
            sigE[0][2]=0.0;
            sigE[0][1]=0.0;
            sigE[1][0]=0.0;
            sig2E[0][0]=0.0;
            sig2E[1][1]=0.0;
            sig2E[2][2]=0.0;
            sig2E[1][2]=0.0;
            sig2E[2][1]=0.0;
            sig2E[2][0]=0.0;
            sig2E[0][2]=0.0;
            sig2E[0][1]=0.0;
            sig2E[1][0]=0.0;

            uEL[0]=0.0;
            uEL[1]=0.0;
            uEL[2]=0.0;
            u2E[0]=0.0;
            u2E[1]=0.0;
            u2E[2]=0.0;

            if (TesLay==iLayField){
                TheGScaled=GScaled[iLayField-1];
                sigE=ECentreComprSigma(FieldVector,TheGScaled);

                uEL=ECentreComprDisp(FieldVector);


            }  else if (TesLay==iLayField+1){
                    // TheGScaled still holds the source layer's modulus from the branch above,
                    // because rows come in ascending layer order and the source layer's rows
                    // precede these; it was reset to 0 at the start, so that order is required.
                    sig2E=ECentreComprSigma(FieldVector,TheGScaled);
                    u2E=ECentreComprDisp(FieldVector);

                    uEL[0] = -u2E[0];
                    uEL[1] = -u2E[1];
                    uEL[2] = -u2E[2];

    		        sigE[0][0] = -sig2E[0][0];
    		        sigE[1][1] = -sig2E[1][1];
    		        sigE[2][2] = -sig2E[2][2];
    		        sigE[1][2] = -sig2E[1][2];
    		        sigE[2][1] = -sig2E[2][1];
    		        sigE[2][0] = -sig2E[2][0];
    		        sigE[0][2] = -sig2E[0][2];
    		        sigE[0][1] = -sig2E[0][1];
    		        sigE[1][0] = -sig2E[1][0];


                } else{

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


                // The row's type selects which component is stored; iTestTot then advances by one
                // row.
                for (int iTypes=0; iTypes<(nFF); iTypes++){
                     switch (TestType[iTestTot]) {
                             	case "s13":
                             		FieldSources[iTestTot]=sigE[0][2];
                                		break;
                             	case "s23":
                             		FieldSources[iTestTot]=sigE[1][2];
                                		break;
                             	case "s33":
                            	 		FieldSources[iTestTot]=sigE[2][2];
                             		break;
                                case "u1" :
                                    FieldSources[iTestTot]=uEL[0];
                                        break;
                                case "u2" :
                                    FieldSources[iTestTot]=uEL[1];
                                        break;
                                case "u3" :
                                    FieldSources[iTestTot]=uEL[2];
                                        break;
                               };					
                }

    	    	iTestTot=iTestTot+1;

        }
        return FieldSources;
    }


    /**
     * Unit-strength stress of the E nucleus; the diagonal numerators sum to zero, so it is
     * traceless. Example with G = 1 at (0, 0, −1), the point above the source on the default
     * interface: diagonal (2, 2, −4) and no shear.
     */
    public static double[][] ECentreComprSigma (double[] FieldVector, double TheGScaled) {

        double[][] ECentreComprSigma = new double[3][3];

        double x=FieldVector[0];
        double y=FieldVector[1];
        double z=FieldVector[2];
        double r=sqrt(pow(x,2)+pow(y,2)+pow(z,2));

        ECentreComprSigma[0][0] = ((-2*pow(x,2)+pow(y,2)+pow(z,2))*2.0*TheGScaled)/pow(r,5);
        ECentreComprSigma[1][1] = ((pow(x,2)-2*pow(y,2)+pow(z,2))*2.0*TheGScaled)/pow(r,5);
        ECentreComprSigma[2][2] = ((pow(x,2)+pow(y,2)-2*pow(z,2))*2.0*TheGScaled)/pow(r,5);
        ECentreComprSigma[1][2] = (-3.0*y*z*2.0*TheGScaled)/pow(r,5);
        ECentreComprSigma[2][1] = ECentreComprSigma[1][2];
        ECentreComprSigma[2][0] = (-3.0*x*z*2.0*TheGScaled)/pow(r,5);
        ECentreComprSigma[0][2] = ECentreComprSigma[2][0];
        ECentreComprSigma[0][1] = (-3.0*x*y*2.0*TheGScaled)/pow(r,5);
        ECentreComprSigma[1][0] = ECentreComprSigma[0][1];

        return ECentreComprSigma;
    }

    /**
     * Radial displacement falling off as 1/r², with no modulus factor; e.g. (0, 0, −1) gives (0,
     * 0, −1) and (0, 0, −2) gives (0, 0, −0.25).
     */
    public static double[] ECentreComprDisp (double[] FieldVector) {

        double[] ECentreComprDisp = new double[3];

        double x=FieldVector[0];
        double y=FieldVector[1];
        double z=FieldVector[2];
        double r=sqrt(pow(x,2)+pow(y,2)+pow(z,2));
        ECentreComprDisp[0] = (x)/pow(r,3);
        ECentreComprDisp[1] = (y)/pow(r,3);
        ECentreComprDisp[2] = (z)/pow(r,3);
    
        return ECentreComprDisp;
    }
            
    /**
     * Type of every test row: the first interface repeats s13, s23, s33 for each of its nTest
     * points, and later interfaces repeat all six. The bound check stops writing once nTestTot
     * rows are filled; the row order must match PosT and LayIdTest.
     */
    public String[] TypesT(int nTestTot, int nLay, int nTest){

        String[] TypesT = new String[nTestTot];
        String[] TypesT6 = {"s13","s23","s33","u1","u2","u3"};
        iTestTot=0;
            for (int iL=0; iL<nLay; iL++){
                if (iL==0){
                    nTT = 3;
                } else{
                    nTT = 6;
            }
        for (int iTest=0; iTest<nTest; iTest++){
            for(int iType=0; iType<nTT; iType++){
                if (iTestTot <= TypesT.length-1) {
                    TypesT[iTestTot] = TypesT6[iType];
                    iTestTot=iTestTot+1;
                    }
                }
            }
            }
        return TypesT;
    }
    
    /**
     * Test positions: on each interface, nTest points at that interface's scaled depth, with the
     * radius growing linearly from 0 to rmaxrel·drel while the angle grows linearly, tracing a
     * spiral around the axis. Each point is repeated once per condition type. For the default
     * layer, point 0 is (0, 0, 0) straight above the source and point 99 lies at radius 7.
     */
    public double[][] PosT(int nTestTot, int nLay, int nTest, double rmaxrel, double[] drel, double[] DepthScaled) {

double[][] PosT = new double[nTestTot][3];
            iTestTot=0;
            for (int iL=0; iL<nLay;iL++){
                if (iL==0){
                    nTT = 3;
                } else{
                    nTT=6;
                }
                for (int iTest=0; iTest<nTest; iTest++){
                    double rho;
                    double theta;
                    double[] Pos;
                    rho=rmaxrel*drel[iL]*(iTest)/((double)(nTest)-1);
                    theta=62.83185307179586*(iTest)/((double)(nTest)-1);
                    Pos=new double[] {rho*sin(theta), rho*cos(theta), DepthScaled[iL]};
                    for (int iType=0; iType<nTT; iType++){
                        if (iTestTot <= PosT.length-1) {
                            PosT[iTestTot][0]=Pos[0];
                            PosT[iTestTot][1]=Pos[1];
                            PosT[iTestTot][2]=Pos[2];
                            iTestTot=iTestTot+1;
                            }
                    }
                }
            }
        return PosT;
    }

    /**
     * 1-based layer number of each test row, in the same order as TypesT and PosT.
     */
    public int[] LayIdTest(int nTestTot, int nLay, int nTest){

        int[] LayIdTest=new int[nTestTot];
            iTestTot=0;

            for (int iL=0; iL<nLay; iL++){
                if (iL==0){
                    nTT = 3;
                } else{
                            nTT = 6;
                    }
                for (int iTest=0; iTest<nTest; iTest++){
                    for(int iType=0; iType<nTT; iType++){
                        if (iTestTot <= LayIdTest.length-1) {
                            LayIdTest[iTestTot]=iL+1;
                            iTestTot=iTestTot+1;
                            }
                    }
                }
            }
        return LayIdTest;
    }
        
    
    /**
     * Distance ratios on a log scale starting at AuxMin, with the step adjusted so that a whole
     * number of steps reaches exactly 1. Example: AuxMin 0.5, AuxMax 2, nAux 3 give step ln4/3 ≈
     * 0.462, dist0 = ln2 ≈ 0.693, ndist0 = 1 and stepnew = ln2, hence ratios 0.5, 1, 2. Ratio 1
     * appears only when ndist0 < nAux; if dist0 is below step, ndist0 is 0 and stepnew is
     * infinite.
     */
    public static double[] RPosAuxSc(double AuxMin, double AuxMax, int nAux){

        double[] RPosAuxSc=new double[nAux];
        double step;
        double dist0;
        double ndist0;
        double stepnew;
        step=log(AuxMax/AuxMin)/(double)(nAux);
        dist0=-log(AuxMin);
        ndist0=(int)(dist0/step);
        stepnew=dist0/ndist0;
        
        for (int i=0; i<=nAux-1;i++  ){
            RPosAuxSc[i]=AuxMin*exp(i*stepnew);
        }
        return RPosAuxSc;
    }
    
    /**
     * Kind of each nucleus: B3, E and H3 cycle fastest, then the distance ratio, then the Up/Do
     * group, then the layer, and the first layer has only the Up group. UpDos, PosA and LayIdAux
     * follow the same order, so index jAuxTot describes one nucleus across all four arrays.
     */
    public String[] TypesA(int nLay, int nAux, int nAuxTot, int nAuxType){

        String[] TypesA = new String[nAuxTot+1];
        String[] TypesA7 = {"B3","E","H3"};
        iAuxTot=0;
        for (int iL=0; iL<nLay; iL++){
            if (iL==0){
                    nUD = 0;
                } else {
                    nUD = 1;
                }
        for (int iUpDo=0; iUpDo<=nUD; iUpDo++){
            for (int iAux=0; iAux<=nAux-1 ; iAux++){
                for(int iType=0; iType<nAuxType; iType++){
                    if (iAuxTot <= TypesA.length-1) {
                        TypesA[iAuxTot]=TypesA7[iType];
                        iAuxTot=iAuxTot+1;
                        }
                    }
                }
            }
        }
    return TypesA;
    }
    
    /**
     * Up/Do tag of each nucleus: Up for a layer's first group, Do for the second, which only
     * layers after the first have. The stored values are the literals that the == tests elsewhere
     * compare against.
     */
    public String[] UpDos(int nLay, int nAux, int nAuxTot, int nAuxType){

        String[] UpDos = new String[nAuxTot+1];
            iAuxTot=0;
        for (int iL=0; iL<nLay; iL++){
            if (iL==0){
                    nUD = 0;
                } else{
                    nUD = 1;
                }
        for (int iUpDo=0; iUpDo<=nUD; iUpDo++){
            for (int iAux=0; iAux<=nAux-1; iAux++){
                if (iUpDo==0){
                        AuxUpDo = "Up";
                    } else{
                        AuxUpDo = "Do";
                    }
                for(int iType=0; iType<nAuxType; iType++){
                    if (iAuxTot <= UpDos.length-1) {
                        UpDos[iAuxTot]=AuxUpDo;
                        iAuxTot=iAuxTot+1;
                        }
                    }
                }
            }
        }
            return UpDos;
        }
    
    /**
     * Nucleus positions on the axis, with x and y left at 0: Up nuclei sit drel·ratio above the
     * interface and Do nuclei the same distance below. For the default layer the depths are −0.5,
     * −1 and −2, each shared by three nuclei; −1 is the source's mirror point in the interface at
     * 0.
     */
    public double[][] PosA(int nLay, int nAux, int nAuxTot, double[] DepthScaled, double[] drel, double[]RPosAuxScaled, int nAuxType){

        double[][] PosA = new double[nAuxTot+1][3];
            iAuxTot=0;
            PosZ=0.0;
            for (int iL=0;iL<nLay; iL++){
                if (iL==0){
                    nUD = 0;
                } else{
                    nUD = 1;
                }
                for (int iUpDo=0; iUpDo<=nUD; iUpDo++){
                    for (int iAux=0; iAux<=nAux-1; iAux++){
                        if (iUpDo==0){
                            PosZ=(DepthScaled[iL])-(drel[iL]*RPosAuxScaled[iAux]);
                        } else{
                            PosZ=(DepthScaled[iL])+(drel[iL]*RPosAuxScaled[iAux]);
                        }
                    for(int iType=0; iType<nAuxType; iType++){
                        if (iAuxTot <= PosA.length-1) {
                            PosA[iAuxTot][2]=PosZ;
                            iAuxTot=iAuxTot+1;
                            }
                        }
                    }
                }
            }
        return PosA;
    }

    
    /**
     * 1-based layer number of each nucleus, in the order of TypesA.
     */
    public int[] LayIdAux(int nLay, int nAux, int nAuxTot, int nAuxType){
        
        int[] LayIdAux=new int[nAuxTot+1];
            
        iAuxTot=0;

        for (int iL=0; iL<nLay; iL++){
            if (iL==0){
                nUD = 0;
            } else{
                nUD = 1;
            }
        for (int iUpDo=0; iUpDo<=nUD; iUpDo++){
            for (int iAux=0; iAux<=nAux-1; iAux++){
                for (int iType=0; iType<nAuxType; iType++){
                    if (iAuxTot <= LayIdAux.length-1) {
                       LayIdAux[iAuxTot]=iL+1;
                       iAuxTot=iAuxTot+1;
                        }
                    }
                }
            }
        }
    return LayIdAux;
    }
    
    
	/**
	 * Logs displacement and normal stress at 201 depths from 0 to −2000 in steps of 10, for a
	 * source of strength 8e3 at depth 1500 in the default single layer. The fixed horizontal
	 * offset (100, 100) keeps the line off the axis, so the point never coincides with the source.
	 */
	public static void testPOINT() {
		

		double[] Emodulus ={1.0e9};
		double[] PoissonRat={0.30};
		
		double  DField =1.5e+3;

		double  POT =8.0e3;


		double shiftdx=100.0;
		double shiftdy=100.0;

		MindlinDC3DPointNonStatic mindlin = new MindlinDC3DPointNonStatic();


		double[] DISP=new double[3];
		double[][] STRESS=new double[3][3];

		logger.debug("X, Y, Z, UX, UY, UZ, SX, SY, SZ");
		int 	NSTEP=200;
		for (int i=0;i<=NSTEP; i++) {
			// All operands are int, so −i·2000/200 is exact and gives −10·i.
			double z = -i*2000/NSTEP;
			Vector3d x=new Vector3d(shiftdx,shiftdy,z);
			
			// Each call rebuilds and solves the whole fit; the scalars are copied into the
			// instance only for logging.
			DISP	= mindlin.AEsubs_disp(x.x, x.y, x.z, DField,       Emodulus, PoissonRat, POT);
			mindlin.UX=DISP[0];
			mindlin.UY=DISP[1];
			mindlin.UZ=DISP[2];
			
	        STRESS = mindlin.AEsubs_stress(x.x, x.y, x.z, DField, Emodulus,PoissonRat, POT);
			mindlin.Sxx=STRESS[0][0];
			mindlin.Syy=STRESS[1][1];
			mindlin.Szz=STRESS[2][2];
			logger.debug(x.x + " " + x.y + " " + x.z + " "+ mindlin.UX+" "+mindlin.UY+" " +mindlin.UZ+" "+ mindlin.Sxx+" "+ mindlin.Syy +" "+mindlin.Szz+" ");

		}
	}

	
	/**
	 * Logs all six stress components at 40 depths from −1800 to −2190 in steps of 10, passing near
	 * the source at depth 2000 with a horizontal offset of (50, 50). Sxz and Syz are logged with
	 * the opposite sign to STRESS, whereas calculateAtObservation_AEsubs copies them unchanged.
	 */
	public static void testPOINT_VARYINGDEPTH() {
		

		double[] Emodulus ={1.8e+10};
		double[] PoissonRat={0.2};
		double  depth =2.0e+3;
		double  POT =8.0e+0;

		

		double shiftdx=50.0;
		double shiftdy=50.0;
		double shiftdz=0.0;


		MindlinDC3DPointNonStatic mindlin = new MindlinDC3DPointNonStatic();



		logger.debug("X,Y,Z,UX,UY,UZ,SX,SY,SZ,SXY,SXZ,SYZ");
		
		double offset=-1800.0;
		double DZ=400.0;
		int 	NSTEP=40;

		for (int i=0;i<NSTEP; i++) {
			double z = offset - i*(DZ)/NSTEP;

			Vector3d x=new Vector3d(shiftdx+0.0,shiftdy+0.0,z+0.0);

			
			mindlin.DISP	= mindlin.AEsubs_disp(x.x, x.y, x.z, depth,       Emodulus, PoissonRat, POT);
			mindlin.UX=mindlin.DISP[0];
			mindlin.UY=mindlin.DISP[1];
			mindlin.UZ=mindlin.DISP[2];        

			mindlin.STRESS = mindlin.AEsubs_stress(x.x, x.y, x.z, depth, Emodulus,PoissonRat, POT);
			mindlin.Sxx=mindlin.STRESS[0][0];
			mindlin.Syy=mindlin.STRESS[1][1];
			mindlin.Szz=mindlin.STRESS[2][2];
			mindlin.Sxy=mindlin.STRESS[0][1];
			mindlin.Sxz=-mindlin.STRESS[0][2];
			mindlin.Syz=-mindlin.STRESS[1][2];


			logger.debug(x.x + "," + x.y + "," + x.z + ","+ mindlin.UX +","+ mindlin.UY+"," +mindlin.UZ+","+ mindlin.Sxx+","+ mindlin.Syy +","+mindlin.Szz+","+
			mindlin.Sxy +","+ mindlin.Sxz+","+ mindlin.Syz);

		}
	}

	
    /**
     * Output goes through logger.debug, so it appears only when debug logging is enabled for this
     * class.
     */
    public static void main(String[] args) {
		testPOINT_VARYINGDEPTH();
    }
    
    

}
