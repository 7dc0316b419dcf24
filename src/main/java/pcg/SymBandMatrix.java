package pcg;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tno.geoenergy.util.AsciiOut;

/**
 * Symmetric matrix that stores only the upper triangle, row by row. idiag[i] is the offset of row
 * i in a and ix, and idiag[nx] equals nfill. The first entry of every row must be the diagonal,
 * because every method reads it as a[idiag[i]].
 */
public class SymBandMatrix {
	private static final Logger 				logger = LoggerFactory.getLogger(SymBandMatrix.class);
	
	public static boolean SINGLECORE		= true;
	
	public static int POSDEF				=  1;
	public static int NEGDEF				= -1;
	public static int NOTDEF				=  0;
	
	public static double DiagonalDomConstant= 1.5;
	
	public static String[] DEFNAMES			= {"NEG DEFINITE","UNDEFINED","POS DEFINITE"};
	
	// data compressed matrix
	double[] a				= null;
	int[]	 idiag			= null;
	int[]	 ix				= null;
	int		 nx				= 0;
	int		 nfill			= 0;
	
	// incomplete Cholesky decomposition
	public double[]	icf					= null;
	int[]			icfdiagcomplement	= null;
	double[]		icfcomplement		= null;
	int[]			ixcomplement		= null;
	
	
	// create a zero matrix
	SymBandMatrix( int nx) {
		this.a	= null;  //the entries of idiag and ix must be set manually!!!
		this.ix	= null;
		// idiag gets nx+1 zero offsets and a and ix stay null, so nothing here is usable until
		// idiag, setA and setIx have been filled.
		idiag	= new int[nx + 1];
		this.nx	= nx;
		nfill	= 0;
	}
	
	// create a data compressed matrix from a regular 2D full matrix
	// only the upper part of the matrix (including the diagonal) needs to be provided!!!!!
	// lower part is ignored...
	public SymBandMatrix(double[][] amatrix) {
		nx		= amatrix.length;
		nfill	= 0;
		
		// create matrix
		int ioffset = 0;
		// Every upper entry is kept, zeros included, so nfill = nx(nx+1)/2; for nx = 5, idiag
		// becomes {0,5,9,12,14,15}.
		idiag	= new int[nx+1];
		for(int i = 0; i < nx; i++) {	
			idiag[i] = nfill;		// CRS - compressed row storage
			nfill += nx - i;
		}
		idiag[nx] = nfill;
		logger.debug("nfill " + nfill);
		
		a	= new double[nfill];
		ix	= new int[nfill];
		// fill matrix 
		for(int i =0; i < nx; i++) {
			ioffset = idiag[i];
			for (int j = i; j < nx; j++) {
				a[ioffset] = amatrix[i][j];
				ix[ioffset] = j;//The column in which entry 'a(i,j)' is stored.
				ioffset++;
			}
		}
	}
	

	// calculate A times b
	public void AtimesbSingleCore(double[] b, double[] r) {
		// init
		for(int i = 0; i< nx; i++) r[i] = 0;
		
		// r must be a different array from b, since entries of r for later rows are written while
		// b is still being read.
		for(int i = 0; i< nx; i++) {
			// res = stored row part (diagonal and off-diagonal) times b
			for(int k = idiag[i]; k < idiag[i+1]; k++) {
				r[i] += a[k] * b[ix[k]];
			}
			
			// res = transposed off-diagonal part times b
			for(int k = idiag[i]+1; k < idiag[i+1]; k++) {
				// Starts one past the diagonal, so the diagonal is counted once while each stored
				// a(i,j) also acts as a(j,i).
				r[ix[k]] +=  a[k]*b[i];
			}
		}
	}
	
	/**
	 * Adds into r without zeroing it, and through the transposed part it also writes r for rows
	 * outside [istartrow, iendrow); the caller zeroes r first.
	 */
	public void AtimesbSingleCorePart(double[] b, double[] r, int istartrow, int iendrow) {
		for(int i = istartrow; i< iendrow; i++) {
			// res = stored row part (diagonal and off-diagonal) times b
			for(int k = idiag[i]; k < idiag[i+1]; k++) {
				r[i] += a[k] * b[ix[k]];
			}
			
			// res = transposed off-diagonal part times b
			for(int k = idiag[i]+1; k < idiag[i+1]; k++) {
				r[ix[k]] +=  a[k]*b[i];
			}
		}
	
	}
	

	// calculate A times b
	public void Atimesb(final double[] b, final double[] r) {
		if (SINGLECORE) {
			AtimesbSingleCore(b,r);
		} else {
			// init
			for(int i = 0; i< nx; i++) r[i] = 0;
			
			int scaleFactor = 1;
			final int cpus = Runtime.getRuntime().availableProcessors();
			int maxThreads = cpus * scaleFactor;	
			maxThreads = maxThreads > 0? maxThreads: 1;
			// The thread count is the processor count clamped to 1..8; a new pool is built and
			// shut down on every call.
			maxThreads = maxThreads > 8? 8: maxThreads;
			ExecutorService executorService = Executors.newFixedThreadPool(maxThreads);
						
			// run with max. number of threads
			int nx_inthread = b.length/maxThreads;
			int irows,irowe;
			for(int it=0; it < maxThreads; it++) {
				irows = it * nx_inthread;
				irowe = irows + nx_inthread;
				if(it==maxThreads-1) {  // last thread takes the remaining rows
					// Together the two bounds leave irowe equal to b.length.
					irowe = Math.max(irowe, b.length);
					irowe = Math.min(irowe, b.length);
				}
				final int irowstart = irows;
				final int irowend = irowe;
				executorService.submit( new Runnable() { 	public void run() {
					// each thread accumulates into its own vector, which is then added to r
					double[] rpart = new double[r.length];
					AtimesbSingleCorePart(b,rpart,irowstart,irowend);
					synchronized (r) {
						for (int i = 0; i < rpart.length; i++) r[i] += rpart[i];
					}
				} } );
			} // for multithreading the loop over rows
			
			try {
			    executorService.shutdown();
			    // Waits at most 100 seconds. shutdownNow in the finally block interrupts whatever
			    // is still running, so r can be incomplete after a timeout or an interrupt.
			    executorService.awaitTermination(100, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			    logger.error("tasks interrupted");
			} finally {
			    if (!executorService.isTerminated()) {
			        logger.error("cancel non-finished tasks");
			    }
			    executorService.shutdownNow();
			}
		}
	}
	
	// checks if A is NEGDEF, POSDEF, or NOTDEF
	public int checkPosdef() {
		// Only the signs of the diagonal are checked, and zero counts as positive. Diagonals 24,
		// 8, 8, 24, 8 give POSDEF; mixed signs give NOTDEF.
		int idef = NOTDEF;
		
		if(a[idiag[0]] >= 0) idef = POSDEF;
		if(a[idiag[0]] <  0) idef = NEGDEF;
		
		for(int i=1; i<nx; i++) {
			if (a[idiag[i]] >= 0 && idef == NEGDEF) idef = NOTDEF;
			if (a[idiag[i]] <  0 && idef == POSDEF) idef = NOTDEF;
		}
		return idef;
	}

	// scale matrix A and vector b
	public double scaleA_b(double[] rhs) {
		double mindiag= 1.e38;
		
		for(int i = 0; i<nx; i++)
			if(Math.abs(a[idiag[i]]) < mindiag) mindiag = Math.abs(a[idiag[i]]);
		// The floor keeps an all-zero diagonal from causing a division by zero. Dividing A and rhs
		// by the same value leaves the solution unchanged; with diagonals 24, 8, 8, 24, 8
		// everything is divided by 8.
		mindiag = Math.max(1.e-30, mindiag);
		logger.debug("minimum diagonal entry" + mindiag);
			
		for(int i = 0; i<nfill; i++) a[i] /= mindiag;
		for(int i = 0; i<nx; i++) 	 rhs[i] /= mindiag;
		
		return mindiag;
	}
	

	// ICF factorization of a symmetric matrix storage.
	// return true ok and false if it did not work
	public boolean IncompleteCholeskyFactorization() {
		logger.debug("starting ICF");
		
		int idef = checkPosdef();
		
		// check for negdef, posdef, and indefinte
		if(idef== NOTDEF) {
			logger.debug(" A not defined ");
			return false;
		}
	
		// set up array
		if(icf == null) icf   = new double[nfill];
		// Multiplying by idef flips a negative definite matrix, so for such a matrix the factor
		// approximates -A and callers must account for the sign.
		for(int i=0; i<nfill; i++ ) icf[i] = idef*a[i];
		
		for(int k=0; k<nx; k++) icf[idiag[k]] = DiagonalDomConstant*icf[idiag[k]]; // artificially modifying the diagonal to make it diagonal dominant
			
			
		// The rows of icf become an upper factor U with U'U close to the enlarged matrix. In the
		// main example a(0,0) = 24 becomes 36, giving U(0,0) = 6 and U(0,2) = 6/6 = 1.
		for (int k=0; k<nx; k++) {
			int kdiag = idiag[k];
			icf[kdiag] = Math.sqrt(icf[kdiag]);				// Lii = sqrt(aii)
			for (int ii=kdiag+1; ii<idiag[k+1]; ii++) {
			 if(icf[kdiag]!= 0) icf[ii] = icf[ii]/icf[kdiag];	// Lij=aij/Lii
			 else logger.debug("something going wrong!");
			}
			
			// Only positions already stored in row j are updated, and only nonzero ones, so no
			// fill-in is created beyond the nonzeros of A.
			for (int jj = kdiag+1; jj < idiag[k+1]; jj++)
				for (int ii = jj; ii < idiag[k+1]; ii++)
					for (int j = ix[jj], jjj = idiag[j]; jjj < idiag[j+1]; jjj++)
						if (ix[jjj] == ix[ii])	{
							if(icf[jjj]!= 0) icf[jjj] = icf[jjj]- icf[ii]*icf[jj];//Lij =	aij - SUM(k=1,j-1) (Lik*Ljk)
							else{ logger.debug("something going wrong!");}
						}
		}
		
		// store the transposed off-diagonal entries of the factor per row
		IncompleteCholeskyFactorizationSetupComplement();
		logger.debug("finished");
		return true;
	}
	
	/**
	 * Builds the transpose of the strict upper part of icf as a second row-wise store, using
	 * count, prefix sum, then place. Entries in each row come out in ascending column order. This
	 * must run after icf holds the factor, since it copies the values.
	 */
	private void IncompleteCholeskyFactorizationSetupComplement() {
		// build a row-wise storage of the transposed off-diagonal entries of the factor
		int[] icount	 = new int[nfill];
		if(icfcomplement == null) {
			icfcomplement    = new double[nfill];
			ixcomplement	 = new int[nfill];
			icfdiagcomplement= new int[nx+1];
		} else {
			for (int i=0; i< nfill;i++) ixcomplement[i] = 0;
			for (int i=0; i< nx+1;i++) icfdiagcomplement[i] = 0;
		}
		
		// count the entries per row of the transpose
		for(int i=0; i< nx; i++) {
			for(int j=idiag[i]; j< idiag[i+1]; j++) {
				if(ix[j]!=i) {
					// Counting into slot row+1 lets the prefix sum turn counts into start offsets;
					// in the 5x5 example, row 2 of the transpose gets 2 entries.
					icfdiagcomplement[ix[j] + 1]++;
				}
			}
		}
		
		icfdiagcomplement[0]=0;
		for(int i=1; i< nx+1; i++) {
			icfdiagcomplement[i] = icfdiagcomplement[i-1]+icfdiagcomplement[i];
		}
		
		// fill the transposed entries
		for(int i=0; i< nx; i++) {
			for(int j=idiag[i]; j< idiag[i+1]; j++) {
				int irow = ix[j];
				if(irow!=i) {
					int ioffset = icfdiagcomplement[irow]+icount[irow];
					icount[irow] = icount[irow]+ 1;
					ixcomplement[ioffset]   = i;
					icfcomplement[ioffset]	= icf[j];
				}
			}
		}
	}

	
	// calculate LL'b
	public void ICFtimesb(double[] b, double[] r) {
		// init
		for(int i = 0; i< nx; i++) r[i] = 0;
		
		// r = L'b
		for(int i = 0; i< nx; i++)
			for(int k = idiag[i]; k < idiag[i+1]; k++) {
				// b is overwritten with U b before the transposed pass, so the caller's input
				// vector changes.
				r[i] += icf[k] * b[ix[k]];
			}
		
		// b = r
		for(int i = 0; i< nx; i++) b[i] = r[i];
		
		// init r = 0
		for(int i = 0; i< nx; i++) r[i] = 0;	
		
		// r = LL'b
		for(int i = 0; i< nx; i++)
			for(int k = idiag[i]; k < idiag[i+1]; k++) {
				r[ix[k]] += icf[k] * b[i];
			}
	}

	// solve LL'r = x with the incomplete Cholesky factor
	public void BacksubSym(double[] x, double[] r) {
		double sum;
		
		// Solves U'U r = x and requires a successful IncompleteCholeskyFactorization first. The
		// forward pass reads only earlier rows that are already solved; the backward pass reads
		// only later ones.
		for(int i =0; i< nx; i++) r[i] = x[i];
		
		// forward substitution: solve L y = x
		for (int i=0; i<nx; i++) {
			sum = 0.;
			int kdiag = idiag[i];
			for(int ii = icfdiagcomplement[i]; ii < icfdiagcomplement[i+1]; ii++) {
				sum += r[ixcomplement[ii]] * icfcomplement[ii];
			}
			r[i] = (r[i] - sum)/icf[kdiag];
		}
				
		// back substitution: solve L'r = y
		for (int i=nx-1; i>=0; i--) {
			sum = 0.;
			int kdiag = idiag[i];
			for(int ii = idiag[i]+1; ii < idiag[i+1]; ii++) {
				sum += r[ix[ii]] * icf[ii];
			}
			r[i] = (r[i] - sum)/icf[kdiag];
		}
	}

	public double[] getA() {
		return a;
	}

	public void setA(double[] a) {
		this.a = a;
	}

	public int[] getIdiag() {
		return idiag;
	}

	public void setIx(int[] ix) {
		this.ix = ix;
	}
	
	public void print(double[] a, boolean fullstructure) {
		// walks the full structure; only the separator lines are logged
		int ioffset=0;
		new AsciiOut("00.0000",9);
	
		if(fullstructure) {
			logger.debug("-------------------------------------");
			for(int i = 0; i< nx; i++) {
				ioffset=idiag[i];
				for(int j = 0; j< nx; j++) {
					if(ix[ioffset] == j && ioffset < idiag[i+1]) {
						ioffset++;
					}
				}
			}
			logger.debug("-------------------------------------");
		}
	}
	
	public void printVector(double[] v) {
		AsciiOut f1 = new AsciiOut("00.0000",9);
		// The local nx shadows the field, so a vector of any length is printed.
		int nx = v.length;
		logger.debug("-------------------------------------");
		for(int i = 0; i< nx; i++) {
			logger.debug(f1.format(v[i]));
		}
		logger.debug("-------------------------------------");	
	}

	
	public static void main(String[] args) {
		double[][] amatrix = { {24, 0,  6, 0, 0}, 
				               { 0, 8,  2, 0, 0}, 
				               { 6, 2,  8, -6, 2}, 
				               { 0, 0, -6, 24, 0}, 
				               { 0, 0,  2, 0, 8}};
		double[] r = {1,2,3,4,5};
		double[] x = {1,2,3,4,5};
		
		
		SymBandMatrix sbm = new SymBandMatrix(amatrix);
		sbm.print(sbm.a, true);
		sbm.IncompleteCholeskyFactorization();
		sbm.print(sbm.icf, true);
		sbm.BacksubSym(x,r);
		sbm.printVector(r);
		// ICFtimesb multiplies by the same U'U that BacksubSym inverts, so x should print back
		// close to 1, 2, 3, 4, 5.
		sbm.ICFtimesb(r,x);
		sbm.printVector(x);
		
	}

}
