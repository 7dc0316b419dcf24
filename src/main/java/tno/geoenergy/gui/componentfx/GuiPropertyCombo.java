/*
 * Binds an integer-valued property to a combo box whose entries default to "no" and "yes" and can
 * be replaced through setSwitchoptions. The selected index is the value: updateValuesFromProperty
 * selects it from the stored string, and onSelect writes it back and reacts. Other lines can be
 * coupled, so that their enabled state follows the selection, or overridden, so that their
 * overridden flag follows it; updateCoupled applies both. A selection can also switch alternative
 * flow modeling in the main dialog and redraw a linked input tab.
 */
package tno.geoenergy.gui.componentfx;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tno.geoenergy.gui.MainDialogFX;
import tno.geoenergy.properties.Property;
import tno.geoenergy.properties.guicomponents.GuiProperty;

/** Combo box input for a property. */
public class GuiPropertyCombo extends GuiProperty {

	private static final Logger logger = LoggerFactory.getLogger(GuiPropertyCombo.class);

	protected ObservableList<String> comboBoxData = FXCollections.observableArrayList("no", "yes");
    public ComboBox<String> comboBox = new ComboBox<>(comboBoxData);
    /**
     * coupledgp, inverse and coupledIndices are parallel: position i in each describes the same
     * coupling.
     */
    protected Vector<GuiProperty> coupledgp = new Vector<>();
    protected Vector<Boolean> inverse = new Vector<>();
    protected Vector<List<Integer>> coupledIndices = new Vector<>();
    
	//properties whose overridden state follows the selected index
	//SEE updateCoupled
	Vector<GuiProperty> overriddengp = new Vector<>();
	/**
	 * Lines up by position with overriddengp and overriddenIndices.
	 */
	Vector<Boolean> overriddenInverse = new Vector<>();
	Vector<List<Integer>> overriddenIndices = new Vector<>();

	public Label nameLabel = new Label("");
	
	//index that switches alternative flow modeling on in the main dialog
	//ignored unless positive
	//see onSelect
	private int alternativeFlowModelingIndex=-1;
	
	//A tab linked to the combo, and that should be redrawn when index
	//of combo changes
	private InputTab inputTab;
	
	public GuiPropertyCombo(Property property) {
		super(property);
		MainDialogFX.register(property, this);
		comboBox.setMaxWidth(Double.MAX_VALUE);
		comboBox.getStyleClass().add("center-aligned");
		comboBox.setOnAction(e -> onSelect());
	}

	@Override
	public void updateValuesFromProperty(Property p) {
		// e.g., "0.0" - parsed as a double
		super.updateValuesFromProperty(p);
		try {
			// A value of "2.0" selects index 2. A value that is not a number is only logged and
			// leaves the selection unchanged.
			comboBox.getSelectionModel().select((int) Double.parseDouble(value));
		} catch (Exception e) {
			logger.debug("parse double combobox exception");
		}
		nameLabel.setText(name);
		updateCoupled();
	}
	
	public void setSwitchoptions(String[] options){
		// The existing list is cleared and refilled instead of replaced, so the combo box built on
		// it shows the new options.
		comboBoxData.remove(0, comboBoxData.size());
		Collections.addAll(comboBoxData, options);
	}

	/**
	 * Sets the tab that is redrawn when the selected index changes.
	 */
	public void setTabToRedraw(InputTab inputTab) {
		this.inputTab = inputTab;
	}
	
	public void coupleGuiProperty(GuiProperty gp, Boolean inv) {
		// Defaults to index 1, which is "yes" with the default options.
		List<Integer> defaultIndex = Arrays.asList(1);
		coupleGuiProperty(gp, inv, defaultIndex);
	}

	/**
	 *
	 * @param gp
	 * @param indices selected indices that enable the coupled property
	 */
	public void coupleGuiProperty(GuiProperty gp, List<Integer> indices) {
		coupleGuiProperty(gp, false, indices);
	}

	/**
	 * All three vectors are appended together so their positions stay aligned.
	 */
	private void coupleGuiProperty(GuiProperty gp, Boolean inv, List<Integer> indices) {
		coupledgp.add(gp);
		inverse.add(inv);
		this.coupledIndices.add(indices);
	}

	public void overrideGuiProperty(GuiProperty gp, Boolean inv) {
		overriddengp.add(gp);
		overriddenInverse.add(inv);
		// Overrides are always keyed on index 1.
		this.overriddenIndices.add(Arrays.asList(1));
	}

	// for visual cues to enabling properties
	@Override
	public void updateCoupled() {
		for (int i = 0; i < coupledgp.size(); i++) {
			if (inverse.get(i)) {
				// An inverted coupling is enabled only at index 0 and ignores its index list.
				coupledgp.get(i).setEnabled(comboBox.getSelectionModel().getSelectedIndex() == 0);
			} else {
				coupledgp.get(i).setEnabled(coupledIndices.get(i).contains(comboBox.getSelectionModel().getSelectedIndex()));
			}
		}
		for (int i = 0; i < overriddengp.size(); i++) {
			// The target is overridden when "index is in the list" equals the inverse flag. For a
			// non-inverted entry, index 0 gives false == false, so it is overridden, while index 1
			// gives true == false, so it is not; an inverted entry behaves the opposite way.
			overriddengp.get(i).overridden=(overriddenIndices.get(i).contains(comboBox.getSelectionModel().getSelectedIndex())==overriddenInverse.get(i));
			// Calls updateEnabled so the target's controls reflect the new overridden flag at
			// once.
			overriddengp.get(i).updateEnabled();
		}
	}

	@Override
	public void updateEnabled() {
		if (overridden) {
			nameLabel.setDisable(true);
			comboBox.setDisable(true);
		} else {
			nameLabel.setDisable(!enabled);
			comboBox.setDisable(!enabled);
		}
	}

	@Override
	public void setVisible(Boolean b) {
		nameLabel.setVisible(b);
		comboBox.setVisible(b);
	}

	public void onSelect() {
		// Stores the index as a string, such as "1", or "-1" when nothing is selected.
		value=""+comboBox.getSelectionModel().getSelectedIndex();
		if (!coupledgp.isEmpty()||!overriddengp.isEmpty()) {
			updateCoupled();
		}
		// Acts only when the index has been set positive. Selecting that exact index turns
		// alternative flow modeling on, and any other index turns it off.
		if(alternativeFlowModelingIndex>0){
			if(Integer.parseInt(value)==alternativeFlowModelingIndex){
				MainDialogFX.getMainprogram().getDialog().setAlternativeFlowModeling(true);
			}
			else{
				MainDialogFX.getMainprogram().getDialog().setAlternativeFlowModeling(false);
			}
		}
		if(this.inputTab!=null) {
			this.inputTab.redraw();
		}
	}

	@Override
	public boolean isEnabled() {
		return !nameLabel.isDisabled();
	}

	public void setAlternativeFlowModelingIndex(int alternativeFlowModelingSwitch) {
		this.alternativeFlowModelingIndex = alternativeFlowModelingSwitch;
	}

}
