/*
 * Holds the four corner depth lines of one grid column, each with 2*nz values where layer k's top
 * is at 2k and its bottom at 2k+1, and offers layer matching between neighbouring columns,
 * averaging or copying of corner lines, and a corner-to-index map; arrays are kept by reference,
 * so edits reach the caller's arrays.
 */
package tno.geoenergy.data.eclipsegrid;

import java.io.Serializable;

/**
 * An inclined line set of four lines in one grid
 * 
 */
public class ZcornLine  implements Serializable
{
	private static final long serialVersionUID = 1L;
	
	int nz=0;
	public double[] zc1=null;
	public double[] zc2=null;
	public double[] zc3=null;
	public double[] zc4=null;
	/**
	 * Set only by init; writing through zc[n] changes the same arrays as zc1 to zc4.
	 */
	public double[][] zc=null; //pointer from zc[0-3][] to zc1-4[]
	
	
	
	public ZcornLine(int nz, double[] zcorn1, double[] zcorn2, double[] zcorn3, double[] zcorn4) {
		this.nz=nz;
		init(zcorn1,zcorn2,zcorn3,zcorn4);
	}
	
	
	public void init(double[] zcorn1, double[] zcorn2, double[] zcorn3, double[] zcorn4) {
		zc1 = zcorn1;
		zc2 = zcorn2;
		zc3 = zcorn3;
		zc4 = zcorn4;
		zc= new double[4][];
		zc[0]=zc1;
		zc[1]=zc2;
		zc[2]=zc3;
		zc[3]=zc4;
		
	}
	
	/**
	 * Finds the layer on the zc11/zc21 side whose mean depth best matches layer ifa on the
	 * zc10/zc20 side, or -1 if none scores above zero.
	 */
	public int connection(int ifa, double[] zc10,double[] zc11,double[] zc20,double[] zc21) {

		double m1 = 0.25 * (zc10[ifa*2] + zc10[ifa*2+1] + zc20[ifa*2] + zc20[ifa*2+1]);
		double m2 = 0.25 * (zc11[ifa*2] + zc11[ifa*2+1] + zc21[ifa*2] + zc21[ifa*2+1]);
		
		//diff of averages
		double diff = Math.abs(m1-m2);
		//cell height
		double delz = Math.abs(0.5*((zc10[ifa*2]-zc10[ifa*2+1]) + (zc20[ifa*2]-zc20[ifa*2+1])));

		if (diff<0.001) {
			return ifa;
		}
		
		if (delz<1e-10) {
			return -1;
		}
		
		double[] difar = new double[nz];
		double[] kdelz = new double[nz];
		
		for (int ifb=0;ifb<nz;ifb++) {
			m2 = 0.25 * (zc11[ifb*2] + zc11[ifb*2+1] + zc21[ifb*2] + zc21[ifb*2+1]);
			difar[ifb] = Math.abs(m1-m2);
			kdelz[ifb] = Math.abs(0.5*((zc11[ifb*2]-zc11[ifb*2+1]) + (zc21[ifb*2]-zc21[ifb*2+1])));
			//diff : delz becomes a quality measure
			//diff between top surfaces should be min compared to cell height
			//halve cell height for free interpolation
		}
		
		
		int isel=-1;
		double max=0;
		
		
		
		for (int ifb=0;ifb<nz;ifb++) {
			// Score is half the candidate's height minus the depth gap, over layer ifa's height;
			// with delz 10, height 8 and gap 1 it is (4-1)/10 = 0.3.
			double conn =(0.5*kdelz[ifb]-difar[ifb])/delz;
			
			if (conn>max) {
				max=conn;
				isel=ifb;
			}
		}
		
		
		return isel;
	}

	public double[][] getZData(double[][] resultinput) {
		double[][] data=resultinput;
		if (data==null) {
			//allocate
			data = new double[4][];
		} 
	
		//link
		data[0] = this.zc1;
		data[1] = this.zc2;
		data[3] = this.zc3;
		data[2] = this.zc4;
		
		return data;
	}
	
	/**
	 * With null zaverage, averages lines index0 and index1 and writes the result into both;
	 * otherwise writes the given values into both.
	 */
	public double[] getZAverage(int index0,int index1,double[] zaverage) {
		
		boolean getaverage=(zaverage==null);
	
		if (getaverage) zaverage=new double[nz*2];
		
		for (int i=0;i<nz*2;i++) {
			
			if (getaverage)
			zaverage[i] = 0.5*(zc[index0][i]+zc[index1][i]);
				
			//set average to both
			zc[index0][i]=zaverage[i];
			zc[index1][i]=zaverage[i];
		}
		
		return zaverage;
	}
	
	
	public void copyZcorn(double[] z,int index) {
		for (int i=0;i<nz*2;i++) {
			zc[index][i]=z[i];
		}
	}
	
	/**
	 * Maps corner offsets i, j in 0..1 to zc index 0..3; other pairs give -1.
	 */
	public int getZcIndex(int i, int j) {
		if (i==0 && j==0) return 0;
		if (i==1 && j==0) return 1;
		if (i==0 && j==1) return 2;
		if (i==1 && j==1) return 3;
		return -1;
	}
	
}
