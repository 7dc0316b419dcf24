/*
 * Holds a fault name, cell indices i and j, a value nz and a direction code itype, and turns the
 * code into a quoted face token for output.
 */
package tno.geoenergy.data.eclipsegrid.faults;

public class FaultFace {
	public int i, j, nz;
	public int itype;
	public String faultname;

	public FaultFace(String faultname, int i, int j, int nz, int itype) {
		super();
		this.faultname = faultname;
		this.i = i;
		this.j = j;
		this.nz = nz;
		this.itype = itype;
	}

	/**
	 * Any itype other than XPLUS, not only YPLUS, yields 'Y+'.
	 */
	public String getStringType() {
		if (itype == XPLUS)
			return XPLUSSTRING;
		else
			return YPLUSSTRING;
	}

	public static int XPLUS = 0;
	public static int YPLUS = 1;
	private static String XPLUSSTRING = "'X+'";
	private static String YPLUSSTRING = "'Y+'";
}
