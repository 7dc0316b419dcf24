package tno.geoenergy.gui.componentfx;

/**
 * A tab that rebuilds its layout when a combo it is linked to changes.
 */
public interface InputTab {
	void redraw();
}
