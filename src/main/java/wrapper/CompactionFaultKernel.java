package wrapper;

import javax.vecmath.Vector3d;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * compute a kernel for volume changes.
 *
 */
public class CompactionFaultKernel {

    static private final Logger logger = LoggerFactory.getLogger(CompactionFaultKernel.class);

    StressSourceDataRupture faultKernel = null;
    ObservationPointData faultKernelobs = null;
    StressSourceData compaction_sources = null;
    public static final double VOLSTRAINDEFAULT = -0.00528;

    /**
     * This is a shared scratch vector that getRange overwrites on every call and localps aliases,
     * so concurrent calls interfere.
     */
    public static Vector3d vdif = new Vector3d();
    
    int NX = 20;
    int NY = 20;
    
    static double LENGTHFAC =8; // multiples of length of rectangular in- plane source where the compaction source is active for numerical kernel
    /**
     * An in-plane tolerance of 8/3 ≈ 2.67 source lengths along x, or widths along y, from the
     * kernel centre.
     */
    static double INPLANETOL = LENGTHFAC/3; // for the flagging as in-plane
    int NXNY2=10;
    double dxdy2 = 0;
    double reservoirthickness; 
    CoordinateTransformation ct=null;
    int istart, iend, jstart, jend;
    //------------------------------------------------------------------------------
    /**
     * 
     * @param psloc location of the point source
     * @param center
     * @param length in plane, south south west to north north east direction
     * @param width in plane, south- east to norther west
     * @return true if the source lies in the kernel plane and a valid index range was set
     */
    public boolean getRange(Vector3d psloc, Vector3d center, double length, double width) {
        //get source local coords 
        vdif.sub(center, psloc);
        // Maps global coordinates to kernel-plane coordinates; ct has origin 0, so only the
        // rotation acts on center - psloc.
        ct.transformVector(false, vdif);
        Vector3d localps = vdif;
        if (localps.x*localps.x+localps.y*localps.y<2500) {
            double k=0;
            k-=1;
        }
        // make sure that the source is in plane and within the reservoir thickness
        if (Math.abs(localps.x)/length < INPLANETOL && Math.abs(localps.y)/width < INPLANETOL) {
            if (Math.abs(localps.z) < reservoirthickness ) { 
                // first integer index for the kernel array:
                double dij = length/dxdy2; // how many cells to cover the in plane dimensions of the point source
                // Index 0.5*NXNY2 is the kernel centre; x maps to j and y to i. With NXNY2 160,
                // dxdy2 1 m and length 20, dij is 20, so a source 5 m along x starts at j = 80 + 5
                // - 10 = 75.
                jstart = (int) Math.max(0, .5 * NXNY2 + localps.x / dxdy2-.5*dij);
                istart = (int) Math.max(0, .5 * NXNY2 + localps.y / dxdy2-.5*dij);
                // check limits (check ranges, especially if the source is bigger than the entire kernel !):
                int idij = (int) Math.max(1, length / dxdy2);// i range and j range are the same, so here we scale the same idij
                // The ends are exclusive in integrateStressStrainDisp and capped at NXNY2 - 1; a
                // range left empty after capping is rejected.
                iend = Math.min(istart + idij, NXNY2 - 1);
                jend = Math.min(jstart + idij, NXNY2 - 1);
                if (iend>istart && jend>jstart) {
                    return true;
                }
            }
        }
        logger.debug("ERROR "+" FLAGGED SOURCE AS POINTSOURCE KERNEL, BUT NOT ACCEPTED");
        return false;
    }
    
    /**
     * 
     * @param refdepth singular depth to start with as opposed to variable depth defined by ns_ref
     * @param refazim
     * @param refdip
     * @param dxdydz in meter
     * @param compaction compaction in meter/m
     * @param SIGN to create a sign change along the plane. Set to +1 (usual) or -1 if needed
     */
    public CompactionFaultKernel(double refdepth, double refazim,  double refdip, double dxdydz, double compaction, String basename, int SIGN) {
        // These override the field defaults of 20; NXNY2, dxdy2 and XSHIFT below all depend on NX.
        NX=10   ;
        NY=10;
        reservoirthickness = dxdydz;
        
        double lengthx =  dxdydz;
        double lengthy =  dxdydz;
        double dxdyplane = lengthx/NX;
        boolean USEFAULTKERNEL = true;

        boolean ADOPTROUGHNESS=true;

        AzimDip ad=new AzimDip(refazim, refdip);
        Vector3d origin=new Vector3d(0,0,0);
        ct=new CoordinateTransformation(ad,origin);
        
        
        // Compaction point sources, centred half a length along x toward -SIGN.
        SetupSources.setPointStressSourcesForKernel(-.5*SIGN*lengthx,0,refdepth,refazim,refdip,refdepth,lengthx,lengthy,NX, NY);

        // Order matters: the shared store is read into compaction_sources before it is cleared and
        // refilled with the rupture sources.
        compaction_sources=new StressSourceData(SourceFactory.getStressSourceData());
		SourceFactory.getStressSourceData().clear();
        Vector3d u=new Vector3d();

        // The cast binds to LENGTHFAC alone: 8*10*2 gives 160 cells per side.
        NXNY2=(int)LENGTHFAC*NX*2;
        // keep this cube dxdy unit for both:
        dxdy2=(lengthx*LENGTHFAC)/NXNY2;
        
        // Offsets the rupture grid by 0.67 of a source cell, 1.34 m for dxdydz 20 and NX 10, in
        // SIGN's direction.
        double XSHIFT =.67*SIGN*dxdydz/NX;
        SetupSources.setRectStressSources(XSHIFT,0,refdepth,lengthx*LENGTHFAC,lengthy*LENGTHFAC,NXNY2,NXNY2,0, refazim,refdip,u,StressSource.SOURCE_RECTANGULAR,null,0,1,1,"testruptprint", !ADOPTROUGHNESS);
        int NOBSPLANE=0;
        faultKernel=new StressSourceDataRupture(SourceFactory.getStressSourceData(), NXNY2,NXNY2,NOBSPLANE);
        SourceFactory.getStressSourceData().clear();
        faultKernelobs=faultKernel.getObservationData();
        // Evaluates the compaction sources at the rupture plane's observation points; these are
        // the values integrateStressStrainDisp later sums.
        compaction_sources.calculateAll(faultKernelobs);
        ObservationPoint gopRuptureRef[][]=faultKernel.getObservationPointArray();
        ObservationPointData.outputPlane(gopRuptureRef, 3, basename, "faultkernel",1);
    }

    /**
     * integrate over the rupture sources associated to this point source and scale to the requested volume strain
     * @param ss weight is ss.volstrain
     */
    public void integrateStressStrainDisp(PointSourceFaultKernel ss)
    {
        // Requires a prior getRange that returned true. Outputs are zeroed first because the loop
        // accumulates with add.
        ss.output_eii.scale(0);
        ss.output_eij.scale(0);
        ss.output_sii.scale(0);
        ss.output_sij.scale(0);
        ss.output_u.scale(0);
        ss.stress_change.mul(0);
        
        int ncount=0;
        
        for(int i=istart;i<iend;i++) {
            for(int j=jstart;j<jend;j++) {
                ncount++;
                int iseed= faultKernel.getIseed(i,j);
                ObservationPoint o= faultKernelobs.get(iseed);
                ss.output_eii.add(o.eii);
                ss.output_eij.add(o.eij);
                ss.output_sii.add(o.sii);
                ss.output_sij.add(o.sij);
                ss.output_u.add(o.u);
                ss.stress_change.add(o.stress_change);
            }
        }
        // Turns the sum into a mean and rescales it from VOLSTRAINDEFAULT to ss.volstrain: 400
        // cells with volstrain -0.00528 give s = 1/400. ncount is positive only after getRange
        // returned true.
        double s = ss.volstrain/(ncount*VOLSTRAINDEFAULT);
        ss.output_eii.scale(s);
        ss.output_eij.scale(s);
        ss.output_sii.scale(s);
        ss.output_sij.scale(s);
        ss.output_u.scale(s);
        ss.stress_change.mul(s);
    }
    
    public static void main (String[] args) { // TEST
        double E = 18e9;
        double v = .2;
        RectangularSource.setStressParameters(E,v);
        PointSource.setStressParameters(E,v);
        String basename="C:/Users/Public/wees/data/tests/selrabex/differential_compaction/";
        int SIGN =1;
        new CompactionFaultKernel(2000,270,89.9,20, .16, basename, SIGN);
    }
}
