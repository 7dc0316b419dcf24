/*
 * Panel shown inside a VoxetAnalysisDialog that takes two voxet files, a temperature voxet and a
 * residual voxet, and writes a third voxet in which each cell defined in both has the residual
 * value subtracted. The two choose buttons run loadeditButtonFile, which stores a path in
 * inputKXName or inputKYName and refreshes the button labels through updateGUIFromProject. The
 * view buttons hand the stored path to the main dialog's raw grid view. The calculate button reads
 * both files only when it is pressed, so both paths have to be chosen before it.
 */
package tno.geoenergy.gui.voxettools;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.FileDialog;
import java.awt.GridBagLayout;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.border.Border;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tno.geoenergy.data.Voxet;
import tno.geoenergy.data.VoxetProperty;
import tno.geoenergy.data.VoxetReader;
import tno.geoenergy.data.VoxetWriter;
import tno.geoenergy.gui.MainDialog;
import tno.geoenergy.gui.panelutil.PanelsUtil;

public class VoxetAnalysisSumVoxet extends JPanel {

	private static final Logger logger = LoggerFactory.getLogger(VoxetAnalysisSumVoxet.class);

	/**
	 * Selector values passed to loadeditButtonFile to say which of the two stored paths a chosen
	 * file replaces.
	 */
	static final int INPUTKX = 0;
	static final int INPUTKY = 1;
	Button inputKXNameField = new Button("choose file");
	String inputKXName = "choose file";

	Button inputKXNameFieldView = new Button("view");

	Button inputKYNameField = new Button("choose file");
	String inputKYName = "choose file";

	Button inputKYNameFieldView = new Button("view");

	Button calculate = new Button("calculate sum (main-residual)");

	VoxetAnalysisDialog parent;

	public String getInputkxname() {
		return this.inputKXName;
	}

	public void setInputkxname(String inputkxname) {
		this.inputKXName = inputkxname;
	}

	public String getInputkyname() {
		return this.inputKYName;
	}

	public void setInputkyname(String inputkyname) {
		this.inputKYName = inputkyname;
	}

	public VoxetAnalysisSumVoxet(VoxetAnalysisDialog parent) {
		this.parent = parent;
		initialize();
	}

	private void initialize() {
		JPanel west = new JPanel(new BorderLayout());

		JPanel west2 = new JPanel(new GridBagLayout());
		west.add(west2, BorderLayout.CENTER);
		Border paneEdge = BorderFactory.createEtchedBorder(javax.swing.border.EtchedBorder.RAISED);
		west2.setBorder(paneEdge);

		JLabel label = new JLabel("");
		label.setPreferredSize(new Dimension(30, PanelsUtil.fieldheight));

		int irow = 1;

		PanelsUtil.add2GridBagRowButton(west2, "input Temperature voxet", inputKXNameField, inputKXNameFieldView, 1,
				irow++);

		PanelsUtil.add2GridBagRowButton(west2, "input Residual voxet", inputKYNameField, inputKYNameFieldView, 1,
				irow++);

		PanelsUtil.add2GridBagRowButton(west2, "calculate ", calculate, 1, irow++);

		this.add(west);

		updateGUIFromProject();
	}

	/**
	 * Each button is matched by identity against evt.target, and every event is passed on to the
	 * superclass afterwards whether or not a button matched.
	 */
	@Override
	public boolean action(Event evt, Object obj) {

		// the input files
		if (evt.target.equals(inputKXNameField))
			loadeditButtonFile(INPUTKX);
		if (evt.target.equals(inputKXNameFieldView))
			MainDialog.getMainprogram().getDialog().makeRawGridView(this.inputKXName, this.parent);

		if (evt.target.equals(inputKYNameField))
			loadeditButtonFile(INPUTKY);
		if (evt.target.equals(inputKYNameFieldView))
			MainDialog.getMainprogram().getDialog().makeRawGridView(this.inputKYName, this.parent);

		if (evt.target.equals(calculate))
			this.calculate(getInputkxname(), getInputkyname());

		return super.action(evt, obj);
	}

	/**
	 * Properties of the two voxets are paired by position in their property lists, so property n
	 * of the residual voxet is subtracted from property n of the result. The loops run over the
	 * residual voxet's dimensions and index the values as [k][j][i].
	 */
	private void calculate(String kxname, String kyname) {

		Voxet kx = VoxetReader.read(kxname);
		Voxet ky = VoxetReader.read(kyname);

		// The result is placed in the directory that holds the temperature file, under the name
		// temperature_merged.
		String fbase = (new File(kx.getFileName())).getParent();
		Voxet vtemp = null;

		vtemp = new Voxet(kx, fbase + "/temperature_merged", "temperature_merged");
		VoxetProperty[] vactiveky = ky.getPropertyList().values().toArray(new VoxetProperty[1]);
		VoxetProperty[] vactivetemp = vtemp.getPropertyList().values().toArray(new VoxetProperty[1]);
		int nprops = vactiveky.length;
		int iprop;
		for (iprop = 0; iprop < nprops; iprop++) {
			int i;
			int j;
			int k;
			for (k = 0; k < ky.getNz(); k++)
				for (i = 0; i < ky.getNx(); i++)
					for (j = 0; j < ky.getNy(); j++)
						if (vtemp.defined(vactivetemp[iprop].getValues()[k][j][i])
								&& ky.defined(vactiveky[iprop].getValues()[k][j][i]))
							vactivetemp[iprop].getValues()[k][j][i] -= vactiveky[iprop].getValues()[k][j][i];

		}

		VoxetWriter.write(vtemp);
	}

	public void loadeditButtonFile(int inputfile) {
		FileDialog fd = new FileDialog(parent, "Load File", FileDialog.LOAD);

		fd.setVisible(true);
		// A null directory or file means the dialog was closed without a choice, and nothing is
		// changed.
		if (fd.getDirectory() == null || fd.getFile() == null)
			return;

		String filename = fd.getDirectory() + "/" + fd.getFile();

		try {
			File file = new File(filename);

			// Only an existing file is stored; for a missing one a message shows the full path and
			// the previous choice stays.
			if (file.exists()) {
				if (inputfile == INPUTKX)
					setInputkxname(filename);
				if (inputfile == INPUTKY)
					setInputkyname(filename);

				updateGUIFromProject();
			} else {
				JOptionPane.showMessageDialog(this, "file does not exist\n" + filename);
			}
		} catch (Exception e) {
		}
	}

	public void updateProjectFromGUI() {

	}

	/**
	 * Labels show only the base file name. A view button is enabled once its name field has been
	 * replaced from its initial "choose file" value, which happens only after a file is picked.
	 */
	public void updateGUIFromProject() {
		parent.voxetNameField.setLabel((new File(parent.getVoxetname()).getName()));
		inputKXNameField.setLabel((new File(getInputkxname()).getName()));
		inputKYNameField.setLabel((new File(getInputkyname()).getName()));
		inputKXNameFieldView.setEnabled(inputKXName != "choose file");
		inputKYNameFieldView.setEnabled(inputKYName != "choose file");

		updateUI();

	}

}
