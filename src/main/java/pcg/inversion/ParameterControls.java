/*
 * Empty class with a no-argument constructor and an empty main method.
 */
package pcg.inversion;

public class ParameterControls {

	public ParameterControls() {
	}

	public static void main(String[] args) {

	}

}
