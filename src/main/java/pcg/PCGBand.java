package pcg;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This  abstract class implements the PCG algorithm using
 * a banded preconditioner (hence the name). The SymBandMatrix matrix for the
 * linear system is included as a field in this class. This class follows
 * closely the development of the PCGbase class. All the basic vectors and parameters are
 * defined in PCGbase, here only the band type matrix is added and implemented.
 *
 */
public abstract class PCGBand extends PCGbase {
	private static final Logger logger = LoggerFactory.getLogger(PCGBand.class);
	double[] overVrhocp = null;
	double[] res = null;

	SymBandMatrix symband = null;

	/**
	 * APrepare runs in two passes. GETNFILL counts band entries into symband.nfill so A and Ix can
	 * be sized, then FILLA writes the values into those arrays.
	 */
	public static final int PREPMODE_GETNFILL = 0; // in APrepare categorize the bandwidth
	public static final int PREPMODE_FILLA = 1; // in APrepare; actually fill the A matrix
	public static final int RUNMODE = 2;

	public SymBandMatrix getSymband() {
		return symband;
	}

	@Override
	public void initParameters(int nx) {
		this.nx = nx;
		setupstartvalue();
	}

	@Override
	public void setupstartvalue() {
		// Unlike PCGbase, entries start at +i before x0[0] is set to 10; requires nx >= 1.
		x0 = new double[nx];
		for (int i = 0; i < nx; i++) {
			x0[i] = i;
		}
		x0[0] = 10;// this is the water height
	}


	public void calculateResiduals() {

		// res = A*x - b, using A and b as last scaled by scaleA_b; symband and res must already be
		// allocated.
		symband.Atimesb(x, res);
		subtractBfromA(res, getB());
	}

	/**
	 * Logging helper that returns true if any entry is nonzero; an empty array gives false.
	 */
	public boolean testNotZero(double[] a) {
		boolean test = false;
		String def = "NULL";
		for (int i = 0; i < a.length; i++) {
			if (a[i] != 0.0) {
				test = true;
				if (a[i] > 0.0) {
					def = "positive";
				}
				if (a[i] < 0.0) {
					def = "negative";
				}
				logger.debug("The " + i + "-th iteration is " + def);

			}
		}
		return test;
	}

	@Override
	public void doPCG(int maxiter, int miniter) {
		// Any failure, including an unsuccessful factorization, is logged rather than rethrown,
		// and residuals are still computed from the current x.
		try {
			doPCG(maxiter, miniter, false);
		} catch (Exception e) {
			logger.error("PCG: No convergence reached");
		}

		calculateResiduals();

	}

	public void doPCGAlwaysConv(int maxiter, int miniter) {
		double dnew =doPCG(maxiter, miniter, true);
		// doPCG returns 0 when it did not converge, so this logs only a converged or best-kept
		// dnew above TINY^2 (1e-8 by default).
		if( dnew > Math.pow(TINY,2) ){
			logger.debug("PCG standard convergence criterion not met ("+Math.pow(TINY,2) +"), final convergence: "+dnew);
		}
		calculateResiduals();
	}

	public void doPCGFullTensor(int maxiter, int miniter, boolean newAB){
		// With newAB false, A, b, the factorization and all work vectors from an earlier call are
		// reused, so one call with true must come first.
		if( newAB ) {
			/* The constructor part */
			x = new double[nx];
			if( getB() == null ) {
				setB(new double[nx]);
			}
			r = new double[nx];
			d = new double[nx];
			q = new double[nx];
			s = new double[nx];
			diag = new double[nx];
			res = new double[nx];
			overVrhocp = new double[nx];
			if (symband == null) {
				symband = new SymBandMatrix(nx);
				APrepare(PREPMODE_GETNFILL);
				logger.debug(" number of equations :" + symband.nx);
				logger.debug(" number of band components :" + symband.nfill);
				symband.setA(new double[symband.nfill]);
				symband.setIx(new int[symband.nfill]);
			}

			APrepare(PREPMODE_FILLA);
			initializeRHS(getB());

			// Scales A and b in place, after b is filled and before the factorization; the log
			// shows the divisor used.
			double mindiag = symband.scaleA_b(getB());
			logger.debug(" scaling A and b with inverse of : " + mindiag);
			// check for positive definiteness
			int idef = symband.checkPosdef();
			logger.debug("status of the A Matrix is " + SymBandMatrix.DEFNAMES[idef + 1]);

			boolean successfulFactorization = symband.IncompleteCholeskyFactorization();
			if (!successfulFactorization) {
				throw new RuntimeException("Incomplete Cholesky Factorization was not successful. Check if Symband is positive definite.");
			}
		}


		int iter = 0;
		boolean converged = false;

		// x serves as scratch for A*x0 here; diag is refilled too, but the band preconditioner
		// does not read it.
		AtimesVBand(x, diag, x0);

		clone(r, getB());
		subtractBfromA(r, x);

		clone(d, r);
		preconditionV(d, diag);
		clone(x, x0);

		dnew = innerProduct(r, d);
		logger.debug(String.valueOf(dnew));
		while (iter < maxiter && (!converged ||iter < miniter) ) {
			/* 2. perform the matrix vector multiplication q=A*d */

			AtimesVBand(q, diag, d);
			// Logging only; if q is all zero, innerProduct(d, q) is zero and alfa becomes infinite
			// or NaN.
			boolean test=testNotZero(q);
			logger.debug(String.valueOf(test));
			/* 4. calculate alfa (alfa=dnew/innerProduct(d,q) */
			/* 5. update x  x=x+alfa*d */
			alfa = dnew / innerProduct(d, q);
			scaleAB(x, d, alfa);

			/*  6. update residuals r=r-alfa*q (or recalculate from x) */
			if ((iter + 1) % 10 == 0) {
				// Every tenth step r is rebuilt as b - A*x, using r and q as scratch, so rounding
				// from the recursive update does not build up.
				clone(r, x);
				AtimesVBand(q, diag, r);
				clone(r, getB());
				subtractBfromA(r, q);
			} else {
				scaleAB(r, q, -alfa);
			}

			/*  7. calculate diag and s=diag*r*/
			clone(s, r);
			preconditionV(s, diag);

			/* 8. calculate dnew (dnew=innerProduct(r,s)) */
			dold = dnew;
			dnew = innerProduct(r, s);

			/* 9. calculate beta (beta=dnew/dold */
			beta = dnew / dold;

			/* 10. check for convergence dnew<TINY^2 */
			converged = ( Math.abs(dnew) < Math.pow(TINY, 2) ) ;

			/* 11. if convergence stop. else calculate d, d=s+beta*d */
			if (!converged) {
				beta = dnew / dold;
				scaleAB(s, d, beta);
				clone(d, s);
			}

			if (iter % 100 == 0) {
				logger.debug("iteration " + iter + " dnew " + dnew);
			}
			if (iter % 100 == 0) {
				logger.debug(" x " + x[0] + (nx > 1 ? " " + x[1] : ""));
			}


			/* 12. loop */
			iter++;
		}

	}

	public void doPCGFullTensor(int maxiter, int miniter) {
		doPCGFullTensor(maxiter,miniter,true);
	}

	/**
	 * do the PCG solution method for solving the set of linear equations. This
	 * is using the SymBand matrix preconditioner, might not be efficient for
	 * anisotropies in the transmissivity field (but is very cheap)
	 *
	 * @param maxiter  maximum number of PCG iterations
	 * @param miniter  minimum number of PCG iterations
	 * @param alwaysConverge  keep the best solution and stop once the residual grows strongly
	 * @return the final dnew if converged, otherwise 0
	 */
	public double doPCG(int maxiter, int miniter, boolean alwaysConverge) {

		/* The constructor part */
		x = new double[nx];
		if( getB() == null ) {
			setB(new double[nx]);
		}
		r = new double[nx];
		d = new double[nx];
		q = new double[nx];
		s = new double[nx];
		diag = new double[nx];
		res = new double[nx];
		overVrhocp = new double[nx];
		if (symband == null) {
			symband = new SymBandMatrix(nx);
			APrepare(PREPMODE_GETNFILL);
			logger.debug(" number of equations :" + symband.nx);
			logger.debug(" number of band components :" + symband.nfill);
			symband.setA(new double[symband.nfill]);
			symband.setIx(new int[symband.nfill]);
		}

		APrepare(PREPMODE_FILLA);
		initializeRHS(getB());

		double mindiag = symband.scaleA_b(getB());
		logger.debug(" scaling A and b with inverse of : " + mindiag);
		// check for positive definiteness
		int idef = symband.checkPosdef();

		boolean successfulFactorization = symband.IncompleteCholeskyFactorization();

		if (!successfulFactorization) {
		    // idef + 1 indexes DEFNAMES, so checkPosdef results must be at least -1.
		    throw new RuntimeException("Incomplete Cholesky Factorization was not successful. status of the A Matrix is " + SymBandMatrix.DEFNAMES[idef + 1]);
		}
		/* set up the initial residual ( b- A*x0) */
		/* 1. calculate AV_band(x0) , return the new diag */
		AtimesVBand(x, diag, x0);
		/* 2. */
		clone(r, getB());
		subtractBfromA(r, x);
		/* 3. calculate the preconditioner and set d=s */
		clone(d, r);
		preconditionV(d, diag);
		// now set r_new (or x_0 as r_new is really not used further, might also skip this line)
		clone(x, x0);

		/* 4. calculate dnew and bnorm */
		dnew = innerProduct(r, d);
		logger.debug(String.valueOf(dnew));
		// Best-so-far tracking for alwaysConverge: the smallest dnew and a copy of the x that
		// produced it.
		double dnewMin = 0.0;
		double[] xMin = new double[nx];
		boolean converged = false;
		int iter=0;
		while (iter < maxiter && (!converged ||iter < miniter) ) {


			/* 2. perform the matrix vector multiplication q=A*d */
			AtimesVBand(q, diag, d);

			/* 4. calculate alfa (alfa=dnew/ip(d,q) */
			/* 5. update x  x=x+alfa*d */
			alfa = dnew / innerProduct(d, q);
			scaleAB(x, d, alfa);

			/*  6. update residuals r=r-alfa*q (or recalculate from x) */
			if ((iter + 1) % 10 == 0) {
				clone(r, x);
				AtimesVBand(q, diag, r);
				clone(r, getB());
				subtractBfromA(r, q);
			} else {
				scaleAB(r, q, -alfa);
			}

			/*  7. calculate diag and s=diag*r*/
			clone(s, r);
			preconditionV(s, diag);

			/* 8. calculate dnew (dnew=ip(r,s)) */
			dold = dnew;
			dnew = innerProduct(r, s);

			/* 9. calculate beta (beta=dnew/dold */
			beta = dnew / dold;

			/* 10. check for convergence dnew<TINY^2 */
			converged = ( Math.abs(dnew) < Math.pow(TINY, 2) ) ;
			if(converged){
				dnewMin=dnew;
			}else if(alwaysConverge){
				// Iteration 0 seeds the minimum and a smaller dnew replaces it. A dnew over 1000
				// times the minimum (1e-3 against a best of 1e-6) restores the best x and stops.
				if( iter == 0 ){
					dnewMin=dnew;
					xMin = x.clone();
				}else if( dnew < dnewMin){
					dnewMin=dnew;
					xMin = x.clone();
				}else if( dnew > 1000.*dnewMin ){
					logger.debug("final iter: "+iter+", final dnewMin: "+dnewMin);
					x = xMin.clone();
					converged=true;
				}
			}

			/* 11. if convergence stop. else calculate d, d=s+beta*d */
			if (!converged) {
				beta = dnew / dold;
				scaleAB(s, d, beta);
				clone(d, s);
			}

			if (iter % 100 == 0) {
				logger.debug("iteration " + iter + " dnew " + dnew);
			}
			if (iter % 100 == 0) {
				logger.debug(" x " + x[0] + (nx > 1 ? " " + x[1] : ""));
			}
			/* 12. loop */
			iter++;
		}
		calculateOverVrhocp();
		calculateResiduals();
		// On normal convergence this is the last dnew, and after a restore it is the best one; 0.0
		// means maxiter ran out.
		return converged? dnewMin:0.0;
	}

	abstract void calculateOverVrhocp();

	public void reallocateAB(int nxnew) {
		// re-init series of stuff here

		if (nxnew != nx) { // need to re-allocate everything
			// A size change reallocates every vector; otherwise they are zeroed in place, except x
			// and res, which keep their values.
			nx = nxnew;
			setupstartvalue();
			/* The constructor part */
			x = new double[nx];
			setB(new double[nx]);
			res = new double[nx];
			overVrhocp = new double[nx];
			r = new double[nx];
			d = new double[nx];
			q = new double[nx];
			s = new double[nx];
			diag = new double[nx];
		} else { // just zero all the vectors
			for (int i = 0; i < nx; i++) {
				getB()[i] = 0.0;
				r[i] = 0.0;
				d[i] = 0.0;
				q[i] = 0.0;
				s[i] = 0.0;
				diag[i] = 0.0;
				overVrhocp[i] = 0.0;
			}

		}
		logger.debug(" Generating new symband: ");
		// The band matrix is always rebuilt with both APrepare passes; no scaling or factorization
		// happens here.
		symband = new SymBandMatrix(nx);
		APrepare(PREPMODE_GETNFILL);
		logger.debug(" number of equations :" + symband.nx);
		logger.debug(" number of band components :" + symband.nfill);
		symband.setA(new double[symband.nfill]);
		symband.setIx(new int[symband.nfill]);


		APrepare(PREPMODE_FILLA);
		initializeRHS(getB());

		calculateOverVrhocp();
		calculateResiduals();
	}

	/**
	 * restart the PCG method for when either the A or Vrhocp or b changes
	 *
	 * @param maxiter maximum number of iterations for PCG solution method
	 * @param miniter minimum number of iterations for PCG solution method
	 * @param rA boolean if A changed
	 * @param rb boolean if b changed
	 * @param rx boolean if we want to reset x to x0, generally do this as convergence is
	 *           quicker, still it should work like after a restart but it will just take some
	 *           extra iterations perhaps.
	 */

	public void doPCGrestart(int maxiter, int miniter, boolean rA, boolean rb, boolean rx) {

		/* 1. first reinitialize the parameters that could have changed (depending on whether they
		changed or not) */
		boolean startFromX0 = rx || x == null;
		if( x == null || rx )
			x = new double[nx];
		if (rA) {
			// Reusing symband assumes the band pattern, and so nfill and Ix, is unchanged for the
			// same nx.
			if (symband != null && symband.nx == nx) { // just zero all the vectors
				for (int i = 0; i < nx; i++) {
					getB()[i] = 0.0;
					r[i] = 0.0;
					d[i] = 0.0;
					q[i] = 0.0;
					s[i] = 0.0;
					diag[i] = 0.0;
				}
			} else { // need to allocate everything
				setB(new double[nx]);
				res = new double[nx];
				r = new double[nx];
				d = new double[nx];
				q = new double[nx];
				s = new double[nx];
				diag = new double[nx];
				overVrhocp = new double[nx];
				logger.debug(" Generating new symband: ");
				symband = new SymBandMatrix(nx);
				APrepare(PREPMODE_GETNFILL);
				logger.debug(" number of equations :" + symband.nx);
				logger.debug(" number of band components :" + symband.nfill);
				symband.setA(new double[symband.nfill]);
				symband.setIx(new int[symband.nfill]);

			}

			APrepare(PREPMODE_FILLA);
			initializeRHS(getB());

			// check for positive definiteness
			int idef = symband.checkPosdef();
			logger.debug("status of the A Matrix is " + SymBandMatrix.DEFNAMES[idef + 1]);

			boolean successfulFactorization = symband.IncompleteCholeskyFactorization();
			if (!successfulFactorization) {
				throw new RuntimeException("Incomplete Cholesky Factorization was not successful. status of the A Matrix is " + SymBandMatrix.DEFNAMES[idef + 1]);
			}
		} else if (rb) {
			// Only b is rebuilt; A and its factorization from an earlier call are kept.
			initializeRHS(getB());/* has to take into account dirichlet condition */
		}

		/* set up the initial residual ( b- A*x0) */
			/* preparation of x: */
			/* 1. calculate AV_band(x0)  */
		int iter = 0;
		boolean converged = false;

		// x is overwritten with A*xStart and then with xStart below, so the solve starts from x0
		// when rx is set or there is no previous x, and from the previous x otherwise.
		double[] xStart = startFromX0 ? x0 : x.clone();
		AtimesVBand(x, diag, xStart);
			/* 2. */
		clone(r, getB());
		subtractBfromA(r, x);
			/* 3. calculate the preconditioner and set d=s */
		clone(d, r);
		preconditionV(d, diag);
		// now set r_new (or x_0 as r_new is really not used further, might also skip this line)
		clone(x, xStart);

			/* 4. calculate dnew and bnorm */
		dnew = innerProduct(r, d);
		logger.debug(String.valueOf(dnew));
		while (iter < maxiter && (!converged || iter < miniter)) {

				/* 2. perform the matrix vector multiplication q=A*d */
			AtimesVBand(q, diag, d);
				/* 4. calculate alfa (alfa=dnew/ip(d,q) */
				/* 5. update x  x=x+alfa*d */
			alfa = dnew / innerProduct(d, q);
			scaleAB(x, d, alfa);

				/*  6. update residuals r=r-alfa*q (or recalculate from x) */
			if ((iter + 1) % 10 == 0) {
				clone(r, x);
				AtimesVBand(q, diag, r);
				clone(r, getB());
				subtractBfromA(r, q);
			} else {
				scaleAB(r, q, -alfa);
			}

				/*  7. calculate diag and s=diag*r*/
			clone(s, r);
			preconditionV(s, diag);

				/* 8. calculate dnew (dnew=ip(r,s)) */
			dold = dnew;
			dnew = innerProduct(r, s);
				/* 9. calculate beta (beta=dnew/dold */
			beta = dnew / dold;

				/* 10. check for convergence dnew<TINY^2 */
			converged = ( Math.abs(dnew) < Math.pow(TINY, 2) ) ;

				/* 11. if convergence stop. else calculate d, d=s+beta*d */
			if (!converged) {
				beta = dnew / dold;
				scaleAB(s, d, beta);
				clone(d, s);
			}

			if (iter % 100 == 0) {
				logger.debug("iteration " + iter + " dnew " + dnew);
			}
			if (iter % 100 == 0) {
				logger.debug(" x " + x[0] + (nx > 1 ? " " + x[1] : ""));
			}

				/* 12. loop */
			iter++;
		}
		// get the right control volumes
			//calculate the residuals:
		calculateOverVrhocp();
		calculateResiduals();
		if( converged )
			logger.debug("iteration: "+iter+" converged dnew: "+dnew);
		else
			logger.debug("iteration: "+iter+" NOT converged dnew: "+dnew);

	}

	public double[] getRes() {
		return res;
	}


	private void AtimesVBand(double[] x, double[] diag, double[] x0) {
		symband.Atimesb(x0, x);
		for (int i = 0; i < nx; i++) {
			// getIdiag()[i] locates row i's diagonal in the packed band array, and diag gets its
			// reciprocal.
			diag[i] = 1.0 / symband.getA()[symband.getIdiag()[i]];
		}
	}

	abstract void APrepare(int mode);


	@Override
	public void initialize_dirichlet() {
		if (getB() == null) {
			setB(new double[nx]);
		}
		// Requires nx >= 1; both boundary entries become -10, and they are the same entry when nx
		// is 1.
		getB()[0] = -10;
		getB()[nx - 1] = -10;

	}

	@Override
	double getDefaultvalue() {
		return 0.0;
	}


	/**
	 * Dirichlet entries are written to getB(), not to the argument, so b is complete only when it
	 * is getB().
	 */
	@Override
	public void initializeRHS(double[] b) {
		for (int i = 0; i < nx; i++) {
			b[i] = 0;
		}
		initialize_dirichlet();
	}

	@Override
	public void preconditionV(double[] r, double[] diag) {
		// Applies symband's back substitution in place; diag is ignored, unlike the PCGbase
		// version.
		symband.BacksubSym(r, r);

	}


	/**
	 * These helpers take the length from a, so b must be at least as long.
	 */
	public static double innerProduct(double[] a, double[] b) {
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

}
