/*
 * Shows a per-well choice property as one JavaFX combo box and name label per well, all sharing
 * one option list (initially "no"/"yes"). fill grows the controls to
 * PropertyFactory.getITYPEVECTOR() wells and selects each well's stored index. Every selection
 * change calls updateCoupled, which switches single wells of coupled GuiWellPropertyField lines on
 * or off. updatePropertyFromGui writes the selected indices back as a separator-joined value.
 */
package tno.geoenergy.gui.componentfx;

import java.util.Collections;
import java.util.List;
import java.util.Vector;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;

import tno.geoenergy.gui.MainDialogFX;
import tno.geoenergy.properties.Property;
import tno.geoenergy.properties.PropertyFactory;
import tno.geoenergy.properties.WellProperty;
import tno.geoenergy.properties.guicomponents.GuiProperty;

/**
 * A combo box per well for a WellProperty holding the selected index of each well.
 */
public class GuiWellPropertyCombo extends GuiProperty {

	public Vector<Label> nameLabelsVector = new Vector<>();
	public Vector<ComboBox<String>> comboBoxesVector = new Vector<>();
	/**
	 * One list is shared by all combos, so setSwitchoptions changes the options of every well at
	 * once.
	 */
	private final ObservableList<String> comboBoxData = FXCollections.observableArrayList("no", "yes");
	private final Property property;
	/**
	 * Parallel vectors: coupledIndices.get(k) lists the selection indices that enable
	 * coupledgp.get(k).
	 */
	private final Vector<GuiProperty> coupledgp = new Vector<>();
	private final Vector<List<Integer>> coupledIndices = new Vector<>();

	public GuiWellPropertyCombo(Property property) {
		super(property);
		MainDialogFX.register(property, this);
		this.property = property;
		fill();
	}

	private void fill() {
		// Only grows; wells closed in the dialog are dropped through removeWell.
		while (comboBoxesVector.size() < PropertyFactory.getITYPEVECTOR()) {
			ComboBox<String> comboBox = new ComboBox<>(comboBoxData);
			comboBox.setMaxWidth(Double.MAX_VALUE);
			comboBox.getStyleClass().add("center-aligned");
			comboBox.setOnAction(e -> updateCoupled());
			comboBoxesVector.add(comboBox);
			nameLabelsVector.add(new Label(name));
		}
		double[] values = ((WellProperty) property).getValues();
		for (int i = 0; i < comboBoxesVector.size() && i < values.length; i++) {
			// The stored double is truncated to an index, e.g. 1.0 selects the second option.
			comboBoxesVector.get(i).getSelectionModel().select((int) values[i]);
			nameLabelsVector.get(i).setText(name);
		}
		updateCoupled();
	}

	public void setSwitchoptions(String[] options) {
		comboBoxData.clear();
		Collections.addAll(comboBoxData, options);
		// Re-selects each well's stored index in the new option list.
		fill();
	}

	/**
	 * The coupled property is enabled, per well, while that well's selected index is in indices.
	 */
	public void coupleGuiProperty(GuiProperty gp, List<Integer> indices) {
		coupledgp.add(gp);
		coupledIndices.add(indices);
		updateCoupled();
	}

	@Override
	public void updateCoupled() {
		for (int k = 0; k < coupledgp.size(); k++) {
			GuiProperty gp = coupledgp.get(k);
			for (int i = 0; i < comboBoxesVector.size(); i++) {
				// Example: with indices [1] and options "no"/"yes", a well showing "yes" enables
				// that well's field and "no" disables it; coupled properties of other types are
				// left alone.
				boolean on = coupledIndices.get(k).contains(comboBoxesVector.get(i).getSelectionModel().getSelectedIndex());
				if (gp instanceof GuiWellPropertyField && i < ((GuiWellPropertyField) gp).valueTextFieldsVector.size())
					((GuiWellPropertyField) gp).setWellEnabled(i, on);
			}
		}
	}

	@Override
	public void updateValuesFromProperty(Property p) {
		super.updateValuesFromProperty(p);
		fill();
	}

	@Override
	public void updatePropertyFromGui() {
		String[] texts = new String[comboBoxesVector.size()];
		for (int i = 0; i < texts.length; i++)
			texts[i] = Integer.toString(Math.max(0, comboBoxesVector.get(i).getSelectionModel().getSelectedIndex()));
		value = String.join(PropertyFactory.getXMLSEPARATOR(), texts);
	}

	/** Drops the controls of a well whose tab was closed. */
	public void removeWell(int index) {
		// The index is the well's position; both vectors shift down together so they stay aligned.
		nameLabelsVector.remove(index);
		comboBoxesVector.remove(index);
	}

	@Override
	public void updateEnabled() {
		for (int i = 0; i < comboBoxesVector.size(); i++) {
			nameLabelsVector.get(i).setDisable(overridden || !enabled);
			comboBoxesVector.get(i).setDisable(overridden || !enabled);
		}
	}

	@Override
	public void setVisible(Boolean b) {
		for (int i = 0; i < comboBoxesVector.size(); i++) {
			nameLabelsVector.get(i).setVisible(b);
			comboBoxesVector.get(i).setVisible(b);
		}
	}

	@Override
	public boolean isEnabled() {
		return enabled && !overridden;
	}
}
