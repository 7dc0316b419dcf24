package wrapper;

import javax.vecmath.Matrix3d;
import javax.vecmath.Vector3d;

import selrabex.DCCON0;

/**
 * A source of displacement and stress change in an elastic half-space (z negative below the
 * surface). Subclasses fill output_u and the displacement gradient grad in their own frame;
 * rotateOutputGetStressChangeTensor turns them to global axes and into strain and stress (Pa,
 * tension positive).
 */
public abstract class StressSource {
	public static final int SOURCE_POINT = 0;
	public static final int SOURCE_RECTANGULAR = 1;

	public Vector3d x, vdip = new Vector3d(), vstrike = new Vector3d(), vnormal = new Vector3d();
	public double azim, dip, length, width, height, volstrain;
	/** 岩盤密度[g/cm3] */
	public double rockdens;
	/** slip in the source frame (along length, along width, opening) */
	public Vector3d u, final_u = new Vector3d(), rupture_u = new Vector3d(), event_u = new Vector3d();
	public Vector3d output_u = new Vector3d(), output_eii = new Vector3d(), output_eij = new Vector3d(),
			output_sii = new Vector3d(), output_sij = new Vector3d();
	public Matrix3d stress_change = new Matrix3d();
	public Vector3d SS = new Vector3d(), SN = new Vector3d();
	public double sfric, dfric, pressure, pf, dcs, snscalar, ssscalar, stressdrop, sh, sH;
	public Matrix3d stress_tensor_initial = new Matrix3d(), tect_stress = new Matrix3d();
	public boolean failed_ruptureevent = false;

	/** displacement gradient dU_i/dX_j of the last calculation, frame of the source */
	Matrix3d grad = new Matrix3d();
	/** strain of the last calculation, global axes */
	Matrix3d strain = new Matrix3d();
	/** source frame to global axes; identity when the source computes in global axes */
	Matrix3d toGlobal = new Matrix3d();
	boolean checkDist;

	StressSource(Vector3d x, double azim, double dip, double length, double width, double height, Vector3d u,
			double volstrain, boolean checkDist) {
		this.x = x;
		this.azim = azim;
		this.dip = dip;
		this.length = length;
		this.width = width;
		this.height = height;
		this.u = u == null ? new Vector3d() : u;
		this.volstrain = volstrain;
		this.checkDist = checkDist;
		// local x along length (strike), local y up dip along width, local z the normal
		CoordinateTransformation ct = new CoordinateTransformation(new AzimDip(azim, dip), new Vector3d());
		vstrike.set(1, 0, 0); ct.transformNormal(true, vstrike);
		vdip.set(0, 1, 0); ct.transformNormal(true, vdip);
		vnormal.set(0, 0, 1); ct.transformNormal(true, vnormal);
		toGlobal.setColumn(0, vstrike);
		toGlobal.setColumn(1, vdip);
		toGlobal.setColumn(2, vnormal);
	}

	double getLambda() { return DCCON0.LAMBDA; }
	double getMyu() { return DCCON0.MYU; }

	/** The elastic constants of each source type live in its DCCON class already. */
	public void ActivateSource() {
	}

	/** Fills output_u and grad for an observation point at global position xobs. */
	public abstract void calculateAtObservation(Vector3d xobs);

	public void rotateOutputGetStressChangeTensor() {
		toGlobal.transform(output_u);
		Matrix3d t = new Matrix3d();
		t.transpose(toGlobal);
		Matrix3d g = new Matrix3d();
		g.mul(toGlobal, grad);
		g.mul(t);
		strain.transpose(g);
		strain.add(g);
		strain.mul(0.5);
		double vol = strain.m00 + strain.m11 + strain.m22;
		stress_change.set(strain);
		stress_change.mul(2 * getMyu());
		double l = getLambda() * vol;
		stress_change.m00 += l; stress_change.m11 += l; stress_change.m22 += l;
	}

	public void copyStressChange() {
		output_eii.set(strain.m00, strain.m11, strain.m22);
		output_eij.set(strain.m01, strain.m02, strain.m12);
		output_sii.set(stress_change.m00, stress_change.m11, stress_change.m22);
		output_sij.set(stress_change.m01, stress_change.m02, stress_change.m12);
	}

	/** Adds the last result into the arguments. */
	public void getCumulativeOutput(Vector3d u, Vector3d eii, Vector3d eij, Vector3d sii, Vector3d sij, Matrix3d sc) {
		u.add(output_u);
		eii.add(output_eii);
		eij.add(output_eij);
		sii.add(output_sii);
		sij.add(output_sij);
		sc.add(stress_change);
	}

	public void calculate(ObservationPointData opd) {
		for (int i = 0; i < opd.size(); i++)
			opd.get(i).calculate(this);
	}

	public void calculate(ObservationPoint op) {
		op.calculate(this);
	}

	/** Calculates at the first n points whose indices idx holds. */
	public void calculateInspected(ObservationPointData opd, int[] idx, int n) {
		for (int k = 0; k < n; k++)
			opd.get(idx[k]).calculate(this);
	}

	/** Calculates at the points whose entry in inspected is negative. */
	public void calculateNotInspected(ObservationPointData opd, int[] inspected) {
		for (int i = 0; i < opd.size(); i++)
			if (inspected[i] < 0)
				opd.get(i).calculate(this);
	}

	public boolean isCheckDist() {
		return checkDist;
	}

	/** At the end of a step the slip becomes the total slip of the source. */
	public void final_u2u() {
		u.set(final_u);
	}

	public void clearRupture_u() {
		rupture_u.set(0, 0, 0);
	}

	public void clearEvent_u() {
		event_u.set(0, 0, 0);
	}
}
