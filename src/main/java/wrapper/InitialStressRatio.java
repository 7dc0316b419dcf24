package wrapper;

import javax.vecmath.Matrix3d;
import javax.vecmath.Vector3d;

public class InitialStressRatio 
{
public static int DEFAULT=-3 ;
Vector3d t_ref_lin0;// linear interpolation with depth, 0= close to the top of the openhole
Vector3d t_ref_lin1;// 1= close to the bottom of the openhole
double z_start,z_end;
Matrix3d stressgradient;
Vector3d t_ref;
public InitialStressRatio(ObservationPoint opStart, ObservationPoint opEnd, Matrix3d insitustressgradient) {
	// z is negated so depths count positive downward.
	z_start=-opStart.x.z; 
	z_end= -opEnd.x.z;   
	t_ref_lin0 =new Vector3d(opStart.t_ref);
	t_ref_lin1 =new Vector3d(opEnd.t_ref);
	stressgradient=insitustressgradient;
}
public Vector3d getTref(double depth) {
	t_ref= new Vector3d();
	// Linear weights in depth: w2=1 at z_start, w1=1 at z_end, and 0.5 each halfway. Equal start
	// and end depths divide by zero.
	double w1=Math.abs((depth-z_start)/(z_end-z_start));
	double w2=Math.abs((z_end-depth)/(z_end-z_start));
	t_ref.x=w2*t_ref_lin0.x+w1*t_ref_lin1.x;
	t_ref.y=w2*t_ref_lin0.y+w1*t_ref_lin1.y;
	t_ref.z=w2*t_ref_lin0.z+w1*t_ref_lin1.z;
	return t_ref;
}
}
