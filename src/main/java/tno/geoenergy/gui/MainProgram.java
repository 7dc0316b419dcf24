package tno.geoenergy.gui;

/**
 * A Swing program with a project and a main dialog, which copies values between the two.
 */
public interface MainProgram {

	public MainProject getProject();

	public MainDialog getDialog();

	public void updateGUIFromProject();

	public void updateProjectFromGUI();
}
