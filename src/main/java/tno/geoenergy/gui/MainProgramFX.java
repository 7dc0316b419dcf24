package tno.geoenergy.gui;

/**
 * A JavaFX program with a main dialog, which copies values between the GUI and the properties.
 */
public interface MainProgramFX {

	public MainDialogFX getDialog();

	public void updateProjectFromGUI();

	public void updateGUIFromProject();
}
