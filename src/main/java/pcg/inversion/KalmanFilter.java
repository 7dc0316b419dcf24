/*
 * Updates a model vector and its covariance in place, taking the first nd observations one at a
 * time. Each step uses the innovation v, the gain vector q = cm·g[k] and the scalar a.
 */
package pcg.inversion;

public class KalmanFilter {

	// sequential Kalman update of model m0 and covariance cm, one observation at a time
	public static void doKalmanFilter(int nd, int nm, double[] d0, double[] cd, double[] m0,double[][] cm,double[][] g) {
		double[] q  = new double[nm];
		double v=0;
		double a=0;
		
		for (int k=0; k<nd;k++) {
			v = d0[k];
			for(int i=0; i<nm;i++){
				v = v-g[k][i]*m0[i];
				q[i] = 0.;
				for(int j=0; j<nm;j++) {
					q[i] = q[i]+ cm[i][j]*g[k][j];
				}
			}
			// a is the innovation variance; with cm = [[1000,500],[500,1000]] and g[0] = [0.5,0],
			// q = [500,250], a = 251, and m0 becomes about [0.004,0.502].
			a=cd[k];
			for(int i=0; i<nm;i++) {
				a = a+g[k][i]*q[i];
			}

			for(int i=0;i<nm;i++) {
				m0[i] = m0[i]+q[i]*v/a;
				for(int j=0; j<nm;j++) {
					cm[i][j] = cm[i][j] - q[i]*q[j]/a;
				}
			}
		}
	}

	public static void main(String[] args) {
		double[] d0 = {0, 10, 8, 12};
		double[] m0 = {1,1};
		double[][] g = {{0.5,0},
				        {0,2},
				        {0,2},
				        {0,2}};
		double[] cd = {1,1,1,1};
		double[][] cm = {{1000,500},
						{500,1000}};
		// nd is 2, so only the first two of the four observations are used.
		int nd = 2;
		int nm = 2;
		doKalmanFilter(nd, nm, d0, cd, m0, cm, g);
	}

}
