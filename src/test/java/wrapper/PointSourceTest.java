/*
 * Checks the elastic stress sources against known results. These are surface subsidence against
 * Geertsma's formula, normal strains against finite differences of displacement, zero traction at
 * the free surface, a Coulomb stress case with no change, and the strain given to thermal ring
 * sources. SourceFactory keeps one static source list, so the tests that fill it clear it before
 * and after. PointSource and RectangularSource get their elastic constants through static setters
 * called before any source is built.
 */
package wrapper;

import static org.junit.Assert.assertEquals;

import javax.vecmath.Matrix3d;
import javax.vecmath.Vector3d;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import galmedex.model.ModelComponentContainer;
import galmedex.model.model1d.Grid1D;
import selrabex.DCCON0;
import taltelio.ThermalStress;
import tno.geoenergy.data.grid.Grid;

public class PointSourceTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Surface subsidence above a compacting cell against Geertsma's nucleus of strain. */
	@Test
	public void subsidenceMatchesGeertsma() {
		double E = 1.0e10, v = 0.25, depth = 2000, strain = -1e-3, side = 100, h = 50;
		PointSource.setStressParameters(E, v);
		SourceFactory.getStressSourceData().clear();
		SourceFactory.createSource(StressSource.SOURCE_POINT, new Vector3d(0, 0, -depth), 0, 0, side, side, h,
				new Vector3d(), strain * (2 + DCCON0.LAMBDA / DCCON0.MYU), false);
		ObservationPointData opd = new ObservationPointData();
		double[] r = {0, 1000, 3000};
		for (double x : r)
			opd.add(new ObservationPoint(new Vector3d(x, 0, 0)));
		SourceFactory.getStressSourceData().calculateAll(opd);
		for (int i = 0; i < r.length; i++) {
			double R = Math.sqrt(r[i] * r[i] + depth * depth);
			// At r = 0, R = 2000, this gives 0.75/π × (-1e-3) × 1e4 × 50 × 2000 / 8e9 ≈ -2.98e-5,
			// a sinking surface.
			double geertsma = (1 - v) / Math.PI * strain * side * side * h * depth / (R * R * R);
			assertEquals(geertsma, opd.get(i).outputs[ObservationPoint.IU].z, Math.abs(geertsma) * 1e-9);
			// free surface: no vertical and shear traction
			assertEquals(0, opd.get(i).sii.z, 1e-9 * Math.abs(opd.get(0).sii.x));
			assertEquals(0, opd.get(i).sij.y, 1e-9 * Math.abs(opd.get(0).sii.x));
		}
		SourceFactory.getStressSourceData().clear();
	}

	/** Displacement gradient at depth against finite differences of the displacement. */
	@Test
	public void strainMatchesDisplacementDerivatives() {
		PointSource.setStressParameters(1.8e10, 0.2);
		PointSource ps = new PointSource(new Vector3d(100, -50, -1500), 0, 0, 10, 10, 10, new Vector3d(), 1e-2, false);
		Vector3d xo = new Vector3d(400, 300, -900);
		ps.calculateAtObservation(xo);
		ps.rotateOutputGetStressChangeTensor();
		ps.copyStressChange();
		double h = 1e-3;
		double[] dudx = new double[3];
		for (int j = 0; j < 3; j++) {
			Vector3d a = new Vector3d(xo), b = new Vector3d(xo);
			double[] da = {0, 0, 0};
			da[j] = h;
			a.add(new Vector3d(da));
			b.sub(new Vector3d(da));
			ps.calculateAtObservation(a);
			double[] ua = {ps.output_u.x, ps.output_u.y, ps.output_u.z};
			ps.calculateAtObservation(b);
			double[] ub = {ps.output_u.x, ps.output_u.y, ps.output_u.z};
			// Central difference of u_j along axis j, which is the normal strain component j, with
			// an error of order h² for h = 1e-3.
			dudx[j] = (ua[j] - ub[j]) / (2 * h);
		}
		// The loop left outputs for a shifted point. So the source is evaluated at xo again, with
		// both follow-up calls, before output_eii is compared.
		ps.calculateAtObservation(xo);
		ps.rotateOutputGetStressChangeTensor();
		ps.copyStressChange();
		double scale = Math.abs(ps.output_eii.z);
		assertEquals(dudx[0], ps.output_eii.x, 1e-6 * scale);
		assertEquals(dudx[1], ps.output_eii.y, 1e-6 * scale);
		assertEquals(dudx[2], ps.output_eii.z, 1e-6 * scale);
	}

	/** A dipping, rotated slip patch leaves the free surface without traction. */
	@Test
	public void rectangularSourceFreeSurface() {
		RectangularSource.setStressParameters(1.8e10, 0.2);
		RectangularSource rs = new RectangularSource(new Vector3d(50, 20, -800), 130, 60, 400, 200, 0, new Vector3d(0.3, 0.5, 0.1));
		for (Vector3d xo : new Vector3d[] {new Vector3d(300, -100, 0), new Vector3d(-200, 400, 0)}) {
			ObservationPoint op = new ObservationPoint(xo);
			op.calculate(rs);
			// The expected tractions are zero, so the tolerance is scaled by the horizontal normal
			// and shear stress at the same point.
			double s = Math.abs(op.sii.x) + Math.abs(op.sij.x);
			assertEquals(0, op.sii.z, 1e-9 * s);
			assertEquals(0, op.sij.y, 1e-9 * s);
			assertEquals(0, op.sij.z, 1e-9 * s);
		}
	}

	/** Without a stress or pressure change, the fault's normal stress stays at its reference, which already holds dpini. */
	@Test
	public void initialPressureCountsOnceInCoulombStress() {
		Matrix3d insitu = new Matrix3d(20e6, 0, 0, 0, 25e6, 0, 0, 0, 40e6);
		double[] dcs = TectonicStress.getDcs(new Matrix3d(), 0, 5e6, 0, 0, 60, 30, 5, insitu, 1);
		assertEquals(0, dcs[11], 1e-3);
		assertEquals(0, dcs[1], 1e-3);
	}

	/** A rock 10 degrees above the reference temperature gives each ring source twice its thermal strain. */
	@Test
	public void thermalStressSourcesTakeTheTemperatureStrain() {
		Grid1D g = new Grid1D(new ModelComponentContainer(), 0, 2, 0.1, 1, 1, 1) {
			@Override
			public void getTemperature(Grid gt) {
				// Every node gets REFTEMP + 10, so the rock is 10 degrees above the reference
				// everywhere.
				for (float[] c : gt.values)
					java.util.Arrays.fill(c, (float) (ThermalStress.REFTEMP + 10));
			}
		};
		SourceFactory.getStressSourceData().clear();
		ThermalStress.getThermalStress(g, 3, 2, 0.1, 8, 0.2, 2000, 0, 1e-5, tmp.getRoot() + "/", -2000);
		// Expects 2 × 72 sources. With the 1e-5 argument, 10 degrees gives a strain of 1e-4, and
		// each source is expected to hold twice that, 2e-4.
		assertEquals(2 * 72, SourceFactory.getStressSourceData().size());
		for (int n = 0; n < 2 * 72; n++)
			assertEquals(2 * 10 * 1e-5, SourceFactory.getStressSourceData().get(n).volstrain, 1e-9);
		SourceFactory.getStressSourceData().clear();
	}
}
