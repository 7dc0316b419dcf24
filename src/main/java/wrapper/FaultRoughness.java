package wrapper;

import java.util.Random;

import javax.vecmath.Vector3d;

import selrabex.DC3D0;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tno.geoenergy.data.grid.Grid;
import tno.geoenergy.data.grid.GridParser;
import tno.geoenergy.util.AsciiOut;

public class FaultRoughness
{
private static final Logger logger =  LoggerFactory.getLogger(FaultRoughness.class);	
int nx,ny;
double dx,dy;
// azimdip and originglobal are the  azimuth up, dip down, corresponding to the tilt of the fault plane
// originglobal is the origin of the new axis system in the global coord. system
AzimDip azimdip=new AzimDip(0.0,0.0);
Vector3d originglobal= new Vector3d(0.0,0.0,0.0);
CoordinateTransformation transform = new CoordinateTransformation(azimdip,originglobal);  
Grid gfault=null;
Grid gcenter=null;
Grid gtile=null;
AzimDip[][] adcenter=null;
public AzimDip[][] getAdcenter() {
	return adcenter;
}

double r,beta;
int imode =1;
public static final int IDR=1;
public static final int IF=2;
public static final int IREADIDR=3;
public static final int IREADIF=4;

public Grid getGcenter() {
	return gcenter;
}
public CoordinateTransformation getTransform() {
	return transform;
}
public FaultRoughness(int nx, int ny, double dx, double dy, String dirbasename,
						double r, double beta,int IMODE)
{
	this.nx=nx;this.ny=ny;
	this.dx=dx;
	this.dy=dy;
	int n=1;
	// Smallest power of two, at least 2, covering both nx and ny, because diamond-square needs a
	// square of 2^n intervals. For example, nx=160 and ny=40 give n=8, so gtile has 257 by 257
	// points.
	while(Math.pow(2.00, n)< nx || Math.pow(2.00, n)< ny )
		{n=n+1;}
	int nxny=(int)Math.pow(2.00, n);
	
	// Modes 3 and 4 read existing grids whose file names carry r and beta, instead of generating
	// them.
	if(IMODE>=3)
	{
		AsciiOut formatter = new AsciiOut("0.00", 4);
		AsciiOut formatter1b = new AsciiOut("00.000", 5);
		String add=null;
		// IDR==1
		if(IMODE==3)
			{add="_r"+formatter.format(r).trim()+"_b_READ"+formatter.format(beta).trim();}
		// IF==2
		if(IMODE==4)
			{add="_r"+formatter.format(r).trim()+"_b(km)_READ"+formatter.format(beta*0.001).trim();}
		add=add+".grd";
		try {
			gfault=GridParser.readGridFromFile(dirbasename+"gfault"+add);
			gtile =GridParser.readGridFromFile(dirbasename+"gtile"+add);
		} catch (Exception e) {
			logger.error("Ex",e);
			logger.debug("FAILED TO READ THE ROUGHNESS GRID, REVERTING TO GENERATE THE FAULT");
			IMODE-=2;
			gfault= DC3D0.getGrid(0.0, 0.0, dx,dy,nx+1,ny+1,dirbasename+"gfault");
			gfault.unknown=-9999.00f;
			gtile=DC3D0.getGrid(0.0, 0.0, dx,dy,nxny+1,nxny+1,dirbasename+"gtile");
			gtile.unknown=-9999.00f;
		}
			
		
	}
	else
	{
		gfault= DC3D0.getGrid(0.0, 0.0, dx,dy,nx+1,ny+1,dirbasename+"gfault");
		gfault.unknown=-9999.00f;
		gtile=DC3D0.getGrid(0.0, 0.0, dx,dy,nxny+1,nxny+1,dirbasename+"gtile");
		gtile.unknown=-9999.00f;
	}
	

	// gcenter and gfault: x,y coordinates of the center of each grid tile, and corner
	this.r=r; this.beta=beta;
	imode=IMODE;
	
	// gcenter holds the nx by ny cell centres, half a cell in from the gfault corners.
	gcenter=DC3D0.getGrid(0.5*dx,0.5*dy, dx,dy,nx,ny,dirbasename+"gcenter");
	gcenter.unknown =-9999.00f;
}
private AzimDip[][] getCoordinatesAzimDip( AzimDip adplane)
{
	// calculate the center coordinates
	Vector3d vcenter= new Vector3d(0.0,0.0,0.0);
	 Vector3d v1= new Vector3d();
	 Vector3d v2= new Vector3d();
	AzimDip[][] ads= new AzimDip[nx][ny];
	for(int i=0;i<nx;i++)	
	 for(int j=0;j<ny;j++)
	{
		float x=gcenter.originx+i*gfault.dx;
		float y=gcenter.originy+j*gfault.dy;
		gcenter.values[i][j]=  gfault.getValueAtxy( x, y);
		vcenter.x=x;
		vcenter.y=y;
		vcenter.z=gcenter.values[i][j];
		// Tangents are taken a tenth of a cell along x and y; their cross product is the local
		// surface normal.
		v1.x=x+0.1*this.gfault.dx;
		v1.y=y;
		v1.z=this.gfault.getValueAtxy((float)v1.x, (float)v1.y);
		v1.sub(vcenter);
		v2.x=x;
		v2.y=y+0.1*this.gfault.dy;
		v2.z=this.gfault.getValueAtxy((float)v2.x, (float)v2.y);
		v2.sub(vcenter);
		// surface normal from the two tangent vectors
		v1.cross(v1, v2);
		v1.normalize();
		this.getTransform().transformNormal(true, v1);
		ads[i][j]= new AzimDip(0.0,0.0);
		AzimDip.vector2AzimDip(v1, ads[i][j]);
		ads[i][j].convertNormal2AzimDip();
	}
	return ads;
}

public void output2file()
{
	
	// right away write the grid to file
	AsciiOut formatter = new AsciiOut("0.00", 4);
	AsciiOut formatter1b = new AsciiOut("00.000", 5);
	String add=null;
	// IDR==1	
	if(imode==1||imode==3)
	{add="_r"+formatter.format(r).trim()+"_b_"+formatter.format(beta).trim();}
	// IF==2
	if(imode==2||imode==4)
		{add="_r"+formatter.format(r).trim()+"_b(km)_"+formatter.format(beta*0.001).trim();}
	add=add+".grd";
	// The suffix is used only while writing; the name is restored so repeated calls do not stack
	// suffixes.
	String fname=gtile.getFileName();
	gtile.setFileName(fname+add);
	try {
		GridParser.writeGridToFile(gtile, fname+add);
	} catch (Exception e) {
		logger.error("Ex",e);
	}
	gtile.setFileName(fname);
	
	fname=gfault.getFileName();
	gfault.setFileName(fname+add);
	try {
		GridParser.writeGridToFile(gfault, fname+add);
	} catch (Exception e) {
		logger.error("Ex",e);
	}
	gfault.setFileName(fname);
}
public void fillTile()
{
	// Modes 3 and 4 keep the grids read in the constructor, so only the orientations are
	// recomputed.
	if(imode<3)
	{
	this.diamondsquare(this.gtile.values);
	// Only the (nx+1) by (ny+1) corner of the power-of-two tile becomes the fault grid.
	for(int i=0;i<nx+1; i++)
	{
		for(int j=0;j<ny+1; j++)
		{this.gfault.values[i][j]=this.gtile.values[i][j];}
	}
	}
	
	// store the values in gcenter grid
	// for the center of the fault plane (see global coord and azimdip)
	// the grid data is stored in gfault.values
	adcenter=this.getCoordinatesAzimDip(azimdip);
}
/**
 * One Random is shared by all instances and created on first use.
 */
public static Random ran=null;
public float findrandom(int d)
{
float val=0.00f;
if(ran==null)
	{
	ran=new Random();
	}
// d is in number of data cells		
// grid size is 1/2^d
// the input  beta is at the highest resolution, i.e. when d=1
// or d=2^k, and when the lenght of the tile=2^k*gtile.dx
float actuallength= (float)d*gtile.dx;
// WARNING: THE BELOW ONLY WORKS FOR SQUARES (nx=ny)
double actualpower=Math.log((gtile.nx-1)/d)/Math.log(2.00);
if(imode==2)
{
	// IF mode draws a uniform offset in [-range_sd, range_sd]. At d=size the power is 0 and
	// range_sd=beta; each halving of d multiplies it by 2^-r.
	double range_sd=beta*Math.pow(2.00,-(actualpower*r));
	val=(float)((ran.nextDouble()-0.5)*2.00*range_sd);
}
else if(imode==1)
{
// IDR mode draws a Gaussian offset with standard deviation beta*(d*dx)^r, which grows with tile
// length. beta=0.03, r=1, d=4, dx=50 give 6.
val=(float)((ran.nextGaussian())*(beta*Math.pow(actuallength, r)));
}

return val;
}
private void square(float[][] map, int size, int x, int y, int d) 
{
	float sum = 0f;
	int num = 0;
	/*if different from the orginal paper, it uses the previouly gotten numbers */
		if (x-d >= 0) {
			if (y-d >= 0) {
				num++;
				sum += map[x-d][y-d];
			}
			if (y+d <= size) {
				num++;
				sum += map[x-d][y+d];
			}
		}
		if (x+d >= 0) {
			if (y-d >= 0) {
				num++;
				sum += map[x+d][y-d];
			}
			if (y+d <= size) {
				num++;
				sum += map[x+d][y+d];
			}
		}
		map[x][y] = (sum / num + findrandom(d));
}
/**
 * Averages the up to four axis neighbours inside the map; edge points have three, and num keeps
 * the mean over those actually found.
 */
private void diamond(float[][] map, int size, int x, int y, int d) 
{
	float sum = 0f;
	int num = 0;
	/* if different, takes the previously calculated number */
		if (x-d >= 0) {
			num++;
			sum += map[x-d][y];
		}
		if (x+d <= size) {
			num++;
			sum += map[x+d][y];
		}
		if (y-d >= 0) {
			num++;
			sum += map[x][y-d];
		}
		if (y+d <= size) {
			num++;
			sum += map[x][y+d];
		}
		
	map[x][y] = (sum / num + findrandom(d));
}
private void diamondsquare( float[][] map) 
{
// size is measured as number of data intervals
int size=(map.length-1);
int d = size;
// The four corners are fixed at zero height before refinement.
map[0][0] = 0f; 
map[0][d] = 0f; 
map[d][0] = 0f; 
map[d][d] = 0f; 
d=d/2;
// d halves each pass, so size must be a power of two for every point to be reached: 256 gives
// d=128, 64, ..., 1.
while (d >= 1){
		// The square step fills each cell centre first; the two diamond loops then fill edge
		// midpoints, which use those centres.
		for (int x = d; x <= size-1; x += 2*d) {
			for (int y = d; y <= size-1; y += 2*d) {
				square(map, size, x, y, d);
			}
		}
		for (int x = d; x <= size-1; x += 2*d) {
			for (int y = 0; y <= size; y += 2*d) {
				diamond(map, size, x, y, d);
			}
		}
		for (int x = 0; x <= size; x += 2*d) {
			for (int y = d; y <= size-1; y += 2*d) {
				diamond(map, size, x, y, d);
			}
		}
	d = d/2;
}
}
public double getR() {
	return r;
}
public void setR(double r) {
	this.r = r;
}
public double getBeta() {
	return beta;
}
public void setBeta(double beta) {
	this.beta = beta;
}
public int getImode() {
	return imode;
}
public void setImode(int imode) {
	this.imode = imode;
}

public AzimDip getAzimdip() {
	return azimdip;
}
public void setAzimdip(AzimDip azimdip) {
	this.azimdip = azimdip;
	// The transform is rebuilt here so it matches the current azimdip and origin; assigning the
	// fields directly would leave it stale.
	this.transform = new CoordinateTransformation(azimdip,originglobal);
}
public Vector3d getOriginglobal() {
	return originglobal;
}
public void setOriginglobal(Vector3d originglobal) {
	this.originglobal = originglobal;
	this.transform = new CoordinateTransformation(azimdip,originglobal);
}
public int getNx() {
	return nx;
}
public int getNy() {
	return ny;
}
public double getDx() {
	return dx;
}
public double getDy() {
	return dy;
}
public Grid getGfault() {
	return gfault;
}
public Grid getGtile() {
	return gtile;
}
public static void main(String[] args) {
int dx=50;
int dy=50;
double length=2000.00; 
double width =8000.00;

int nx= (int)width/dx;
int ny= (int)length/dy;
String basename="C:/Users/Public/wees/data/tests/selrabex/dynamicrupture_groningen/";
double r=1.00; double beta_IF=800.0; double beta_IDR= 0.03;
FaultRoughness fr=new FaultRoughness(nx,ny,dx,dy,basename,r,beta_IF,FaultRoughness.IDR);
fr.setImode(FaultRoughness.IDR);
fr.setBeta(beta_IDR);
AzimDip ad= new AzimDip(270.0,63.5);
fr.setAzimdip(ad);
// this  actually generates  fr.gtile and fr.gfault
// grids
fr.fillTile();
// prints fr.gtile and fr.gfault to file
fr.output2file();
}
/**
	 * Shifts xref along move until it lies on the rough fault surface.
	 *
	 * @param xref point in global coordinates
	 * @param move direction of the shift in global coordinates
	 * @return the shifted point in global coordinates
	 */

	 public Vector3d getGlobalShift(Vector3d xref, Vector3d move) {

		final double TINY=0.001;
		Vector3d xplane= new Vector3d(xref);        // the coordinates  of the projection first and in the plane's coordinate system;

		Vector3d moveplane= new Vector3d(move);
		// The point goes through transformVector and the direction through transformNormal into
		// plane coordinates, where the gfault heights are read.
		transform.transformVector(false,xplane);
		transform.transformNormal(false,moveplane);
		

		Grid g= this.getGfault();
		// offset and z-coordinate as projected on plane's coord system;
		Vector3d moveproposed=new Vector3d();
		Vector3d oldmoveplane=new Vector3d(moveplane);
        // to begin with
		float zproj=(float)(xplane.z-1.00);     
		// zproj starts one unit below the point so the loop runs at least once. It stops once the
		// point is no more than TINY above the surface, including when it is below.
		while((xplane.z-zproj)>TINY)
		  {
		   zproj=g.getValueAtxy((float)xplane.x,(float)xplane.y);
		   if(g.defined(zproj))
		   	{
		     moveproposed.z=zproj-xplane.z;
		     // moveproposed has only a z part, so the step is the direction scaled by its own z
		     // times the vertical gap; a unit vertical direction closes the gap in one pass.
		     double movescale= moveplane.dot(moveproposed);
		     moveplane.scale(movescale);
		     xplane.add(moveplane);
		     // scale() changed moveplane in place, so the original direction is restored for the
		     // next pass.
		     moveplane.set(oldmoveplane);
		   }
		   else
		   {
			logger.debug("serious error in FaultRoughness.getGlobalShift");
			break;
		   }
		}
		Vector3d xglobal = new Vector3d(xplane);
		transform.transformVector(true,xglobal);
		return xglobal;
	}
}
