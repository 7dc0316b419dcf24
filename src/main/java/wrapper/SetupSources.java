package wrapper;

import java.util.Random;

import javax.vecmath.Vector3d;

import selrabex.DCCON0;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tno.geoenergy.data.grid.Grid;

public class SetupSources {

	private final static Logger logger= LoggerFactory.getLogger(SetupSources.class);

	/**
	 * this sets the point sources
	 * @param x The global coordinate X
	 * @param y The global coordinate Y
	 * @param depth The global center depth 
	 * @param length The maximum length / width of the source
	 * @param NX
	 * @param NY
	 * @param compaction The compaction per volume
	 * @param g The compaction grid to be used
	 * @param xshift The shift in x for using Points in all global coordinates
	 */
	public static void setPointStressSources(double x, double y, double depth, double length, int NX, int NY,
			double compaction, Grid g,double xshift) {
		double azim=0;
		double dip=0;
		Vector3d u=new Vector3d();
		// Sources are laid out on a regular NX by NY grid of square cells (dy equals dx) centred
		// on (x, y). For example, length 100, NX 10 and NY 5 give dx 10, and cell centres from
		// x-45 to x+45 and from y-20 to y+20.
		double startx=x-0.5*length;
		double dx=length/(double)NX;
		double dy=dx;
		double starty=y-0.5*length*NY/NX;		
		for(int i=0;i<NX;i++){			
			for(int j=0;j<NY;j++){
				Vector3d xx=new Vector3d();
				xx.x=startx+(i+0.5)*dx;
				xx.y=starty+(j+0.5)*dy; 
				xx.z=-depth; 
				if(g!=null){
					// The grid is sampled at x shifted by xshift. An undefined value keeps the
					// compaction of the previous cell, or the argument for the first cell.
					float v=g.getValueAtxy((float)(xx.x+xshift), (float)xx.y);
					if(g.defined(v))
						compaction=v;
				}
				// Volumetric strain is compaction times (2 + LAMBDA/MYU), divided by the cell size
				// dx.
				SourceFactory.createSource(StressSource.SOURCE_POINT, xx, azim, dip, dx,dy, 0, u, -compaction*(2+DCCON0.LAMBDA/DCCON0.MYU)/dx, true);
			}
		}
	}
	/**
	 * This modifies the previous function to split the source at a given z-value for a better coupling to the fault kernels
	 * @param x
	 * @param y
	 * @param refdepth
	 * @param refazim
	 * @param refdip
	 * @param actdepth
	 * @param lengthx
	 * @param lengthy
	 * @param NX
	 * @param NY
	 * @param reservoirthickness
	 * @param compaction
	 * @param g
	 * @param XSHIFT
	 * @param fr
	 * @param FOLLOWROUGHNESS
	 * @param basename
	 * @param SIGN Differentiate between left and right hand (+ x to east and y to north)
	 */
	public static void setPointStressSourcesCompactAtZSplit(double x, double y,double refdepth, double refazim, double refdip,
			double actdepth, double lengthx, double lengthy, int NX, int NY,
			double reservoirthickness, double compaction, Grid g, double XSHIFT, FaultRoughness fr, boolean FOLLOWROUGHNESS,
			String basename,int SIGN) {

		double dx=lengthx/(double)NX;					
		final double DISTANCE=reservoirthickness;
		final double DXDYDISTANCE=reservoirthickness;
		final boolean USEFAULTKERNEL=true;

		// nsplit is the number of whole cells of width dx in reservoirthickness, but at least one,
		// and NX2 and NY2 divide by it. Example: lengthx 1000, NX 100, thickness 50 give dx 10,
		// nsplit 5, NX1 5 and NX2 19. The second block then has cells of width 950/19 = 50.
		int nsplit=Math.max(1, (int) (DISTANCE/dx));
		int NX1=nsplit;
		double scale=DXDYDISTANCE/DISTANCE;
		int NX2=(int) ((NX-NX1)/(nsplit*scale));
		double lengthx1=NX1*dx;
		double lengthx2=lengthx-lengthx1;
		// With the numbers above, the fine strip (width 50) is centred at x+SIGN*475 and the
		// coarse rest (width 950) at x-SIGN*25.
		double dcx1=(lengthx-lengthx1)/2.0;
		double dcx2=-0.5*lengthx1;	
		int NY2=(int)(NY/(nsplit*scale));
		boolean checkdist=true;
		// Only the fine strip uses the fault kernel and distance check. The coarse rest is shifted
		// by SIGN*lengthx1 and uses neither.
		setPointStressSourcesCompactAtZ(x+SIGN*dcx1, y, refdepth, refazim, refdip, actdepth, lengthx1, lengthy, NX1,NY, reservoirthickness, compaction, g, XSHIFT,0, fr,FOLLOWROUGHNESS,USEFAULTKERNEL,checkdist,basename,SIGN);
		// The coarse part is added only when the fine strip leaves cells over.
		if(NX1<NX)
			setPointStressSourcesCompactAtZ(x+SIGN*dcx2, y, refdepth, refazim, refdip, actdepth, lengthx2, lengthy, NX2,NY2, 
					reservoirthickness, compaction, g, XSHIFT,SIGN*lengthx1, fr,FOLLOWROUGHNESS,!USEFAULTKERNEL,!checkdist,basename,SIGN);
	}
	static void setPointStressSourcesCompactAtZ(double x, double y,double refdepth, double azim, double dip,
			double depth, double length,double lengthy, int NX,int NY,double reservoirthickness,double compactionin,
			Grid g, double XSHIFT,double XSHIFTREF,FaultRoughness fr, boolean followroughness 
			,boolean useFaultKernel,boolean checkdist,String basename,int SIGN){
		
		CompactionFaultKernel cfk=null;
		Vector3d u=new Vector3d();				
		double azimfault=azim;
		Vector3d vdip=new Vector3d();		
		vdip.z=(float)Math.sin(dip*Math.PI/180.);
		float rh=(float)Math.cos(dip*Math.PI/180.);						
		float rotradians=(float)(Math.PI/2.-2*Math.PI*azimfault/360.);
		vdip.x=(float)Math.cos(rotradians)*rh;
		vdip.y=(float)Math.sin(rotradians)*rh;
		// For azim 0 the rotation maps local x to global -y and local y to global +x.
		double rotangle=(270.-azim)*Math.PI/180.;		
		double cr=Math.cos(rotangle);
		double sr=Math.sin(rotangle);		
		double startx=x-0.5*length;
		double starty=y-0.5*lengthy;		
		double dx=length/(double)NX;
		double dy=lengthy/(double)NY;
		double azim2=0;
		double dip2=0;
		// The reservoir is cut into at least one layer of thickness dx, or of the whole thickness
		// if that is smaller.
		int NZ=(int) (reservoirthickness/dx);
		NZ=Math.max(1, NZ);
		double dz=dx;		
		double depth2=depth;
		Vector3d xrefnew=new Vector3d(0,0,0);	

		double dcompaction=compactionin/(double)(NZ);
		double compaction=compactionin;
		// With a grid, the largest grid value is split over NZ layers from the top down. Example:
		// max 3 and NZ 3 give dcompaction 1. A cell value of 1.5 gives layers of 1, 0.5 and 0,
		// each multiplied by compactionin. Without a grid, every layer gets the full compactionin.
		if(g!=null){
			g.determine_low_high();
			dcompaction=g.maxXyz().z/(double)NZ;
			compaction=0.0;
		}
		double dzstep=Math.min(dz, reservoirthickness);
		for(int k=0;k<NZ;k++){
			depth2=depth-(k+0.5)*dzstep;			
			// Horizontal shift that keeps each layer on the dipping plane through refdepth. vdip.z
			// is sin(dip), so dip must not be 0.
			double xoffset0=(refdepth-depth2)*vdip.x/vdip.z;
			final double compactionoffset=k*dcompaction;
			for(int j=0;j<NY;j++){
				Vector3d xref=new Vector3d();
				if(SIGN>0){
					xref.x=startx+xoffset0+NX*dx; // for SIGN <0 we move in -xoffset within the fault kernel
				} else
					xref.x=startx+xoffset0; 
				xref.y=starty+(j+0.5)*dy; 
				xref.z=-depth2; 
				final Vector3d move = new Vector3d(1.,0.,0.);
				double xoffset=xoffset0;
				// Only the roughness shift at the row's reference point is kept. It is added to
				// every cell of that row.
				if(fr!=null && followroughness){
					double xi=xref.x;
					double yi=xref.y;
					xref.x=cr*xi+(-sr)*yi;
					xref.y=sr*xi+cr*yi;
					xrefnew = fr.getGlobalShift(xref,move);
					// rotation not subtracted from rotation around origin of ref, need to subtract that 
					xrefnew.sub(xref);
					logger.debug("xoffset add "+ xrefnew.x);
				}
				for(int i=NX-1;i>=0;i--){					
					Vector3d xx=new Vector3d();
					xx.x=startx+xoffset+(i+0.5)*dx-XSHIFT-XSHIFTREF;
					xx.y=starty+(j+0.5)*dy; 
					xx.z=-depth2; 
					double xi = xx.x; // rotate to global coordinates
					double yi = xx.y;
					xx.x=cr*xi+(-sr)*yi; // global coordinates
					xx.y=sr*xi+cr*yi;	
					xx.add(xrefnew);
					if(g!=null){
						float v=g.getValueAtxy((float)(xx.x+XSHIFT-xoffset), (float)xx.y);
						if(g.defined(v)){
							final double c=v-compactionoffset;
							compaction=Math.min(Math.max(0,c),dcompaction);
						} else
							compaction=0;	
						compaction*=compactionin;
					} else
						compaction=compactionin;
					// Cells with practically zero compaction create no source.
					if(Math.abs(compaction)>1.e-20){							
						compaction*=(2+DCCON0.LAMBDA/DCCON0.MYU);
						// Only the cell at the fault edge gets the fault kernel: i = NX-1 for SIGN
						// 1, and i = 0 for SIGN -1. All such cells in this call share the kernel
						// built for the first one.
						if(useFaultKernel && i==NX-1 && SIGN==1){
							if(cfk==null)
								cfk=new CompactionFaultKernel(-xx.z,azim, dip, dx, -0.00528, basename,SIGN);
							PointSourceFaultKernel ps=new PointSourceFaultKernel(xx, azim2, dip2, dx,dy, u,-compaction/dx,cfk);
							SourceFactory.getStressSourceData().add(ps);
							logger.debug("generated Point source  " + ps.x.toString() + "length  " + ps.length+ "  width "+ ps.width + " " + ps.volstrain);
						} else if(useFaultKernel && i==0 && SIGN==-1){
							if(cfk==null)
								cfk=new CompactionFaultKernel(-xx.z,azim, dip, dx, -0.00528, basename,SIGN);
							PointSourceFaultKernel ps=new PointSourceFaultKernel(xx, azim2, dip2, dx,dy, u,-compaction/dx,cfk);
							SourceFactory.getStressSourceData().add(ps);
							logger.debug("generated Point source  " + ps.x.toString() + "length  " + ps.length+ "  width "+ ps.width + " " + ps.volstrain);
						} else {
							PointSource ps=new PointSource(xx, azim2, dip2, dx,dy, u,-compaction/dx,
									(SIGN>0 ? i>=NX-2 : i<=1) &&checkdist);
							SourceFactory.getStressSourceData().add(ps);
							logger.debug("generated Point source  " + ps.x.toString() + "length  " + ps.length+ "  width "+ ps.width + " " + ps.volstrain);
						}
					}
				}
			}
		}				
	}

	static void setPointStressSourcesForKernel(double x, double y,double refdepth, double azim, double dip,
			double depth, double length,double lengthy, int NX,int NY){
		Vector3d u=new Vector3d();
		double azimfault=azim;
		Vector3d vdip=new Vector3d();		
		vdip.z=(float)Math.sin(dip*Math.PI/180.);
		float rh=(float)Math.cos(dip*Math.PI/180.);						
		float rotradians=(float)(Math.PI/2.-2*Math.PI*azimfault/360.);
		vdip.x=(float)Math.cos(rotradians)*rh;
		vdip.y=(float)Math.sin(rotradians)*rh;
		double startx=x-0.5*length;
		double starty=y-0.5*lengthy;		
		double dx=length/(double)NX;
		double dy=lengthy/(double)NY;
		double azim2=0;
		double dip2=0;
		int NZ=NX;		
		double dz=dx;		
		double depth2=depth;
		double rotangle=(270.-azim)*Math.PI/180.;		
		double cr=Math.cos(rotangle); 
		double sr=Math.sin(rotangle);
		for(int k=0;k<NZ;k++){
			// Layers are centred on depth. For NX 4 and dz 1 their centres lie at depth+1.5, +0.5,
			// -0.5 and -1.5.
			depth2=depth-0.5*dz-k*dz+0.5*NZ*dz;
			double xoffset0=(refdepth-depth2)*vdip.x/vdip.z;
			for(int j=0;j<NY;j++){
				Vector3d xref=new Vector3d();
				xref.x=startx+xoffset0+NX*dx; // for SIGN <0 we move in -xoffset within the fault kernel
				xref.y=starty+(j+0.5)*dy; 
				xref.z=-depth2; 
				final Vector3d move = new Vector3d(1.,0.,0.);
				double xoffset=xoffset0;
				for(int i=NX-1;i>=0;i--){					
					Vector3d xx=new Vector3d();
					xx.x=startx+xoffset+(i+0.5)*dx;
					xx.y=starty+(j+0.5)*dy; 
					xx.z=-depth2; 
					double xi = xx.x; // rotate to global coordinates
					double yi = xx.y;
					xx.x=cr*xi+(-sr)*yi; // global coordinates
					xx.y=sr*xi+cr*yi;	
					{
						// Same volumetric strain as passed to CompactionFaultKernel above.
						PointSource ps=new PointSource(xx, azim2, dip2, dx,dy, u,-0.00528,true);
						SourceFactory.getStressSourceData().add(ps);
						logger.debug("generated Point source for Kernel " + ps.x.toString() + "length  " + ps.length+ "  width "+ ps.width + " " + ps.volstrain);
					}
				}
			}
		}				
	}	
	/**
	 * generate a sequence of rectangular stress sources with normal located at location (origin)
	 * and modelling them on an incremental step of volstrain 
	 * @param x origin in global coordinates
	 * @param y origin in global coordinates
	 * @param depth depth of origin
	 * @param length along strike length  (total)
	 * @param width along dip (total)
	 * @param NX subdivision in X direction
	 * @param NY subdivision in Y direction
	 * @param volstrain
	 * @param azim azimuth
	 * @param dip (0 for vertical fault)
	 *
	 *  (elements are numbered clockwise starting from the left: that is in -x dir -y dir +x +y
	 *  The origin (x,y, -depth) then is located between elements: (NX/2,NY/2) to (NX/2+1,NY/2+1).
	 * @param sourcetype Type of stress source
	 * 
	 */
	public static void setRectStressSources(double x, double y, double depth, double length, double width, 
			int NX, int NY, double volstrain,double azim, double dip, Vector3d u,int sourcetype){
		setRectStressSources( x,  y,  depth,  length,  width,NX,  NY,  volstrain, azim, dip,u,sourcetype,0,0); 
	}
	
	public static void setRectStressSources(double x, double y, double depth, 
			double length, double width, int NX, int NY, double volstrain,
			double azim, double dip, Vector3d u,
			int sourcetype,double NOISE_AZIM,double NOISE_DIP){
		Vector3d vdip=new Vector3d();		
		vdip.z=(float)Math.sin(dip*Math.PI/180.);
		float rh=(float)Math.cos(dip*Math.PI/180.);						
		float rotradians=(float)(Math.PI/2.-2*Math.PI*azim/360.);
		vdip.x=(float)Math.cos(rotradians)*rh;
		vdip.y=(float)Math.sin(rotradians)*rh;
		// get direction of normal vector being negative dip
		Vector3d vnormal=new Vector3d();		
		// The normal is the dip direction turned by 90 degrees, pointing downward.
		double dip2=90-dip;
		vnormal.z=-(float)Math.sin(dip2*Math.PI/180.);
		rh=(float)Math.cos(dip2*Math.PI/180.);						
		rotradians=(float)(Math.PI/2.-2*Math.PI*azim/360.);
		vnormal.x=(float)Math.cos(rotradians)*rh;
		vnormal.y=(float)Math.sin(rotradians)*rh;
		// get strike vector from cross product of vdip and vnormal;
		Vector3d vstrike=new Vector3d();				
		vstrike=new Vector3d(vnormal);		
		// The strike vector is normalised before use, because vnormal and vdip come from float
		// rounding.
		vstrike.cross(vdip, vnormal); //(dip,normal) 
	
		double startx=x;
		double starty=y;
		double startz=-depth;
		double dx=length/(double)NX;
		double dy=width/(double)NY;
		Vector3d vd = new Vector3d(vdip);
		vd.scale(dx);
		// Vertical extent of one element along dip.
		double height = Math.abs(vd.z);
		double sx=0;
		double sy=0;	
		// Without a seed, the azimuth and dip noise differ per run. With NOISE_AZIM and NOISE_DIP
		// at 0 the angles are exact.
		Random ran = new Random();
		
		for(int i=0;i<NX;i++){			
			for(int j=0;j<NY;j++){			
				// Integer division. For NX 4 the offsets are -1, 0, 1 and 2 times dx.
				sx=dx*(i-(NX-1)/2);
				sy=dy*(j-(NY-1)/2);
				Vector3d xx=new Vector3d(startx,starty,startz); // get element in global coordinates
				vd=new Vector3d(vdip);
				Vector3d vs=new Vector3d(vstrike);				
				vs.normalize();
				vd.scale(sx);
				vs.scale(sy);
				
				
				xx.add(vd);
				xx.add(vs);				
				double noiseazim=(-0.5+ran.nextDouble())*NOISE_AZIM;
				double noisedip=(-0.5+ran.nextDouble())*NOISE_DIP;
				// Width is passed as length and length as width.
				SourceFactory.createSource(
						sourcetype, xx, azim+noiseazim, dip+noisedip, dy,dx,height, u,-volstrain,true);
			
			}
		}	
	}	
	/**
	 * 	generate a sequence of rectangular stress sources with normal located at location (origin)
	 * and modelling them on an incremental step of volstrain 
	 * @param x origin in global coordinates
	 * @param y origin in global coordinates
	 * @param depth depth of origin
	 * @param length along strike length  (total)
	 * @param width along dip (total)
	 * @param NX subdivision in X direction
	 * @param NY subdivision in Y direction
	 * @param volstrain
	 * @param azim azimuth of first element
	 * @param dip (0 for vertical fault)
	 * @param fr Fault roughness coordinates
	 * @param beta from the kernel
	 * @param r
	 * @param dirbasename
	 * @param followroughness=true
	 *  (elements are numbered clockwise starting from the left: that is in +y dir (N) +x dir (E)
	 *  The origin (x,y, -depth) then is located between elements: (NX/2,NY/2) to (NX/2+1,NY/2+1).
	 */
	public static FaultRoughness setRectStressSources(double x, double y, double depth, double length, 
			double width, int NX, int NY, double volstrain,double azim, double dip, Vector3d u,
			int sourcetype,FaultRoughness fr,double beta,double r,int imode, String dirbasename,boolean followroughness ){
		return setRectStressSources(x, y, depth, length, width, NX, NY, volstrain, azim, dip, u, sourcetype,
					 fr, beta, r, imode, dirbasename, followroughness,0,NX,0,NY);
	}
	/**
	 * 	generate a sequence of rectangular stress sources with normal located at location (origin)
	 * and modelling them on an incremental step of volstrain 
	 * @param x origin in global coordinates
	 * @param y origin in global coordinates
	 * @param depth depth of origin
	 * @param length along strike length  (total)
	 * @param width along dip (total)
	 * @param NX subdivision in X direction
	 * @param NY subdivision in Y direction
	 * @param volstrain
	 * @param azim azimuth of first element
	 * @param dip (0 for vertical fault)
	 * @param fr Fault roughness coordinates
	 * @param beta from the kernel
	 * @param r
	 * @param dirbasename
	 * @param followroughness=true
	 * Only sources within the range of istart, etc are defined
	 *            for a u
	 * @param istart
	 * @param iend
	 * @param jstart
	 * @param jend
	 *  (elements are numbered clockwise starting from the left: that is in +y dir (N) +x dir (E)
	 *  The origin (x,y, -depth) then is located between elements: (NX/2,NY/2) to (NX/2+1,NY/2+1).
	 */
	public static FaultRoughness setRectStressSources(double x, double y, double depth, double length, double width, 
			int NX, int NY, double volstrain,double azim, double dip, Vector3d u,int sourcetype,FaultRoughness fr, 
			double beta,double r,int imode, String dirbasename, boolean followroughness,
			int istart,int iend,int jstart,int jend){
		
		Vector3d uzero=new Vector3d();				
		final Random ran = new Random();
		double dx=length/(double)NX;
		double dy=width/(double)NY;
		if(fr==null)
			fr=new FaultRoughness(NY, NX, dy, dx, dirbasename, r, beta, imode);			
		fr.setAzimdip(new AzimDip(azim, dip));
		Vector3d originglobal=new Vector3d(x,y,-depth);
		// The origin is zeroed so the transform gives the centre cell's position in plane
		// coordinates. The origin is then set so that this centre cell maps onto (x, y, -depth).
		fr.setOriginglobal(new Vector3d());
		int imid=NX/2;
		int jmid=NY/2;
		// set origin globalglobal to a center of the fault matrix = (NX/2,NY/2) with offset
		Vector3d originplane=new Vector3d(dy*(jmid+0.5),dx*(imid+0.5),fr.getGcenter().values[jmid][imid]);
		// followroughness has the option to ignore the roughness in origin and fault surface
		if(followroughness==false)
			originplane.z=0;
		fr.getTransform().transformVector(true, originplane);
		Vector3d transglobal=new Vector3d(originplane);
		transglobal.sub(originglobal);
		transglobal.scale(-1);
		fr.setOriginglobal(transglobal );
		// Tiling must follow setting the origin, because it uses the transform.
		fr.fillTile();
		Vector3d vdip = new Vector3d(0.,dx,0.); // select dip in x-direction 
		fr.getTransform().transformVector(true, vdip);
		double height = Math.abs(vdip.z);
		Vector3d xx=new Vector3d();

		// fill the global coordinates		
		boolean traversed[][]=new boolean[NX][NY];
		for(int i=0;i<NX;i++){			
			for(int j=0;j<NY;j++){
				if(traversed[i][j]==false){
					traversed[i][j]=true;
					// The matrix y axis holds index j and its x axis holds index i, so they are
					// swapped here.
					xx.x=fr.getGcenter().gety(j);
					xx.y=fr.getGcenter().getx(i);
					xx.z=fr.getGcenter().values[j][i]; // might be corrupted by Laplace edges
					// followroughness has the option to ignore fault surface roughness)
					if(followroughness==false)
						xx.z=0;
					fr.getTransform().transformVector(true, xx);
					final AzimDip ad=fr.getAdcenter()[j][i];								
					Vector3d v =new Vector3d(xx);
					// Both bounds are inclusive. Cells outside the range still get a source, with
					// zero displacement, so the count stays NX*NY.
					final boolean oku = (i>=istart && i<=iend &&
							j>=jstart &&j<=jend); 
					if(oku){
						Vector3d udisplacement = new Vector3d(u);
						SourceFactory.createSource(
								sourcetype, v, ad.getAzim(), ad.getDip(), dy,dx,height, udisplacement ,-volstrain,false //print default
								);
					} else {
						SourceFactory.createSource(
								sourcetype, v, ad.getAzim(), ad.getDip(), dy,dx,height, uzero ,-volstrain,false//print default
								);
					}
				}
			}
		}
		return fr;
	}
	
	/**
	 * Copy a Row of slip elements from a fault and use them for the stress sources
	 * @param ssd The fault prescribing slip outputs. The length of ds of the fault must be in global coordinates
	 * @param NX The number of source subdivisions along strike
	 * @param NY The number of source subdivisions along dip
	 * @param irow1 Range of index to be selected (from irow1 =0 to irow2= NX -1)
	 * @param irow2 Range of index to be selected (exclusive irow2)
	 * @param u The force vector
	 */
	public static void setRectStressSourcesCopyRow(StressSourceData ssd,int NX,int NY,int irow1, int irow2,int j1,int j2,Vector3d u){
		StressSourceData c=new StressSourceData();
		for(int j=j1;j<j2;j++){
			for(int i=irow1;i<irow2;i++){
				// Expects ssd ordered with i outer and j inner, as setRectStressSources creates
				// them. irow2 and j2 are exclusive.
				final StressSource ss = ssd.get(i*NY+j);
				// Copies get zero volumetric strain and are also appended to the shared list by
				// the factory.
				StressSource css=SourceFactory.createSource(
						StressSource.SOURCE_RECTANGULAR, ss.x,ss.azim,ss.dip,ss.length,ss.width,ss.height,u,0, true);
				logger.debug("stress loading source : "+css.x +" "+css.u);
				c.add(css);						
			}
		}
	}
	
	/**
	 * scale the stress sources of source cs by a scaling factor such that the slip scale from min to max
	 * @param cs
	 * @param minuscale
	 * @param maxuscale
	 */
	public static void setScale(StressSourceData cs,double minuscale,double maxuscale){
		// Source i is scaled by minuscale + i*step. With 4 sources from 1 to 2 the factors are 1,
		// 1.25, 1.5 and 1.75. With no sources the loop does not run.
		final double step = (maxuscale- minuscale )/ (double)(cs.size());
		//scale cs by a scaling factor that scales u from minuscale towards maxuscale
		for(int i=0;i<cs.size();i++){
			logger.debug(" scaling u " + " "+( minuscale + step * i));
			cs.get(i).u.scale(minuscale + step * i);
		}
	}	

}
