/*
 * Shows a property as a drop-down whose selected index is its value, and enables, disables or
 * overrides other GUI properties according to that index. coupleGuiProperty and
 * overrideGuiProperty store each target with its inverse flag in parallel vectors. updateCoupled
 * runs on each registration, each selection and each load from the property, so the targets always
 * follow the current index.
 */
package tno.geoenergy.gui.component;

import java.awt.Frame;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;

import tno.geoenergy.properties.Property;
import tno.geoenergy.properties.guicomponents.GuiProperty;

/**
 * A switch property (value = selected index, default options "no"/"yes"). Coupled components are
 * enabled at index 1 (inverse: at index 0); overridden components are overridden at index 1
 * (inverse false: at index 0).
 */
public class GuiPropertyCombo extends GuiProperty {

	public JLabel pname = new JLabel("");
	public JComboBox<String> switchcalc = new JComboBox<>(new DefaultComboBoxModel<>(new String[] { "no", "yes" }));
	/**
	 * Entry i of coupledgp belongs to entry i of inverse; the same pairing holds for overriddengp
	 * and overriddenInverse.
	 */
	Vector<GuiProperty> coupledgp = new Vector<>();
	Vector<Boolean> inverse = new Vector<>();
	Vector<GuiProperty> overriddengp = new Vector<>();
	Vector<Boolean> overriddenInverse = new Vector<>();
	Frame parent;

	public GuiPropertyCombo(Frame parent) {
		this.parent = parent;
		switchcalc.addActionListener(e -> {
			// The index is stored as text, for example "1", right away, so value matches the
			// selection before updatePropertyFromGui runs.
			value = "" + switchcalc.getSelectedIndex();
			updateCoupled();
		});
	}

	public void setSwitchoptions(String[] options) {
		switchcalc.setModel(new DefaultComboBoxModel<>(options));
	}

	public void coupleGuiProperty(GuiProperty gp, Boolean inv) {
		coupledgp.add(gp);
		inverse.add(inv);
		updateCoupled();
	}

	public void overrideGuiProperty(GuiProperty gp, Boolean inv) {
		overriddengp.add(gp);
		overriddenInverse.add(inv);
		updateCoupled();
	}

	@Override
	public void updateCoupled() {
		int index = switchcalc.getSelectedIndex();
		for (int i = 0; i < coupledgp.size(); i++)
			coupledgp.get(i).setEnabled(inverse.get(i) ? index == 0 : index == 1);
		for (int i = 0; i < overriddengp.size(); i++) {
			// Overridden when (index == 1) equals the flag: a true flag overrides at index 1, a
			// false flag at every other index; updateEnabled then applies it to the widgets.
			overriddengp.get(i).overridden = (index == 1) == overriddenInverse.get(i);
			overriddengp.get(i).updateEnabled();
		}
	}

	@Override
	public void updateValuesFromProperty(Property p) {
		super.updateValuesFromProperty(p);
		try {
			// The value may be stored as a double text such as "1.0", so it is parsed as a double
			// and truncated to an index.
			switchcalc.setSelectedIndex((int) Double.parseDouble(value));
		} catch (Exception e) {
			// an index the options do not have keeps the selection
		}
		pname.setText(name);
		updateCoupled();
	}

	@Override
	public void updatePropertyFromGui() {
		value = "" + switchcalc.getSelectedIndex();
	}

	@Override
	public void updateEnabled() {
		boolean b = enabled && !overridden;
		pname.setEnabled(b);
		switchcalc.setEnabled(b);
	}

	@Override
	public boolean isEnabled() {
		return enabled && !overridden;
	}

	@Override
	public void setVisible(Boolean b) {
		pname.setVisible(b);
		switchcalc.setVisible(b);
	}
}
