package tno.geoenergy.gui;

/**
 * A calculation of a program: it first reads its input from the property registry, then runs.
 */
public interface Calculation {

	public void readPropertyValues() throws Exception;

	public void calculate() throws Exception;
}
