/*
 * Models an observation point that stands for a rectangular patch with a given azimuth, dip,
 * length and width, optionally sampled by a grid of sub-points in the patch plane. The constructor
 * builds that grid through init2. calculate then asks a stress source for its response, choosing
 * by distance between a fault-kernel plane calculation, an average over the sub-points, or a
 * single evaluation at the centre. When the mode is zero, it finally adds the result into this
 * point's own cumulative fields.
 */
package wrapper;

import java.util.Random;

import javax.vecmath.Vector3d;

public class ObservationPointPlane extends ObservationPoint{

    /**
     * Sub-point positions in global coordinates; this stays null when init2 is given nobs of 1 or
     * less.
     */
    public ObservationPoint[] oparray=null;
    /**
     * Accumulator for the sub-point average; calculate clears it after each use, so calls do not
     * leak into one another.
     */
    ObservationPoint osum=null;
    AzimDip ad=null;
    CoordinateTransformation ct=null;
    double length;
    double width;
    
             public ObservationPointPlane(Vector3d x,double azim, double dip, double length, double width, int nobs) {
        super(x);  
        osum=new ObservationPoint(x);
        init2(azim,dip,length,width,nobs);
    }
    
    /**
     * Places nobs points at uniform random offsets within half the length and half the width of
     * the patch, then maps them to global coordinates. Random is unseeded, so positions differ
     * between runs.
     */
    public void init(double azim, double dip, double length, double width, int nobs) {
        Random ran = new Random();
        this.length=length;
        this.width=width;
        ad= new AzimDip(azim,dip);
        ct=new CoordinateTransformation(ad,x);
        oparray=new ObservationPoint[nobs];
        for(int i=0;i<nobs;i++)
        {
            Vector3d xobs= new Vector3d();
            xobs.x=(ran.nextDouble()-0.5)*length;
            xobs.y=(ran.nextDouble()-0.5)*width;
            ct.transformVector(true,xobs);
            ObservationPoint op=new ObservationPoint(xobs);
            oparray[i]=op;
        }
    }
  public void init2(double azim, double dip, double length, double width, int nobs) {
        
        this.length=length;
        this.width=width;
        ad= new AzimDip(azim,dip);
        ct=new CoordinateTransformation(ad,x);
        // With nobs of 0 or 1, no sub-points are made, so calculate can only use the centre point
        // or the kernel.
        if(nobs<=1)
        {return;}
        
        oparray=new ObservationPoint[nobs*nobs];
        
        // Points sit at cell centres. For example, length 100 and nobs 4 give dx 25 and x offsets
        // of -37.5, -12.5, 12.5 and 37.5; each point is stored at index j*nobs+i.
        double dx=length/nobs;
        double dy=width/nobs;
        for(int i=0;i<nobs;i++)
        for(int j=0;j<nobs;j++)
        { 
            Vector3d xobs= new Vector3d();
            xobs.x=-length*0.5+(i+0.5)*dx;
            xobs.y=-0.5*width+(j+0.5)*dy;
            // ct has x as its origin, so this call maps the in-plane offset to a global position
            // around the patch centre.
            ct.transformVector(true,xobs);
            ObservationPoint op=new ObservationPoint(xobs);
            oparray[j*nobs+i]=op;
        }
    }  
 public static int count=0;   
 @Override
    public  void calculate(StressSource ss, int cumulationmode)
    {
    ss.ActivateSource();
    Vector3d dv;
    dv=new  Vector3d(ss.x);
    dv.sub(x);
    double dist = dv.length();
    // The thresholds scale with the source size. A 100 by 400 source gives sqrt(40000)=200, so
    // distkern is 220 and distnobs is 880.
    double distkern = Math.sqrt(ss.length*ss.width)*1.1;
    double distnobs = distkern*4;
    // dist is refined to the nearest sub-point only inside distnobs; farther sources are judged by
    // the centre distance alone.
    if(dist<distnobs)
    {
        if(oparray!=null)
        {
        for(int i=0;i<oparray.length;i++)
        {
                // smallest distance from the source to any observation point
                ObservationPoint o=oparray[i];
                dv=new  Vector3d(o.x);
                dv.sub(ss.x);
                double d=dv.length();
                if(d<dist){dist = d;}
        }

        }
            
    }
        
   
      
        // With the numbers above, a kernel source whose nearest sub-point is 150 away gets the
        // plane calculation. A source 500 away is averaged over the sub-points, and one 1000 away
        // is evaluated once at the centre.
        if(dist<distkern && ss instanceof PointSourceFaultKernel)
       {
                    if(ss instanceof  PointSourceFaultKernel)
                    {
                    PointSourceFaultKernel psk = (PointSourceFaultKernel)ss;
                    psk.calculateForFaultPlane(x,length,width);
                    }
       }
        else if(oparray!=null && dist<distnobs)
        {
                // Each sub-point result is summed into osum. The source's own output fields are
                // then overwritten with that sum times 1/N, and stress_change is zeroed, reset to
                // the sum and scaled, so the source holds the mean as if from one evaluation.
                double scale = 1.00/oparray.length;
                Math.sqrt(scale);
                for(int i=0;i<oparray.length;i++)
                {
                        ObservationPoint o=oparray[i];
                        ss.calculateAtObservation(o.x);
                        ss.rotateOutputGetStressChangeTensor();
                        ss.copyStressChange();
                        ss.getCumulativeOutput(osum.u,osum.eii,osum.eij, osum.sii,osum.sij,osum.stress_change);
                }
                ss.output_u.scale(scale, osum.u);
                ss.output_eii.scale(scale,osum.eii);
                ss.output_eij.scale(scale,osum.eij);
                ss.output_sii.scale(scale, osum.sii);
                ss.output_sij.scale(scale, osum.sij);
                ss.stress_change.mul(0.0);
                ss.stress_change.add(osum.stress_change);
                ss.stress_change.mul(scale);
                osum.clearOutput();
        }
        else
        {
                ss.calculateAtObservation(x);
                ss.rotateOutputGetStressChangeTensor();
                ss.copyStressChange();
        }

        // Any other mode leaves the result only in the source's output fields.
        if(cumulationmode==0)
        {ss.getCumulativeOutput(u, eii, eij, sii, sij, stress_change);}
    }

    /**
     * Distances are computed only when the source asks for distance checks and sub-points exist.
     * Otherwise dist stays 1e30 and distmin stays 0, so the single centre evaluation is used.
     * Within distmin, a non-kernel source is averaged and a kernel source gets the plane
     * calculation.
     */
    public  void calculateOLD(StressSource ss, int cumulationmode)
    {
    ss.ActivateSource();
    Vector3d dv;
    double distmin=0.00;
    double dist = 1e30;
        if(ss.isCheckDist() && oparray!=null)
        {
                // smallest distance from the source to any observation point
                distmin = Math.sqrt(ss.length*ss.width)*1.1;
                for(int i=0;i<oparray.length;i++)
                {
                        ObservationPoint o=oparray[i];
                        dv=new  Vector3d(o.x);
                        dv.sub(ss.x);
                        double d=dv.length();
                        if(d<dist){dist = d;}
                }

        }
        if(ss.isCheckDist() && oparray!=null && !(dist>distmin) && !(ss instanceof PointSourceFaultKernel) )
        {
                double scale = 1.00/oparray.length;
                Math.sqrt(scale);
                for(int i=0;i<oparray.length;i++)
                {
                        ObservationPoint o=oparray[i];
                        ss.calculateAtObservation(o.x);
                        ss.rotateOutputGetStressChangeTensor();
                        ss.copyStressChange();
                        ss.getCumulativeOutput(osum.u,osum.eii,osum.eij, osum.sii,osum.sij,osum.stress_change);
                }
                ss.output_u.scale(scale, osum.u);
                ss.output_eii.scale(scale,osum.eii);
                ss.output_eij.scale(scale,osum.eij);
                ss.output_sii.scale(scale, osum.sii);
                ss.output_sij.scale(scale, osum.sij);
                ss.stress_change.mul(0.0);
                ss.stress_change.add(osum.stress_change);
                ss.stress_change.mul(scale);
                osum.clearOutput();
        }
        else if(ss instanceof PointSourceFaultKernel && dist<=distmin)
        {
                PointSourceFaultKernel psk = (PointSourceFaultKernel)ss;
                psk.calculateForFaultPlane(x,length,width);
        }
        else
        {
                ss.calculateAtObservation(x);
                ss.rotateOutputGetStressChangeTensor();
                ss.copyStressChange();
        }

        if(cumulationmode==0)
        {ss.getCumulativeOutput(u, eii, eij, sii, sij, stress_change);}
    }

    
}
