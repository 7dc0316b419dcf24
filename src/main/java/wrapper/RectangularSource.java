/*
 * Computes the displacement and the displacement gradient that a finite rectangular dislocation in
 * an elastic half-space causes at a point, from the closed-form corner sums of the nested Okada
 * class. calculateAtObservation shifts and turns the point into the source's horizontal frame,
 * runs dc3d, and stores the results in output_u and grad. The inherited
 * rotateOutputGetStressChangeTensor then turns these into global strain and stress. The Lamé
 * constants sit in static DCCON2 fields that every rectangular source shares, so
 * setStressParameters has to run before any calculation. Each calculation builds a fresh Okada,
 * whose corner fields dccon2 fills and ua, ub and uc read.
 */
package wrapper;

import javax.vecmath.Vector3d;

import selrabex.DCCON2;

/**
 * Rectangular dislocation in an elastic half-space (Okada 1992, finite rectangular source): a patch
 * of length (along strike) by width (along dip) centred at x, with slip u in its own frame (along
 * length, up dip along width, opening).
 */
public class RectangularSource extends StressSource {

	public RectangularSource(Vector3d x, double azim, double dip, double length, double width, double height, Vector3d u) {
		// Passes volstrain 0 and checkDist false. The strike, up-dip and normal matrix that the
		// super constructor puts into toGlobal is overwritten on the next line, because dc3d
		// applies the dip itself.
		super(x, azim, dip, length, width, height, u, 0, false);
		// Okada's frame: x along strike, y horizontal across, z up; it differs from global by the azimuth only
		toGlobal.rotZ(-azim * AzimDip.GRRAD);
	}

	/**
	 * Stores the Lamé constants from Young's modulus E and Poisson ratio v in the shared DCCON2
	 * fields. For example, E = 1e10 and v = 0.25 give lambda = 2.5e9/0.625 = 4e9 and mu = 1e10/2.5
	 * = 4e9. v has to stay below 0.5, where the lambda denominator reaches zero.
	 */
	public static void setStressParameters(double E, double v) {
		DCCON2.LAMBDA = E * v / ((1 + v) * (1 - 2 * v));
		DCCON2.MYU = E / (2 * (1 + v));
	}

	/**
	 * Both overrides make rotateOutputGetStressChangeTensor use the same DCCON2 constants that
	 * dc3d used, not the DCCON0 values of StressSource.
	 */
	@Override
	double getLambda() { return DCCON2.LAMBDA; }
	@Override
	double getMyu() { return DCCON2.MYU; }

	@Override
	public void calculateAtObservation(Vector3d xobs) {
		// Offset of the observation point from the patch centre x, in global axes.
		Vector3d d = new Vector3d(xobs);
		d.sub(x);
		// global to Okada's frame: the transpose of toGlobal
		double xo = toGlobal.m00 * d.x + toGlobal.m10 * d.y;
		// Only the horizontal offset is turned, since the frame differs from the global one about
		// z alone. The depth goes to dc3d unchanged as xobs.z.
		double yo = toGlobal.m01 * d.x + toGlobal.m11 * d.y;
		// Medium constant (lambda+mu)/(lambda+2mu). With lambda = mu = 4e9 it is 8e9/12e9 = 2/3.
		double alpha = (DCCON2.LAMBDA + DCCON2.MYU) / (DCCON2.LAMBDA + 2 * DCCON2.MYU);
		// depth = -x.z is positive for a centre below the surface. The bounds -L/2..L/2 and
		// -W/2..W/2 centre the patch on the reference point, and u.x, u.y, u.z feed the
		// dislocation terms d1, d2, d3.
		double[] r = new Okada(alpha, dip).dc3d(xo, yo, xobs.z, -x.z, -0.5 * length, 0.5 * length, -0.5 * width,
				0.5 * width, u.x, u.y, u.z);
		output_u.set(r[0], r[1], r[2]);
		// Copies r[3 + 3j + i] into grad(i, j), giving dU_i/dX_j. For example, r[6], the
		// y-derivative of UX, lands at (0, 1).
		for (int i = 0; i < 3; i++)
			for (int j = 0; j < 3; j++)
				grad.setElement(i, j, r[3 + 3 * j + i]);
	}

	/**
	 * Displacement and derivatives (UX, UY, UZ, then d/dx, d/dy, d/dz of each) of the rectangle
	 * al1..al2 along strike, aw1..aw2 up dip from (0, 0, -depth); real source part (A) and image
	 * parts (A, B, C), each summed over the four corners.
	 */
	private static final class Okada {
		/**
		 * alp1..alp5 depend only on alpha, and sd..sdcd only on the dip. The station fields below
		 * are overwritten by dccon2 for each corner, so one instance serves one calculation at a
		 * time.
		 */
		double alp1,alp2,alp3,alp4,alp5,sd,cd,sdsd,cdcd,sdcd;
		// station constants of a corner (DCCON2 of the paper)
		double xi2,et2,q2,r,r2,r3,r5,y,d,tt,alx,ale,x11,y11,x32,y32,ey,ez,fy,fz,gy,gz,hy,hz;
		/**
		 * For example, alpha = 2/3 gives alp1 = 1/6, alp2 = 1/3, alp3 = 1/2, alp4 = 1/3 and alp5 =
		 * 2/3.
		 */
		Okada(double alpha, double dip) { alp1=(1-alpha)/2; alp2=alpha/2; alp3=(1-alpha)/alpha; alp4=1-alpha; alp5=alpha;
			// A cosine within 1e-6 of zero snaps cd to exactly 0 and sd to plus or minus 1. ub
			// then takes its cd == 0 branch instead of dividing by a tiny cd.
			sd=Math.sin(Math.toRadians(dip)); cd=Math.cos(Math.toRadians(dip)); if(Math.abs(cd)<1e-6){cd=0; sd=sd>0?1:-1;}
			sdsd=sd*sd; cdcd=cd*cd; sdcd=sd*cd; }
		/**
		 * Corner quantities for (xi, et, q). A kxi or ket of 1 marks a corner where r + xi or r +
		 * et is close to zero.
		 */
		void dccon2(double xi,double et,double q,int kxi,int ket){
			xi2=xi*xi; et2=et*et; q2=q*q; r2=xi2+et2+q2; r=Math.sqrt(r2); r3=r*r2; r5=r3*r2;
			y=et*cd+q*sd; d=et*sd-q*cd;
			// With q = 0 the point lies in the plane of the patch, and tt is set to 0 instead of
			// taking atan of a division by zero.
			tt = q==0?0:Math.atan(xi*et/(q*r));
			// With kxi = 1 the log takes r - xi and x11, x32 become 0, avoiding log and division
			// near r + xi = 0. The next line does the same for et with ket.
			if(kxi==1){alx=-Math.log(r-xi);x11=0;x32=0;} else {double rxi=r+xi; alx=Math.log(rxi); x11=1/(r*rxi); x32=(r+rxi)*x11*x11/r;}
			if(ket==1){ale=-Math.log(r-et);y11=0;y32=0;} else {double ret=r+et; ale=Math.log(ret); y11=1/(r*ret); y32=(r+ret)*y11*y11/r;}
			ey=sd/r-y*q/r3; ez=cd/r+d*q/r3; fy=d/r3+xi2*y32*sd; fz=y/r3+xi2*y32*cd;
			gy=2*x11*sd-y*q*x32; gz=2*x11*cd+d*q*x32; hy=d*q*x32+xi*q*y32*sd; hz=y*q*x32+xi*q*y32*cd;
		}
		/**
		 * Adds s times each of the 12 entries of du into u.
		 */
		static void add(double[] u,double s,double[] du){ for(int i=0;i<12;i++) u[i]+=s*du[i]; }
		/**
		 * Term A for one corner, so dccon2 must have run on that corner first. Each nonzero
		 * dislocation component adds its 12 entries scaled by d/(2 pi), and zero components are
		 * skipped.
		 */
		double[] ua(double xi,double et,double q,double d1,double d2,double d3){
			double xy=xi*y11, qx=q*x11, qy=q*y11; double[] u=new double[12]; double pi2=2*Math.PI;
			if(d1!=0) add(u,d1/pi2,new double[]{tt/2+alp2*xi*qy, alp2*q/r, alp1*ale-alp2*q*qy, -alp1*qy-alp2*xi2*q*y32, -alp2*xi*q/r3, alp1*xy+alp2*xi*q2*y32,
				alp1*xy*sd+alp2*xi*fy+d/2*x11, alp2*ey, alp1*(cd/r+qy*sd)-alp2*q*fy, alp1*xy*cd+alp2*xi*fz+y/2*x11, alp2*ez, -alp1*(sd/r-qy*cd)-alp2*q*fz});
			if(d2!=0) add(u,d2/pi2,new double[]{alp2*q/r, tt/2+alp2*et*qx, alp1*alx-alp2*q*qx, -alp2*xi*q/r3, -qy/2-alp2*et*q/r3, alp1/r+alp2*q2/r3,
				alp2*ey, alp1*d*x11+xy/2*sd+alp2*et*gy, alp1*y*x11-alp2*q*gy, alp2*ez, alp1*y*x11+xy/2*cd+alp2*et*gz, -alp1*d*x11-alp2*q*gz});
			if(d3!=0) add(u,d3/pi2,new double[]{-alp1*ale-alp2*q*qy, -alp1*alx-alp2*q*qx, tt/2-alp2*(et*qx+xi*qy), -alp1*xy+alp2*xi*q2*y32, -alp1/r+alp2*q2/r3, -alp1*qy-alp2*q*q2*y32,
				-alp1*(cd/r+qy*sd)-alp2*q*fy, -alp1*y*x11-alp2*q*gy, alp1*(d*x11+xy*sd)+alp2*q*hy, alp1*(sd/r-qy*cd)-alp2*q*fz, alp1*d*x11-alp2*q*gz, alp1*(y*x11+xy*cd)+alp2*q*hz});
			return u;
		}
		/**
		 * Term B, built the same way as ua from the corner fields and the dip, with rd = r + d.
		 */
		double[] ub(double xi,double et,double q,double d1,double d2,double d3){
			double rd=r+d, d11=1/(r*rd), aj2=xi*y/rd*d11, aj5=-(d+y*y/rd)*d11, ai3,ai4,ak1,ak3,aj3,aj6;
			// The non-vertical branch divides by cd and cdcd. When xi = 0 it sets ai4 to 0 rather
			// than dividing by xi inside the atan.
			if(cd!=0){
				if(xi==0) ai4=0; else { double x=Math.sqrt(xi2+q2); ai4=1/cdcd*(xi/rd*sdcd+2*Math.atan((et*(x+q*cd)+x*(r+x)*sd)/(xi*(r+x)*cd))); }
				ai3=(y*cd/rd-ale+sd*Math.log(rd))/cdcd; ak1=xi*(d11-y11*sd)/cd; ak3=(q*y11-y*d11)/cd; aj3=(ak1-aj2*sd)/cd; aj6=(ak3-aj5*sd)/cd;
			} else { double rd2=rd*rd; ai3=(et/rd+y*q/rd2-ale)/2; ai4=xi*y/rd2/2; ak1=xi*q/rd*d11; ak3=sd/rd*(xi2*d11-1); aj3=-xi/rd2*(q2*d11-0.5); aj6=-y/rd2*(xi2*d11-0.5); }
			// Both branches define ai3, ai4, ak1, ak3, aj3 and aj6, which these remaining terms
			// need.
			double xy=xi*y11, ai1=-xi/rd*cd-ai4*sd, ai2=Math.log(rd)+ai3*sd, ak2=1/r+ak3*sd, ak4=xy*cd-ak1*sd, aj1=aj5*cd-aj6*sd, aj4=-xy-aj2*cd+aj3*sd, qx=q*x11, qy=q*y11;
			double[] u=new double[12]; double pi2=2*Math.PI;
			if(d1!=0) add(u,d1/pi2,new double[]{-xi*qy-tt-alp3*ai1*sd, -q/r+alp3*y/rd*sd, q*qy-alp3*ai2*sd, xi2*q*y32-alp3*aj1*sd, xi*q/r3-alp3*aj2*sd, -xi*q2*y32-alp3*aj3*sd,
				-xi*fy-d*x11+alp3*(xy+aj4)*sd, -ey+alp3*(1/r+aj5)*sd, q*fy-alp3*(qy-aj6)*sd, -xi*fz-y*x11+alp3*ak1*sd, -ez+alp3*y*d11*sd, q*fz+alp3*ak2*sd});
			if(d2!=0) add(u,d2/pi2,new double[]{-q/r+alp3*ai3*sdcd, -et*qx-tt-alp3*xi/rd*sdcd, q*qx+alp3*ai4*sdcd, xi*q/r3+alp3*aj4*sdcd, et*q/r3+qy+alp3*aj5*sdcd, -q2/r3+alp3*aj6*sdcd,
				-ey+alp3*aj1*sdcd, -et*gy-xy*sd+alp3*aj2*sdcd, q*gy+alp3*aj3*sdcd, -ez-alp3*ak3*sdcd, -et*gz-xy*cd-alp3*xi*d11*sdcd, q*gz-alp3*ak4*sdcd});
			if(d3!=0) add(u,d3/pi2,new double[]{q*qy-alp3*ai3*sdsd, q*qx+alp3*xi/rd*sdsd, et*qx+xi*qy-tt-alp3*ai4*sdsd, -xi*q2*y32-alp3*aj4*sdsd, -q2/r3-alp3*aj5*sdsd, q*q2*y32-alp3*aj6*sdsd,
				q*fy-alp3*aj1*sdsd, q*gy-alp3*aj2*sdsd, -q*hy-alp3*aj3*sdsd, q*fz+alp3*ak3*sdsd, q*gz+alp3*xi*d11*sdsd, -q*hz+alp3*ak4*sdsd});
			return u;
		}
		/**
		 * Term C, which also needs the observation depth z. dc3d calls it only in the second part
		 * and multiplies it by z there.
		 */
		double[] uc(double xi,double et,double q,double z,double d1,double d2,double d3){
			double c=d+z, x53=(8*r2+9*r*xi+3*xi2)*x11*x11*x11/r2, y53=(8*r2+9*r*et+3*et2)*y11*y11*y11/r2, h=q*cd-z, z32=sd/r3-h*y32, z53=3*sd/r5-h*y53,
				y0=y11-xi2*y32, z0=z32-xi2*z53, ppy=cd/r3+q*y32*sd, ppz=sd/r3-q*y32*cd, qq=z*y32+z32+z0, qqy=3*c*d/r5-qq*sd, qqz=3*c*y/r5-qq*cd+q*y32,
				xy=xi*y11, qy=q*y11, qr=3*q/r5, cdr=(c+d)/r3, yy0=y/r3-y0*cd;
			double[] u=new double[12]; double pi2=2*Math.PI;
			if(d1!=0) add(u,d1/pi2,new double[]{alp4*xy*cd-alp5*xi*q*z32, alp4*(cd/r+2*qy*sd)-alp5*c*q/r3, alp4*qy*cd-alp5*(c*et/r3-z*y11+xi2*z32),
				alp4*y0*cd-alp5*q*z0, -alp4*xi*(cd/r3+2*q*y32*sd)+alp5*c*xi*qr, -alp4*xi*q*y32*cd+alp5*xi*(3*c*et/r5-qq),
				-alp4*xi*ppy*cd-alp5*xi*qqy, alp4*2*(d/r3-y0*sd)*sd-y/r3*cd-alp5*(cdr*sd-et/r3-c*y*qr), -alp4*q/r3+yy0*sd+alp5*(cdr*cd+c*d*qr-(y0*cd+q*z0)*sd),
				alp4*xi*ppz*cd-alp5*xi*qqz, alp4*2*(y/r3-y0*cd)*sd+d/r3*cd-alp5*(cdr*cd+c*d*qr), yy0*cd-alp5*(cdr*sd-c*y*qr-y0*sdsd+q*z0*cd)});
			if(d2!=0) add(u,d2/pi2,new double[]{alp4*cd/r-qy*sd-alp5*c*q/r3, alp4*y*x11-alp5*c*et*q*x32, -d*x11-xy*sd-alp5*c*(x11-q2*x32),
				-alp4*xi/r3*cd+alp5*c*xi*qr+xi*q*y32*sd, -alp4*y/r3+alp5*c*et*qr, d/r3-y0*sd+alp5*c/r3*(1-3*q2/r2),
				-alp4*et/r3+y0*sdsd-alp5*(cdr*sd-c*y*qr), alp4*(x11-y*y*x32)-alp5*c*((d+2*q*cd)*x32-y*et*q*x53), xi*ppy*sd+y*d*x32+alp5*c*((y+2*q*sd)*x32-y*q2*x53),
				-q/r3+y0*sdcd-alp5*(cdr*cd+c*d*qr), alp4*y*d*x32-alp5*c*((y-2*q*sd)*x32+d*et*q*x53), -xi*ppz*sd+x11-d*d*x32-alp5*c*((d-2*q*cd)*x32-d*q2*x53)});
			if(d3!=0) add(u,d3/pi2,new double[]{-alp4*(sd/r+qy*cd)-alp5*(z*y11-q2*z32), alp4*2*xy*sd+d*x11-alp5*c*(x11-q2*x32), alp4*(y*x11+xy*cd)+alp5*q*(c*et*x32+xi*z32),
				alp4*xi/r3*sd+xi*q*y32*cd+alp5*xi*(3*c*et/r5-2*z32-z0), alp4*2*y0*sd-d/r3+alp5*c/r3*(1-3*q2/r2), -alp4*yy0-alp5*(c*et*qr-q*z0),
				alp4*(q/r3+y0*sdcd)+alp5*(z/r3*cd+c*d*qr-q*z0*sd), -alp4*2*xi*ppy*sd-y*d*x32+alp5*c*((y+2*q*sd)*x32-y*q2*x53),
				-alp4*(xi*ppy*cd-x11+y*y*x32)+alp5*(c*((d+2*q*cd)*x32-y*et*q*x53)+xi*qqy),
				-et/r3+y0*cdcd-alp5*(z/r3*sd-c*y*qr-y0*sdsd+q*z0*cd), alp4*2*xi*ppz*sd-x11+d*d*x32-alp5*c*((d-2*q*cd)*x32-d*q2*x53),
				alp4*(xi*ppz*cd+y*d*x32)+alp5*(c*((y-2*q*sd)*x32+d*et*q*x53)+xi*qqz)});
			return u;
		}
		/**
		 * Part 0 uses dd = depth + z and term A alone. Part 1 uses dd = depth - z with A + B + z
		 * C. Each part sums four corners.
		 */
		double[] dc3d(double x,double y0,double z,double depth,double al1,double al2,double aw1,double aw2,double d1,double d2,double d3){
			// Along-strike distances of the point from the two ends al1 and al2.
			double[] u=new double[12]; double[] xi={x-al1,x-al2};
			for(int part=0;part<2;part++){
				double dd = part==0? depth+z : depth-z;
				// For the given dip, p is the point's coordinate along the dip direction of the
				// patch and q its distance normal to it.
				double p=y0*cd+dd*sd, q=y0*sd-dd*cd;
				double[] et={p-aw1,p-aw2};
				int[] kxi=new int[2], ket=new int[2]; double eps=1e-6;
				double r12=Math.sqrt(xi[0]*xi[0]+et[1]*et[1]+q*q), r21=Math.sqrt(xi[1]*xi[1]+et[0]*et[0]+q*q), r22=Math.sqrt(xi[1]*xi[1]+et[1]*et[1]+q*q);
				// A flag is set only when xi[0] < 0 and r + xi[1] falls under eps for that et row.
				// kxi[k] then applies to both corners of row k. The next line does the same for
				// et.
				if(xi[0]<0 && r21+xi[1]<eps) kxi[0]=1; if(xi[0]<0 && r22+xi[1]<eps) kxi[1]=1;
				if(et[0]<0 && r12+et[1]<eps) ket[0]=1; if(et[0]<0 && r22+et[1]<eps) ket[1]=1;
				// dccon2 runs immediately before ua, ub and uc for each corner, because they read
				// its fields.
				for(int k=0;k<2;k++) for(int j=0;j<2;j++){
					dccon2(xi[j],et[k],q,kxi[k],ket[j]);
					double[] a=ua(xi[j],et[k],q,d1,d2,d3), du=new double[12];
					if(part==0){
						// Negates the x part and turns the y and z parts of each triple by the
						// dip. For i == 9, the z-derivatives, the whole triple is negated once
						// more.
						for(int i=0;i<12;i+=3){ du[i]=-a[i]; du[i+1]=-a[i+1]*cd+a[i+2]*sd; du[i+2]=-a[i+1]*sd-a[i+2]*cd;
							if(i==9){du[i]=-du[i];du[i+1]=-du[i+1];du[i+2]=-du[i+2];}}
					} else {
						double[] b=ub(xi[j],et[k],q,d1,d2,d3), c=uc(xi[j],et[k],q,z,d1,d2,d3);
						// The z C term enters the y part with a plus sign and the z part with a
						// minus sign.
						for(int i=0;i<12;i+=3){ du[i]=a[i]+b[i]+z*c[i]; du[i+1]=(a[i+1]+b[i+1]+z*c[i+1])*cd-(a[i+2]+b[i+2]+z*c[i+2])*sd;
							du[i+2]=(a[i+1]+b[i+1]-z*c[i+1])*sd+(a[i+2]+b[i+2]-z*c[i+2])*cd;
							// For the z-derivatives the product rule adds C itself, since d(zC)/dz
							// = C + z dC/dz. C gets the same dip rotation and signs as above.
							if(i==9){ du[9]+=c[0]; du[10]+=c[1]*cd-c[2]*sd; du[11]-=c[1]*sd+c[2]*cd; } }
					}
					// Corners combine with + for (0,0) and (1,1) and - for the mixed ones, that is
					// f(xi0,et0) - f(xi1,et0) - f(xi0,et1) + f(xi1,et1).
					for(int i=0;i<12;i++) u[i]+= (j+k!=1)? du[i] : -du[i];
				}
			}
			return u;
		}
	}
}
