/*
 * Simulates rupture on a fault plane split into an nx by ny grid of dislocation patches, stored
 * row-major at index i*ny+j, each paired with the observation point at the same index.
 * updateTotalStressPF turns the tectonic stress and the stress change at a patch's observation
 * point into shear and normal stress, a failure value pf and a Coulomb value dcs. The checkPfSeed
 * methods repeatedly pick the failing patch with the largest |pf|, open or continue a seismic
 * event and spread slip to neighbours through a progressRupture variant. Each failing patch runs a
 * dislocation solve that pushes its slip into the observation points and refreshes pf, and after
 * each seed the event's moment, area and magnitude are set and per-rupture slip is cleared. The
 * indexevent, didnotconverge and inspected arrays are state shared by these methods, and the
 * static patch counters are shared by all instances.
 */
package wrapper;

import java.util.Random;

import javax.vecmath.Matrix3d;
import javax.vecmath.Vector3d;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tno.geoenergy.tableutil.TableFD;

/** dislocations data container
 *  dislocation geometry is supposed to be a 2d plate!
 * simplifications in spatial search, dislocation influence
 */
public class StressSourceDataRupture extends StressSourceData
{
	private static final Logger logger = LoggerFactory.getLogger(StressSourceDataRupture.class);

	/**
	 * Multiplies each observation point's stress_change before it is added to the tectonic stress
	 * in updateTotalStressPF, which flips its sign.
	 */
	public static final double OKADASTRESSSIGN=-1.0;
	private static final int NSUBEVENTMAX=100;
	/**
	 * Counts patches popped in progressRuptureStack; checkPfSeedStack resets it to zero for each
	 * new seed. Being static, it is shared by all instances.
	 */
	public static int ITOTALPATCH=0;
	private static final int MAXTOTALPATCHCHECK=10000;

	/**
	 * At the end of checkPfSeedStack, the most recent event is removed if its MW is below this
	 * value; no other event is tested.
	 */
	private static double MWTRESHOLD=-100;
	
	public static void setMWTRESHOLD(double mWTRESHOLD) {
		MWTRESHOLD = mWTRESHOLD;
	}

	/**
	 * Budget on ITOTALPATCH for one stack rupture. performIteration raises it to ITOTALPATCH+10000
	 * when a patch's solve has trouble, and checkPfSeedStack sets it back to 10000 for each seed.
	 */
	public static int MAXTOTALPATCH=10000;
	/**
	 * progressRuptureStack returns at once when its icount argument exceeds this; its callers in
	 * this class pass 0.
	 */
	public static int MAXPATCHSTEP=40;
	
   

	Vector3d ssOld=new Vector3d();
	Vector3d snOld=new Vector3d();
	double pfOld=0.0;
	Vector3d U_old=new Vector3d();
	Vector3d ssNew=new Vector3d();
	Vector3d snNew=new Vector3d();
	double pfNew=0.0;
	Vector3d U_new=new Vector3d();
	Matrix3d sc=new Matrix3d();
	
	/**
	 * Grid dimensions; the constructor sizes the container to nx*ny, and patch (i,j) sits at index
	 * i*ny+j.
	 */
	int nx,ny;

	public int getNx() {
		return nx;
	}

	public int getNy() {
		return ny;
	}

	/**
	 * One observation point per patch at the same index; its stress_change drives that patch's pf.
	 */
	ObservationPointData opd=null;
    /**
     * Events created during rupture; the rupture code treats the last entry of the container as
     * the current event.
     */
    SeismicEventData sed=new SeismicEventData();
    PatchProblemData ppd=new PatchProblemData();
    StressSTData sstd=new StressSTData();
	/**
	 * Per patch: index of the seismic event it joined in the current search, or -1. Any other
	 * value also raises the failure margin for that patch by 0.01.
	 */
	int[] indexevent=null;
	/**
	 * Per patch: its position in the inspected list, or -1 if the fast rupture has not visited it
	 * yet.
	 */
	int[] inspectedpatch=null;
	/**
	 * Inverse of inspectedpatch: entry k holds the patch index of the k-th inspected patch. Only
	 * the first Ninspected entries are meaningful.
	 */
	int[] inspectedpatch_ss_opd=null;
	/**
	 * Per patch: -1, or 1 once performIteration has tried every rotation angle without
	 * convergence. Patches marked 1 are not picked as seeds in checkPfSeedStack and are stepped
	 * over as stack neighbours.
	 */
	int[] didnotconverge=null;
	int Ninspected=0;
	/**
	 * Time of the current checkPfSeedStack call, stamped onto PatchProblem and StressST records.
	 */
	private double thistime;

	public ObservationPointData getOpd() {
		return opd;
	}

   

	/**
	 * Shared generator created without a seed, used by generateNoiseFriction and by the per-patch
	 * term in generateNoiseFrictionX2.
	 */
	public static Random ran = new Random();

	/**
	 * Shifts each patch's static friction by a uniform draw in [-value/2, value/2) and moves
	 * dynamic friction by the same amount, so sfric-dfric is kept. Example: sfric 30, dfric 25,
	 * value 2, draw 0.7 gives dev 0.4, so sfric becomes 30.4 and dfric 25.4.
	 */
	public void generateNoiseFriction(double value) {
		
	    for (int i=0; i<size(); i++) {
	    	 // base stick slip --> keep difference dfric-sfric
	      double diffric = get(i).sfric - get(i).dfric;
	      double dev = value * (ran.nextDouble() - 0.5);
	      //sfric
	      get(i).sfric = get(i).sfric + dev ;
	      // dfric: base
	      get(i).dfric = get(i).sfric - diffric ;
	    }
	}

	  /**
	   * Sets static friction linearly in depth and adds noise whose amplitude also varies linearly
	   * in depth; dfric is left as it is. zstart is the depth of the last patch and zend that of
	   * the first, so sfric1 and noise1 apply at the last patch, sfric2 and noise2 at the first,
	   * and the two depths must differ. Example: noise1 2, noise2 4, zstart -3000, zend -1000 give
	   * slope 0.001, so a patch at -2000 gets amplitude 3 and a shift in [-1.5, 1.5).
	   */
	  public  void generateNoiseFriction(double noise1, double noise2,
			  double sfric1, double sfric2) {
			
			double zstart=get(size()-1).x.z;
			double zend=get(0).x.z;
			double noise_s = (noise2-noise1)/(zend-zstart);
			double sfric_s = (sfric2-sfric1)/(zend-zstart);
			double dev=0;
			double value=0;
	        for (int i=0; i<size(); i++) {
		    value =  noise1 + (get(i).x.z-zstart) *noise_s;
		    // base
		    get(i).sfric = sfric1 + (get(i).x.z-zstart) * sfric_s;
		    // noise
		    dev = value * ran.nextDouble();
		    get(i).sfric = get(i).sfric + dev - 0.5*value;
		      //dfric: base without noise
		    get(i).dfric = get(i).dfric +0 ;
		 }
	}

	/**
	 * Draws one deviation per column i, shared by every j in that column, from a local generator
	 * seeded with randomseed, so the same seed gives the same pattern. After subtracting 0.5*value
	 * the shift lies in [-value/2, value/2).
	 */
	public void generateNoiseFrictionX(double value, int randomseed) {
		Random ran = new Random();
	    ran.setSeed(randomseed);
	    for (int i=0; i<nx; i++) {
	     double dev = value * ran.nextDouble();
	     for (int j=0; j<ny; j++) {
	    	 int iseed=getIseed(i,j);
	         get(iseed).sfric = get(iseed).sfric + dev - 0.5*value;
	         get(iseed).dfric = get(iseed).dfric + 0;
	     }
	    }
	}
	
	/**
	 * Adds a seeded per-column shift as in generateNoiseFrictionX plus a per-patch term
	 * horscale*(value*r - value/2) drawn from the static ran, so only the column term follows
	 * randomseed. Example: value 2 and horscale 0.5 give a per-patch term in [-0.5, 0.5).
	 */
	public void generateNoiseFrictionX2(double value,double horscale, int randomseed) {
		Random ran2 = new Random();
	    ran2.setSeed(randomseed);
	    for (int i=0; i<nx; i++) {
	     double dev = value * ran2.nextDouble();
	     for (int j=0; j<ny; j++) {
	    	 int iseed=getIseed(i,j);
	    	
	    	 double dev2 = horscale*(value * ran.nextDouble() - 0.5*value);	
	         get(iseed).sfric = get(iseed).sfric + dev - 0.5*value+dev2;
	         get(iseed).dfric = get(iseed).dfric + 0;
	     }
	    }
	}


    /**
     * Sizes the base container for nx*ny patches, allocates every per-patch array to that length
     * and builds the observation point set from this source set and nobs. The per-patch arrays
     * start filled with 0, not the -1 marker the rupture code tests for.
     */
    public StressSourceDataRupture(StressSourceData sd, int nx,int ny,int nobs)
	{
		super(sd,nx*ny);	
		this.nx=nx;
		this.ny=ny;
		this.indexevent = new int[nx*ny];
		this.didnotconverge= new int[nx*ny];
		this.inspectedpatch= new int[nx*ny];
		this.inspectedpatch_ss_opd= new int[nx*ny];
		opd = new ObservationPointData(this,nobs);
	}
    
    public ObservationPointData getObservationData()
    {
    	return opd;
    }

	
	public void setSfricDfricConstant(double sfric, double dfric)
	{
		for (int i=0; i<size(); i++)
		{
			get(i).sfric = sfric;
			get(i).dfric = dfric;
		}
	}

	/**
	 * Rebuilds patch i's total stress from its tectonic stress and its observation point's stress
	 * change, then derives shear and normal stress on the fault plane, pf and the Coulomb value
	 * dcs. TectonicStress.stressCalculation leaves its results in static fields (pf, sn, ss,
	 * vparalel, vperp), so they must be read right after the call, before another patch is
	 * evaluated.
	 */
	public void updateTotalStressPF(int i)
	{
		StressSource ss = get(i);
		ObservationPoint op = opd.get(i);
	    // start from defined stress tensor
	    // add new (additional) stress coming from sources --> in obspoint
	    Matrix3d sc = new Matrix3d(op.stress_change); sc.mul(OKADASTRESSSIGN);
	    ss.stress_tensor_initial.add(ss.tect_stress, sc); // total stress field
	    
	    // switch to residual 
	    double fricangle = ss.sfric;
	    // A patch that already slipped in this rupture is evaluated with dynamic friction;
	    // setAllHealed switches it back.
	    if (ss.failed_ruptureevent) {
	      fricangle = ss.dfric;
	    }

	    if (ss.pressure < -1e-7) {
	      ss.pressure = ss.pressure + 1e-20;
	    }
	    
	    
	    TectonicStress.stressCalculation(ss.azim, ss.dip, ss.stress_tensor_initial, 
	        fricangle,ss.vnormal,ss.pressure, ss.stressdrop);
	    
	    ss.pf = TectonicStress.pf;
	    

		// scale(1, v) copies the plane-parallel and normal vectors into SS and SN.
		ss.SS.scale(1, TectonicStress.vparalel);
	    ss.SN.scale(1, TectonicStress.vperp);

	    ss.snscalar = TectonicStress.sn;
	    ss.ssscalar = TectonicStress.ss;

	    // The Coulomb value uses static friction, with the angle in degrees, even for a failed
	    // patch. Example: ss 10 MPa, sn 20 MPa and sfric 30 give 10 - 0.577*20 = -1.55 MPa.
	    fricangle = ss.sfric;
	    // cs is written only while it is above 1e30, so once set it keeps the first value
	    // computed.
	    if(op.cs>1.0E30)
	    op.cs =ss.ssscalar-Math.tan(fricangle*3.141592653589793/180)*ss.snscalar;
	    op.fault_dp = ss.pressure;
	    ss.dcs =ss.ssscalar-Math.tan(fricangle*3.141592653589793/180)*ss.snscalar;
	    op.setPf(TectonicStress.pf,ss.pressure,ss.dcs);
	}
	/**
	 * Refreshes every patch; performIteration calls this after each slip so that all pf values
	 * reflect the new stress.
	 */
	public void updateTotalStressPF()
	{
	  for (int i=0;i<size();i++)
	  {
		  updateTotalStressPF(i);
	  }
	}
	public void printPF()
	{
	  for (int i=0;i<size();i++)
	  {
		  StressSource ss = get(i);
          ObservationPoint op = opd.get(i);
          logger.debug("patch  "+i+" dcs "+ss.dcs);
	 }
	  
	}
	/**
	 * Refreshes only patches the fast rupture has visited (inspectedpatch > -1), the only ones
	 * whose observation points receive stress in stressUpdateFast.
	 */
	public void updateTotalStressPFFast()
	{
	  for (int i=0;i<size();i++)
	  {
		 if(inspectedpatch[i]>-1) updateTotalStressPF(i);
	  }
	}
	/**
	 * Clears failed_ruptureevent on all patches so the next updateTotalStressPF uses static
	 * friction again.
	 */
	public void setAllHealed()
	{
	  for (int i=0;i<size();i++)
	  {
		  StressSource ss = get(i);
		  ss.failed_ruptureevent = false;
	  }
	}


	/**
	 * Depth is taken as -z; each patch gets its own tectonic tensor from its sh and sH, the shared
	 * minimum horizontal stress azimuth and the rock density.
	 */
	public void getTectonicStresses()
	{

	  for (int i=0;i<size();i++)
	  {
		  StressSource ss = get(i);
		  double depth=-ss.x.z;
		  Matrix3d temp=new Matrix3d();
		  temp = TectonicStress.TectStress(ss.sh, ss.sH, TectonicStress.ShminAzim,TectonicStress.ROCKDENS,depth);
          ss.tect_stress = temp;
	   
	  }
	}
	public void outputStressState()
	{	
		  for (int i=0;i<size();i++)
		  {
			  StressSource ss = get(i);
	   logger.debug("number "+i+"  DISL initial    "+ss.u+"  ss "+ss.ssscalar+" sn  "+ss.snscalar+"  pf before iterate"+ss.pf);
		  }

	 
	}
	/**
	 * Runs performIteration on every patch with pf at or above ITER_TRESHOLD, then recurses into
	 * another pass while any did, until iter passes 99. Because each performIteration refreshes
	 * all patches, patches later in a pass see the stress left by earlier ones. Started at 0, it
	 * makes at most 101 passes.
	 */
	public void checkPf(int iter)
	{
		
	    logger.debug("checking another iteration "+iter);
	    boolean stillfailing=false;
	    for (int i=0;i<size();i++)
	  {
		  StressSource ss = get(i);
	      ObservationPoint op = opd.get(i);

	      if(ss.pf>=PatchDislocation.ITER_TRESHOLD)
	      {
	    	stillfailing=true;
	    	double ssdif=ss.ssscalar;
	        logger.debug("before failure patch "+i+
	        		"  DISL initial    "+ss.u+
	        		"  ss "+ss.ssscalar+" sn  "+ss.snscalar+"  pf before  iterate "+ss.pf);

	    	performIteration(i);
	
	        logger.debug("after failure patch "+i+
	        		"  DISL initial    "+ss.u+
	        		"  ss "+ss.ssscalar+" sn  "+ss.snscalar+"  pf after iterate "+ss.pf);
			logger.debug("effective change of SS [bar] "+(ss.ssscalar-ssdif)/1e5);
	
	      }
	  
	   }
	   if(stillfailing)
	    {
	    	if(iter<100)
	    	{

	    		iter=iter+1;

	    		checkPf(iter);
	    	}
	    	else
	    	{
	        	logger.debug("routine did not converge in "+iter+" iterations");

	    	}
	    }
	    else
	    {
	    	logger.debug("iteration converged in #iterations "+iter);
	    }



	 
	}
	/**
	 * Row-major index. Example with ny 3: (2,1) maps to 7, and 7/3 = 2 with 7 - 2*3 = 1 recovers
	 * it.
	 */
	public int getIseed(int i, int j)
	{
		return i*this.ny+j;
	}

	/**
	 * Pops patch indices from ps until it yields -1; each failing patch gets a dislocation solve
	 * and pushes its four neighbours. It returns early once ITOTALPATCH exceeds MAXTOTALPATCH, and
	 * it returns true on every path, so the caller's updateperm becomes true even if nothing
	 * failed.
	 */
	private boolean progressRuptureStack(PatchStack ps, boolean updateperm, double time, SeismicEvent se, int icount) {
		
	  if(icount>MAXPATCHSTEP ||ITOTALPATCH>MAXTOTALPATCH) return true;
	  
      int i=ps.getNextIndexFromStack(true);
	  if(didnotconverge[i]!=-1)
	  { 
		  logger.warn(" handling patch which has been problematic before "+i);
	  }
	  while (i>-1)
	  {
	
		  // Tested per popped index because performIteration can raise MAXTOTALPATCH inside the
		  // loop.
		  if(ITOTALPATCH>MAXTOTALPATCH) return true; 
		  if(icount%100==0)  logger.debug("iterating on patch "+i+"  x "+get(i).x+"  Nstack "+ps.NSTACK+" NTOTALADDED "+ps.NTOTALADDED);
		  
		  icount=icount+1;
		//	find all patches that have failed
		  double scale=1.0;
		  int ievent=-1;
		  // Recovers grid coordinates from i = iseed*ny + jseed.
		  int iseed=i/this.ny;
		  int jseed=i-iseed*this.ny;
	    
	      StressSource ss = get(i);
	      ObservationPoint op = opd.get(i);

	      
	      double dpfcriterium=ss.pf;
	      dpfcriterium=Math.abs(ss.pf);
	      // A patch not yet in an event fails at pf >= threshold; one already in the event needs
	      // |pf| >= threshold+0.01, so a patch that has slipped needs a margin to slip again, and
	      // a strongly negative pf can also qualify.
	      boolean okfail=indexevent[i]==-1 && ss.pf>=PatchDislocation.ITER_TRESHOLD || 
	    		         indexevent[i]!=-1 && dpfcriterium>=PatchDislocation.ITER_TRESHOLD+0.01;
		  if( okfail )
		  {
			 updateperm=true; 
			 // Neighbours come from getIbakIfor and getJbakJfor, which step past patches marked in
			 // didnotconverge and may return the patch's own coordinate.
			 int ibak=  getIbakIfor( iseed, jseed, -1); 
			 int ifor=  getIbakIfor( iseed, jseed, 1); 
			 int jbak=  getJbakJfor( iseed, jseed, -1);  
			 int jfor=  getJbakJfor( iseed, jseed, 1); 

            double ssorig=ss.ssscalar;
            double snorig=ss.snscalar;
	        logger.debug(" patch (" +iseed+","+ jseed+")   before iteration stress diag   "+
	        		"DISL initial    "+ss.u+
	        		"  ss "+ss.ssscalar+" sn  "+ss.snscalar+"  pf before  iterate "+ss.pf+"  fluid pressure "+ss.pressure
	        		);
		    // The first failing patch of an event creates it at its own position and the given
		    // time. se then stays set for the rest of this loop, so later patches are tagged with
		    // the last event index.
		    if(se==null) 
			{
		        se= new SeismicEvent(ss.x.x,ss.x.y,ss.x.z,time,0.0,0.0);
	  	        ievent=sed.add(se);
	  	        indexevent[i]=ievent;
			}
		    else
		    {
 	            indexevent[i]=sed.getSeismicEventContainer().size()-1;
		    }

		       	// performIteration refreshes pf on all patches before any neighbour is pushed, so
		       	// the stack sees the new stress.
		       	performIteration(i);
	
	        logger.debug("after failure patch "+i+
	        		"  DISL initial    "+ss.u+
	        		"  ss "+ss.ssscalar+" sn  "+ss.snscalar+"  pf after iterate "+ss.pf
	        		);
	        logger.debug(" patch (" +iseed+","+ jseed+")  "+ss.x+
	        		"  effective change of SS [bar] "+(ss.ssscalar-ssorig)/1e5+
	        		" for  SN change  "+(ss.snscalar-snorig)/1e5+"  fluid pressure "+ss.pressure+
	        		"    after iteration stress determinant "+diag(ss.stress_tensor_initial));
            
	        // neighbours already part of the event go first, the others after
	        boolean[] ok=new boolean[4];
	        
            // ok[k] set to false marks a neighbour already pushed in the first group, so the
            // second group does not push it again; index 0 is i-1, 1 is i+1, 2 is j-1, 3 is j+1.
            // Since a neighbour can equal i, the inew != i tests keep the patch from pushing
            // itself.
            for (int ii=0; ii<4;ii++) ok[ii]=true;
	        int inew=-1;
            inew=getIseed(ifor,jseed);
		    if(indexevent[inew] !=-1 && inew !=i)
		    {
		        ps.add2Stack(get(inew), inew);	
                ok[1]=false;
		    }

            inew=getIseed(ibak,jseed);
		    if(indexevent[inew] !=-1 && inew !=i)
		    {
		        ps.add2Stack(get(inew), inew);
		        ok[0]=false;
		    }


            inew=getIseed(iseed,jbak);
		    if(indexevent[inew] !=-1 &&inew !=i)
		    {
		        ps.add2Stack(get(inew), inew);
		        ok[2]=false;
		    }


            inew=getIseed(iseed,jfor);
		    if(indexevent[inew] !=-1 &&inew !=i)
		    {
		        ps.add2Stack(get(inew), inew);	
		        ok[3]=false;
		    }

	    	inew=getIseed(ifor,jseed) ;
	    	if(ok[1]&&  inew !=i)
	    	{
	    	  ps.add2Stack(get(inew), inew);
	    	}
	    	inew=getIseed(ibak,jseed);
	    	if( ok[0]&&inew !=i)
	    	{
	    	  ps.add2Stack(get(inew), inew);
	    	}

	    	inew=getIseed(iseed,jbak) ;
	    	if( ok[2]&&  inew !=i)
	    	{
	    	  ps.add2Stack(get(inew), inew);
	    	}
	    	inew=getIseed(iseed,jfor);
	    	if( ok[3]&& inew!=i)
	    	{
		      ps.add2Stack(get(inew), inew);	    	
	    	}

		  }
		  
		  // Counted for every popped index, whether it failed or not.
		  ITOTALPATCH++;
		  
		  i=ps.getNextIndexFromStack(true);
	  }
	  
	  return true;
      
	}
	
	
	/**
	 * Depth-first recursive variant: a failing patch solves and then recurses into its clamped
	 * neighbours in the order j+1, j-1, i-1, i+1, and recursion stops at patches that fail the
	 * test. Returns true if any patch in the call tree failed, else the incoming updateperm.
	 * Recursion depth grows with the size of the rupture.
	 */
	private boolean progressRupture(int i, boolean updateperm, double time, SeismicEvent se) {
//		find all patches that have failed
		  double scale=1.0;
		  int ievent=-1;
		  int iseed=i/this.ny;
		  int jseed=i-iseed*this.ny;
	    
	      StressSource ss = get(i);
	      ObservationPoint op = opd.get(i);

	      
	      double dpfcriterium=ss.pf;
	      dpfcriterium=Math.abs(ss.pf);
	      boolean okfail=indexevent[i]==-1 && ss.pf>=PatchDislocation.ITER_TRESHOLD || 
	    		         indexevent[i]!=-1 && dpfcriterium>=PatchDislocation.ITER_TRESHOLD+0.01;
		  if( okfail)
		  {
			 updateperm=true; 
			 // Clamping makes an edge neighbour equal the patch itself, which the recursion checks
			 // below skip.
			 int ibak=  Math.max(0, iseed-1); 
			 int ifor=  Math.min(iseed+1, this.nx-1); 
			 int jbak=  Math.max(0, jseed-1); 
			 int jfor=  Math.min(jseed+1, this.ny-1); 

           double ssorig=ss.ssscalar;
           double snorig=ss.snscalar;
	        logger.debug(" patch (" +iseed+","+ jseed+")   before iteration stress diag   "+
	        		"DISL initial    "+ss.u+
	        		"  ss "+ss.ssscalar+" sn  "+ss.snscalar+"  pf before  iterate "+ss.pf
	        		);
		    if(se==null) 
			{
		        se= new SeismicEvent(ss.x.x,ss.x.y,ss.x.z,time,0.0,0.0);
	  	        ievent=sed.add(se);
	  	        indexevent[i]=ievent;
			}
		    else
		    {
 	            indexevent[i]=sed.getSeismicEventContainer().size()-1;
		    }

		       	performIteration(i);
	
	        logger.debug("after failure patch "+i+
	        		"  DISL initial    "+ss.u+
	        		"  ss "+ss.ssscalar+" sn  "+ss.snscalar+"  pf after iterate "+ss.pf
	        		);
	        logger.debug(" patch (" +iseed+","+ jseed+")  "+ss.x+
	        		"  effective change of SS [bar] "+(ss.ssscalar-ssorig)/1e5+
	        		" for  SN change  "+(ss.snscalar-snorig)/1e5+
	        		"    after iteration stress determinant "+diag(ss.stress_tensor_initial));
	        
	        if(jfor !=jseed) 
	        	updateperm=progressRupture( getIseed(iseed,jfor), updateperm, time, se);
	        if(jbak!=jseed) 
	        	updateperm=progressRupture( getIseed(iseed,jbak), updateperm, time, se);
	        if(ibak !=iseed) 
	        	updateperm=progressRupture( getIseed(ibak,jseed), updateperm, time, se);
	        if(ifor !=iseed) 
	        	updateperm=progressRupture( getIseed(ifor,jseed), updateperm, time, se);

		  }
	   
		  return updateperm;
	}
	    /**
	     * Mean of the diagonal, a third of the trace, logged as a summary of the total stress.
	     */
	    private double diag(Matrix3d t) {
			
			return (t.m00+t.m11+t.m22)/3.0;
		}

	/**
	 * Marks patch i as slipped, solves its dislocation, applies the slip to all observation points
	 * and refreshes every patch. problemconvergence starts true, so the solve block always runs; a
	 * patch already marked in didnotconverge skips the solve and only widens MAXTOTALPATCH.
	 */
	public void performIteration(int i)
	{       get(i).failed_ruptureevent = true;
			StressSource ss=get(i);
			ObservationPoint op=getObservationData().get(i);
			boolean problemconvergence=true;
			if(problemconvergence)
			{
				if (didnotconverge[i]==-1)
				{
		       	    Vector3d alternative2SS = new Vector3d();
		       	    Vector3d newnormal1 =new Vector3d();
		       	    Vector3d newnormal2 =new Vector3d();
		       	    Vector3d newnormal =new Vector3d();
		       	    Vector3d oldnormal=TectonicStress.getNormal(ss.azim,ss.dip);
			  	    // Two candidate plane normals for the current stress and static friction, from
			  	    // signs +1 and -1.
			  	    TectonicStress.getST(ss.stress_tensor_initial,null, +1, ss.sfric,newnormal1);
				    TectonicStress.getST(ss.stress_tensor_initial,null, -1, ss.sfric,newnormal2);
		       	    // pick the candidate plane closest to the current fault plane
		       	    double d1=Math.abs(newnormal1.dot(oldnormal));
		       	    double d2=Math.abs(newnormal2.dot(oldnormal));
		       	    if (d1>d2) newnormal=newnormal1;
		       	    else newnormal=newnormal2;
				    // alternative2SS receives the stress on the chosen plane and is handed to
				    // DislocationTry1 as the direction to try.
				    TectonicStress.getStress(newnormal, 
						ss.stress_tensor_initial, alternative2SS);
				    double rotangle=0.0;
				    // Tries rotation angles 0, 5, ..., 85 degrees, at most 18 solves, stopping at
				    // the first for which DislocationIterate returns false.
				    while (problemconvergence && rotangle<90)
				    {
	        		  
			    		 PatchDislocation.DislocationTry1(ss,alternative2SS, rotangle, op);
	        		  	 problemconvergence=PatchDislocation.DislocationIterate();    
	
	        		  	 
	        		  	 if(problemconvergence)
	        		  	 {
	        		  		 // Only the unrotated failure is recorded as a PatchProblem, with the
	        		  		 // traction read from TectonicStress after that solve; it also grants
	        		  		 // the stack loop 10000 more patches.
	        		  		 if(problemconvergence &&rotangle<0.001)
	        		  		 {
	        		  			MAXTOTALPATCH=ITOTALPATCH+10000;
		        		        Vector3d traction=TectonicStress.getT();
	        		  			PatchProblem pp=new PatchProblem(i,
	        		  					                    ss.x.x,ss.x.y,ss.x.z,thistime,
	        		  					                    traction.x ,traction.y,traction.z);
	        		  			ppd.add(pp);
	        		  		 }
	        		  		
	        		  		rotangle=rotangle+5.0;
	        		  	 }
				    }
					// Set once all 18 angles have failed; from then on getIbakIfor and getJbakJfor
					// step past this patch and checkPfSeedStack does not pick it as a seed.
					if(problemconvergence) didnotconverge[i]=1;
				
				}
				else
				{
					MAXTOTALPATCH=ITOTALPATCH+10000;
				}
			}     

	        // Runs whether or not the solve converged, so whatever u the patch holds is applied.
	        stressUpdate(i);
		    updateTotalStressPF();
		 
	}
	/**
	 * Seed loop using the recursive progressRupture: each pass finds the failing patch with the
	 * largest |pf| and ruptures from it, continuing the previous event when the seed lies within
	 * maxdist of a patch already in an event. The moment is added to the event's existing moment,
	 * so a continued event accumulates. The loop ends only when no patch meets the failure test.
	 */
	public void checkPfSeed(double time, double maxdist)
	{
	//	find all patches that have failed
		StressSource ss=null;

		boolean updateperm=false;
		  boolean failed=true;
		  SeismicEvent se = null;
		  int iseed=-1;
	      double maxproxfailure=0.0;
		  // Reset once per call, so event membership and the 0.01 margin carry over between seeds
		  // of the same call.
		  for (int i=0; i<size();i++ )
		  { 
			  indexevent[i]=-1;
		  }

		       while (failed)
		       {
		 		   failed=false;
		   		   // Starting the maximum at the threshold keeps only failing patches; >= lets the
		   		   // later of equal values win.
		   		   maxproxfailure=PatchDislocation.ITER_TRESHOLD; 
		   		   for (int i=0; i<size();i++ )
				   {
				       ss=get(i);
				       double offset=0.0;
				       double dpfcriterium=ss.pf;
				       dpfcriterium=Math.abs(ss.pf);
				       boolean okfail=indexevent[i]==-1 && ss.pf>=PatchDislocation.ITER_TRESHOLD || 
				    		         indexevent[i]!=-1 && dpfcriterium>=PatchDislocation.ITER_TRESHOLD+0.01;
				       if( okfail)                  
				       {
				        failed=true;
				       	if(dpfcriterium>=maxproxfailure)
				       	{
				        	maxproxfailure=dpfcriterium;
				        	iseed=i;
				        }
				     }
				     
				  }
				  if(failed) 
				  {
					       logger.debug("FINDING A PATCH TO FAIL "+iseed);
				           ss=get(iseed);
				
					       logger.debug("entering iteration for iseed "+iseed+"with pf "+ss.pf);
					       // On the first seed no patch is in an event, so mindistRuptured returns
					       // 1e38 and a new event starts unless maxdist exceeds that.
					       if(mindistRuptured(ss)<maxdist)
					       {
					          
					          updateperm=progressRupture( iseed, updateperm, time, se);	
					       }
					       else 
					       {
					          updateperm=progressRupture( iseed, updateperm, time, null);	
					       }
					
					       logger.debug("performed rupture for iseed "+iseed+ "  pf  "+ss.pf);
					 
				           // The event just continued or created is the last one in the container.
				           int index=sed.getSeismicEventContainer().size()-1;
				           se=sed.get(index);

				           double moment=calculateMoment(se.getRuptureCentroid());
					       double area=calculateRuptureArea();
					       se.setArea(area);
					       se.setMoment(se.getMoment()+moment);
					       
					       se.calculateSI_MW();
	                       
					       clearRupture_u();
				      }
		       }

	}
	/**
	 * Stack-driven rupture search run in two passes. didnotconverge is cleared at the start of
	 * each pass, so a patch that failed to converge in the first pass can be tried again in the
	 * second. icount counts seeds over both passes and stops at 100. Each seed resets the patch
	 * counters and the stack, then ruptures from the eligible patch with the largest |pf|; moment
	 * and area are computed from the event index and indexevent and set, not added.
	 */
	public  void checkPfSeedStack(double time, double maxdist, PatchStack ps)
	{
		thistime=time;
        int icount=0;
		StressSource ss=null;

		boolean updateperm=false;
		  boolean failed=true;
		  SeismicEvent se = null;
		  int iseed=-1;
	      double maxproxfailure=0.0;
		  for (int i=0; i<size();i++ )
		  { 
			  indexevent[i]=-1;
			  didnotconverge[i]=-1;
		  }
          // Event slip is cleared once per call, so event_u sums all seeds of this call.
          clearEvent_u();

		  for (int ipass=0;ipass<2; ipass++)
		  {
				       failed=true;
				       
				       for (int i=0; i<size();i++ )
				       {

				         didnotconverge[i]=-1;
				       }
				       
				       while (failed & icount <100)
				       {
			    	
					        // Reset per seed so that each seed starts with a budget of 10000
					        // patches.
					        ITOTALPATCH=0;
					        MAXTOTALPATCH=10000;
					 		icount=icount+1;
					 		ps.forcedCleanStack();
					           logger.debug("new rupture event");
					 		failed=false;
					   		maxproxfailure=PatchDislocation.ITER_TRESHOLD; 
						       int ncandidate=0;
			
							   for (int i=0; i<size();i++ )
							   {
							       ss=get(i);
							       double offset=0.0;
							       double dpfcriterium=ss.pf;
							       dpfcriterium=Math.abs(ss.pf);
							       boolean okfail=indexevent[i]==-1 && ss.pf>=PatchDislocation.ITER_TRESHOLD || 
							    		         indexevent[i]!=-1 && dpfcriterium>=PatchDislocation.ITER_TRESHOLD+0.01;
							       // Patches marked in didnotconverge are not eligible as seeds in
							       // this pass.
							       if( okfail && dpfcriterium>=maxproxfailure &&
							    		     (ncandidate==0|| Math.random()>=0) &&
							    		   	didnotconverge[i]==-1	  )                  
							       {
							        failed=true;
							       	if(dpfcriterium>=maxproxfailure)
							       	{
	
							        	maxproxfailure=dpfcriterium;
							        	iseed=i;
							            ncandidate++;
							        }
							     }
							     
							  }
							  if(failed) 
							  {
	
						           ss=get(iseed);
						           logger.debug("FOUND A PATCH TO FAIL "+iseed+" with pf "+ss.pf);
			                       if(didnotconverge[iseed]!=-1 )
			     		           { 
			     			        logger.warn(" handling patch which has been problematic before "+iseed);
			     		           }
						        ps.add2Stack(ss,iseed);
						        if(mindistRuptured(ss)<maxdist)
						        {
							          
							          updateperm=progressRuptureStack(ps, updateperm, time, se, 0);	
							    }
							     else 
							    {
							          updateperm=progressRuptureStack(ps, updateperm, time, null, 0);	
							        }
							        logger.debug("performed rupture for iseed "+iseed+ "  pf  "+ss.pf);
							 
						        int index=sed.getSeismicEventContainer().size()-1;
						        se=sed.get(index);

							    double moment=calculateMoment2(index,indexevent,se.getRuptureCentroid());
								double area=calculateRuptureArea(index,indexevent);
								se.setArea(area);
								se.setMoment(moment);
								// D is derived from the area and the moment just set.
								se.setD(calculateDisplacement(area,se.getMoment()));
								   
							    se.calculateSI_MW();
							    clearRupture_u();
						      }

				       }


		  }
		  // Only the last event is tested against MWTRESHOLD and removed if below it.
		  if(se!=null) 
		  {
		   	 int index=sed.getSeismicEventContainer().size()-1;
		     if(se.MW<MWTRESHOLD) sed.getSeismicEventContainer().removeElementAt(index);
		  }

		  // For each patch still marked in didnotconverge that still meets a failure test, records
		  // its principal stresses and directions plus getST results on its own fault plane
		  // (stnormal) and with no normal given (stfav) in sstd, which writePatchProblems saves.
		  // This test accepts pf >= threshold whether or not the patch joined an event.
		  for (int i=0; i<size();i++ )
		  {
		     ss=get(i);
		     if(didnotconverge[i]!=-1)
		     {
 		       double dpfcriterium=ss.pf;
		       dpfcriterium=Math.abs(ss.pf);
		       boolean okfail=
		    		         ss.pf>=PatchDislocation.ITER_TRESHOLD ||
		                     indexevent[i]!=-1 && dpfcriterium>=PatchDislocation.ITER_TRESHOLD+0.01;
			   if(okfail)
			   {
				 logger.warn("unresolved problem finding U --> pf==0 for patch "+i);
		         Vector3d stresses= new Vector3d();
		   	     Vector3d p1=new Vector3d();
		         Vector3d p2=new Vector3d();
		         Vector3d p3=new Vector3d();
		         double stfav=0.0;
		         double stnormal=0.0;
            	 Vector3d normal=TectonicStress.getNormal(ss.azim,ss.dip);
            	   
		         TectonicStress.getEig(ss.stress_tensor_initial, p1,p2,p3, stresses);
		         Vector3d outputNormal = new Vector3d();
	             stnormal=TectonicStress.getST(ss.stress_tensor_initial, normal, 1, ss.sfric, outputNormal);
		         stfav=TectonicStress.getST(ss.stress_tensor_initial, null, 1, ss.sfric, outputNormal);
		         
		         StressST st = new StressST(i,0,0,ss.x, thistime, stresses,p1,p2,p3,stnormal,stfav);
		         sstd.add(st);

			   }
	
	        	 
		     }
		      
		  }
		
	}

	/**
	 * Scans all nx*ny patches; returns 1e38 when no patch has joined an event yet, so the callers'
	 * comparison with maxdist then starts a new event.
	 */
	public double mindistRuptured(StressSource ss)
	{
		double mindist=1.0e38;
		for (int i=0; i<nx; i++)
        {  
           for (int j=0; j<ny; j++)
           {
        	   if(indexevent[i*ny+j]!=-1)
   		       {
   		    	   Vector3d dist= new Vector3d(ss.x);
   		    	   dist.sub(get(i*ny+j).x);
   		    	   double d=dist.length();
   		    	   if(d<mindist) mindist=d;
   		       }
           }
        }  
		
		return mindist;
		
	}
	

	/**
	 * Fast seed loop: like checkPfSeed but ruptures through progressRuptureFast, which only
	 * updates observation points of visited patches. After each seed stressUpdateFastEndSeed
	 * brings the remaining points up to date and every patch is refreshed. indexevent and
	 * inspectedpatch are reset once per call. Returns true if any patch failed.
	 */
	public boolean checkPfSeedFast(double time, double maxdist) 
	{
		StressSource ss =null;
		boolean updateperm=false;
		boolean failed=true;
		boolean foundrupture=false;
		int iseed=-1;
        double maxproxfailure=0.0;
        for (int i=0;i<size();i++) {indexevent[i]=-1; inspectedpatch[i]=-1;Ninspected=0;}
        SeismicEvent se =null;
        
		while (failed)
		{
			failed=false;
		    maxproxfailure=PatchDislocation.ITER_TRESHOLD;
	        for (int i=0; i<size();i++ )
	        {
		       ss=get(i);
		       double offset=0;
		       if( indexevent[i]==-1 && ss.pf>=PatchDislocation.ITER_TRESHOLD || 
		    	   indexevent[i]!=-1 && Math.abs(ss.pf)>=PatchDislocation.ITER_TRESHOLD+0.01)
		       {
			      failed=true;
		          foundrupture=true;
			      if(Math.abs(ss.pf)>=maxproxfailure)
			      {
			        maxproxfailure=Math.abs(ss.pf);
			        iseed=i;
			      }
		       }
		  
	        }
	        if(failed) 
	        {
	        	logger.debug(iseed+"  inspectedpatch "+inspectedpatch[iseed]+" index event "+indexevent[iseed]);
	           ss=get(iseed);
		       logger.debug("entering iteration for iseed "+iseed+"with pf "+ss.pf);
		       if(mindistRuptured(ss)<maxdist)
		       {
		          
		          updateperm=progressRuptureFast( iseed, updateperm, time, se);	
		       }
		       else 
		       {
		          updateperm=progressRuptureFast( iseed, updateperm, time, null);	
		       }
		       logger.debug("performed rupture for iseed "+iseed);
			 
			   int index=sed.getSeismicEventContainer().size()-1;
			   se=sed.get(index);
			
			   double moment=calculateMoment(se.getRuptureCentroid());
			   double area=calculateRuptureArea();
			
			   se.setArea(area);
			   se.setMoment(se.getMoment()+moment);
			   se.calculateSI_MW();
			   // Must run before clearRupture_u, since it applies each event patch's rupture_u to
			   // the points skipped during the rupture.
			   stressUpdateFastEndSeed();
			   clearRupture_u();
			   updateTotalStressPF();

		       logger.debug("performed rupture for iseed "+iseed);
	        
	        }

		
		} 
		return foundrupture;
	}
	/**
	 * Variant in which every seed starts a new event: indexevent and the inspected state are reset
	 * on each pass, the moment is set rather than added, and all patches are healed afterwards so
	 * the next pass uses static friction. The seed is the patch with the largest signed pf above
	 * the threshold, the first of equal values.
	 */
	public void checkPfSeedFastOld(double time) 
	{
		StressSource ss =null;
		boolean updateperm=false;
		boolean failed=true;
		boolean foundrupture=false;
		int iseed=-1;
        double maxproxfailure=0.0;
		while (failed)
		{
			failed=false;
	        for (int i=0;i<size();i++) {indexevent[i]=-1; inspectedpatch[i]=-1;Ninspected=0;}
		    maxproxfailure=PatchDislocation.ITER_TRESHOLD;
	        for (int i=0; i<size();i++ )
	        {
		       ss=get(i);
		       double offset=0;
		       if(indexevent[i]!=-1) offset=0.01;
		       if(ss.pf>maxproxfailure+offset)
		       {
			      failed=true;
		          foundrupture=true;
		          maxproxfailure=ss.pf;
			      iseed=i;
		       }
		  
	        }
	        if(failed) 
	        {
		        logger.debug("FINDING A PATCH TO FAIL "+iseed+"  inspectedpatch "+inspectedpatch[iseed]+" index event "+indexevent[iseed]);

		        ss=get(iseed);
			    logger.debug("entering iteration for iseed "+iseed+"with pf "+ss.pf);
			    updateperm=progressRuptureFast( iseed, updateperm, time, null);	
		        logger.debug("performed rupture for iseed "+iseed);
			 
			   int index=sed.getSeismicEventContainer().size()-1;
			   SeismicEvent se=sed.get(index);
	
			   double moment=calculateMoment(se.getRuptureCentroid());
			   double area=calculateRuptureArea();
			
			   se.setArea(area);
			   se.setMoment(moment);
			   se.calculateSI_MW();
			   stressUpdateFastEndSeed();
			   clearRupture_u();
			  
			   setAllHealed();
			   updateTotalStressPF();

		       logger.debug("performed rupture for iseed "+iseed);
	        
	        }

		
		} 
	}
	


		/**
		 * Recursive fast rupture: visiting a patch registers it as inspected even if it then does
		 * not fail. A failing patch joins the event, solves, and recurses into all four clamped
		 * neighbours in the order i-1, i+1, j+1, j-1. At an edge a clamped neighbour is the patch
		 * itself, which now needs |pf| >= threshold+0.01 to fail again.
		 */
		private boolean progressRuptureFast(int i, boolean updateperm, double time, SeismicEvent se) {
			
//		find all patches that have failed
		  double scale=1.0;
		  int ievent=-1;
		  int iseed=i/this.ny;
		  int jseed=i-iseed*this.ny;
	    
	      StressSource ss = get(i);
	      ObservationPoint op = opd.get(i);
	      
	      // Registration applies the slip already released by earlier inspected patches to this
	      // point before its pf is tested.
	      if(inspectedpatch[i]<0)
	      {
	    	  addSStoInspected(i);
	        }
	      
	      double dpfcriterium=ss.pf;
	      dpfcriterium=Math.abs(ss.pf);
	      boolean okfail=indexevent[i]==-1 && ss.pf>=PatchDislocation.ITER_TRESHOLD || 
	    		         indexevent[i]!=-1 && dpfcriterium>=PatchDislocation.ITER_TRESHOLD+0.01;
		  if( okfail)
		  {
		        if(se==null) 
			    {
		            se= new SeismicEvent(ss.x.x,ss.x.y,ss.x.z,time,0.0,0.0);
	  	            ievent=sed.add(se);
	  	            indexevent[i]=ievent;
			    }
		        else
		        {
			        indexevent[i]=sed.getSeismicEventContainer().size()-1;

		        }
			 
			 updateperm=true; 


			 int ibak=  Math.max(0, iseed-1); 
			 int ifor=  Math.min(iseed+1, this.nx-1); 
			 int jbak=  Math.max(0, jseed-1); 
			 int jfor=  Math.min(jseed+1, this.ny-1); 

           double ssorig=ss.ssscalar;
           double snorig=ss.snscalar;
	        logger.debug("before failure patch "+i+
	        		"  DISL initial    "+ss.u+
	        		"  ss "+ssorig+" sn  "+snorig+"  pf before  iterate "+ss.pf
	        		);

		       	performIterationFast(i);
	
	        logger.debug("after failure patch "+i+
	        		"  DISL initial    "+ss.u+
	        		"  ss "+ss.ssscalar+" sn  "+ss.snscalar+"  pf after iterate "+ss.pf
	        		);
	        logger.debug(" patch (" +iseed+","+ jseed+")" +" + effective change of SS [bar] "+(ss.ssscalar-ssorig)/1e5+
	        		" for  SN change  "+(ss.snscalar-snorig)/1e5
	        		);

		       updateperm=progressRuptureFast(getIseed(ibak,jseed), updateperm, time, se);
	           updateperm=progressRuptureFast(getIseed(ifor,jseed), updateperm, time, se);
	           updateperm=progressRuptureFast(getIseed(iseed,jfor), updateperm, time, se);
	           updateperm=progressRuptureFast( getIseed(iseed,jbak), updateperm, time, se);

		  }
	   
		  return updateperm;
		}
		
		// steps along j until a patch that has not failed to converge, or the edge, is reached
		private int getJbakJfor(int i, int j, int jstep) {
	        boolean edge=false;
	        boolean ok=false;
	        int jtarget=j;
	        // Example with ny 5, j 2, step +1: tries j 3; if that patch is marked, tries 4, which
	        // is the edge, and returns 4 if it is unmarked, else 2. With j already on the edge in
	        // the step direction, clamping keeps the target at j.
	        while(!edge && !ok)
	        {
	        	jtarget+=jstep;
	     	  	jtarget=Math.max(0, jtarget);
   			    jtarget=Math.min(this.ny-1, jtarget);
   			    edge=false;
   			    if(jtarget==0 || jtarget==ny-1)  edge=true;
	     	  	ok=true;
	     	  	int ij=getIseed(i,jtarget);
	     	  	ok=didnotconverge[ij]==-1;
	        }
	        if(ok) return jtarget;		
			return j;
		}
		// steps along i until a patch that has not failed to converge, or the edge, is reached
		private int getIbakIfor(int i, int j, int istep) {
	        boolean edge=false;
	        boolean ok=false;
	        int itarget=i;
	        // Same walk along i, clamped to 0..nx-1, returning i when no unmarked patch is reached
	        // before the edge.
	        while(!edge && !ok)
	        {
	        	itarget+=istep;
	     	  	itarget=Math.max(0, itarget);
   			    itarget=Math.min(this.nx-1, itarget);
   			    edge=false;
   			    if(itarget==0 ||itarget ==nx-1)  edge=true;
	     	  	ok=true;
	     	  	int ij=getIseed(itarget,j);
	     	  	ok=didnotconverge[ij]==-1;
	        }
	        if(ok) return itarget;		
			return i;
		}
		


	/**
	 * Single unrotated dislocation try whose convergence result is not used. The slip reaches only
	 * inspected observation points and only inspected patches are refreshed, so the cost per step
	 * follows the number of visited patches instead of the whole grid.
	 */
	public void performIterationFast(int i)
		{        get(i).failed_ruptureevent = true;
				StressSource ss=get(i);
				ObservationPoint op=getObservationData().get(i);
				
				 PatchDislocation.DislocationTry1(ss,null, 0.0, op);
        		  	 PatchDislocation.DislocationIterate();    
		             
		               stressUpdateFast(i);
					 updateTotalStressPFFast();
			 
		}
	/**
	 * Same single try as performIterationFast, but updates every observation point and patch.
	 */
	public void performIterationOld(int i)
	    {        get(i).failed_ruptureevent = true;
	    		StressSource ss=get(i);
				ObservationPoint op=getObservationData().get(i);
					    PatchDislocation.DislocationTry1(ss,null, 0.0, op);
        		  	 PatchDislocation.DislocationIterate();

                   stressUpdate(i);
				 updateTotalStressPF();
		 
    }


	/**
	 * Converts the event list to table data with refx and refy cast to float, then saves it in CSV
	 * mode under basename followed by seismicevents.csv.
	 */
	public void writeSeismicEvents(double refx, double refy,String basename)
	{
		sed.setFilename(basename+"seismicevents.csv");
		sed.convert2Data((float)refx,(float)refy);
		sed.setReadwritemode(TableFD.CSV);
		sed.SaveFile();
	}
	/**
	 * Saves the convergence problem records and the stress records of unresolved patches to two
	 * text files whose names start with basename.
	 */
	public void writePatchProblems(String basename)
	{
		ppd.setFilename(basename+"patchProblems.txt");
		ppd.convert2Data();
		ppd.SaveFile();
		sstd.setFilename(basename+"patchstdata.txt");
		sstd.convert2Data();
		sstd.SaveFile();
		
	}

	/**
	 * Evaluates this source set, and additional if given, on a new grid of points at fixed y from
	 * (xmin, zmin) to (xmax, 0), then writes the plane under subdirname. final_u2u runs first, so
	 * calculateAll uses the state it sets.
	 */
	public void plotSectionXZ(String basename,String subdirname,double xmin, double xmax, double y, double zmin, int loadnumber, StressSourceData additional)
	{
		    Vector3d xzs=new Vector3d(xmin,y,zmin);
		    logger.debug(" plotsectionXZ  start "+ xzs.toString());
	        Vector3d xze=new Vector3d(xmax,y,0.0);
			logger.debug(" plotsectionXZ  end "+ xze.toString());
            ObservationPointData  opdlocal= new ObservationPointData();
       	    ObservationPoint [][] gopXZ = ObservationPoint.getObservationPointArray(xzs, xze, 0, 20, 80,opdlocal);
        	final_u2u();

			calculateAll(opdlocal);
			if(additional!=null) additional.calculateAll(opdlocal);
			
			ObservationPointData.outputPlane(gopXZ,0,basename,subdirname,loadnumber);
	}
	
	/**
	 * Same as plotSectionXZ with a 40 by 40 grid, the fixed subdirectory XZdislocation and no
	 * additional sources.
	 */
	public void write(String basename,double xmin, double xmax, double y, double zmin,int loadnumber)
	{
		    Vector3d xzs=new Vector3d(xmin,y,zmin);
	        Vector3d xze=new Vector3d(xmax,y,0.0);
            ObservationPointData  opdlocal= new ObservationPointData();
       	    ObservationPoint[][] gopXZ = ObservationPoint.getObservationPointArray(xzs, xze, 0, 40, 40,opdlocal);
        	final_u2u();
            calculateAll(opdlocal);
		
		  ObservationPointData.outputPlane(gopXZ,0,basename,"XZdislocation",loadnumber);
		
	}


    /**
     * Applies patch i's slip increment u to every observation point, adds it to final_u, rupture_u
     * and event_u, then zeroes u. calculate must come before the zeroing, and the zeroing keeps
     * the next solve's u from being applied on top of this one.
     */
    public void stressUpdate(int i)
    {
    	StressSource ss=get(i);
       	ss.calculate(opd);
       	ss.final_u.add(ss.u);
       	ss.rupture_u.add(ss.u);
       	ss.event_u.add(ss.u);
       	ss.u.scale(0.0);
    }
    /**
     * Appends patch inspect to the inspected list, then updates its observation point with the
     * slip already released in this rupture by each earlier inspected patch, by putting that
     * patch's rupture_u in place of u for calculate and restoring u right after. The loop stops
     * before the new entry, so the patch is not applied to itself; its pf is refreshed last.
     */
    public void addSStoInspected(int inspect)
    {
	       inspectedpatch[inspect]=Ninspected;;
           inspectedpatch_ss_opd[Ninspected]=inspect;
    	   Ninspected=Ninspected+1;
    	   int index=0;
    	   Vector3d temp=null;
    	   ObservationPoint op=opd.get(inspect);
	       for(int i=0;i<Ninspected-1;i++)
	       {
	    	  index=inspectedpatch_ss_opd[i];
	    	  StressSource ss = get(index);
	    	  temp=ss.u;
 	          ss.u=ss.rupture_u;
	          ss.calculate(op);
	          ss.u=temp;
	       }
	       updateTotalStressPF(inspect);

    }

    /**
     * For each patch in an event, applies its rupture_u to the observation points outside the
     * inspected list, with the same u swap as addSStoInspected, adding what stressUpdateFast
     * skipped.
     */
    public void stressUpdateFastEndSeed()
    {
    	for (int i=0;i<size();i++)
    	  {
    		   if(indexevent[i] >-1)
    		   {
    			  StressSource ss=get(i);
    			  Vector3d temp=ss.u;
    			  ss.u=ss.rupture_u;
    			  ss.calculateNotInspected(opd, inspectedpatch);
    			  ss.u=temp;;
    		
    		   }
    	  }
    }

    /**
     * Same as stressUpdate, but calculate only reaches the first Ninspected inspected points.
     */
    public void stressUpdateFast(int i)
    {
    	StressSource ss=get(i);
       	ss.calculateInspected(opd, inspectedpatch_ss_opd,Ninspected);
       	ss.final_u.add(ss.u);
       	ss.event_u.add(ss.u);
       	ss.rupture_u.add(ss.u);
       	ss.u.scale(0.0);
    }


    
    /**
     * Returns the observation points as an nx by ny array using the i*ny+j layout; the entries are
     * the same objects held in opd.
     */
    public  ObservationPoint[][] getObservationPointArray()
    {
        Vector3d xxs= opd.get(0).x; // first point
        Vector3d xxe= opd.get(nx*ny-1).x; // last point
     
        int i,j;

        int IDIR=2;
        double[] dxdy = new double[2];
        double[] sxsy = new double[2];
        Vector3d stepX=new Vector3d();
        Vector3d stepY=new Vector3d();
        ObservationPoint.initializeStepXY(xxs, xxe, IDIR, nx, ny, stepX, stepY, sxsy, dxdy);
          
        ObservationPoint [][] gop= new ObservationPoint[nx][ny];
  		for(i=0;i<nx;i++)
   		{
  				for(j=0;j<ny;j++)
   		    	{    
  					gop[i][j]=opd.get(i*ny+j);
   		    	}
   		}
    	
    	return gop;
    }
    
    /**
     * Patches strictly between zmin and zmax get static friction only 0.01 above dynamic friction.
     */
    public void setAseismic(double zmin, double zmax)
    {
        for (int i=0;i<size();i++) 
        {
		   StressSource ss=get(i);
		   if(ss.x.z>zmin &&  ss.x.z<zmax)
		   {
			   ss.sfric=ss.dfric+0.01;
		   }
        }    	
    }


    /**
     * Sets each patch's pressure from the well model at its distance to the central patch
     * (icentral, jcentral). The distance is floored at 1, so the central patch, at distance 0, is
     * evaluated at radius 1.
     */
    public void updatePressure(PressureWell pw, double qwell, double time, int icentral, int jcentral)
    {
       int ijcentral=getIseed(icentral,jcentral);
       double radius=0.0;
       Vector3d center=get(ijcentral).x;
       Vector3d sub=new Vector3d();
        for (int i=0;i<nx;i++)
        {
        	for (int j=0;j<ny;j++)
        	{
        	  int ij=getIseed(i,j);
          	  StressSource ss = get(ij);

          	  // sub = center - x; only its length is used.
          	  sub.sub(center, ss.x);
          	  radius=Math.max(1.0, sub.length());
          	  
        	  ss.pressure = 1.0e5* pw.getPressure( time,radius, qwell); // go from bar to Pascal
        	} 
        }   	
    }
    
    /**
     * Overwrites, not adds to, each patch's pressure with dp_fw of the point at the same index in
     * the given set, times scale; this parameter hides the field opd.
     */
    public void incrementPressure(ObservationPointData opd, double scale)
    {
	
		for (int i=0; i<this.size();i++)
	    {
    	 
	        StressSource ss = this.get(i);
	        ObservationPoint c = opd.get(i);
	        ss.pressure =c.dp_fw*scale;
	    }
    }
    
}
