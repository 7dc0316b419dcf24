/*
 * Holds one completion line: a well name, cell i and j, a k range from k1 to k2, a status, a
 * saturation-number string, a connection factor and a diameter. toString prints every field.
 */
package tno.geoenergy.data.jaldavo;

import java.io.Serializable;

public class CompdatLine implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	public String wellName;
	public String status, satNum;
	public int i, j, k1, k2;
	public double conFact, diameter;

	/**
	 * The float conFact and diameter arguments are widened to double when stored.
	 */
	public CompdatLine(String wellName, int i, int j, int k1, int k2, String status, String satNum, float conFact, float diameter) {
		this.wellName= wellName;
		this.i = i;
		this.j = j;
		this.k1 = k1;
		this.k2 = k2;
		this.status = status;
		this.satNum = satNum;
		this.conFact = conFact;
		this.diameter = diameter;
	}

	@Override
	public String toString() {
		return "wellName: "+wellName+", i: "+i+", j: "+j+", k1: "+k1+", k2: "+k2+", status: "+status+", satNum: "+satNum+", conFact: "+conFact+", diameter: "+diameter;
	}
}
