/*
 * Copies one boundary condition across a box of grid cells. The constructor clamps the box into
 * the grid. getIJK scans it for the first cell with a positive index and stores that cell as the
 * stamp. extendBC then writes the stamp's code and value to every positive-index cell in the box.
 * getIJK must run before extendBC; otherwise the stamp stays at cell 0,0,0.
 */
package pcg.inversion;

import pcg.PCG3DBand;

public class BCStamp {
	// index box and the first active cell (stamp) inside it
	int imin;
	int imax = 0;
	int jmin;
	int jmax = 0;
	int kmin;
	int kmax = 0; 
	int istamp;
	int jstamp;
	int kstamp = 0;
	
	public BCStamp(int imin, int imax, int jmin, int jmax, int kmin, int kmax, PCG3DBand pcg) {
		// Each bound is clamped to 0..N-1 on its own axis; with NX = 10, imin = -3 becomes 0 and
		// imax = 12 becomes 9.
		this.imin = Math.min(pcg.NX-1, Math.max(0, imin));
		this.imax = Math.min(pcg.NX-1, Math.max(0, imax));
		this.jmin = Math.min(pcg.NY-1, Math.max(0, jmin));
		this.jmax = Math.min(pcg.NY-1, Math.max(0, jmax));
		this.kmin = Math.min(pcg.NZ-1, Math.max(0, kmin));
		this.kmax = Math.min(pcg.NZ-1, Math.max(0, kmax));
	}
	
	public int[] getIJK(PCG3DBand pcg) {
		
		int n=0;
		// k varies fastest, so the stamp is the first hit in i, j, k order, and null is returned
		// when no cell in the box has a positive index.
		for (int i = imin; i < imax+1; i++) {
			for (int j = jmin; j < jmax+1; j++) {
				for (int k = kmin; k < kmax+1; k++) {
					n = pcg.getIndex(i, j, k);
					if (n > 0) {
						// define first stamp
						istamp = i;
						jstamp = j;
						kstamp = k;
						int[] ind = new int[3];
						ind[0] = i;
						ind[1] = j;
						ind[2] = k;
						return ind;
					}
				}
			}
		}
		
		return null;
	}
	
	public void extendBC(PCG3DBand pcg) {
		
		int bc = pcg.bccodes[istamp][jstamp][kstamp];
		double v = pcg.bcval[istamp][jstamp][kstamp];
		
		int n=0;
		for (int i = imin; i < imax+1; i++) {
			for (int j = jmin; j < jmax+1; j++) {
				for (int k = kmin; k < kmax+1; k++) {
					n = pcg.getIndex(i, j, k);
					if (n > 0) {
						pcg.bccodes[i][j][k] = bc;
						pcg.bcval[i][j][k]   = v;
					}
				}
			}
		}
		
	}

	public int getIstamp() {
		return istamp;
	}

	public int getJstamp() {
		return jstamp;
	}

	public int getKstamp() {
		return kstamp;
	}
	

	public static void main(String[] args) {

	}

}
