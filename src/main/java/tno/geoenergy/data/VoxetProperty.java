package tno.geoenergy.data;

/**
 * One named property of a Voxet: its values, indexed [k][j][i], with the min and max the voxet
 * had when the property was added.
 */
public class VoxetProperty {

	public String propname;
	public float[][][] values;
	public float min;
	public float max;

	/** The voxet the property belongs to. */
	Voxet voxet;

	public VoxetProperty(Voxet voxet, String propname, float[][][] values, float min, float max) {
		this.voxet = voxet;
		this.propname = propname;
		this.values = values;
		this.min = min;
		this.max = max;
	}

	public String getPropname() {
		return propname;
	}

	public float[][][] getValues() {
		return values;
	}
}
