/*
 * Sets up and solves a diffusion-type problem (heat production, rho*cp, wells, buoyancy) on a
 * layered NX by NY by NZ grid of vertical columns, and hands the matrix to the band solver
 * inherited from PCGBand. An initGeometryProp variant sizes the arrays, derives thicknesses,
 * depths and column numbering, and computes or installs face conductances. A side-mode method such
 * as initializeValPressure then gives each outer face its rule: held at a potential, a prescribed
 * flux, or a far-field link. initializeDirichlet turns sides and data points into held cells and
 * numbers the rest as equations, after which setupstartvalue, initializeRHS and APrepare fill the
 * start vector, right-hand side and band matrix. Results map back from equation order to grid
 * order for grids, voxets, properties, fluxes and well rates; cell arrays are indexed [i][j][k],
 * voxets [k][j][i].
 */
package pcg;

import galmedex.model.ModelBC;
import galmedex.model.ModelBCContainer;
import galmedex.model.WellPerforation;
import galmedex.model.WellPerforationContainer;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tno.geoenergy.data.InputXyzPropData;
import tno.geoenergy.data.SmartGrid;
import tno.geoenergy.data.Voxet;
import tno.geoenergy.data.VoxetReader;
import tno.geoenergy.data.VoxetWriter;
import tno.geoenergy.data.grid.Grid;
import tno.geoenergy.data.grid.GridParser;
import tno.geoenergy.properties.Grid3DProperty;
import tno.geoenergy.util.ArrayUtil;

/**
 * All grid state lives in mutable fields shared by the methods below, so a geometry init must run
 * before any boundary, assembly or output method, because those read the arrays it allocates and
 * the numbering it builds.
 */
public class PCG3DBand extends PCGBand{
final private static Logger logger = LoggerFactory.getLogger(PCG3DBand.class);

/**
 * Positions 0 to 2 line up with the first three entries of GRIDEXTENSION and GRIDDATAFORMAT, which
 * output uses together as its format index.
 */
public static final int SURFER=0, ARCINFO=1, ZYCOR=2;

public static double values[][][]=null; //property

/**
 * Every init path overwrites these sizes before allocating, so the defaults only matter for an
 * object whose geometry was never set up.
 */
public int NX=10,NY=10, NZ=10;

/**
 * One flag per column, true when the property at the top layer is defined; set by
 * initializeOrigIndex and used to skip inactive columns in output and in the top/bottom flux
 * terms.
 */
protected boolean active[][]=null;
/**
 * Start of each column's block: active columns get consecutive blocks of NZ slots, inactive ones
 * -10000000, so that start plus any layer index stays negative and getOrigIndex can be tested by
 * sign.
 */
protected int indexYstart[][]=null;

//neighbour/face indices
static public final int IJ=0;
/**
 * IJ (0) is the cell itself and IMIN..KPLUS (1..6) are the six faces; the per-side arrays
 * infinite, heatflow, heatflowval, potentialval and lmult have seven slots and are indexed by
 * these, leaving slot 0 unused.
 */
static public final int IMIN=1;
static public final int IPLUS=2;
static public final int JMIN=3;
static public final int JPLUS=4;
static public final int KMIN=5; // top
static public final int KPLUS=6; // bottom

/**
 * Edge and corner neighbour offsets, filled only by getOK27pt, which therefore needs a flag array
 * of at least 27 entries.
 */
public static final int IMINJMIN=7;
public static final int IPLUSJMIN=8;
public static final int IMINJPLUS=9;
public static final int IPLUSJPLUS=10;

public static final int IMINKMIN=11;
public static final int IMINKPLUS=12;
public static final int IPLUSKMIN=13;
public static final int IPLUSKPLUS=14;

public static final int JMINKMIN=15;
public static final int JMINKPLUS=16;
public static final int JPLUSKMIN=17;
public static final int JPLUSKPLUS=18;

public static final int IMINJMINKMIN=19;
public static final int IMINJMINKPLUS=20;
public static final int IPLUSJMINKMIN=21;
public static final int IPLUSJMINKPLUS=22;
public static final int IPLUSJPLUSKPLUS=23;
public static final int IPLUSJPLUSKMIN=24;
public static final int IMINJPLUSKPLUS=25;
public static final int IMINJPLUSKMIN=26;

/**
 * Cell codes kept in bccodes: a DIRICHLET cell gets no equation and passes its bcval to its
 * neighbours through B; SOURCE adds bcval as a rate; HWELL couples the cell to bcval through CWC;
 * UNDEFINED (0) is a free cell.
 */
public static final int DIRICHLET=1, SOURCE=2,HWELL=3,  UNDEFINED=0;

/**
 * Width per column i and per row j; coordinate lookups such as getI and getX use only the first
 * entry, so they assume uniform spacing.
 */
public double[] dx, dy;

/**
 * Depth of the top of each column, positive downward, the reference for getK, getZtop and
 * generateZarray.
 */
double[][] topdepth; 
double[][][] h; //cell thickness
/**
 * Depth of each cell centre, positive downward, filled by generateZarray and read by the buoyancy
 * terms.
 */
double[][][] z; //depth
double originx, originy, originz;

/**
 * conductancei[i][j][k] belongs to the face between i and i+1, conductancej to j and j+1,
 * conductancek to layer k and k+1, so a cell's minus faces are read from the neighbour's slot; the
 * diagonal arrays are read only by getFluxesFloat.
 */
double[][][] conductancei=null, conductancej=null, conductanceij=null, conductanceik=null, conductancejk=null, conductancek=null;

public double[][][] getConductancek(){
	return conductancek;
}

/**
 * Per cell 1/(volume*rhocp), copied into equation order by calculateOverVrhocp.
 */
double[][][] overcpdxdydz=null;
/**
 * Flux arrays in grid order, filled only by setFluxes from voxets.
 */
double[][][] fluxi=null, fluxj=null, fluxk=null;

/**
 * Multiplier applied to every matrix and right-hand-side term; the Z-voxet init resets it to 1.
 */
public double OVERCPFORA = 1f;

/**
 * Cell densities for the buoyancy terms; the protected initializer stores the caller's array, the
 * private one fills this allocated array.
 */
double[][][] density=null;
double refDensity;
double[][][] initDensity3D;
/**
 * Per-face buoyancy terms and the last assembled right-hand side in grid order, both written by
 * initializeVariableDensityRHS so they can be written out.
 */
double[][][] densitypseudosourcei=null, densitypseudosourcej=null, densitypseudosourcek=null, rightHandSide=null;

/**
 * One code per cell (see DIRICHLET and the others) with its value; the code decides in
 * initializeIndex whether the cell becomes an equation.
 */
public int[][][] bccodes=null;
public double[][][] bcval=null;

double[][][] CWC=null; //for partial bc (WEL)
/**
 * Heat production per unit volume, multiplied by cell volume when the right-hand side is built.
 */
double[][][] heatprodA=null;
/**
 * Allocated with five flags per column: the cell and its four lateral sides, filled by getOK;
 * vertical neighbours are tested by layer index instead.
 */
boolean[][][] okconnect=null;

/**
 * Per-face mode: infinite links the edge cell through conductance/lmult to potentialval, heatflow
 * on top or bottom applies heatflowval to the right-hand side, and a face with neither becomes a
 * layer of DIRICHLET cells at potentialval in initializeDirichlet.
 */
boolean[] infinite = new boolean[7];
boolean[] heatflow = new boolean[7];
double[] heatflowval = new double[7];
double[] potentialval = new double[7];
double[] lmult = new double[7];
/**
 * The pressure side modes copy this into every lmult entry.
 */
double LMULT=1000;
/**
 * Start value of free cells in setupstartvalue; initializeDefaultValue can replace it by the
 * largest held value.
 */
double defaultvalue=1;
double rhocpscale=1;
/**
 * When true, initializeRHS builds the variable-density right-hand side instead of the constant
 * one.
 */
boolean ptsDensity;

/**
 * index is -1 for cells in inactive columns, DIRICHLET cells and cells with actnum<=0; actnum
 * starts at 1 in initializeArrays.
 */
int[][][] index=null, actnum=null; //index used for internal numbers... no boundary cells here.
/**
 * Extension and format name share their position, so a single format number selects a matching
 * pair.
 */
public static final String[] GRIDEXTENSION = {".grd", ".asc", ".dat",".gmt",  ".csv"};
public static final String[] GRIDDATAFORMAT = {"SURFER","ARC","ZYCOR","GMT","CSV"};


double adiag;
SymBandMatrix amatrix;

/**
 * Radial width and ring top area per cell for the axisymmetric setup, filled by
 * initializeAxiArrays.
 */
public double[][][] AXIDX, AXITOPAREA; 

/**
 * When true, initBCPressure scales rate conditions by the ring area instead of dx*dy.
 */
public boolean axiModelMode = false;

public static final int IFXX=0, IFYY=1, IFZZ=2, IFXY=3, IFXZ=4, IFYZ=5;

public double getDx(int i, int j, int k) {
	return dx[i];
}

public  double getDy(int i, int j, int k) {
	return dy[j];
}

/**
 * Low-side edge of column i measured from originx with dx[0], so getI(getX(i,j)) returns i again.
 */
public  double getX(int i, int j) {
	return originx+i*dx[0];
}
public  double getY(int i, int j) {
	return originy+j*dy[0];
}

/**
 * Negative for every layer of an inactive column, because its block start is -10000000; getOK and
 * initializeIndex rely on that sign.
 */
public  int getOrigIndex(int i, int j, int k) {
	return indexYstart[i][j]+k;
}


/**
 * Equation number of the cell, or -1 when it has no equation (see initializeIndex).
 */
public int getIndex(int i, int j, int k){

	return index[i][j][k];

}


/**
 * Math.floor rounds down, so a point less than one cell before the origin gives -1.
 */
public  int getI(double x) {
	// Example: originx 0 and dx 100 give x=250 -> 2, while x=NX*100 gives NX, which the range
	// check turns into -1.
	int i = (int) Math.floor((x-originx)/dx[0]);
	if (i<0 || i>NX-1) i=-1;
	return i;
}

/**
 * Same rule as getI along y with dy[0]; positions outside the grid give -1.
 */
public  int getJ(double y) {
	int i= (int) Math.floor((y-originy)/dy[0]) ;
	if (i<0 || i>NY-1) i=-1;
	return i;
}


/**
 * z is a depth below topdepth; the loop subtracts layer thicknesses until the remainder falls
 * inside one. Example: topdepth 100, thicknesses 10 and 20, z 115 leaves 15, which is not below
 * 10, then 5, which lies in layer 1. Points above the top or below the last layer, or in a column
 * given as -1, return -1.
 */
public int getK(int ii, int jj, double z) {

	if (ii==-1 || jj==-1) return -1;
	double zz = z-topdepth[ii][jj];
	if (zz<0) return -1;

	for (int kk=0; kk<NZ; kk++) {

		if (zz< h[ii][jj][kk]) return kk; 
		zz = zz-h[ii][jj][kk];
	}

	return -1;
}

/**
 * Finds the layer as getK does and returns z measured from that layer's centre; with the same
 * example z 115 gives 5 - 10 = -5.
 */
public  double getZres(int ii, int jj, int kk, double z){

	if (ii==-1 || jj==-1) return -1;
	double zz = z-topdepth[ii][jj];
	if (zz<0) return -1;

	for (int k=0; k<NZ; k++) {

		if (zz< h[ii][jj][k]) return (zz-0.5*h[ii][jj][k])  ;
		zz = zz-h[ii][jj][k];
	}
	return -1;
}

/**
 * Elevation of the cell centre, negative downward and so opposite in sign to the depth array z.
 * Example: topdepth 100 with thicknesses 10 and 20 gives for layer 1 a top of -110, a middle of
 * -120 and a base of -130.
 */
public  double getZmid(int ii, int jj, int kk) {

	double zz= getZtop(ii,jj,kk);
	zz = zz-0.5*h[ii][jj][kk];
	return zz;
}

/**
 * Starts at minus the column top and subtracts the thickness of every layer above kk; any index of
 * -1 returns -1.
 */
public  double getZtop(int ii, int jj, int kk) {

	if (ii==-1 || jj==-1 || kk==-1) return -1;
	double zz= -  topdepth[ii][jj];
	for (int k=0; k<kk;k++) {
		zz= zz-h[ii][jj][k];
	}
	return zz;
}

/**
 * Elevation of the cell base: its top minus its own thickness.
 */
public  double getZbase(int ii, int jj, int kk) {
	double zz= getZtop(ii,jj,kk);
	zz = zz-h[ii][jj][kk];
	return zz;
}

/**
 * Transposes the [i][j][k] doubles into the voxet's [k][j][i] float layout; the voxet must hold at
 * least NX by NY by NZ values.
 */
private void copyValuesToVoxet(Voxet kx, double v[][][]) {
	for (int i=0; i<NX; i++){
		for (int j=0; j<NY; j++){
			for (int k=0; k<NZ; k++){
				kx.getValues()[k][j][i]=(float) v[i][j][k];
			}
		}	
	}
}

/**
 * Connectivity of column (i,j) and its four lateral neighbours from column activity only; at a
 * grid edge n is set far negative so that side reads as having no neighbour.
 */
private void getOK(boolean ok[], int i, int j)
{
	int n;
	n = getOrigIndex(i,j,0);
	ok[IJ] = (n>=0) ;
	if (ok[IJ])  {

		if (i==0) n=-100000000; else n = getOrigIndex(i-1,j,0); 
		ok[IMIN] =  (n> -1);

		if (i==NX-1) 	n= -100000000;
		else n = getOrigIndex(i+1,j,0); 
		// Columns are numbered in i-major order, so when this column is active an active i+1
		// column starts at least NZ slots later and thus above zero; the n > 0 test therefore also
		// means the neighbour is active.
		ok[IPLUS] =  (n  > 0 ) ;

		if (j==0) n = -100000000;
		else n= getOrigIndex(i,j-1,0);
		ok[JMIN]  = (n > -1 );

		if (j== NY-1)  n = -100000000;
		else  n= getOrigIndex(i,j+1,0);

		ok[JPLUS]  = (n>-1 )  ;
	}
}
/**
 * Three-dimensional version of getOK over all 26 neighbours of one cell, which also requires
 * actnum>0 for the cell itself before any neighbour is checked.
 */
public void getOK27pt(boolean ok[], int i, int j, int k)
{
	int n;
	n = getOrigIndex(i,j,k);
	ok[IJ] = (n>=0 && actnum[i][j][k]>0) ;
	if (ok[IJ])  {

		if (i==0) n=-100000000; else n = getOrigIndex(i-1,j,k); 
		ok[IMIN] =  (n> -1);

		if (i==NX-1) 	n= -100000000;
		else n = getOrigIndex(i+1,j,k); 
		ok[IPLUS] =  (n  >= -1 ) ;

		if (j==0) n = -100000000;
		else n= getOrigIndex(i,j-1,k);
		ok[JMIN]  = (n > -1 );

		if (j== NY-1)  n = -100000000;
		else  n= getOrigIndex(i,j+1,k);
		ok[JPLUS]  = (n>-1 )  ;

		if ( i!=0 && j!=0) n= getOrigIndex(i-1,j-1,k);
		else n = -100000000;
		ok[IMINJMIN] = (n> -1 );

		if ( i!=0 && j!= NY-1) n= getOrigIndex(i-1,j+1,k);
		else n = -100000000;
		ok[IMINJPLUS] = (n> -1 );

		if ( i!=NX-1 &&  j!=0) n= getOrigIndex(i+1,j-1,k);
		else n = -100000000;
		ok[IPLUSJMIN] = (n> -1 );

		if (  i!=NX-1 &&  j!=NY-1) n= getOrigIndex(i+1,j+1,k);
		else n = -100000000;
		ok[IPLUSJPLUS] = (n> -1 );


		if ( i!=0 && k!=0) n= getOrigIndex(i-1,j,k-1);
		else n = -100000000;
		ok[IMINKMIN] = (n> -1 );

		if ( i!=0 && k!=NZ-1) n= getOrigIndex(i-1,j,k+1);
		else n = -100000000;
		ok[IMINKPLUS] = (n> -1 );

		if ( i!=NX-1 &&  k!=0) n= getOrigIndex(i+1,j,k-1);
		else n = -100000000;
		ok[IPLUSKMIN] = (n> -1 );

		if (  i!=NX-1 &&  k!=NZ-1) n= getOrigIndex(i+1,j,k+1);
		else n = -100000000;
		ok[IPLUSKPLUS] = (n> -1 );



		if ( j!=0 && k!=0) n= getOrigIndex(i,j-1,k-1);
		else n = -100000000;
		ok[JMINKMIN] = (n> -1 );

		if ( j!=0 && k!=NZ-1) n= getOrigIndex(i,j-1,k+1);
		else n = -100000000;
		ok[JMINKPLUS] = (n> -1 );

		if ( j!=NY-1 &&  k!=0) n= getOrigIndex(i,j+1,k-1);
		else n = -100000000;
		ok[JPLUSKMIN] = (n> -1 );

		if (  j!=NY-1 &&  k!=NZ-1) n= getOrigIndex(i,j+1,k+1);
		else n = -100000000;
		ok[JPLUSKPLUS] = (n> -1 );

		if ( i!=0 && j!=0 && k!=0) n= getOrigIndex(i-1,j-1,k-1);
		else n = -100000000;
		ok[IMINJMINKMIN] = (n> -1 );

		if ( i!=0 && j!=NY-1 && k!=0) n= getOrigIndex(i-1,j+1,k-1);
		else n = -100000000;
		ok[IMINJPLUSKMIN] = (n> -1 );

		if ( i!=NX-1 &&  j!=0 && k!=0) n= getOrigIndex(i+1,j-1,k-1);
		else n = -100000000;
		ok[IPLUSJMINKMIN] = (n> -1 );

		if ( i!=NX-1 &&  j!=NY-1 && k!=0) n= getOrigIndex(i+1,j+1,k-1);
		else n = -100000000;
		ok[IPLUSJPLUSKMIN] = ( n> -1 );

		if ( i!=0 && j!=0 && k!=NZ-1) n= getOrigIndex(i-1,j-1,k+1);
		else n = -100000000;
		ok[IMINJMINKPLUS] = (n> -1 );

		if ( i!=0 && j!=NY-1 && k!=NZ-1) n= getOrigIndex(i-1,j+1,k+1);
		else n = -100000000;
		ok[IMINJPLUSKPLUS] = (n> -1 );

		if ( i!=NX-1 &&  j!=0 && k!=NZ-1) n= getOrigIndex(i+1,j-1,k+1);
		else n = -100000000;
		ok[IPLUSJMINKPLUS] = (n> -1 );

		if ( i!=NX-1 &&  j!=NY-1 && k!=NZ-1) n= getOrigIndex(i+1,j+1,k+1);
		else n = -100000000;
		ok[IPLUSJPLUSKPLUS] = ( n> -1 );
	}
}


@Override
double getDefaultvalue() {
	return defaultvalue;
}
public void setDefaultvalue(double defaultvalue) {
	this.defaultvalue = defaultvalue;
}

/**
 * Reads the first four columns as x, y, depth and value and makes each cell a point falls in
 * DIRICHLET at that value; points outside the grid are skipped, a later point in the same cell
 * overwrites an earlier one, and an exception is logged and ends the import.
 */
protected void setBCfromdata(InputXyzPropData bcd){
	try{
		double x[] = bcd.parseDouble(bcd.getColNames()[0], true);
		double y[] = bcd.parseDouble(bcd.getColNames()[1], true);
		double z[] = bcd.parseDouble(bcd.getColNames()[2], true);
		double p[] = bcd.parseDouble(bcd.getColNames()[3], true);
		for (int ii=0; ii<x.length; ii++) {

			int i = getI(x[ii]);
			int j = getJ(y[ii]);
			int k = getK(i,j,z[ii]);


			if (i>-1 && j> -1 && k> -1){
				bccodes[i][j][k]=DIRICHLET;
				bcval[i][j][k]=p[ii];
			}
		}
	}catch(Exception e){
		logger.error("Ex", e);
	}

}

void scaleOvercdxdydz(int idiag[], double aval[], double bval[]){
	for (int i=0; i<NX; i++){
		for (int j=0; j<NY; j++){
			for (int k=0; k<NZ; k++){
				int n = getIndex(i,j,k);
				if (n >=0 ) {
					for (int in=idiag[n]; in<idiag[n+1] ; in++) {
						aval[in] = aval[in]/ 1.0;
						bval[n] = bval[n]/ 1.0;
					}
				}

			}
		}
	}
}

/*
 * sets q_calculated and pwell_calculated in WellPerforationContainer
 */
public void getCalculatedWellData(ModelBCContainer bcContainer, WellPerforationContainer wpc, double pres[][][]) {
	// Declared outside the loops, so a boundary condition of another type logs the rate and
	// pressure of the previous one.
	double qBC = 0;
	double pBC = 0;

	//init
	for (int iWell=0; iWell<wpc.size(); iWell++) {
		WellPerforation wp= wpc.getWellPerforation(iWell);
		wp.setPwell_calculated(0.0);
		wp.setQ_calculated(0.0);
	}
	// Each well sums every boundary condition whose well id equals its id. Type 7 turns a rate per
	// unit volume into a cell rate and back-calculates pressure as pres + q/cwc; type 8 takes the
	// rate from (value - pres)*cwc, so its pressure equals the set value. cwc must be nonzero for
	// either.
	for (int iWell=0; iWell<wpc.size(); iWell++) {
		WellPerforation wp= wpc.getWellPerforation(iWell);
		double qWell = 0.0;
		double pBCSum = 0;
		for (int iBC=0; iBC<bcContainer.size(); iBC++) {
			ModelBC bc = bcContainer.getModelBoundaryCondition(iBC);
			if (bc.getWellid() == wp.getId()) {
				int ii, jj, kk;
				ii = bc.getIlow();
				jj = bc.getJlow();
				kk = bc.getKlow();
				// loop over only real bc's related to wells
				if (bc.getType() ==  7) { //doelstelling -> orig rate
					// Rate per unit volume times the cell volume h*dx*dy.
					qBC = bc.getValue() * h[ii][jj][kk] * dx[ii] * dy[jj];
					pBC = (qBC + bc.getCwc() * pres[ii][jj][kk]) / bc.getCwc();
				} else if (bc.getType() == 8) { //WEL
					qBC = (bc.getValue() - pres[ii][jj][kk])*bc.getCwc();
					pBC = (qBC+ bc.getCwc()*pres[ii][jj][kk]) / bc.getCwc();
				}
				if (bc.getType() ==  7 || bc.getType() == 8) {
					// Well pressure is the rate-weighted mean of the cell pressures. Example: two
					// type 8 cells with value 200, pres 190 and 180 and cwc 2 give rates 20 and
					// 40, a total of 60 and pressure (20*200 + 40*200)/60 = 200.
					pBCSum += qBC*pBC;
					qWell += qBC;
					bc.setQ_calculated(qBC);
				}
				logger.debug("wellid: " + bc.getWellid() + ", i: " + bc.getIlow() + ", j: " + bc.getJlow() + ", k: " + bc.getKlow() + ", cwc: " + bc.getCwc() + ", qcell: " + qBC + ", pres: " + pBC);
			}
		}
		// A well whose rates sum to zero reports pressure 0 instead of dividing by zero.
		wp.setPwell_calculated(qWell == 0.0 ? 0.0 : pBCSum / qWell);
		wp.setQ_calculated(qWell);
	}
}
/**
 * Axisymmetric variant: the well id is used as a position in the well container, and cell pressure
 * is read from the next cell outward (ii+1). Rates add up per well, but the well pressure is the
 * one of the last condition processed for it.
 */
public void getCalculatedWellDataAxi(ModelBCContainer bcContainer, WellPerforationContainer wpc, double pres[][][]) {
	double qcell = 0;
	double p=0;
	double pp=0;

	//init
	for (int i=0; i<wpc.size(); i++) {
		WellPerforation wp= wpc.getWellPerforation(i);
		wp.setPwell_calculated(0.0);
		wp.setQ_calculated(0.0);
	}
	for (int i=0; i<bcContainer.size(); i++) {

		ModelBC bc = bcContainer.getModelBoundaryCondition(i);
		int ii, jj, kk;
		ii = bc.getIlow();
		jj = bc.getJlow();
		kk = bc.getKlow();
		WellPerforation wp= wpc.getWellPerforation( bc.getWellid());

		if (bc.getType() ==  7) { //doelstelling -> orig rate bcval[][][]
			double rwell = wp.getRwell();

			// Rate per unit volume times layer thickness times the bore area pi*rwell^2.
			qcell= bc.getValue() * h[ii][jj][kk] * Math.PI * rwell*rwell;
			pp =  pres[ii+1][jj][kk] ;
			p= (qcell+ bc.getCwc()*pp)/bc.getCwc();
			bc.setQ_calculated(qcell);
			wp.setPwell_calculated(p);
			wp.setQ_calculated(wp.getQ_calculated()+qcell);

		} else if (bc.getType() == 8) { //WEL
			 qcell= (bc.getValue() - pres[ii+1][jj][kk])*bc.getCwc();
			 p= (qcell+ bc.getCwc()*pres[ii+1][jj][kk])/bc.getCwc();
			wp.setPwell_calculated(p);
			bc.setQ_calculated(qcell);
			wp.setQ_calculated(wp.getQ_calculated()+qcell);

		}
	}

}





/**
 * These protected initializers store the caller's arrays themselves, so later writes through
 * either reference are shared.
 */
protected void initializeDensity(double[][][] densityVal){
	this.density = densityVal;
}

protected void initializeRhsForOutput(double[][][] rhsforoutput){
	this.rightHandSide=rhsforoutput;
}

protected void initializeDensityPseudoSource(double[][][] densityPseudoSourcei,  double[][][] densityPseudoSourcej,  double[][][] densityPseudoSourcek){
	this.densitypseudosourcei = densityPseudoSourcei;
	this.densitypseudosourcej = densityPseudoSourcej;
	this.densitypseudosourcek = densityPseudoSourcek;

}

/**
 * Spreads a per-column value over every layer; density must already be allocated by
 * initializeArrays.
 */
private void initializeDensity(double[][] densityVal){
	for (int i=0; i<NX; i++){
		for (int j=0; j<NY; j++){
			for (int k=0; k<NZ; k++){
				density[i][j][k]=densityVal[i][j];
			}
		}	
	}
}

private void initializeRhsForOutput(double[][] rhsforoutput){
	for (int i=0; i<NX; i++){
		for (int j=0; j<NY; j++){
			for (int k=0; k<NZ; k++){
				this.rightHandSide[i][j][k]=rhsforoutput[i][j];
			}
		}	
	}
}

/**
 * Spreads the lateral pseudo sources over all layers and sets the vertical one to zero, matching
 * the single-layer geometry that calls this.
 */
private void initializeDensityPseudoSource(double[][] densityPseudoSourcei, double[][] densityPseudoSourcej){
	for (int i=0; i<NX; i++){
		for (int j=0; j<NY; j++){
			for (int k=0; k<NZ; k++){
				this.densitypseudosourcei[i][j][k]=densityPseudoSourcei[i][j];
				this.densitypseudosourcej[i][j][k]=densityPseudoSourcej[i][j];
				this.densitypseudosourcek[i][j][k]=0f;
			}
		}	
	}
}




/**
 * Returns the top-layer lateral pseudo sources into the caller's NX by NY arrays.
 */
public void get2DDensityPseudoSource(double[][] densityPseudoSourcei, double[][] densityPseudoSourcej){
	for (int i=0; i<NX; i++){
		for (int j=0; j<NY; j++){
				densityPseudoSourcei[i][j]=this.densitypseudosourcei[i][j][0];
				densityPseudoSourcej[i][j]=this.densitypseudosourcej[i][j][0];
		}
	}
}
/**
 * Reference density used to weigh every buoyancy term in initializeVariableDensityRHS.
 */
protected void initializeRefDensity(double refDensityVal){
	this.refDensity=refDensityVal;
}

public void set3DRefDensity(double[][][] init3DRefDensity){
	this.initDensity3D=init3DRefDensity;
}
/**
 * Computes face conductances from the three property voxets and the geometry; the column numbering
 * and okconnect must already be set, since they decide which faces are computed.
 */
private void initializeConductance(Voxet kx, Voxet ky, Voxet kz) {

	// Every face starts at the voxet's unknown value. Faces of inactive columns and inner sides
	// with no neighbour keep it.
	for (int i=0; i<NX; i++){
		for (int j=0; j<NY; j++){
			for (int k=0; k<NZ; k++){
				conductancei[i][j][k]=kx.getUnknown();
				conductancej[i][j][k]=ky.getUnknown();
				conductancek[i][j][k]=kz.getUnknown();
			}
		}	
	}
	// Each face uses the harmonic combination c = 2*w*kh1*kh2/(kh1*dl2 + kh2*dl1) with w the face
	// width. For two equal cells (kh1 = kh2 = k*h, dl1 = dl2 = d) it reduces to w*k*h/d, and a
	// zero on either side gives zero.
	for (int i=0; i<NX; i++){
		for (int j=0; j<NY; j++){

			boolean[] ok = okconnect[i][j];
			double kh1, dl1, kh2, dl2, c1,c2;
			if (ok[IJ])  {
				for (int k=0; k<NZ; k++){
					// The last column has no i+1 neighbour, so its outer face is computed against
					// a copy of itself, which gives it the value of an equal neighbour.
					if (ok[IPLUS] || i==NX-1)  {
						kh1 =   h[i][j][k]* kx.getValues()[k][j][i];
						dl1 =dx[i];

						if (i<NX-1) {
							kh2 = h[i+1][j][k]* kx.getValues()[k][j][i+1];
							dl2 = dx[i+1];
						} else {
							kh2 = kh1;
							dl2 = dl1;
						}
						// harmonic combination of the two half-cell transmissibilities
						c1 = 2*dy[j];
						c2 = c1*kh1*kh2/(kh1*dl2 + kh2*dl1);
						conductancei[i][j][k]=c2;
					}

					if (ok[JPLUS] || j==NY-1) {
						kh1 =   h[i][j][k]*  ky.getValues()[k][j][i];
						dl1 = dy[j];

						if (j<NY-1) {
							kh2 =  h[i][j+1][k]*  ky.getValues()[k][j+1][i] ;
							dl2 = dy[j+1];
						} else {
							kh2 = kh1;
							dl2 = dl1;
						}
						c1 = 2*dx[i];
						c2 = c1*kh1*kh2/(kh1*dl2 + kh2*dl1);
						conductancej[i][j][k]=c2;
					}

					// vertical
					kh1 = dx[i]*kz.getValues()[k][j][i];
					dl1 = h[i][j][k];

					if (k<NZ-1) {
						kh2 = dx[i]*kz.getValues()[k+1][j][i];
						dl2 = h[i][j][k+1];
					} else {
						kh2 = kh1;
						dl2 = dl1;
					}
					c1 = 2 * dy[j];
					c2 = c1*kh1*kh2/(kh1*dl2 + kh2*dl1);
					conductancek[i][j][k]=c2;

				}
			}
		}
	}
}
/**
 * Single-layer path: lateral values are copied into every layer and the vertical conductance is
 * zero.
 */
private void initializeConductance(double[][] iconductancei, double[][] iconductancej) {

	for (int i=0; i<NX; i++){
		for (int j=0; j<NY; j++){
			for (int k=0; k<NZ; k++){
				conductancei[i][j][k]=iconductancei[i][j];
				conductancej[i][j][k]=iconductancej[i][j];
				conductancek[i][j][k]=0f;
			}
		}	
	}
}




/**
 * Radii accumulate the widths, and the top area of ring i is pi*(r_i^2 - r_{i-1}^2). Example:
 * widths 1 and 2 give radii 1 and 3 and areas pi and 9*pi - pi = 8*pi.
 */
private void initializeAxiArrays(double axidx[]) {
	// setup
	double axisumdx[] = new double[NX];
	axisumdx[0]=axidx[0];
	for (int i=1; i<NX; i++){
		axisumdx[i]=axisumdx[i-1]+axidx[i];
	}

	for (int i=0; i<NX; i++){
		for (int j=0; j<NY; j++){
			for (int k=0; k<NZ; k++){
				AXIDX[i][j][k]=axidx[i];
				if (i==0) AXITOPAREA[i][j][k]=Math.PI*axidx[i]*axidx[i];
				else AXITOPAREA[i][j][k]=Math.PI*axisumdx[i]*axisumdx[i]-Math.PI*axisumdx[i-1]*axisumdx[i-1];

			}
		}	
	}

}



/**
 * Keeps the caller's arrays without copying them.
 */
protected void initializeConductance(double [][][] iconductancei, double [][][] iconductancej, double [][][] iconductancek) {

	this.conductancei = iconductancei;
	this.conductancej = iconductancej;
	this.conductancek = iconductancek;
}

/**
 * All lateral sides use a zero-flux rule, which adds nothing to the right-hand side, while top and
 * bottom use neither flux nor far-field, so initializeDirichlet holds the top layer at 0 and the
 * bottom layer at basetemp.
 */
public void initializeValTemperatureLITH(double basetemp) {

	infinite[IMIN]=false;
	infinite[IPLUS]=false;
	infinite[JMIN]=false;
	infinite[JPLUS]=false;
	infinite[KMIN]=false;
	infinite[KPLUS]=false;

	lmult[IMIN]=10000;
	lmult[IPLUS]=10000;
	lmult[JMIN]=10000;
	lmult[JPLUS]=10000;
	lmult[KMIN]=0.1;
	lmult[KPLUS]=0.1;

	LMULT=1;


	heatflow[IMIN] = true;
	heatflow[IPLUS] = true;

	heatflow[JMIN] = true;
	heatflow[JPLUS] = true;

	heatflow[KPLUS] = false;
	heatflow[KMIN] = false;

	heatflowval[IMIN]=0;
	heatflowval[IPLUS]=0;

	heatflowval[JMIN]=0;
	heatflowval[JPLUS]=0;

	heatflowval[KPLUS]=0;
	heatflowval[KMIN]=0;

	potentialval[IMIN] = 0;
	potentialval[IPLUS] = 0;

	potentialval[JMIN] = 0;
	potentialval[JPLUS] = 0;

	potentialval[KPLUS]=basetemp;
	potentialval[KMIN]=0;

}

/**
 * Top layer held at 0 by initializeDirichlet; the bottom gets a prescribed flux, here 0, applied
 * through the right-hand side; lateral sides carry no flux.
 */
public void initializeValTemperatureBCD() {

	infinite[IMIN]=false;
	infinite[IPLUS]=false;
	infinite[JMIN]=false;
	infinite[JPLUS]=false;
	infinite[KMIN]=false;
	infinite[KPLUS]=false;

	lmult[IMIN]=10000;
	lmult[IPLUS]=10000;
	lmult[JMIN]=10000;
	lmult[JPLUS]=10000;
	lmult[KPLUS]=10000;
	lmult[KMIN]=0.1;

	LMULT=1;


	heatflow[IMIN] = true;
	heatflow[IPLUS] = true;

	heatflow[JMIN] = true;
	heatflow[JPLUS] = true;

	heatflow[KPLUS] = true;
	heatflow[KMIN] = false;


	heatflowval[IMIN]=0;
	heatflowval[IPLUS]=0;

	heatflowval[JMIN]=0;
	heatflowval[JPLUS]=0;

	heatflowval[KPLUS]=0;
	heatflowval[KMIN]=0;

	potentialval[IMIN] = 0;
	potentialval[IPLUS] = 0;

	potentialval[JMIN] = 0;
	potentialval[JPLUS] = 0;

	potentialval[KPLUS]=0;
	potentialval[KMIN]=0;

}
/**
 * Like initializeValTemperatureBCD, but the bottom flux of 0.06 enters the right-hand side as
 * -0.06*dx*dy per bottom cell and the top layer is held at 10.
 */
public void initializeValTemperatureBCDNEW() {
	initializeValTemperatureBCD();

	heatflowval[KPLUS]=0.06; // BC HF
	heatflow[KPLUS] = true;

	infinite[KPLUS] = false;
	lmult[KPLUS]=10000;

	potentialval[KMIN]=10;
}
/**
 * Turns the top face into a prescribed flux v; it has to run before initializeDirichlet, otherwise
 * the top layer has already been made DIRICHLET.
 */
public void setHFtop(double  v){
	heatflow[KMIN] = true;
	infinite[KMIN] = false;
	heatflowval[KMIN]=v;
}
/**
 * Same for the bottom face; must also precede initializeDirichlet to keep the bottom layer free.
 */
public void setHFbase(double  v){
	heatflow[KPLUS] = true;
	infinite[KPLUS] = false;
	heatflowval[KPLUS]=v; // BC HF
}

/**
 * Same as initializeValTemperatureBCDNEW except that the bottom flux is zero.
 */
public void initializeValTemperatureBASEHF0() {
	initializeValTemperatureBCD();
	heatflowval[KPLUS]=0; // BC HF
	heatflow[KPLUS] = true;

	infinite[KPLUS] = false;
	lmult[KPLUS]=10000;

	potentialval[KMIN]=10;
}
/**
 * Starts from the BCD setup, then gives the top a zero-flux rule and holds the bottom layer at
 * potential 0.
 */
public void initializeValHydroModel() {
	initializeValTemperatureBCD();
	heatflow[KMIN] = true;
	heatflow[KPLUS] = false;
	potentialval[KPLUS]=0;
}

/**
 * Lateral sides are linked to potential 0 through conductance/infinel, top and bottom carry zero
 * flux. Example: infinel 100 adds one hundredth of the edge cell's face conductance to its
 * diagonal and nothing to B, since the potential is 0.
 */
public void initializeValPressure(double infinel ) {

	infinite[IMIN]=true;
	infinite[IPLUS]=true;
	infinite[JMIN]=true;
	infinite[JPLUS]=true;
	infinite[KMIN]=false;
	infinite[KPLUS]=false;



	LMULT=infinel;
	lmult[IMIN]=LMULT;
	lmult[IPLUS]=LMULT;
	lmult[JMIN]=LMULT;
	lmult[JPLUS]=LMULT;
	lmult[KPLUS]=LMULT;
	lmult[KMIN]=LMULT;


	heatflow[IMIN] = false;
	heatflow[IPLUS] = false;

	heatflow[JMIN] = false;
	heatflow[JPLUS] = false;

	heatflow[KPLUS] = true;
	heatflow[KMIN] = true;

	heatflowval[IMIN]=0;
	heatflowval[IPLUS]=0;

	heatflowval[JMIN]=0;
	heatflowval[JPLUS]=0;

	heatflowval[KPLUS]=0;
	heatflowval[KMIN]=0;

	potentialval[IMIN] = 0;
	potentialval[IPLUS] = 0;

	potentialval[JMIN] = 0;
	potentialval[JPLUS] = 0;

	potentialval[KPLUS]=0;
	potentialval[KMIN]=0;

}
/**
 * Radial model: the inner side (i = 0) and both j sides carry zero flux, the outer side is linked
 * to potential 0 through conductance/infinel, and top and bottom are closed.
 */
public void initializeValPressureAxi(double infinel ) {

	infinite[IMIN]=false; // well side: zero-flow
	infinite[IPLUS]=true;
	infinite[JMIN]=false;
	infinite[JPLUS]=false;
	infinite[KMIN]=false;
	infinite[KPLUS]=false;



	LMULT=infinel;
	lmult[IMIN]=LMULT;
	lmult[IPLUS]=LMULT;
	lmult[JMIN]=LMULT;
	lmult[JPLUS]=LMULT;
	lmult[KPLUS]=LMULT;
	lmult[KMIN]=LMULT;

	heatflow[IMIN] = true;
	heatflow[IPLUS] = false;

	heatflow[JMIN] = true;
	heatflow[JPLUS] = true;

	heatflow[KPLUS] = true;
	heatflow[KMIN] = true;

	heatflowval[IMIN]=0;
	heatflowval[IPLUS]=0;

	heatflowval[JMIN]=0;
	heatflowval[JPLUS]=0;

	heatflowval[KPLUS]=0;
	heatflowval[KMIN]=0;

	potentialval[IMIN] = 0;
	potentialval[IPLUS] = 0;

	potentialval[JMIN] = 0;
	potentialval[JPLUS] = 0;

	potentialval[KPLUS]=0;
	potentialval[KMIN]=0;
}

/**
 * As the radial setup, but both radial sides are linked to potential 0.
 */
public void initializeValPressureAxiInactive(double infinel ) {

	infinite[IMIN]=true;
	infinite[IPLUS]=true;
	infinite[JMIN]=false;
	infinite[JPLUS]=false;
	infinite[KMIN]=false;
	infinite[KPLUS]=false;



	LMULT=infinel;
	lmult[IMIN]=LMULT;
	lmult[IPLUS]=LMULT;
	lmult[JMIN]=LMULT;
	lmult[JPLUS]=LMULT;
	lmult[KPLUS]=LMULT;
	lmult[KMIN]=LMULT;


	heatflow[IMIN] = false;
	heatflow[IPLUS] = false;

	heatflow[JMIN] = true;
	heatflow[JPLUS] = true;

	heatflow[KPLUS] = true;
	heatflow[KMIN] = true;

	heatflowval[IMIN]=0;
	heatflowval[IPLUS]=0;

	heatflowval[JMIN]=0;
	heatflowval[JPLUS]=0;

	heatflowval[KPLUS]=0;
	heatflowval[KMIN]=0;

	potentialval[IMIN] = 0;
	potentialval[IPLUS] = 0;

	potentialval[JMIN] = 0;
	potentialval[JPLUS] = 0;

	potentialval[KPLUS]=0;
	potentialval[KMIN]=0;
}

/**
 * All six faces carry zero flux, so held values can only come from boundary conditions set by
 * other methods.
 */
public void initializeValPressure2(double infinel ) {

	infinite[IMIN]=false;
	infinite[IPLUS]=false;
	infinite[JMIN]=false;
	infinite[JPLUS]=false;
	infinite[KMIN]=false;
	infinite[KPLUS]=false;



	LMULT=infinel;
	lmult[IMIN]=LMULT;
	lmult[IPLUS]=LMULT;
	lmult[JMIN]=LMULT;
	lmult[JPLUS]=LMULT;
	lmult[KPLUS]=LMULT;
	lmult[KMIN]=LMULT;


	heatflow[IMIN] = true;
	heatflow[IPLUS] =  true;

	heatflow[JMIN] =  true;
	heatflow[JPLUS] =  true;

	heatflow[KPLUS] = true;
	heatflow[KMIN] = true;

	heatflowval[IMIN]=0;
	heatflowval[IPLUS]=0;

	heatflowval[JMIN]=0;
	heatflowval[JPLUS]=0;

	heatflowval[KPLUS]=0;
	heatflowval[KMIN]=0;

	potentialval[IMIN] = 0;
	potentialval[IPLUS] = 0;

	potentialval[JMIN] = 0;
	potentialval[JPLUS] = 0;

	potentialval[KPLUS]=0;
	potentialval[KMIN]=0;
}

/**
 * Allocates the cell arrays only when h is null or too small in any dimension, then resets
 * geometry, codes, conductances, densities and indices over NX, NY, NZ and sets every actnum to 1.
 * Arrays not in that loop (fluxes, overcpdxdydz, pseudo sources, right-hand side) keep old
 * contents on reuse until their own init step writes them.
 */
private void initializeArrays(){

	// Reuse is decided on h alone, and larger arrays are kept because every loop runs only to NX,
	// NY and NZ.
	boolean okallocate = h==null ||  h.length < NX || h[0].length < NY || h[0][0].length < NZ;

	if (okallocate){
		topdepth =	new double[NX][NY];

		h=new double[NX][NY][NZ];
		z=new double[NX][NY][NZ];
		indexYstart=new int[NX][NY];

		conductancei = new double[NX][NY][NZ];
		conductancej = new double[NX][NY][NZ];
		conductancek = new double[NX][NY][NZ];
		fluxi = new double[NX][NY][NZ];
		fluxj = new double[NX][NY][NZ];
		fluxk = new double[NX][NY][NZ];

		overcpdxdydz=new double[NX][NY][NZ];

		density=new double[NX][NY][NZ];
		densitypseudosourcei=new double[NX][NY][NZ];
		densitypseudosourcej=new double[NX][NY][NZ];
		densitypseudosourcek=new double[NX][NY][NZ];
		rightHandSide=new double[NX][NY][NZ];

		bccodes= new int[NX][NY][NZ];
		bcval=new double[NX][NY][NZ];
		CWC=new double[NX][NY][NZ];
		heatprodA=new double[NX][NY][NZ];

		okconnect=new boolean[NX][NY][5]; //cell itself and 4 lateral directions


		index=new int[NX][NY][NZ];



		actnum=new int[NX][NY][NZ];
		AXIDX=new double[NX][NY][NZ];

		AXITOPAREA=new double[NX][NY][NZ];
	}


	for (int i=0; i<NX; i++){
		for (int j=0; j<NY; j++){
			for (int k=0; k<NZ; k++){
				actnum[i][j][k]=1;
				topdepth[i][j]=0f;
				h[i][j][k]=0f;
				z[i][j][k]=0f;
				indexYstart[i][j]=0;
				conductancei[i][j][k]=0f;
				conductancej[i][j][k]=0f;
				conductancek[i][j][k]=0f;
				density[i][j][k]=0f;
				bccodes[i][j][k]=0;
				bcval[i][j][k]=0f;
				index[i][j][k]=0;
				CWC[i][j][k]=0f;
				heatprodA[i][j][k]=0f;
				AXIDX[i][j][k]=0f;
			}
		}	
	}
}


/**
 * The single-layer and given-conductance setups pass 1, so those volumes carry no rho*cp scaling.
 */
protected void initializeOvercpdxdydzConstant(double v ) {


	for (int i=0; i<NX; i++){
		for (int j=0; j<NY; j++){
			for (int k=0; k<NZ; k++){

				overcpdxdydz[i][j][k]=v;

			}
		}	
	}
}

/**
 * Numbers cells in i, j, k order, skipping inactive columns, DIRICHLET cells and actnum<=0, and
 * returns the count. Example: one active column with NZ 3 and a held middle cell gives indices 0,
 * -1, 1 and returns 2; APrepare relies on this rising order.
 */
private int initializeIndex(){
	int  lastindex=0;

	for (int i=0; i<NX; i++){
		for (int j=0; j<NY; j++){
			for (int k=0; k<NZ; k++){
				index[i][j][k]=-1;
				if (getOrigIndex(i,j,k)>=0 &&  bccodes[i][j][k]!=DIRICHLET && actnum[i][j][k]>0) {
					index[i][j][k]=lastindex;
					lastindex++;
				}
			}
		}	
	}
	return lastindex;
}

/**
 * A column is active when the top-layer value of the voxet is defined.
 */
private int initializeOrigIndex(Voxet kk){
	active = new boolean[NX][NY];
	for (int i=0; i<NX; i++){
		for (int j=0; j<NY; j++){
			if (kk.defined( kk.getValues()[0][j][i]) ) active[i][j]=true;
		}
	}
	return initializeOrigIndex( active);
}

/**
 * Activity from a 2D array, compared with unknown as floats.
 */
protected int initializeOrigIndex(double[][]kk, double unknown){
	active = new boolean[NX][NY];
	for (int i=0; i<NX; i++){
		for (int j=0; j<NY; j++){
			if (Grid.defined((float)kk[i][j], (float)unknown)  ) active[i][j]=true;
		}
	}
	return initializeOrigIndex( active);
}


/**
 * Example: NZ 3 and columns active, inactive, active give starts 0, -10000000 and 3, and the
 * method returns 6.
 */
private int initializeOrigIndex(boolean[][] active){
	int  lastindex=0;

	for (int i=0; i<NX; i++){
		for (int j=0; j<NY; j++){
			if (active[i][j]) {
				indexYstart[i][j]=lastindex;
				lastindex=lastindex+NZ;
			} else {
				indexYstart[i][j]=-10000000;
			}
		}	
	}
	return lastindex;
}

/**
 * First centre lies half a layer below topdepth, each next one half of both thicknesses further.
 * Example: topdepth 100 and thicknesses 10 and 20 give 105 and 120.
 */
void generateZarray() {

	for (int i=0; i<NX; i++){
		for (int j=0; j<NY; j++){
			for (int k=0; k<NZ; k++){

				if (k==0) {
					z[i][j][k]=  topdepth[i][j]+ 0.5* h[i][j][k];
				} else {
					z[i][j][k] = z[i][j][k-1]+ 0.5*h[i][j][k-1]+ 0.5* h[i][j][k];
				}

			}
		}
	}

}
/**
 * With both arrays given, widths come from their first row and column; otherwise dx2 and dy2 apply
 * everywhere.
 */
protected void initializeDxDy(double dx2, double dy2, double dxarray[][][], double dyarray[][][]) {
	dx = new double[NX];
	dy = new double[NY];
	if (dxarray != null && dyarray!=null) {
		for (int i=0; i<NX; i++){
			dx[i]= dxarray[i][0][0];
		}
		for (int j=0; j<NY; j++){
			dy[j]= dyarray[0][j][0];
		}
	} else {
		for (int i=0; i<NX; i++){
			dx[i]= dx2;
		}
		for (int j=0; j<NY; j++){
			dy[j]= dy2;
		}
	}
}
/**
 * Single-layer (NZ=1) geometry with given lateral conductances.
 */
public void initGeometryProp(int nx, int ny,   double dx, double dy, double orx, double ory, double [][] iconductancei, double [][] iconductancej, 
		double unknown, double itopdepth[][], double ih[][], double iactnum[][], double overrhocp[][]) {

	rhocpscale = 1;
	this.NX = nx;
	this.NY = ny;
	this.NZ = 1;
	originx = orx;
	originy = ory;
	originz = 0;
	initializeDxDy(dx, dy,null, null);


	// Allocation and reset need NX, NY, NZ and dx/dy set first, and must come before geometry is
	// filled in, since the reset zeros it.
	initializeArrays();

	for (int i=0; i<NX; i++){
		for (int j=0; j<NY; j++){
			topdepth[i][j] = originz+ itopdepth[i][j];
			for (int k=0; k<NZ; k++){
				h[i][j][k]=ih[i][j];
			}
		}
	}

	generateZarray();

	for (int i=0; i<NX; i++){
		for (int j=0; j<NY; j++){
			for (int k=0; k<NZ; k++){
				actnum[i][j][k] = (int) iactnum[i][j];
			}
		}
	}


	// Columns are active where the thickness differs from unknown; nx holds the slot count until
	// initializeIndex replaces it, and okconnect is built from this numbering, so it comes next.
	nx = initializeOrigIndex(ih, unknown);
	initializeOK(okconnect);
	initializeOvercpdxdydzConstant(1 );
	initializeConductance(iconductancei, iconductancej);

}

/**
 * Single-layer variant that also installs density, pseudo sources, reference density and an output
 * buffer, each spread from 2D over the one layer.
 */
public void initGeometryProp(int nx, int ny,   double dx, double dy, double orx, double ory, double [][] iconductancei, double [][] iconductancej, 
		double unknown, double refDensityVal, double itopdepth[][], double ih[][], double iactnum[][], double overrhocp[][], 
		double densityVal[][], double densityPseudoSourcei[][], double densityPseudoSourcej[][], double rhsforoutput[][]){

	rhocpscale = 1;
	this.NX = nx;
	this.NY = ny;
	this.NZ = 1;
	originx = orx;
	originy = ory;
	originz = 0;
	initializeDxDy(dx, dy,null, null);


	initializeArrays();

	for (int i=0; i<NX; i++){
		for (int j=0; j<NY; j++){
			topdepth[i][j] = originz+ itopdepth[i][j];
			for (int k=0; k<NZ; k++){
				h[i][j][k]=ih[i][j];
			}
		}
	}

	generateZarray();

	for (int i=0; i<NX; i++){
		for (int j=0; j<NY; j++){
			for (int k=0; k<NZ; k++){
				actnum[i][j][k] = (int) iactnum[i][j];
			}
		}
	}


	nx = initializeOrigIndex(ih, unknown);
	initializeOK(okconnect);
	initializeOvercpdxdydzConstant(1 );
	initializeConductance(iconductancei, iconductancej);
	initializeDensity(densityVal);
	initializeDensityPseudoSource(densityPseudoSourcei, densityPseudoSourcej);
	initializeRefDensity(refDensityVal);
	initializeRhsForOutput(rhsforoutput);
}


/**
 * Three-dimensional variant whose conductance arrays are kept by reference; activity is taken from
 * itopdepth against unknown.
 */
public void initGeometryProp(int nx, int ny, int nz, double dx, double dy, double orx, double ory, double [][][] iconductancei, double [][][] iconductancej, 
		double [][][] iconductancek, double unknown,
		double itopdepth[][], double ih[][][], double iactnum[][][], double overrhocp[][][]) {


	rhocpscale = 1;
	this.NX = nx;
	this.NY = ny;
	this.NZ = nz;
	originx = orx;
	originy = ory;
	originz = 0;
	initializeDxDy(dx, dy, null, null);

	initializeArrays();

	for (int i=0; i<NX; i++){
		for (int j=0; j<NY; j++){
			topdepth[i][j] = originz+ itopdepth[i][j];
			for (int k=0; k<NZ; k++){
				h[i][j][k]=ih[i][j][k];
			}
		}
	}

	generateZarray();

	for (int i=0; i<NX; i++){
		for (int j=0; j<NY; j++){
			for (int k=0; k<NZ; k++){
				actnum[i][j][k] = (int) iactnum[i][j][k];
			}
		}
	}

	nx = initializeOrigIndex(itopdepth, unknown);
	initializeOK(okconnect);
	initializeOvercpdxdydzConstant(1 );
	initializeConductance(iconductancei, iconductancej, iconductancek);

}



/**
 * 3D geometry with given conductances and density data.
 */
public void initGeometryProp(int nx, int ny, int nz, double dx, double dy, double orx, double ory, double [][][] iconductancei, double [][][] iconductancej, 
		double [][][] iconductancek, double unknown, double refDensityVal,
		double itopdepth[][], double ih[][][], double iactnum[][][], double overrhocp[][][],
		double densityVal[][][], double densityPseudoSourcei[][][], 
		double densityPseudoSourcej[][][], double densityPseudoSourcek[][][],  double rhsforoutput[][][]) {

	rhocpscale = 1;
	this.NX = nx;
	this.NY = ny;
	this.NZ = nz;
	originx = orx;
	originy = ory;
	originz = 0;
	initializeDxDy(dx, dy,null, null);

	initializeArrays();

	for (int i=0; i<NX; i++){
		for (int j=0; j<NY; j++){
			topdepth[i][j] = originz+ itopdepth[i][j];
			for (int k=0; k<NZ; k++){
				h[i][j][k]=ih[i][j][k];
			}
		}
	}

	generateZarray();

	for (int i=0; i<NX; i++){
		for (int j=0; j<NY; j++){
			for (int k=0; k<NZ; k++){
				actnum[i][j][k] = (int) iactnum[i][j][k];
			}
		}
	}

	nx = initializeOrigIndex(itopdepth, unknown);
	initializeOK(okconnect);
	initializeOvercpdxdydzConstant(1 );
	initializeConductance(iconductancei, iconductancej, iconductancek);
	initializeDensity(densityVal);
	initializeDensityPseudoSource(densityPseudoSourcei, densityPseudoSourcej, densityPseudoSourcek);
	initializeRefDensity(refDensityVal);
	initializeRhsForOutput(rhsforoutput);



}

/**
 * Axisymmetric geometry: radial cell widths iaxidx, constant layer thickness iaxidz.
 */
public void initGeometryPropAxi(int iaxinx,int iaxiny, 
		int iaxinz,double[] iaxidx, double iaxidy, double iaxidz,
		double iaxiorx, double iaxiory, double iaxiorz, 
		double[][][] iaxiCX, double[][][] iaxiCY, 

		double[][][] iaxiCZ,
		double unknown, double refDensityVal, 
		double itopdepth[][], double ih[][][], double iactnum[][][], double overrhocp[][][],
		double densityVal[][][], double densityPseudoSourcei[][][], 
		double densityPseudoSourcej[][][], double densityPseudoSourcek[][][],  double rhsforoutput[][][]) {

	// Axisymmetric setup: every layer gets thickness iaxidz, dx is filled with the first radial
	// width for coordinate lookups, and AXIDX and AXITOPAREA hold the ring geometry.
	this.axiModelMode=true;


	rhocpscale = 1;
	this.NX = iaxinx;
	this.NY = iaxiny;
	this.NZ = iaxinz;
	originx = iaxiorx;
	originy = iaxiory;
	originz = 0;
	initializeDxDy(iaxidx[0], iaxidy,null, null);

	initializeArrays();

	for (int i=0; i<NX; i++){
		for (int j=0; j<NY; j++){
			topdepth[i][j] = originz+ itopdepth[i][j];
			for (int k=0; k<NZ; k++){
				h[i][j][k]=iaxidz;

			}
		}
	}

	generateZarray();

	for (int i=0; i<NX; i++){
		for (int j=0; j<NY; j++){
			for (int k=0; k<NZ; k++){
				actnum[i][j][k] = (int) iactnum[i][j][k];
			}
		}
	}



	nx = initializeOrigIndex(itopdepth, unknown);


	initializeAxiArrays(iaxidx);
	initializeOK(okconnect);


	initializeOvercpdxdydzConstant(1 );

	initializeConductance(iaxiCX, iaxiCY, iaxiCZ);
	initializeDensity(densityVal);
	initializeDensityPseudoSource(densityPseudoSourcei, densityPseudoSourcej, densityPseudoSourcek);
	initializeRefDensity(refDensityVal);
	initializeRhsForOutput(rhsforoutput);



}


/**
 * Three-dimensional variant with density data, following the same order of steps as the other
 * variants.
 */
public void initGeometryProp(int nx, int ny, int nz, double dx, double dy, double orx, double ory,   double [][][] iconductancei, double [][][] iconductancej, 
		double [][][] iconductancek,double [][][] iconductanceij,double [][][] iconductanceik, double [][][] iconductancejk,
		double unknown, double refDensityVal,
		double itopdepth[][], double ih[][][], double iactnum[][][], double overrhocp[][][],
		double densityVal[][][], double densityPseudoSourcei[][][], 
		double densityPseudoSourcej[][][], double densityPseudoSourcek[][][],  double rhsforoutput[][][])	{

	rhocpscale = 1;
	this.NX = nx;
	this.NY = ny;
	this.NZ = nz;
	originx = orx;
	originy = ory;
	originz = 0;
	initializeDxDy(dx, dy,null, null);

	initializeArrays();

	for (int i=0; i<NX; i++){
		for (int j=0; j<NY; j++){
			topdepth[i][j] = originz+ itopdepth[i][j];
			for (int k=0; k<NZ; k++){
				h[i][j][k]=ih[i][j][k];
			}
		}
	}

	generateZarray();

	for (int i=0; i<NX; i++){
		for (int j=0; j<NY; j++){
			for (int k=0; k<NZ; k++){
				actnum[i][j][k] = (int) iactnum[i][j][k];
			}
		}
	}

	nx = initializeOrigIndex(itopdepth, unknown);
	initializeOK(okconnect);
	initializeOvercpdxdydzConstant(1 );
	initializeConductance(iconductancei, iconductancej, iconductancek);
	initializeDensity(densityVal);
	initializeDensityPseudoSource(densityPseudoSourcei, densityPseudoSourcej, densityPseudoSourcek);
	initializeRefDensity(refDensityVal);
	initializeRhsForOutput(rhsforoutput);
}

/**
 * Z holds cell-centre depths per layer; thicknesses are rebuilt from consecutive centres, and the
 * column top is placed half a layer above the first centre.
 */
public void initGeometryProp(Voxet Z, Voxet kx, Voxet ky, Voxet kz, Voxet A, Voxet vactnum, double rhocpscale, double rhocp, int nclipz, boolean output) {
	rhocp = rhocpscale*rhocp;
	this.rhocpscale =rhocpscale;
	this.NX = Z.getNx();
	this.NY = Z.getNy();
	// nclipz caps the layers used, e.g. a voxet of 50 layers with nclipz 30 keeps the top 30.
	this.NZ = Math.min(Z.getNz(), nclipz);
	originx = Z.getOriginx();
	originy = Z.getOriginy();
	originz = 0;

	initializeDxDy(Z.getDx(), Z.getDy(),null, null);

	initializeArrays();
	initactnum(vactnum);
	// Calculate H's from the Zs
	for (int i=0; i<NX; i++){
		for (int j=0; j<NY; j++){

			// Interior layers solve the centre spacing, h_k = 2*(Z_k - Z_{k-1} - h_{k-1}/2).
			// Example: centres 105, 120 and 140 give 15 from the first gap, then 2*(15 - 7.5) =
			// 15, then 20 from the last gap, with the top at 97.5.
			if (Z.defined(Z.getValues()[0][j][i])) {
				for (int k=0; k<NZ; k++){
					h[i][j][k]=0 ;
					if (k!=0 && k!=NZ-1) {
						h[i][j][k] = 2*(Z.getValues()[k][j][i]-Z.getValues()[k-1][j][i] - 0.5f*h[i][j][k-1]);
					} else {
						if (k==0) {
							h[i][j][k] = Z.getValues()[k+1][j][i]-Z.getValues()[k][j][i];
						}
						if (k==NZ-1) {
							h[i][j][k] = Z.getValues()[k][j][i]-Z.getValues()[k-1][j][i];
						}

					}
				}
				topdepth[i][j]= Z.getValues()[0][j][i]- 0.5f*h[i][j][0];
			} else {
				// Columns without a defined top get the voxet's nominal dz, which keeps the
				// volumes and conductances below from using a zero thickness.
				for (int k=0; k<NZ; k++){
					h[i][j][k]=Z.getDz();
				}
			}

		}
	}


	logger.debug("kx unknow : " + kx.getUnknown());

	nx = initializeOrigIndex(kx);
	initializeOK(okconnect);
	OVERCPFORA = 1f;
	// 1/(dx*dy*h*rhocp) with rhocp already scaled; e.g. 1000 by 1000 by 100 with 2.7e6 gives about
	// 3.7e-15.
	for (int i=0; i<NX; i++){
		for (int j=0; j<NY; j++){
			for (int k=0; k<NZ; k++){
				// 1/Rho CP *  1/V  = 1/M
				overcpdxdydz[i][j][k]=1f/(dx[i]*dy[j]*h[i][j][k]  * rhocp);
			}
		}	
	}

	initializeConductance(kx, ky, kz);

	// Adds the top-layer value of A to every layer of the column, on top of the zero left by
	// initializeArrays.
	if (A!= null) {
		for (int i=0; i<NX; i++){
			for (int j=0; j<NY; j++){
				for (int k=0; k<NZ; k++){
					heatprodA[i][j][k]= heatprodA[i][j][k]+ (double) A.getValues()[0][j][i];
				}
			}	
		}
	}


	// Writes conductances, 1/(V*rhocp) and heat production as voxets next to kx's file, each
	// shaped like its template voxet.
	if (output) {
		String fbase = (new File(kx.getFileName())).getParent();

		Voxet kxx = new Voxet(kx, fbase+"/kxx", "kxx");

		copyValuesToVoxet(kxx, conductancei);
		VoxetWriter.write(kxx);
		Voxet kyy = new Voxet(ky, fbase+"/kyy", "kyy");

		copyValuesToVoxet(kyy, conductancej);
		VoxetWriter.write(kyy);

		Voxet kzz = new Voxet(kz, fbase+"/kzz", "kzz");

		copyValuesToVoxet(kzz, conductancek);
		VoxetWriter.write(kzz);

		Voxet cp = new Voxet(kx, fbase+"/cp", "cp");

		copyValuesToVoxet(cp, overcpdxdydz);
		VoxetWriter.write(cp);
		Voxet aa = new Voxet(kx, fbase+"/aa", "aa");

		copyValuesToVoxet(aa, heatprodA);
		VoxetWriter.write(aa);

	}

}





/**
 * Layered box from the kx voxet: layers below NZ1 take kx's dz and the rest DZ2, and every column
 * starts at kx's z origin.
 */
public void initGeometryProp(Voxet kx, Voxet ky, Voxet kz, Voxet A, Voxet vactnum, double rhocpscale, double rhocp, int NZ1, double DZ2, int nclipz, boolean output) {
	rhocp = rhocpscale*rhocp;
	this.rhocpscale =rhocpscale;
	this.NX = kx.getNx();
	this.NY = kx.getNy();
	this.NZ = Math.min(kx.getNz(), nclipz); 
	originx = kx.getOriginx();
	originy = kx.getOriginy();
	originz = kx.getOriginz();
	initializeDxDy(kx.getDx(), kx.getDy(),null, null);
	initializeArrays();
	initactnum(vactnum);

	for (int i=0; i<NX; i++){
		for (int j=0; j<NY; j++){
			topdepth[i][j] = originz;
			// The k<NZ test covers an NZ1 larger than the clipped layer count.
			for (int k=0; k<NZ1; k++){
				if (k<NZ ) h[i][j][k]=kx.getDz();
			}
			for (int k=NZ1; k<NZ; k++){
				h[i][j][k]=DZ2;
			}
		}
	}

	logger.debug("kx unknow : " + kx.getUnknown());

	nx = initializeOrigIndex(kx);
	initializeOK(okconnect);

	for (int i=0; i<NX; i++){
		for (int j=0; j<NY; j++){
			for (int k=0; k<NZ; k++){
				// 1/Rho CP *  1/V  = 1/M
				overcpdxdydz[i][j][k]=1f/(dx[i]*dy[j]*h[i][j][k]  * rhocp);
			}
		}	
	}

	initializeConductance(kx, ky, kz);

	if (A!= null) {
		for (int i=0; i<NX; i++){
			for (int j=0; j<NY; j++){
				for (int k=0; k<NZ; k++){
					// Here A is read layer by layer and replaces whatever the array held.
					heatprodA[i][j][k]= (double)A.getValues()[k][j][i];
				}
			}	
		}
	}


	if (output) {
		String fbase = (new File(kx.getFileName())).getParent();

		Voxet kxx = new Voxet(kx, fbase+"/kxx", "kxx");

		copyValuesToVoxet(kxx, conductancei);
		VoxetWriter.write(kxx);
		Voxet kyy = new Voxet(ky, fbase+"/kyy", "kyy");

		copyValuesToVoxet(kyy, conductancej);
		VoxetWriter.write(kyy);

		Voxet kzz = new Voxet(kz, fbase+"/kzz", "kzz");

		copyValuesToVoxet(kzz, conductancek);
		VoxetWriter.write(kzz);

		Voxet cp = new Voxet(kx, fbase+"/cp", "cp");

		copyValuesToVoxet(cp, overcpdxdydz);
		VoxetWriter.write(cp);

	}

}

/**
 * Without a voxet the actnum of 1 from initializeArrays stays.
 */
private void initactnum(Voxet vactnum) {
	if (vactnum != null) {
		for (int i=0; i<NX; i++){
			for (int j=0; j<NY; j++){
				for (int k=0; k<NZ; k++){
					actnum[i][j][k] = (int) vactnum.getValues()[k][j][i];
				}
			}	
		}
	}
}

/**
 * Both short forms always write the output voxets.
 */
public void initGeometryProp(Voxet kx, Voxet ky, Voxet kz, Voxet A, Voxet vactnum, double rhocpscale, double rhocp, int NZ1, double DZ2, int nclipz) {
	initGeometryProp(kx, ky, kz, A, vactnum, rhocpscale, rhocp, NZ1, DZ2,nclipz,  true);
}
public void initGeometryProp(Voxet kx, Voxet ky, Voxet kz, Voxet A, double rhocpscale, double rhocp, int NZ1, double DZ2, int nclipz) {
	initGeometryProp(kx, ky, kz, A, null, rhocpscale, rhocp, NZ1, DZ2,nclipz,  true);
}
/**
 * Recomputes properties for the existing geometry without reallocating or renumbering, so
 * geometry, okconnect and indices must already be in place.
 */
public void updateProp(Voxet kx, Voxet ky, Voxet kz, Voxet A, Voxet vactnum, double rhocpscale, double rhocp, boolean output, boolean transferA0) {
	rhocp = rhocpscale*rhocp;
	this.rhocpscale =rhocpscale;

	initactnum(vactnum);

	for (int i=0; i<NX; i++){
		for (int j=0; j<NY; j++){
			for (int k=0; k<NZ; k++){
				// 1/Rho CP *  1/V  = 1/M
				overcpdxdydz[i][j][k]=1f/(dx[i]*dy[j]*h[i][j][k]  * rhocp);
			}
		}	
	}

	initializeConductance(kx, ky, kz);

	if (A!= null) {
		for (int i=0; i<NX; i++){
			for (int j=0; j<NY; j++){
				for (int k=0; k<NZ; k++){
					// With transferA0 the top layer keeps its earlier heat production and half of
					// A's top value moves into layer 1. Example: A0 2 and A1 3 give layer 1 a
					// value of 4.
					if (transferA0) {
						if (k>0) 	heatprodA[i][j][k]   = (double) A.getValues()[k][j][i];
						if (k==1) 	heatprodA[i][j][k]  += 0.5* A.getValues()[0][j][i];
					} else {
						heatprodA[i][j][k]   = (double) A.getValues()[k][j][i];
					}
				}
			}	
		}
	}


	if (output) {
		String fbase = (new File(kx.getFileName())).getParent();

		Voxet kxx = new Voxet(kx, fbase+"/kxx", "kxx");

		copyValuesToVoxet(kxx, conductancei);
		VoxetWriter.write(kxx);
		Voxet kyy = new Voxet(ky, fbase+"/kyy", "kyy");

		copyValuesToVoxet(kyy, conductancej);
		VoxetWriter.write(kyy);

		Voxet kzz = new Voxet(kz, fbase+"/kzz", "kzz");

		copyValuesToVoxet(kzz, conductancek);
		VoxetWriter.write(kzz);

		Voxet cp = new Voxet(kx, fbase+"/cp", "cp");

		copyValuesToVoxet(cp, overcpdxdydz);
		VoxetWriter.write(cp);

	}

}


/**
 * Passes nclipz as NZ1 and 0 as DZ2, so every kept layer uses kx's dz.
 */
public void initGeometryProp(Voxet kx, Voxet ky, Voxet kz, Voxet A, Voxet vactnum, double rhocpscale, double rhocp, int nclipz) {
	initGeometryProp(kx, ky, kz, A, vactnum, rhocpscale, rhocp,nclipz, 0,nclipz);
}
/**
 * Same as the two-argument form with constantpres false.
 */
public void initializeDirichlet(InputXyzPropData bcd) {
	initializeDirichlet(bcd, false);

}
// add BC from dataset
public void initializeDirichlet(InputXyzPropData bcd, boolean constantpres) {

	boolean fixedyet =  false;

	for (int i=0; i<NX; i++){
		for (int j=0; j<NY; j++){
			for (int k=0; k<NZ; k++){
				if (actnum[i][j][k]==1 && (bccodes[i][j][k]==DIRICHLET  || bccodes[i][j][k]==HWELL) ) fixedyet=true;

			}
		}	
	}

	fixedyet = true;

	// In each active column, a lateral side without a neighbour that is neither flux nor far-field
	// makes all its layers DIRICHLET at that side's potential. Cells already coded keep their
	// code, so on a corner the side checked first (IMIN, IPLUS, JMIN, JPLUS) wins.
	for (int i=0; i<NX; i++){
		for (int j=0; j<NY; j++){

			boolean[] ok = okconnect[i][j];
			if (ok[IJ]) {

				for (int k=0; k<NZ; k++){

					int ik;
					for (ik=IMIN; ik<=JPLUS; ik++) {
						if (ok[ik] == false) { // no neighbour on this side
							if (heatflow[ik] == false && infinite[ik] == false) {


								if (bccodes[i][j][k]==0) {
									bccodes[i][j][k]=DIRICHLET;
									bcval[i][j][k]=potentialval[ik];
								}
							} else if (heatflow[ik] && constantpres == false  && actnum[i][j][k]==1 && fixedyet== false ) {
								// fix the top layer
								for (int ii=0; ii<NX; ii++){
									for (int jj=0; jj<NY; jj++){
										bccodes[ii][jj][0]=DIRICHLET;
										bcval[ii][jj][0]=0f;
									}
								}
								fixedyet=true;
							}

						}
					}

					// Then the top layer, or else the bottom layer, gets the same rule with KMIN
					// or KPLUS; with NZ 1 only the top rule applies, and codes set by lateral
					// sides take precedence.
					ik=-1;
					if (k==0) {
						ik=KMIN; //top
					} else  if (k==NZ-1) {
						ik=KPLUS; //bottom
					}

					if (ik>0 ) { 
						if (heatflow[ik] == false && infinite[ik] == false) {
							if (bccodes[i][j][k]==0) {
								bccodes[i][j][k]=DIRICHLET; //make a dirichlet cell
								bcval[i][j][k]=potentialval[ik];
							}
						} 
					}

				}

			}
		}
	}

	// Data points come last and overwrite any code the sides gave.
	if (bcd != null  ) {
		setBCfromdata(bcd);
	}

	// Renumbers equations; nx becomes the count of unknowns, the size later used for B, x0 and the
	// band matrix rows.
	nx=initializeIndex();
	logger.debug("number of equations " + nx);



}

/**
 * Fills each column's flags; indexYstart must already be set by initializeOrigIndex.
 */
public void initializeOK(boolean[][][] ok) {


	for (int i=0; i<NX; i++){
		for (int j=0; j<NY; j++){
			getOK(ok[i][j], i,j);
		}
	}
}

/*
 * 27 point neighbourhood flags per cell
 */
public void initializeOK27Point(boolean[][][] ok) {


	for (int i=0; i<NX; i++){
		for (int j=0; j<NY; j++){
			for (int k=0; k<NZ; k++){
				getOK27pt(ok[i][j], i,j, k);
			}
		}
	}
}

/**
 * Initialize the RHS for the constant density case.
 */
public void initializeConstantDensityRHS(double rhsVec[]){
	// Builds the right-hand side from zero: heat production, sources, well terms and top/bottom
	// fluxes, each negative to match the negative diagonal APrepare builds.
	int n=0;
	for (int i=0; i<NX; i++){
		for (int j=0; j<NY; j++){
			for (int k=0; k<NZ; k++){
				n=getIndex(i,j,k);
				if (n>-1) { // the active cells
					rhsVec[n]=0f;
				}

			}
		}	
	}

	// Also rebuilds B from far-field sides and held neighbours.
	initialize_dirichlet();

	for (int i=0; i<NX; i++){
		for (int j=0; j<NY; j++){
			for (int k=0; k<NZ; k++){
				n=getIndex(i,j,k); 
				if (n>-1) { // the active cells with some heat production
					if (n<0) {
						logger.debug(" ERROR bccodes (" + i + "," + j + "," + k + ") + refers to non-active cell in A matrix");}


					// Heat production times cell volume, scaled like every other term.
					rhsVec[n]=rhsVec[n]-heatprodA[i][j][k]*(dx[i]*dy[j]* h[i][j][k])*DIAGSCALE *OVERCPFORA;
				}

			}
		}	
	}


	for (int i=0; i<NX; i++){
		for (int j=0; j<NY; j++){
			for (int k=0; k<NZ; k++){
				// These add to the terms already accumulated for the cell, including the
				// heat-production term added above.
				if (bccodes[i][j][k]==SOURCE) {
					n=getIndex(i,j,k);

					rhsVec[n]=rhsVec[n]-bcval[i][j][k]*DIAGSCALE*OVERCPFORA ;

				}
				// A well cell adds -value*cwc here, matching the -cwc APrepare puts on its
				// diagonal, so its exchange is cwc*(bcval - cell value).
				if (bccodes[i][j][k]==HWELL) {
					n=getIndex(i,j,k);

					rhsVec[n]=rhsVec[n]-bcval[i][j][k]*CWC[i][j][k]*DIAGSCALE*OVERCPFORA ;

				}
			}
		}	
	}

	// Prescribed fluxes act only on the top and bottom faces, over the horizontal area dx*dy;
	// lateral flux sides add nothing.
	for (int i=0; i<NX; i++){
		for (int j=0; j<NY; j++){
			for (int k=0; k<NZ; k++){
				if (active[i][j]) {
					boolean ok=  (k== NZ-1); //BOTTOM
					if (ok && heatflow[KPLUS]  ) {

						n=getIndex(i,j,k);
						if (n>-1) rhsVec[n] += -heatflowval[KPLUS]*(dx[i]*dy[j])*DIAGSCALE *OVERCPFORA;
					}
					ok=  k==0; //TOP
					if (ok && heatflow[KMIN]  ) {

						n=getIndex(i,j,k);
						if (n>-1) rhsVec[n] += -heatflowval[KMIN]*(dx[i]*dy[j])*DIAGSCALE *OVERCPFORA;
					}

				}
			}
		}	
	}
}
/**
 * Picks the right-hand side by the flag from setPtsDensity; both paths also rebuild B.
 */
@Override
public void initializeRHS(double rhsVec[]){
	boolean updateDensity=false;

	if (ptsDensity) {
		initializeVariableDensityRHS(rhsVec);
	} else {
		initializeConstantDensityRHS(rhsVec);
	}
}

/**
 * Each equation gets a buoyancy term summed over its six faces, then heat production and sources,
 * well terms with a per-column density correction, and top/bottom fluxes.
 */
public void initializeVariableDensityRHS(double rhsVec[]){
	int n=0;
	initialize_dirichlet();
	double densitypseudosource2[][][] = new double [NX][NY][NZ];
	for (int i=0; i<NX; i++){
		for (int j=0; j<NY; j++){
			for (int k=0; k<NZ; k++){
				n=getIndex(i,j,k);
				if (n>-1) { // the active cells

					rhsVec[n]=0;

					// A face at the grid edge, or against a layer whose actnum is not 1, is
					// treated as closed: the neighbour index falls back to the cell itself, so dz
					// is 0, and its conductance is zeroed below.
					boolean upflowboundary= k==0 || actnum[i][j][k-1] != 1;
					boolean downflowboundary= k==NZ-1 || actnum[i][j][k+1] != 1;
					boolean jlflowboundary= j==0;
					boolean jrflowboundary= j==NY-1;
					boolean ilflowboundary= i==0;
					boolean irflowboundary= i==NX-1;

					int iplus= i+1;
					int jplus= j+1;
					int kplus= k+1;
					int imin = i-1;
					int jmin = j-1;
					int kmin = k-1;


					if (NZ==1){
						kplus= k;
						kmin = k;
					}

					if(upflowboundary){ kmin = k;}
					if(downflowboundary) {kplus = k;}
					if(jlflowboundary) {jmin = j;}
					if(jrflowboundary) {jplus = j;}
					if(ilflowboundary) {imin = i;}
					if (irflowboundary) {iplus = i;}

					double condcPlus = conductancei[i][j][k];
					double condrPlus = conductancej[i][j][k];
					double condvPlus = conductancek[i][j][k];

					double dziPlus = this.z[iplus][j][k] - this.z[i][j][k];
					double dzjPlus = this.z[i][jplus][k] - this.z[i][j][k];
					double dzkPlus = this.z[i][j][kplus] - this.z[i][j][k];

					double densityiPlus = (density[i][j][k] + density[iplus][j][k])/2;
					double densityjPlus = (density[i][j][k] + density[i][jplus][k])/2;

					// Vertical face density weights each half cell by thickness over the centre
					// distance. Example: 1000 over 10 above 1020 over 20 with dz 15 gives (5000 +
					// 10200)/15 = 1013.3. At a closed face dz is 0, the small fixed density is
					// used and the zero conductance removes the term.
					double densitykPlus;
					if (dzkPlus>1e-10){
						densitykPlus = (density[i][j][k] * 0.5 * h[i][j][k] + density[i][j][kplus] * 0.5 * h[i][j][kplus])/dzkPlus;
					} else {densitykPlus = 1e-10;}
					double condcMinus = conductancei[imin][j][k];
					double condrMinus = conductancej[i][jmin][k];
					double condvMinus = conductancek[i][j][kmin];

					double dziMinus = this.z[imin][j][k] - this.z[i][j][k];
					double dzjMinus = this.z[i][jmin][k] - this.z[i][j][k];
					double dzkMinus = -(this.z[i][j][k] - this.z[i][j][kmin]);




					double densityiMinus = (density[imin][j][k] + density[i][j][k])/2;
					double densityjMinus = (density[i][jmin][k] + density[i][j][k])/2;

					double densitykMinus;
					if (-dzkMinus>1e-10){
						densitykMinus = (density[i][j][kmin] * 0.5 * h[i][j][kmin] + density[i][j][k] * 0.5 * h[i][j][k]) / -dzkMinus;
					}
					else {
						densitykMinus = (1e-5);
					}
					if (NZ==1){
						condvPlus=0;
						condvMinus=0;
					}
					if(upflowboundary) { condvMinus = 0;}

					if(downflowboundary){ condvPlus = 0;}

					if(jlflowboundary) {condrMinus = 0;}

					if(jrflowboundary){ condrPlus = 0;}

					if(ilflowboundary) {condcMinus = 0;}

					if(irflowboundary) {condcPlus = 0;}
					// After refDensity cancels, each face adds 9.81e-5*c*(rho_face -
					// refDensity)*dz. Example: c 2, rho 1010 against 1000 and dz 10 give 0.01962.
					double correction = 9.81*refDensity*1e-5;
					double rhs = correction * condcPlus*(
							(densityiPlus-refDensity)*dziPlus/refDensity)
							+ correction* condcMinus*(
									(densityiMinus-refDensity)*dziMinus/refDensity)
							+ correction* condrPlus*(
									(densityjPlus-refDensity)*dzjPlus/refDensity)
							+ correction* condrMinus*(
									(densityjMinus-refDensity)*dzjMinus/refDensity)
							+ correction* condvPlus*(
									(densitykPlus-refDensity)*dzkPlus/refDensity)
							+ correction* condvMinus*(
									(densitykMinus-refDensity)*dzkMinus/refDensity);

					densitypseudosource2[i][j][k]=rhs;
					// The stored per-face terms cover only the plus faces and carry no
					// conductance.
					densitypseudosourcei[i][j][k]= dziPlus* 9.81*(densityiPlus-refDensity)*1e-5;
					densitypseudosourcej[i][j][k]= dzjPlus* 9.81*(densityjPlus-refDensity)*1e-5;
					densitypseudosourcek[i][j][k]= dzkPlus* 9.81*(densitykPlus-refDensity)*1e-5;
					rhsVec[n]+= DIAGSCALE *rhs ;

				}

			}
		}	
	}
	double sumeff=0;
	for (int i=0; i<NX; i++){
		for (int j=0; j<NY; j++){
			for (int k=0; k<NZ; k++){
				sumeff = sumeff +(- densitypseudosource2[i][j][k]);
			}
		}
	}
	logger.debug("RHS density  terms concvection " + sumeff);
	for (int i=0; i<NX; i++){
		for (int j=0; j<NY; j++){
			for (int k=0; k<NZ; k++){
				// In this path only SOURCE cells receive the heat-production term.
				if (bccodes[i][j][k]==SOURCE) {
					n=getIndex(i,j,k);
					if (n<0) {
						logger.debug(" ERROR bccodes (" + i + "," + j + "," + k + ") + refers to non-active cell in A matrix");
					}

					rhsVec[n] += -heatprodA   [i][j][k]*(dx[i]*dy[j]* h[i][j][k]) * DIAGSCALE *OVERCPFORA;
				}
			}
		}
	}

	// per column: mid depth of the active cells and the vertical pseudo source summed down to it
	double[][]middepth = new double[NX][NY];
	// z starts half a layer above the top and moves by whole thicknesses, so it hits cell centres
	// only for equal layers; a column without any actnum>0 layer divides 0 by 0 and gets NaN.
	double[][]correctionpseudo = new double[NX][NY];
	for (int i=0; i<NX; i++){
		for (int j=0; j<NY; j++){
			double zsum=0;
			int ncount=0;
			double z=topdepth[i][j]-0.5*h[i][j][0];
			for (int k=0; k<NZ; k++){
				z=z+h[i][j][k];
				if(actnum[i][j][k]> 0){
					zsum=zsum+z;
					ncount = ncount+1;
				}
			}
			middepth[i][j]=zsum/ncount;
			z=topdepth[i][j]-0.5*h[i][j][0];
			boolean found = false;
			// Sums the vertical pseudo sources from the top down to and including the first layer
			// below middepth. Example: three active layers of 10 from depth 0 give z 5, 15 and 25
			// with mean 15, so all three are summed.
			for (int k=0; k<NZ; k++){
				z=z+h[i][j][k];
				if (found == false) {
					correctionpseudo[i][j]=correctionpseudo[i][j] + densitypseudosourcek[i][j][k];
					if (z > middepth[i][j]){
						found = true;
					}
				}
			}

		}
	}


	// sources and WEL cells (cwc), WEL with density correction
	for (int i=0; i<NX; i++){
		for (int j=0; j<NY; j++){
			double correction = 0d;
			double sumcorrection = 0d;
			for (int k=0; k<NZ; k++){
				if (bccodes[i][j][k]==SOURCE) {
					n=getIndex(i,j,k);
					rhsVec[n]=rhsVec[n] -bcval[i][j][k] *  DIAGSCALE*OVERCPFORA ;
				}
				// The running sum includes the current layer; a well cell's correction is minus
				// its difference from the column's reference sum, applied through cwc.
				sumcorrection = sumcorrection+densitypseudosourcek[i][j][k];
				if (bccodes[i][j][k]==HWELL) {
					n=getIndex(i,j,k);
					rhsVec[n]=rhsVec[n] -bcval[i][j][k]*CWC[i][j][k]*DIAGSCALE *OVERCPFORA ;
					correction = -(sumcorrection- correctionpseudo[i][j]);
					rhsVec[n]=rhsVec[n] + correction * CWC[i][j][k]*DIAGSCALE *OVERCPFORA;
					logger.debug("xxxxxxx corr " + correction + " sumcorr " + sumcorrection + " pseudo " + correctionpseudo[i][j] + " ij " + i + " "+ j);
				}
			}
		}	
	}

	for (int i=0; i<NX; i++){
		for (int j=0; j<NY; j++){
			for (int k=0; k<NZ; k++){
				if (active[i][j]) {
					boolean ok=  (k== NZ-1); //BOTTOM
					if (ok && heatflow[KPLUS]  ) {

						n=getIndex(i,j,k);
						if (n>-1) {rhsVec[n] += -heatflowval[KPLUS]*(dx[i]*dy[j]) * DIAGSCALE*OVERCPFORA ;
						}
					}
					ok=  k==0; //TOP
					if (ok && heatflow[KMIN]  ) {

						n=getIndex(i,j,k);
						if (n>-1) {rhsVec[n] += -heatflowval[KMIN]*(dx[i]*dy[j]) * DIAGSCALE*OVERCPFORA ;
						}
					}
				}
			}
		}	
	}
	// Copies the final vector into grid order so rightHandSide can be written out.
	for (int i=0; i<NX; i++){
		for (int j=0; j<NY; j++){
			for (int k=0; k<NZ; k++){
				n=getIndex(i,j,k);
				if (n>-1) {
					rightHandSide[i][j][k] = rhsVec[n];
				}
			}
		}
	}
}

/**
 * B holds the boundary part of the right-hand side: far-field sides first, then held neighbours
 * through initialize_DirichletInternal. It is created only when absent and zeroed over its first
 * nx entries.
 */
@Override
public void initialize_dirichlet(){
	boolean[] ok=null;
	if (getB()==null) setB(new double[nx]); //only do mem once

	for (int i=0; i<nx; i++){
		getB()[i]=0f;
	}

	// infinite sides contribute conductance / lmult * default potential to B
	for (int i=0; i<NX; i++){
		for (int j=0; j<NY; j++){

			ok=okconnect[i][j];
			if (ok[IJ]) {

				for (int k=0; k<NZ; k++){
					int n=getIndex(i,j,k);
					if (n>=0){
						for (int ik=IMIN; ik<=JPLUS; ik++) {

							// An infinite side adds conductance / lmult * side potential to B,
							// using the cell's own face conductance.
							if (ok[ik]==false && infinite[ik] == true){
								// IMIN and IPLUS (1 and 2) lie below JMIN and use the i-face
								// array, the j sides the j-face array.
								if (ik < JMIN) {
									getB()[n] = getB()[n] - DIAGSCALE*OVERCPFORA*conductancei[i][j][k] /lmult[ik]* getDefaultPotential(ik,i,j,k);
								} else {

									getB()[n] = getB()[n] - DIAGSCALE*OVERCPFORA*conductancej[i][j][k] /lmult[ik] * getDefaultPotential(ik,i,j,k);
								}
							}
						}

						// At most one vertical far-field face per cell: the top for layer 0,
						// including when NZ is 1, otherwise the bottom for the last layer.
						boolean okKMIN= k>0;
						boolean okKPLUS= k<NZ-1;
						int ik=-1;
						if (!okKMIN) {
							ik=KMIN;
						} else if (!okKPLUS) {
							ik=KPLUS;
						}

						if ( ik >0) { 
							if (infinite[ik] ){
								getB()[n]= getB()[n]- DIAGSCALE *OVERCPFORA*conductancek[i][j][k] / lmult[ik] *getDefaultPotential(ik,i,j,k);
							}
						}
					}
				}
			}
		}
	}

	initialize_DirichletInternal();
}

/**
 * For each equation cell, every neighbour without an equation and coded DIRICHLET moves
 * conductance*value into B. Example: conductance 3 to a neighbour held at 50 subtracts 150 (times
 * OVERCPFORA); these terms carry no DIAGSCALE, unlike the far-field ones.
 */
public void initialize_DirichletInternal(){
	boolean[] ok=null;

	for (int i=0; i<NX; i++){
		for (int j=0; j<NY; j++){

			ok=okconnect[i][j];
			if (ok[IJ]) {
				for (int k=0; k<NZ; k++){
					double txb, txf, tyb,tyf,tzb,tzf;
					int n2;
					int	n=getIndex(i,j,k);
					if (n>=0 ){

						if (ok[IPLUS]){
							n2=getIndex(i+1,j,k);
							if ( n2< 0 && bccodes[i+1][j][k]==DIRICHLET ) {
								txf=bcval[i+1][j][k];
								getB()[n]=getB()[n]-conductancei[i][j][k]*txf *OVERCPFORA;
							}
						}
						if (  ok[JPLUS]){
							n2=getIndex(i,j+1,k);
							if (n2< 0 && bccodes[i][j+1][k]==DIRICHLET ) {
								tyf=bcval[i][j+1][k];
								getB()[n]=getB()[n]-conductancej[i][j][k]*tyf*OVERCPFORA;
							}
						}

						// Minus faces read the neighbour's plus-face slot, e.g. conductancei[i-1]
						// for the IMIN face.
						if ( ok[IMIN]){
							n2=getIndex(i-1,j,k);
							if (n2< 0 && bccodes[i-1][j][k]==DIRICHLET ) {
								txb=bcval[i-1][j][k];
								getB()[n]=getB()[n]-conductancei[i-1][j][k]*txb*OVERCPFORA;
							}
						}
						if (  ok[JMIN]  ){
							n2=getIndex(i,j-1,k);
							if (n2< 0 && bccodes[i][j-1][k]==DIRICHLET ) {
								tyb=bcval[i][j-1][k];
								getB()[n]=getB()[n]-conductancej[i][j-1][k]*tyb*OVERCPFORA;
							}
						}

						boolean okKMIN= k>0;
						boolean okKPLUS= k<NZ-1;

						// Vertical neighbours are tested by layer index, since okconnect holds
						// lateral flags only.
						if (okKPLUS){
							n2=getIndex(i,j,k+1);
							if ( n2<0 && bccodes[i][j][k+1]==DIRICHLET ) {
								tzf=bcval[i][j][k+1];
								getB()[n]=getB()[n]-conductancek[i][j][k]*tzf*OVERCPFORA;
							}
						}

						if (okKMIN)  {
							n2=getIndex(i,j,k-1);
							if ( n2<0 && bccodes[i][j][k-1]==DIRICHLET ) {
								tzb=bcval[i][j][k-1];
								getB()[n]=getB()[n]-conductancek[i][j][k-1]*tzb*OVERCPFORA;
							}
						}

					}

				}
			}
		}
	}
}



/**
 * Replaces the default by the held value or side potential of largest magnitude, sign kept.
 * Example: default 1, a held cell at 80 and a potential of -90 end at -90.
 */
public void initializeDefaultValue() {
	for (int i=0; i<NX; i++){
		for (int j=0; j<NY; j++){
			for (int k=0; k<NZ; k++){
				if (bccodes[i][j][k]==DIRICHLET && Math.abs(bcval[i][j][k]) > Math.abs(getDefaultvalue())){
					setDefaultvalue( bcval[i][j][k]);
				}
			}
		}
	}
	for (int i=0; i<7; i++){
		if ( Math.abs(potentialval[i]) > Math.abs(getDefaultvalue())) {
			setDefaultvalue(  potentialval[i]);
		}
	}
}



/**
 * Two-pass band assembly. Mode 0 only counts: each row gets its diagonal plus one slot per
 * neighbour with a higher index, and idiag records where rows start. Mode 1 clears the counted
 * values and writes column numbers and coefficients into those slots. Both passes must visit rows
 * and neighbours in the same order (IPLUS, JPLUS, IMIN, JMIN, KPLUS, KMIN), since the offsets
 * depend on it.
 */
@Override
public void APrepare(int iprepmode) {
	boolean[] ok=null;
	int idiagcount=0;
	int ioffset=-1;
	int ioffset0=-1;
	int icount_i = -1;
	int nold = -1;


	// Mode 1 clears only the nfill values counted by mode 0, so mode 0 must have run for the
	// current numbering.
	if (iprepmode == 0) {
		symband.nfill=0;
	}
	if (iprepmode == 1) {
		for (int i=0; i<symband.nfill; i++) {
			symband.a[i]=0f;
		}
	}

	for (int i=0; i<NX; i++){
		for (int j=0; j<NY; j++){

			ok=okconnect[i][j];
			if (ok[IJ]) {

				for (int k=0; k<NZ; k++){
					int n=getIndex(i,j,k);
					if (n>=0){
						double t = x[n];
						// idiag lines up only if row numbers rise by one per visited cell; a gap
						// is only logged.
						if (iprepmode == 0) {
							if (n != nold+1) logger.debug(" ordering of valid nodes not increasing from 0.. nnodes: node n" + n + "  nold " + nold );
							nold = n;
							symband.nfill++;
							symband.idiag[idiagcount]= symband.nfill-1;
							idiagcount++;
						}
						// icount_i follows the same traversal, so it equals n and selects this
						// row's diagonal slot.
						if (iprepmode == 1) {
							icount_i = icount_i+1;
							ioffset= symband.idiag[icount_i];//first is diagonal
							ioffset0 = ioffset;
							symband.ix[ioffset]=n;
							// A well cell puts -cwc on its own diagonal; its value part is in the
							// right-hand side.
							if (bccodes[i][j][k]==HWELL) {
								double cwc=CWC[i][j][k];
								symband.a[ioffset0] += -cwc* OVERCPFORA;
							}
						}


						double txb, txf, tyb,tyf,tzb,tzf, dd=0;
						adiag=0;
						int n2=0;

						// With i-j-k numbering only the +i, +j and +k neighbours can have higher
						// indices, so the minus sides touch only the diagonal. Example: one column
						// of three equations gives rows of 2, 2 and 1 slots and idiag 0, 2, 4, 5.
						if (ok[IPLUS]) {
							n2=getIndex(i+1, j,k);
							txf=0f;
							// upper triangular part
							if (n2 >=n  ) {
								txf=x[n2];
								if (iprepmode == 0) {
									symband.nfill++;
								}

								if (iprepmode == 1) {
									ioffset = ioffset +1;
									symband.ix[ioffset]=n2;
								}

							} 
							dd=dd+conductancei[i][j][k]*(txf-t);
							if (iprepmode == 1) {
								// Each open face puts -c on the diagonal and +c in the upper slot;
								// a held neighbour (index -1) still adds -c to the diagonal, its
								// value having gone to B.
								symband.a[ioffset0] += -conductancei[i][j][k] *OVERCPFORA;
								if (n2 >=n  ) {
									if (ioffset == 1) {
										logger.debug( " a[1] " + conductancei[i][j][k] *OVERCPFORA);
									}

									symband.a[ioffset] += conductancei[i][j][k]*OVERCPFORA;
								}
							}
							adiag=adiag + conductancei[i][j][k];
						} else {
							// A side without a lateral neighbour adds to the diagonal only when
							// that side is infinite.
							dd=applyBCside(dd,  i,  j, k, IPLUS, ioffset0);
						}

						if (ok[JPLUS])  {
							n2=getIndex(i,j+1,k);
							tyf=0f;

							if (n2 >=n ) {
								tyf=x[n2] ;
								if (iprepmode == 0) {
									symband.nfill++;
								}

								if (iprepmode == 1) {
									ioffset = ioffset +1;
									symband.ix[ioffset]=n2;
								}
							}

							dd=dd+conductancej[i][j][k]*(tyf-t);
							if (iprepmode == 1) {
								symband.a[ioffset0] += -conductancej[i][j][k] *OVERCPFORA;
								if (n2 >=n ) {
									symband.a[ioffset] += conductancej[i][j][k]*OVERCPFORA;

								}
							}

							adiag=adiag + conductancej[i][j][k];
						} else {
							dd=applyBCside(dd,  i,  j, k, JPLUS, ioffset0);
						}

						if (ok[IMIN])  {
							n2=getIndex(i-1,j,k);
							txb=0f;
							// upper triangular part
							if (n2 >=n ) {
								txb=x[n2];
								if (iprepmode == 0) {
									symband.nfill++;
								}

								if (iprepmode == 1) {
									ioffset = ioffset +1;
									symband.ix[ioffset]=n2;
								}



							}

							dd=dd+conductancei[i-1][j][k]*(txb-t);
							if (iprepmode == 1) {
								symband.a[ioffset0] += -conductancei[i-1][j][k]*OVERCPFORA;
								if (n2 >=n ) {
									symband.a[ioffset] += conductancei[i-1][j][k]*OVERCPFORA;
								}
							}
							adiag=adiag + conductancei[i-1][j][k];
						} else {
							dd=applyBCside(dd,  i,  j, k, IMIN, ioffset0);
						}

						if (ok[JMIN])  {
							n2=getIndex(i,j-1,k);
							tyb=0f;
							// upper triangular part
							if (n2 >=n ) {
								tyb=x[n2] ;
								if (iprepmode == 0) {
									symband.nfill++;
								}


								if (iprepmode == 1) {
									ioffset = ioffset +1;
									symband.ix[ioffset]=n2;
								}
							}

							dd=dd+conductancej[i][j-1][k]*(tyb-t);
							if (iprepmode == 1) {
								symband.a[ioffset0] += -conductancej[i][j-1][k]*OVERCPFORA;
								if (n2 >=n ) {
									symband.a[ioffset] += conductancej[i][j-1][k]*OVERCPFORA;
								}
							}

							adiag=adiag + conductancej[i][j-1][k];
						} else {
							dd=applyBCside(dd,  i,  j, k, JMIN, ioffset0);
						}
						boolean okKMIN= k>0;
						boolean okKPLUS= k<NZ-1;

						if (okKPLUS)  {
							n2=getIndex(i,j,k+1);
							tzf=0f;
							// upper triangular part
							if (n2 >=n ) {
								tzf=x[n2] ;
								if (iprepmode == 0) {
									symband.nfill++;
								}

								if (iprepmode == 1) {
									ioffset = ioffset +1;
									symband.ix[ioffset]=n2;
								}
							}
							dd=dd+conductancek[i][j][k]*(tzf-t);
							if (iprepmode == 1) {
								symband.a[ioffset0] += -conductancek[i][j][k] *OVERCPFORA;
								if (n2 >=n ) {
									symband.a[ioffset] += conductancek[i][j][k]*OVERCPFORA;
								}
							}
							adiag=adiag + conductancek[i][j][k];
						} else {
							dd=applyBCside(dd,  i,  j, k, KPLUS, ioffset0);
						}

						if (okKMIN)  {
							n2=getIndex(i,j,k-1);

							tzb=0f;
							// upper triangular part
							if (n2 >=n ) {
								tzb=x[n2] ;
								if (iprepmode == 0) {
									symband.nfill++;
								}

								if (iprepmode == 1) {
									ioffset = ioffset +1;
									symband.ix[ioffset]=n2;
								}
							}

							dd=dd+conductancek[i][j][k-1]*(tzb-t);
							if (iprepmode == 1) {
								symband.a[ioffset0] += -conductancek[i][j][k-1] *OVERCPFORA;
								if (n2 >=n ) {
									symband.a[ioffset] += conductancek[i][j][k-1]*OVERCPFORA;
								}
							}

							adiag=adiag + conductancek[i][j][k-1];
						} else {
							dd=applyBCside(dd,  i,  j, k, KMIN, ioffset0);
						}

					}
				}
			}
		}
	}

	// The closing entry makes row r span idiag[r] to idiag[r+1]-1.
	if (iprepmode == 0) {
		logger.debug(" surplue diagonal entry at " + idiagcount);
		symband.idiag[idiagcount]=symband.nfill;
	}

}

/**
 * Adds -conductance/lmult to the diagonal for an infinite side, using the cell's own face slot; in
 * mode 0 ioffset is -1 and nothing is written. Example: conductance 5 and lmult 100 add -0.05.
 */
protected double applyBCside(double dd, int i, int j, int k, int BCSIDE, int ioffset) {
	double mult=1;

	// infinite sides add to the A diagonal; the potential part goes into B
	if (infinite[BCSIDE]) {
		if (infinite[BCSIDE]) mult =1f/lmult[BCSIDE];
		if (BCSIDE==KMIN || BCSIDE == KPLUS)  {
			if (ioffset >-1) symband.a[ioffset] += -conductancek[i][j][k]*mult*OVERCPFORA;
			adiag= adiag +conductancek[i][j][k]*mult;
		}
		if (BCSIDE==IMIN || BCSIDE == IPLUS)  {
			if (ioffset >-1) symband.a[ioffset] += -conductancei[i][j][k]*mult*OVERCPFORA;
			adiag= adiag +conductancei[i][j][k]*mult;
		}
		if (BCSIDE==JMIN || BCSIDE == JPLUS) {
			if (ioffset >-1) symband.a[ioffset] += -conductancej[i][j][k]*mult*OVERCPFORA;
			adiag= adiag + conductancej[i][j][k]*mult;
		}
	}

	return dd;
}

/**
 * Side potential, the same for every cell on that side.
 */
protected double getDefaultPotential(int BCSIDE, int i, int j, int k){

	return potentialval[BCSIDE];

}



/**
 * Template grid with zero on active columns and the unknown value elsewhere.
 */
public SmartGrid getTemplateXYGrid(){
	double[][]values= new double[NX][NY];
	return getGridValues( active,  values);
}
/**
 * Inactive columns get -999.25, which is also set as the grid's unknown value; spacing comes from
 * dx[0] and dy[0], and the inner grid shares the same values array.
 */
public SmartGrid getGridValues(boolean[][] active, double[][]values){

	SmartGrid grid= new SmartGrid();
	float unknown = -999.25f;
	grid.values= new float[NX][NY];
	grid.originx=(float)originx;
	grid.originy=(float)originy;
	grid.dx = (float)dx[0];
	grid.dy = (float)dy[0];

	grid.nx=NX;
	grid.ny=NY;
	for (int i=0; i<NX; i++){
		for (int j=0; j<NY; j++){
			if (active[i][j]) {
				grid.values[i][j]=(float)values[i][j];
			} else {
				grid.values[i][j]=unknown;
			}
		}
	}
	grid.m_Grid.originx=grid.originx;
	grid.m_Grid.originy=grid.originy;
	grid.m_Grid.dx=grid.dx;
	grid.m_Grid.dy=grid.dy;
	grid.m_Grid.nx=grid.nx;
	grid.m_Grid.ny=grid.ny;
	grid.m_Grid.values= grid.values;
	grid.m_Grid.unknown=unknown;
	return grid;
}


/**
 * format selects extension and format name together, e.g. 1 writes an .asc file in ARC format;
 * write errors are logged rather than thrown.
 */
public void output(boolean[][] active, double[][] values, String fname, int format) {


	String ffname = fname;

	SmartGrid grid = getGridValues(active, values);

	grid.m_Grid.setFileName(ffname + GRIDEXTENSION[format]);
	grid.m_Grid.setDataFormat( GRIDDATAFORMAT[format]);

	try {
		GridParser.writeGridToFile(grid.m_Grid, ffname + GRIDEXTENSION[format]);
	} catch (Exception e) {
		logger.error("Ex", e);
	}


}

/**
 * Writes layer values of active columns only; other cells are left as the new voxet was built.
 */
public Voxet outputAsVoxet(Voxet mask, boolean init,  String filename, String propname) {

	double[][] values =null;
	Voxet v= new Voxet(mask,filename, propname);



	for (int k=0; k< NZ; k++) {
		values=getValues(k,init);
		for (int i=0; i<NX; i++){
			for (int j=0; j<NY; j++){

				if (active[i][j]) {
					v.getValues()[k][j][i] = (float) values[i][j];
				}
			}
		}

	}

	return v;

}

/**
 * Besides the voxet, writes one ARC grid per layer named by the cumulative depth of column (0,0),
 * truncated to an integer: thicknesses of 100 give potential_init_100, potential_init_200 and so
 * on.
 */
public Voxet outputAsGrids(Voxet kk, boolean init) {
	String fbase = (new File(kk.getFileName())).getParent();
	String stage ="init";
	if (init==false) stage = "run";
	Voxet vtemp=null;



	if (init) {
		vtemp = new Voxet(kk, fbase+"/tempinit", "initialtemperature");
	} else{
		vtemp = new Voxet(kk, fbase+"/tempresult", "calculatedtemperature");
	}

	vtemp.setNz( this.NZ);
	vtemp.setUnknown(-999.25f);
	double zz = 0;


	for (int k=0; k< NZ; k++) {
		double[][] values =getValues(k,init);
		for (int i=0; i<NX; i++){
			for (int j=0; j<NY; j++){

				vtemp.getValues()[k][j][i] = (float) values[i][j];
			}
		}
		zz = zz + h[0][0][k];
		output(active, values, fbase+"/potential_"+stage+"_"+(int)zz,  1);
	}
	vtemp.getMinMax();
	VoxetWriter.write(vtemp);

	return vtemp;

}

/**
 * Residuals come from calculateResiduals; held cells report 0.
 */
public Voxet outputResidual(Voxet kk) {

	String fbase = (new File(kk.getFileName())).getParent();
	Voxet vtemp=null;

	calculateResiduals();
	vtemp= new Voxet(kk, fbase+"/tempresidual", "residualtemperature");

	vtemp.setNz( this.NZ);
	vtemp.setUnknown(-999.25f);

	for (int k=0; k< NZ; k++) {
		double[][] values =getResidualValues(k);
		for (int i=0; i<NX; i++){
			for (int j=0; j<NY; j++){

				vtemp.getValues()[k][j][i] = (float) values[i][j];
			}
		}

	}
	vtemp.getMinMax();
	VoxetWriter.write(vtemp);

	return vtemp;

}


/**
 * Fills the model property from the solution and the initial one from the start vector, both
 * indexed [i][j][k].
 */
public void copyResults2Properties(Grid3DProperty pmodel, Grid3DProperty pinitial) {
	double[][][] ini = pinitial.getValues();
	double[][][] model = pmodel.getValues();

	for (int k=0; k< NZ; k++) {
		double[][] values =getValues(k,false);
		for (int i=0; i<NX; i++){
			for (int j=0; j<NY; j++){

				model[i][j][k] =  values[i][j] ;
			}
		}

	}
	for (int k=0; k< NZ; k++) {
		double[][] values =getValues(k,true);
		for (int i=0; i<NX; i++){
			for (int j=0; j<NY; j++){

				ini[i][j][k] = values[i][j] ;
			}
		}

	}
}

/**
 * Equation cells read x0 or x, held cells their bcval, all others -999.25.
 */
public double[][] getValues(int k, boolean init){
	double[][]v= new  double[NX][NY];

	for (int i=0; i<NX; i++){
		for (int j=0; j<NY; j++){
			int n=getIndex(i,j,k);
			if (n>-1) {
				if (init) {
					v[i][j] = x0[n];
				} else {
					v[i][j] = x[n];
				}
			} else if (bccodes[i][j][k]==DIRICHLET){

				v[i][j] = bcval[i][j][k];
			} else {
				v[i][j] = -999.25;
			}

		}
	}

	return v;
}

public double[][] getResidualValues(int k){
	double[][]v= new  double[NX][NY];

	for (int i=0; i<NX; i++){
		for (int j=0; j<NY; j++){
			int n=getIndex(i,j,k);
			if (n>-1) {
				v[i][j] = res[n];
			} else if (bccodes[i][j][k]==DIRICHLET){
				v[i][j] = 0f;
			} else {
				v[i][j] = -999.25;
			}

		}
	}

	return v;
}

/**
 * Unlike the layer version, held cells also return -999.25 here.
 */
public double getValues(boolean init,int i, int j, int k){
	int n=getIndex(i,j,k);
	if (n>-1) {
		if (init) {
			return x0[n];
		} else {

			return x[n];
		}
	} else {

		return -999.25;
	}
}
/**
 * True only for cells with an equation, so held cells count as undefined.
 */
public  boolean defined(int i, int j, int k) {
	return getIndex(i, j, k) > -1 ;

}


/**
 * Reuses v only when its shape is exactly NX by NY by NZ, otherwise returns a new array, so
 * callers must use the result.
 */
public double[][][] getValues(boolean init, double[][][]v){

	if (v==null || v.length != NX || v[0].length != NY || v[0][0].length != NZ ) v= new  double[NX][NY][NZ];

	for (int i=0; i<NX; i++){
		for (int j=0; j<NY; j++){
			for (int k=0; k<NZ; k++){
				int n=getIndex(i,j,k);
				if (n>-1) {
					if (init) {
						v[i][j][k] = x0[n];
					} else {
						v[i][j][k] = x[n];
					}
				} else if (bccodes[i][j][k]==DIRICHLET){

					v[i][j][k] = bcval[i][j][k];
				} else {
					v[i][j][k] = -999.25;
				}

			}
		}
	}
	return v;
}


/**
 * Makes a new x0 of length nx filled with the default; must follow initializeDirichlet, which sets
 * nx.
 */
@Override
public void setupstartvalue() {
	x0=new double[nx]; //full re init here.

	for (int i=0; i<NX; i++){
		for (int j=0; j<NY; j++){
			for (int k=0; k<NZ; k++){
				int n=getIndex(i,j,k);
				if (n>-1) {
					x0[n]=getDefaultvalue();
				}

			}
		}	
	}

	for (int i=0; i<NX; i++){
		for (int j=0; j<NY; j++){
			for (int k=0; k<NZ; k++){

				boolean[] ok=okconnect[i][j];
				if (ok[IJ]) {
					// Infinite top or bottom faces start their first or last layer at that side's
					// potential; with NZ 1 the bottom value is written last and wins.
					if (infinite[KMIN]  && k==0) {
						int n=getIndex(i,j,k);
						if (n>-1) {
							x0[n]=potentialval[KMIN];
						}
					}
					if (infinite[KPLUS]  && k==NZ-1) {
						int n=getIndex(i,j,k);
						if (n>-1) {
							x0[n]=potentialval[KPLUS];
						}
					}
				}
			}
		}	
	}

}

/**
 * After the defaults, each equation takes its column's value from v in every layer, also replacing
 * the infinite-face start values.
 */
public void setupstartvalue(double v[][]) {
	setupstartvalue();

	for (int i=0; i<NX; i++){
		for (int j=0; j<NY; j++){
			for (int k=0; k<NZ; k++){


				int n=getIndex(i,j,k);
				if (n>-1) {
					x0[n]=v[i][j];
				}
			}
		}	
	}

}

/**
 * Same with a full 3D start field in grid order.
 */
public void setupstartvalue(double v[][][]){
	setupstartvalue();
	for (int i=0; i<NX; i++){
		for (int j=0; j<NY; j++){
			for (int k=0; k<NZ; k++){

				int n=getIndex(i,j,k);
				if (n>-1) {
					x0[n]=v[i][j][k];
				}
			}
		}
	}	
}






/**
 * Type 7 becomes a SOURCE whose value is rate per volume times cell volume (thickness times ring
 * area in axisymmetric mode), type 8 a well cell with value and cwc, type 0 a DIRICHLET cell;
 * other types are ignored. Call before initializeDirichlet so new DIRICHLET cells lose their
 * equation.
 */
public void initBCPressure(ModelBCContainer bcContainer) {	
	for (int i = 0; i < bcContainer.size(); i++) {
		ModelBC bc = bcContainer.getModelBoundaryCondition(i);
		int ii, jj, kk;
		ii = bc.getIlow();
		jj = bc.getJlow();
		kk = bc.getKlow();
		if (bc.getType() ==  7) { //doelstelling -> orig rate

			bccodes[ii][jj][kk] = SOURCE;
			if (this.axiModelMode) {
				bcval[ii][jj][kk] = bc.getValue() * h[ii][jj][kk] * AXITOPAREA[ii][jj][kk];
			} else {
				bcval[ii][jj][kk] = bc.getValue() * h[ii][jj][kk] * dx[ii] * dy[jj];
			}
			logger.debug("( " + ii + "," + jj + "," + kk + "  SOURCE " + bc.getValue());


		} else if (bc.getType() == 8) { //WEL
			bccodes[ii][jj][kk] = HWELL;
			bcval[ii][jj][kk] = bc.getValue();
			CWC[ii][jj][kk] = bc.getCwc();


			logger.debug("( " + ii + "," + jj + "," + kk + "  CWC " + CWC[ii][jj][kk]);

		}else if (bc.getType() == 0) { //Cellvalue
			bccodes[ii][jj][kk] = DIRICHLET;
			bcval[ii][jj][kk] = bc.getValue();

			logger.debug("( " + ii + "," + jj + "," + kk + "  CELLVALUE " + bcval[ii][jj][kk]);

		}
	}
}




/**
 * Marks two vertical runs of interior layers (1 to NZ-2) as sources, one at -source and one at
 * 2*source; NX must exceed 30 and NY 50.
 */
private void initBCPressure() {

	int i, j,k;

	double source=10000;
	for (k=1; k<NZ-1; k++) {
		i=30; j=30;
		bccodes[i][j][k] = SOURCE;
		bcval[i][j][k] = -source;

		i=30; j=50;
		bccodes[i][j][k] = SOURCE;
		bcval[i][j][k] = 2*source;
	}

}

/**
 * Holds every cell of layer NZ-5 at the constant source value; NZ must be at least 5.
 */
private void initBCTemperature() {

	int i, j,k;


	k=NZ-5;

	double source=80;
	for (i=0; i<NX; i++){
		for (j=0; j<NY; j++){



			bccodes[i][j][k] = DIRICHLET;
			bcval[i][j][k] = source;

		}
	}

}



/**
 * The layer comes from the thickness of cell (0,0,0) alone: depth 250 with thickness 100 gives
 * layer 2. Undefined grid values fall back to def, and a cell is left unchanged only when def is
 * undefined too.
 */
public void initializeTemperatureFromGrid( Grid g, double depth, float def, boolean average) {
	int i,j,k;
	float v;

	k =(int) (depth/h[0][0][0]);
	for (i=0; i<NX; i++){
		for (j=0; j<NY; j++){
			float x = (float) getX(i,j);
			float y = (float) getY(i,j);
			v=0f;
			if (average==false) {
				v=g.getValueAtxy(x, y);
			} else {
				v=g.getValueAtxy(x, y);
			}

			if (g.defined(v) ==false) {
				v = def;
			}
			if (g.defined(v)) {
				bccodes[i][j][k]=DIRICHLET;
				bcval[i][j][k]=v;
			}
		}
	}
}

/**
 * Writes bctype and the grid value into layer kindex of every column, inactive ones included.
 */
public void initializeGRIDBC( Grid baseHF, int kindex, int bctype) {
	int i,j;
	for (i=0; i<NX; i++){
		for (j=0; j<NY; j++){

			bccodes[i][j][kindex] = bctype;
			bcval[i][j][kindex] = baseHF.values[i][j];


		}
	}
}









/**
 * Shows the required order: geometry from voxets, side mode, default, initializeDirichlet (codes
 * and numbering), initializeDefaultValue, start vector, then solving and writing results.
 */
public static void mainLITH() {

	PCG3DBand g = new PCG3DBand();

	String dir = "C:/Users/Public/wees/geothermie/1.image/thermalmodels/thermalmodelNL/pcgtest";
	Voxet kx = VoxetReader.read(dir + "/KH.vo");
	Voxet ky = VoxetReader.read(dir + "/KH.vo");
	Voxet kz = VoxetReader.read(dir + "/KV.vo");
	Voxet A = VoxetReader.read(dir+"/A.vo");

	InputXyzPropData bcd = new InputXyzPropData(dir+"/wellnewDBnew3_ZED01_AAPGcorrectedV2.txt");

	double rhocp=2.7e6;
	double rhocpscale=1f;

	// DIAGSCALE and DIRICHMULT are static, so these settings hold for every instance.
	PCG3DBand.DIAGSCALE=1f;
	PCG3DBand.DIRICHMULT = 1;



	g.initGeometryProp(kx, ky, kz, A,null, rhocpscale, rhocp, 30);



	g.initializeValTemperatureBCDNEW();




	g.setDefaultvalue(1);



	g.initializeDirichlet(bcd);
	logger.debug(" number of equations after setting dirichlet :" + g.nx);


	// The raised default is then replaced by 0, so free cells start at zero apart from infinite
	// top or bottom faces.
	g.initializeDefaultValue();
	g.setDefaultvalue(0);
	g.setupstartvalue();


	g.outputAsGrids(kx,  true);

	g.doPCGrestart(10000, 1, true, true, true);

	logger.debug("ready");

	g.doPCGrestart(10000, 1, false, false, false);


	Voxet[] temp=new Voxet[2];
	String[] names= new String[2];
	names[0]="Tini[C]";
	names[1]="Tres[C]";

	temp[0] = g.outputAsGrids(kx,  true);
	temp[1] = g.outputAsGrids(kx,  false);
	String fbase = (new File(kx.getFileName())).getParent();
	VoxetWriter.SaveFileCSV(temp, names, fbase+"/tempresult.csv");

}


/**
 * Same flow without heat production, using the BCD side setup and doPCG.
 */
public static void mainBCD() {

	PCG3DBand g = new PCG3DBand();

	String dir = "C:/Users/Public/wees/data/papers/thermalmodel3D/pcgtest/Residual";
	Voxet kx = VoxetReader.read(dir + "/KH.vo");
	Voxet ky = VoxetReader.read(dir + "/KH.vo");
	Voxet kz = VoxetReader.read(dir + "/KV.vo");
	Voxet A = null;

	InputXyzPropData bcd = new InputXyzPropData(dir+"/residuals_bcd.txt");

	double rhocp=2.7e6;
	double rhocpscale=1f;

	PCG3DBand.DIAGSCALE=1f;
	PCG3DBand.DIRICHMULT = 1;



	g.initGeometryProp(kx, ky, kz, null, null, rhocpscale, rhocp, 30);



	g.initializeValTemperatureBCD();




	g.setDefaultvalue(1);


	g.initializeDirichlet(bcd);
	logger.debug(" number of equations after setting dirichlet :" + g.nx);
	g.initializeDefaultValue();
	g.setDefaultvalue(0);
	g.setupstartvalue();


	g.outputAsGrids(kx,  true);

	g.doPCG(1000, 1);

	logger.debug("ready");
	g.outputAsGrids(kx,  false);

}

/**
 * Pressure run: lateral far-field sides with infinel 100 and sources placed before numbering.
 */
public static void mainPRES() {

	PCG3DBand g = new PCG3DBand();
	String dir = "C:/Users/Public/wees/data/papers/thermalmodel3D/pcgtest";
	Voxet kx = VoxetReader.read(dir + "/KH.vo");
	Voxet ky = VoxetReader.read(dir + "/KH.vo");
	Voxet kz = VoxetReader.read(dir + "/KV.vo");
	Voxet A = null;

	InputXyzPropData bcd=new InputXyzPropData(dir+"/residuals_bcd.txt");

	double rhocp=2.7e6;
	double rhocpscale=1f;

	PCG3DBand.DIAGSCALE=1f;
	PCG3DBand.DIRICHMULT = 1;



	g.initGeometryProp(kx, ky, kz, null, null, rhocpscale, rhocp, 30);



	g.initializeValPressure(100);


	g.setDefaultvalue(1);


	// Sources are set before initializeDirichlet(null) numbers the equations, so they enter as
	// SOURCE cells.
	g.initBCPressure();
	g.initializeDirichlet(null);

	logger.debug(" number of equations after setting dirichlet :" + g.nx);
	g.initializeDefaultValue();
	g.setDefaultvalue(0);
	g.setupstartvalue();


	g.outputAsGrids(kx,  true);

	g.doPCG(1000, 1);

	logger.debug("ready");
	g.outputAsGrids(kx,  false);

}
public static void main(String args[]) {
	mainPRES();
}

/**
 * Copies the boundary condition of cell (i0,jd,k) to the active cells of a square neighbourhood in layer k
 */
public void extendBCCondition(int i0, int jd, int k, int LOD){


	int bc=this.bccodes[i0][jd][k];
	double v = this.bcval[i0][jd][k];
	int i, j, n;
	int ir, jr;


	// Covers i0-LOD to i0+LOD-1 and likewise in j, so LOD 2 around 10 spans 8 to 11; indices are
	// clamped, so parts past the edge repeat edge cells. Only cells with an equation change, and
	// the numbering stays as it was until rebuilt, e.g. by setmodifiedBC.
	for (i = i0-LOD; i < i0+LOD; i++) {
		for (j = jd-LOD; j < jd+LOD; j++) {
			ir = Math.min(Math.max(0, i), NX - 1);
			jr = Math.min(Math.max(0, j), NY - 1);
			n = getIndex(ir, jr, k);
			if (n>-1) {
				bccodes[ir][jr][k]=bc;
				bcval[ir][jr][k]=v;

			}
		}
	}


}

/**
 * Set new BC codes and values, rebuild the index and reallocate, and map the old solution onto the new index.
 */
public void setmodifiedBC(int[][][] bccodenew, double[][][] bcvalnew){

	//old versions
	double xold[]=ArrayUtil.copyOf1Dim(getX());
	// Snapshots of solution, numbering and codes are taken before the new arrays replace the
	// fields by reference.
	int[][][] indexold = ArrayUtil.copyOf3Dim(index);
	int[][][] bccode_old=ArrayUtil.copyOf3Dim(bccodes);
	double[][][] bcval_old = ArrayUtil.copyOf3Dim(bcval);
	int nxold=nx;


	bccodes=bccodenew;
	bcval=bcvalnew;

	//this also rebuilds the index
	int nxnew = this.initializeIndex();
	logger.debug("A Matrix #equations OLD, NEW " + nx + "," + nxnew );

	this.reallocateAB(nxnew);

	// Each new equation cell takes its previous solution value, or its previous held value if it
	// was DIRICHLET before.
	for (int i=0; i<NX ; i++) {
		for (int j=0; j<NY ; j++) {
			for (int k=0; k<NZ ; k++) {
				int n=getIndex(i, j, k);
				if (n>-1) {

					if (indexold[i][j][k] > -1) {
						getX()[n]=xold[indexold[i][j][k]];
					} else if (bccode_old[i][j][k]==DIRICHLET) {
						getX()[n]= bcval_old[i][j][k];
					}

				}
			}
		}
	}





}

/**
 * Logs, per layer of the centre column, depth, thickness, vertical conductance, 1/(V*rhocp) and
 * heat production, followed by solution and residual or the held value.
 */
public void outputkeydimensions() {

	int ic =NX/2;
	int jc =NY/2;
	String names[] = {"Z", "H", "CONDZ", "OVERRCP", "A"};
	double[][][][] val = {z, h, conductancek, overcpdxdydz, heatprodA};

	for (int k=0; k<NZ;k++) {
		if (k==0) {
			for (int ip=0; ip < names.length; ip++) {
				logger.debug(names[ip] + ",");
			}
			logger.debug("x,res");
		}

		for (int ip=0; ip < names.length; ip++) {

			logger.debug(val[ip][ic][jc][k] + ",");
		}

		int n =getIndex(ic, jc, k);
		if (n>-1) {
			logger.debug(getX()[n] + "," + getRes()[n]);
		} else {
			logger.debug(bcval[ic][jc][k] + "," + "-999");
		}



	}

}

/**
 * Copies 1/(V*rhocp) into equation order for the solver.
 */
@Override
void calculateOverVrhocp() {

	for (int i=0; i<NX; i++){
		for (int j=0; j<NY; j++){
			for (int k=0; k<NZ; k++){
				int n=getIndex(i,j,k);
				if (n>-1) {
					overVrhocp[n] = overcpdxdydz[i][j][k];
				}

			}
		}	
	}

}

public double[] getOverVrhocp() {
	return overVrhocp;
}



/**
 * Neighbour offsets for the six conductance arrays in getFluxesFloat: i, j, k, then ij, ik and jk.
 */
public static final int [] IFLUXF=   {1, 0, 0, 1, 1, 0};
public static final int [] JFLUXF=   {0, 1, 0, 1, 0, 1};
public static final int [] KFLUXF=   {0, 0, 1, 0, 1, 1};



/**
 * Returns 6 flux arrays [NZ][NY][NX], one per conductance direction
 */
public float [][][][]getFluxesFloat(){
	int Narrays = 6;
	float fluxes[][][][]=new float[Narrays][][][];
	double [][][][] conductances = {conductancei, conductancej, conductancek, conductanceij, conductanceik, conductancejk};
	for (int i =0; i< Narrays; i++) {
		fluxes[i] =  new float[NZ][NY][NX];
	}
	double[] x = this.getX();
	for (int ia=0; ia< Narrays; ia++) {
		if (conductances[ia] != null) {
			for (int i=0; i<NX; i++){
				for (int j=0; j<NY; j++){
					for (int k=0; k<NZ; k++){

						int n = getIndex(i,j,k);
						if (n>-1) {
							int ii = i + IFLUXF[ia];
							int jj = j + JFLUXF[ia];
							int kk = k + KFLUXF[ia];
							if (ii < NX && jj < NY && kk < NZ) {
								int n2 = getIndex(ii,jj,kk);
								if (n2>0) {

									// Flux from a cell to its offset neighbour is -(x2 - x1)*c,
									// positive toward lower values: 10 and 7 with c 2 give 6. Null
									// conductance arrays leave their layer at zero, and faces past
									// the grid edge are skipped.
									fluxes[ia][k][j][i] = (float) (-1* (x[n2] - x[n]) * conductances[ia][i][j][k]);
								}
							}
						}

					}
				}	
			}
		}
	}
	return fluxes;
}
/**
 * Stores voxet fluxes, scaled by fluxscale, from [k][j][i] into [i][j][k]; the voxets must match
 * the grid size.
 */
public void setFluxes(Voxet fX, Voxet fY, Voxet fZ, double fluxscale) {

	for (int i=0; i<NX; i++){
		for (int j=0; j<NY; j++){
			for (int k=0; k<NZ; k++){

				fluxi[i][j][k] = fluxscale*fX.getValues()[k][j][i];
				fluxj[i][j][k] =  fluxscale*fY.getValues()[k][j][i];
				fluxk[i][j][k] =	 fluxscale*fZ.getValues()[k][j][i];

			}
		}	
	}

}


public double[][][] getFluxj() {
	return fluxj;
}

public double[][][] getFluxk() {
	return fluxk;
}

public double[][][] getFluxi() {
	return fluxi;
}

/**
 * Cell volume dx*dy*h in equation order; a new array of length nx is made only when none is
 * passed.
 */
public double[] getVolumes(double[] volumes) {
	if (volumes ==null) {
		volumes= new double[nx];
	}
	for (int i=0; i<NX; i++){
		for (int j=0; j<NY; j++){
			for (int k=0; k<NZ; k++){

				int n=getIndex(i,j,k);
				if (n>-1) {

					volumes[n] =  dx[i]*dy[j]* h[i][j][k] ;

				}

			}
		}	
	}
	return volumes;
}

/**
 * Has to be set before initializeRHS to take effect.
 */
public void setPtsDensity(boolean ptsDensity) {
	this.ptsDensity = ptsDensity;
	
}

}
