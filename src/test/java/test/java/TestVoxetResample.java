package test.java;

import org.junit.Assert;
import org.junit.Test;

import tno.geoenergy.data.Voxet;

/**
 * A voxet resampled to a finer spacing keeps its values at the new nodes, and a copy keeps the
 * unknown marker of the original.
 */
public class TestVoxetResample {

	@Test
	public void upscaleSamplesAtTargetNodes() {
		// value = x on nodes 0, 100, 200
		Voxet v = new Voxet(3, 1, 1, 100f, "vox", "X", -999f);
		for (int i = 0; i < 3; i++)
			v.getValues()[0][0][i] = 100 * i;

		Voxet fine = v.upscaleVoxetXY(50, 100, "fine");
		Assert.assertEquals(5, fine.getNx());
		for (int i = 0; i < 5; i++)
			Assert.assertEquals(50 * i, fine.getValues()[0][0][i], 1e-3);
	}

	@Test
	public void copyKeepsUnknownMarker() {
		Voxet v = new Voxet(2, 1, 1, 100f, "vox", "X", -999f);
		v.getValues()[0][0][0] = 5;
		v.setValues(v.getValues());

		Voxet c = new Voxet(v);
		Assert.assertEquals(-999f, c.getUnknown(), 0);
		Assert.assertFalse(c.defined(c.getValues()[0][0][1]));
	}
}
