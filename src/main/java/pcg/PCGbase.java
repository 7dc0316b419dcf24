package pcg;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PCGbase {
	private static final Logger logger = LoggerFactory.getLogger(PCGbase.class);
	public static double DIRICHMULT=1.e8;
	/**
	 * Convergence tests compare dnew against TINY squared, so the default threshold is 1e-8.
	 */
	public static double TINY=1.e-4;
	public static double DIAGSCALE=1.e3;
	// formulation of the equation  A*x=b or (diag*(A*x)= (diag*b))
	double x0[]=null;
	double x[] = null;
	double x1[] = null;
	double r[] =null;
	private double b[] = null;
	double d[] =null;

	double s[] =null;
	double q[] =null;
	double q1[] =null;
	double diag[] =null;
	double alfa=0.;
	double beta=0.;
	double dold=0.;
	double dnew=0.;
	public int nx=100;

	/**
	 * Filled only by initializetrans(); AtimesV reads it, so that must run first.
	 */
	private double[] trans;


	public void initParameters(int nx)
	{
		this.nx=nx;
		setupstartvalue();
	}

	/**
	 * Requires nx >= 1; nx=3 gives x0 = {10, -1, -2}.
	 */
	public void setupstartvalue()
	{
		x0 = new double[nx];
		for(int i=0; i<nx; i++) {
			x0[i]= - i;
		}
		x0[0]=10;// this is the water height

	}

	/**
	 * Keeps an existing b array but refills it through initializeRHS; x0 must already exist from
	 * initParameters.
	 */
	public void doPCG(int maxiter, int miniter)

	{
/* The constructor part */
		x= new double[nx];
		if( getB() == null ) {
			setB(new double[nx]);
		}
		r= new double[nx];
		d= new double[nx];
		q= new double[nx];
		s= new double[nx];
		diag= new double[nx];
		int iter=0;
		boolean converged=false;


	/* set up the initial residual ( b- A*x0) */
		/* preparation of x: */
			/* 1. calculate AV(x)  */
		AtimesV(x,diag,x0);
			/* 2. calculate b*/

		initializeRHS(getB());

			/* 3. */
		clone(r,getB());
		subtractBfromA(r,x);

			/* 4. calculate the preconditioner and set d=s */
		clone(d,r);
		preconditionV(d,diag);
		// now set r_new (or x_0 as r_new is really not used further, might also skip this line)
		clone(x,x0);

			/* 5. calculate dnew and bnorm */
		dnew = innerProduct(r,d);
		while(iter<maxiter && (!converged || iter < miniter))
		{
			/* 2. perform the matrix vector multiplication q=A*d */
			AtimesV(q, diag, d);

			/* 4. calculate alfa (alfa=dnew/ip(d,q) */
			/* 5. update x  x=x+alfa*d */
			alfa = dnew / innerProduct(d,q);
			scaleAB(x,d,alfa);

			/*  6. update residuals r=r-alfa*q (or recalculate from x) */
			if((iter+1)%10==0) {
				// Every tenth step r is rebuilt as b - A*x, with r and q as scratch, so rounding
				// from the recursive update does not build up.
				clone(r,x);
				AtimesV(q,diag,r);
				clone(r,getB());
				subtractBfromA(r,q);
			}
			else{
				scaleAB(r, q, -alfa);
			}

			/*  7. calculate diag and s=diag*r*/
			clone(s,r);
			preconditionV(s,diag);

			/* 8. calculate dnew (dnew=ip(r,s)) */
			dold = dnew;
			// The convergence test below does not take the absolute value, so any negative dnew
			// also ends the loop.
			dnew = innerProduct(r,s);

			/* 9. calculate beta (beta=dnew/dold */
			beta=dnew/dold;

			/* 10. check for convergence dnew<TINY^2 */
			converged = (dnew<Math.pow(TINY,2)) ;

			/* 11. if convergence stop. else calculate d, d=s+beta*d */
			if (!converged)
			{
				beta = dnew / dold;
				scaleAB(s, d, beta);
				clone(d,s);
			}

			logger.debug("iteration "+iter+" dnew " + dnew);
			logger.debug(" x "+x[0] + (nx > 1 ? " " + x[1] : ""));


/* 12. loop */
			iter++;
		}

	}

	/*
	 *  This is the main CG iteration loop
	 */

	public void doCG(int maxiter, int miniter) {
/* The constructor part */
		x= new double[nx];
		// Unlike doPCG, always starts from a fresh b array before initializeRHS fills it.
		setB(new double[nx]);
		r= new double[nx];
		q= new double[nx];
		double p[]=new double[nx];
		double rplus[]=new double[nx];
		diag=new double[nx];
		int iter=0;
		boolean converged=false;


	/* set up the initial residual ( b- A*x0) */
		/* preparation of x: */
			/* 1. calculate AV(x)  */
		AtimesV(x,diag,x0);
			/* 2. calculate b*/

		initializeRHS(getB());

			/* 3. */
		clone(r,getB());
		subtractBfromA(r,x);

			/* 4. set p=r */
		clone(p,r);
		// now set r_new (or x_0 as r_new is really not used further, might also skip this line)
		clone(x,x0);

			/* 5. calculate dnew */
		dnew = innerProduct(r,r);
		while(iter<maxiter && (!converged || iter < miniter))
		{
			/* 2. perform the matrix vector multiplication q=A*p */
			AtimesV(q, diag, p);

			/* 4. calculate alfa (alfa=dnew/ip(p,q) */
			/* 5. update x  x=x+alfa*p */
			alfa = dnew / innerProduct(p,q);
			scaleAB(x,p,alfa);

			/*  6. update residuals r=r-alfa*q (or recalculate from x) */
			if((iter+1)%10==0) {
				clone(rplus,x);
				AtimesV(r, diag, rplus);
				clone(rplus,getB());
				subtractBfromA(rplus,r);
			}
			else{
				clone(rplus,r);
				scaleAB(rplus, q, -alfa);
			}

			/* 8. calculate dnew (dnew=ip(rplus,rplus)) */
			dold = dnew;
			dnew = innerProduct(rplus,rplus);

			/* 10. check for convergence dnew<TINY^2 */
			converged = (dnew<Math.pow(TINY,2)) ;

			/* 11. if convergence stop. else calculate p, p=rplus+beta*p */
			// r takes the new residual, also when converged, before rplus is reused to form
			// p = rplus + beta*p.
			clone(r,rplus);
			if (!converged)
			{
				beta = dnew / dold;
				scaleAB(rplus, p, beta);
				clone(p,rplus);
			}

			logger.debug("iteration "+iter+" dnew " + dnew);
			logger.debug(" x "+x[0] + (nx > 1 ? " " + x[1] : ""));


/* 12. loop */
			iter++;
		}
	}

    /*  q= (D2. (D1.x)), where D2 is the inverse of the transmissivity, D1 is the (1,1,-1) diagonal matrix (makes A symmetric)
        This is a one-dimensional version. the top value is the water level, subsequent values are the heads linearly  related to e.g.
        elevation heights.
        With specified heads,  the part in the vector b (with dirichlet condition) is moved to b, such that the real size of the problem
        is smaller then the size of A, b but equal to x (i.e. the alpha's and beta's) and x0 (as well as q and diag)
    */

	public void initialize_dirichlet()
	{

		if( getB() == null ) {
			setB(new double[nx]);
		}
		// Requires nx >= 1; with nx=1 both writes hit the same entry.
		getB()[0] = -10;    // low dirichlet
		getB()[nx-1] = -10;   // high dirichlet

	}

	double getDefaultvalue()

	{
		return 0.0;
	}


	/**
	 * ax receives A*x and is zeroed first; diag receives the scaling used by preconditionV.
	 */
	public void AtimesV( double[] ax,double[]diag, double[]x)
	{
		double SIGN=1.0;
		for(int i=0; i<nx; i++) {
			ax[i]=0.;
		}
		for(int i=0; i<nx; i++) {
			double t=x[i];
			double txf=getDefaultvalue();
			double txb= getDefaultvalue();
			if( i != 0) {
				txb=x[i-1];
			}
			if( i != nx-1) {
				txf=x[i+1];
			}
			// These explicit zeros override getDefaultvalue() at both ends, so neighbours outside
			// the range always count as 0.
			if( i == 0) {
				txb=0.;
			}
			if( i == nx-1) {
				txf=0.;
			}

			// With nx=3, trans={1,2,3} and x={1,1,1}, ax={-1,0,-3}; at i=0 the left coefficient
			// reuses trans[0].
			ax[i] = SIGN*( trans[i] * (txf-t) - trans[Math.max(0,i-1)] * (t-txb) );
			// With trans[i]=i+1, diag[0]=0.5 and diag[1]=0.25.
			diag[i]=SIGN*1.0/(2.0*trans[i]);
		}

	}

	public void initializetrans()
	{
		trans= new double[nx];
		for (int i = 0; i < nx; i++) {
			// inverse transmissivity
			trans[i] = i + 1;
		}
	}

	/**
	 * Dirichlet values go into getB(), not into the argument, so b is complete only when it is
	 * getB().
	 */
	public void initializeRHS(double[]b)
	{
		for (int i = 0; i < nx; i++) {
			b[i] = 0;
		}
		initialize_dirichlet();
	}

	public void preconditionV(double[]r,double[]diag)  // do some preconditioning with the diagonal (D2^-1)
	{
		for(int i=0; i<r.length; i++) {
			r[i]=r[i]*diag[i];
		}
	}


	/**
	 * keep the inner product method static, so calling like so: innerProduct(a,b) if
	 * methods are in the same class, doing it this way because inner product is a stand
	 * alone method which could be used from other classes
	 */

	public static double innerProduct(double[] a, double[] b) {
		// Length is taken from a, so b must be at least as long.
		double sum = 0.0;
		for (int i = 0; i < a.length; i++) {
			sum += a[i] * b[i];
		}
		return sum;
	}

	public static void subtractBfromA(double[] a, double[] b) {
		for (int i = 0; i < a.length; i++) {
			a[i] = a[i] - b[i];
		}
	}

	private static void clone(double[] a, double[] b) {
		for (int i = 0; i < a.length; i++) {
			a[i] = b[i];
		}
	}

	public static void scale(double[] a, double fac) {
		for (int i = 0; i < a.length; i++) {
			a[i] = a[i] * fac;
		}
	}

	/**
	 * calculate a=a+fac*b
	 */
	public static void scaleAB(double[] a, double[] b, double fac) {
		for (int i = 0; i < a.length; i++) {
			a[i] = a[i] + fac * b[i];
		}
	}



	public static void main(String[] args) {
		PCGbase g= new PCGbase();
		g.initParameters(50);
		g.initializetrans();

		g.doPCG(1000,100);
		logger.debug("ready");
		for (int i = 0; i < g.nx; i++) {
			logger.debug(i + " " + g.x[i]);
		}


	}

	public double[] getB() {
		return b;
	}

	public void setB(double b[]) {
		this.b = b;
	}

	public double[] getX0() {
		return x0;
	}

	public double[] getX() {
		return x;
	}

}
