/*
 * Panel inside a VoxetAnalysisDialog that lets the user pick one XYZ point file and hand it,
 * together with the parent's current voxet name, to parent.calculate. Picking goes through
 * loadeditButtonFile, which stores the path in inputXyzName and refreshes the labels through
 * updateGUIFromProject. The view button opens the stored file in the parent's table editor. The
 * panel keeps no other state, so each action depends on a path chosen beforehand.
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

import tno.geoenergy.gui.panelutil.PanelsUtil;

public class VoxetAnalysisXYZfile extends JPanel {

    private static final Logger logger = LoggerFactory.getLogger(VoxetAnalysisXYZfile.class);

    Button inputXyzNameField = new Button("choose file");

    Button inputXyzNameFieldView = new Button("view");

    Button calculate = new Button("calculate XYZ");
    Button calculateSection = new Button("overwrite XYZ");

    public String getInputxyzname() {
        return this.inputXyzName;
    }

    public void setInputxyzname(String inputxyzname) {
        this.inputXyzName = inputxyzname;
    }

    String inputXyzName = "choose file";

    VoxetAnalysisDialog parent;

    public VoxetAnalysisXYZfile(VoxetAnalysisDialog parent) {
        this.parent = parent;

        initialize();
    }

    private void initialize() {
        JPanel west = new JPanel(new BorderLayout());

        JPanel west2 = new JPanel(new GridBagLayout());
        west.add(west2, BorderLayout.CENTER);
        Border paneEdge = BorderFactory.createEtchedBorder(
                javax.swing.border.EtchedBorder.RAISED);
        west2.setBorder(paneEdge);

        JLabel label = new JLabel("");
        label.setPreferredSize(new Dimension(30, PanelsUtil.fieldheight));

        int irow = 1;

        PanelsUtil.add2GridBagRowButton(west2, "input xy name", inputXyzNameField, inputXyzNameFieldView, 1, irow++);

        PanelsUtil.add2GridBagRowButton(west2, "calculate ", calculate, 1, irow++);

        this.add(west);

        updateGUIFromProject();
    }

    /**
     * Buttons are matched by identity against evt.target; loadeditButtonFile ignores the 0 it is
     * given here, because there is only one path to set.
     */
    @Override
    public boolean action(Event evt, Object obj) {
        // the input files
        if (evt.target.equals(inputXyzNameField)) loadeditButtonFile(0);
        if (evt.target.equals(inputXyzNameFieldView)) parent.viewEditTableFile(new File(getInputxyzname()), 0);

        if (evt.target.equals(calculate)) parent.calculate(getInputxyzname(), parent.getVoxetname());

        return super.action(evt, obj);
    }

    public void loadeditButtonFile(int inputfile) {
        FileDialog fd = new FileDialog(parent, "Load File", FileDialog.LOAD);

        fd.setVisible(true);
        // A null directory or file means the dialog was closed without a choice, so the stored
        // path stays as it was.
        if (fd.getDirectory() == null || fd.getFile() == null)
            return;

        String filename = fd.getDirectory() + "/" + fd.getFile();

        try {
            File file = new File(filename);

            // Only an existing file replaces the stored path; for a missing one the user sees the
            // full path in a message.
            if (file.exists()) {
                setInputxyzname( filename );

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
     * Also relabels the parent's voxet button with the base name of the current voxet. The view
     * button becomes enabled once inputXyzName has been replaced from its initial "choose file"
     * value.
     */
    public void updateGUIFromProject() {
        parent.voxetNameField.setLabel((new File(parent.getVoxetname()).getName()));
        inputXyzNameField.setLabel((new File(getInputxyzname()).getName()));

        inputXyzNameFieldView.setEnabled(inputXyzName != "choose file");

        updateUI();

    }

}
