package tno.geoenergy.data;

import tno.geoenergy.exceptions.ValidationException;

/**
 * Checks that two voxets agree in geometry and in the values of their active property. Each
 * check throws a ValidationException naming both voxets on the first mismatch.
 */
public class VoxetValidate {

	/** Relative tolerance for the float geometry values. */
	static final double GEOMTOL = 1e-6;

	public static void validateVoxetDxDyDzMatch(Voxet a, String na, Voxet b, String nb) throws ValidationException {
		check("dx", a.getDx(), na, b.getDx(), nb);
		check("dy", a.getDy(), na, b.getDy(), nb);
		check("dz", a.getDz(), na, b.getDz(), nb);
	}

	public static void validateVoxetNxNyNzMatch(Voxet a, String na, Voxet b, String nb) throws ValidationException {
		if (a.getNx() != b.getNx() || a.getNy() != b.getNy() || a.getNz() != b.getNz()) {
			throw new ValidationException("nx,ny,nz of " + na + " (" + a.getNx() + "," + a.getNy() + "," + a.getNz()
					+ ") differ from " + nb + " (" + b.getNx() + "," + b.getNy() + "," + b.getNz() + ")");
		}
	}

	public static void validateVoxetOriginMatch(Voxet a, String na, Voxet b, String nb) throws ValidationException {
		check("origin x", a.getOriginx(), na, b.getOriginx(), nb);
		check("origin y", a.getOriginy(), na, b.getOriginy(), nb);
		check("origin z", a.getOriginz(), na, b.getOriginz(), nb);
	}

	/**
	 * Compares the active property cell by cell; the voxets must have the same nx, ny, nz.
	 */
	public static void validateVoxetAllValuesCloseEnough(Voxet a, String na, Voxet b, String nb, double tol)
			throws ValidationException {
		validateVoxetNxNyNzMatch(a, na, b, nb);
		float[][][] va = a.getValues();
		float[][][] vb = b.getValues();
		for (int k = 0; k < a.getNz(); k++)
			for (int j = 0; j < a.getNy(); j++)
				for (int i = 0; i < a.getNx(); i++)
					if (!(Math.abs(va[k][j][i] - vb[k][j][i]) <= tol)) {
						throw new ValidationException("value at i,j,k " + i + "," + j + "," + k + " of " + na + " ("
								+ va[k][j][i] + ") differs from " + nb + " (" + vb[k][j][i] + ")");
					}
	}

	private static void check(String what, double va, String na, double vb, String nb) throws ValidationException {
		if (Math.abs(va - vb) > GEOMTOL * Math.max(1., Math.max(Math.abs(va), Math.abs(vb)))) {
			throw new ValidationException(what + " of " + na + " (" + va + ") differs from " + nb + " (" + vb + ")");
		}
	}
}
