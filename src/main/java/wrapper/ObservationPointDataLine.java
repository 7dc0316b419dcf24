/*
 * Places observation points at a fixed spacing along a straight segment and logs their results as
 * a table. Both constructors go through init, which walks from start towards end and adds, at each
 * position, either a plain point or, when plane parameters are given, a patch point that carries
 * its own orientation and sub-points. output then reads each stored point back by index and prints
 * its displacement and stresses.
 */
package wrapper;

import javax.vecmath.Vector3d;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ObservationPointDataLine extends ObservationPointData{
    
    private static final Logger logger =  LoggerFactory.getLogger(ObservationPointDataLine.class);
    
    private String name;
    
    public ObservationPointDataLine(String name, Vector3d start, Vector3d end, double dx ) {
        init(name, start, end, dx, false, 0, 0, 0, 0,0);
    }
    
     public ObservationPointDataLine(String name, Vector3d start, Vector3d end, double dx,
                                     double azim, double dip, double length, double width, int nobs ) {
        init(name, start, end, dx, true, azim, dip, length, width, nobs);
    }
    
    
    
    public void init(String name, Vector3d start, Vector3d end, double dx,boolean isPlane,
            double azim, double dip, double length, double width, int nobs) {
    
      this.name=name;
    
        Vector3d step=new Vector3d(end);
        step.sub(start);
        // The step is the unit direction from start to end times dx. If start equals end, this
        // division makes the step NaN, the loop test below is false and no points are added.
        step.scale(dx/step.length());
        Vector3d pos=new Vector3d(start);
        Vector3d dif= new Vector3d();
        // dif is pos minus end, so its dot product with the step stays negative only while pos
        // lies before end. For example, with start 0, end 9 and dx 3, points go at 0, 3 and 6. At
        // 9 the dot product is 0, so end itself is left out.
        dif.sub(pos, end);
        // step from start towards end until end is passed
        while(dif.dot(step)<0.00)
        {
        	if(!isPlane)
        	{
        		ObservationPoint op=new ObservationPoint(new Vector3d(pos));
        		this.add(op);
        	}
        	else
        	{
                ObservationPointPlane opp=new ObservationPointPlane(new Vector3d(pos),azim,dip,length,width,nobs);
        		this.add(opp);
        	}
            pos.add(step);
            dif.sub(pos, end);
        }
    }
    
    @Override
    public void output() {
        logger.debug("LINE -------- "+name+"------------------ LINE ");
        logger.debug("x[m], y[m], z[m],  UZ[cm],  SX[MPa], SY[MPa], SV[MPa], SXY[MPa], SYZ[MPa], SXZ[MPa]");
        for(int i=0; i<this.size();i++)
        {
            ObservationPoint p=this.get(i);
            // Depth is printed as the negated z, the vertical displacement is multiplied by 100,
            // and each stress component is divided by 1E+6, giving the units named in the header
            // line.
            logger.debug(p.x.x+" , "+p.x.y+" , "+-p.x.z+" , "+(p.u.z)*100.+" , "+p.sii.x/1E+6+" , "
                                                               +p.sii.y/1E+6+" , "+p.sii.z/1E+6+","
                                                               +p.sij.x/1E+6+","+p.sij.y/1E+6+","+ 
                                                               p.sij.z/1E+6);
        }
    }
    
    public static void main(String[] args) {
        
    }
}
