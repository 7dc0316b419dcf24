/*
 * Panel inside a VoxetAnalysisDialog that writes a vertical column of points at one x, y position
 * into a chosen XYZ file. calculateWell fills the file with depths 0, dz, 2dz and so on down to
 * max z, saves it, and passes it to parent.calculate with the parent's voxet name.
 * calculateWellAverage writes the same kind of column, but puts into the fourth column the mean of
 * the defined cells of each K layer of the voxet, and only saves the file. Both first check the
 * three text fields with fieldsAreNumbers and then copy them into minx, miny and maxz with
 * updateProjectFromGUI.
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
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.vecmath.Point2d;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tno.geoenergy.data.InputXyzPropData;
import tno.geoenergy.data.Voxet;
import tno.geoenergy.data.VoxetReader;
import tno.geoenergy.data.grid.Grid;
import tno.geoenergy.gui.panelutil.PanelsUtil;

public class VoxetAnalysisXYZfileWell extends JPanel {

    private static final Logger logger = LoggerFactory.getLogger(VoxetAnalysisXYZfileWell.class);

    Button inputXyzNameField = new Button("choose file");

    Button inputXyzNameFieldView = new Button("view");

    Button calculate = new Button("calculate Well");
    Button calculateAverage = new Button("calculate Average Slice");

    JTextField maxzField = new JTextField("");
    /**
     * Default well settings, shown in the fields at construction because initialize ends with
     * updateGUIFromProject.
     */
    double maxz = 6000;

    public double getMaxz() {
        return this.maxz;
    }

    public void setMaxz(double maxz) {
        this.maxz = maxz;
    }

    public String getInputxyzname() {
        return this.inputXyzName;
    }

    public void setInputxyzname(String inputxyzname) {
        this.inputXyzName = inputxyzname;
    }

    String inputXyzName = "choose file";
    JTextField minxField = new JTextField("");
    JTextField minyField = new JTextField("");

    double minx = 600000;
    double miny = 5750000;

    public double getMinx() {
        return this.minx;
    }

    public void setMinx(double minx) {
        this.minx = minx;
    }

    public double getMiny() {
        return this.miny;
    }

    public void setMiny(double miny) {
        this.miny = miny;
    }

    VoxetAnalysisDialog parent;

    public VoxetAnalysisXYZfileWell(VoxetAnalysisDialog parent) {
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

        PanelsUtil.add2GridBagRow(west2, "x well", minxField, "m", 1, irow++);
        PanelsUtil.add2GridBagRow(west2, "y well", minyField, "m", 1, irow++);
        PanelsUtil.add2GridBagRow(west2, "max z", maxzField, "m", 1, irow++);

        irow++;

        PanelsUtil.add2GridBagRowButton(west2, "calculate ", calculate, 1, irow++);

        PanelsUtil.add2GridBagRowButton(west2, "calculate Average ", calculateAverage, 1, irow++);

        this.add(west);

        updateGUIFromProject();
    }

    @Override
    public boolean action(Event evt, Object obj) {
        // the input files
        if (evt.target.equals(inputXyzNameField)) loadeditButtonFile(0);
        if (evt.target.equals(inputXyzNameFieldView)) parent.viewEditTableFile(new File(getInputxyzname()), 0);

        if (evt.target.equals(calculate)) this.calculateWell(getInputxyzname());
        if (evt.target.equals(calculateAverage)) this.calculateWellAverage(getInputxyzname());

        return super.action(evt, obj);
    }

    private void calculateWell(String name) {

        if (!fieldsAreNumbers()) return;
        updateProjectFromGUI();

        InputXyzPropData d = (InputXyzPropData) parent.getData(new File(name), 0);

        Point2d p1 = new Point2d(this.minx, this.miny);

        Voxet v = VoxetReader.read(parent.getVoxetname());

        // floor(maxz / dz + 1) points: with maxz 6000 and dz 100 that is 61 rows at z = 0, 100,
        // ..., 6000. When dz does not divide maxz, the last depth is the last multiple of dz that
        // is not above maxz.
        int length = (int) Math.floor(this.getMaxz() / v.getDz() + 1);
        String[][] data = new String[length][4];

        int i;
        // Every row gets the same x and y, depth i * dz, and a 0 in the fourth column.
        for (i = 0; i < length; i++) {
            data[i][0] = "" + (float) p1.x;
            data[i][1] = "" + (float) p1.y;
            data[i][2] = "" + i * v.getDz();
            data[i][3] = "0";
        }

        // calculate reads the points from the file, so they are saved first
        d.setData(data);

        d.SaveFile();

        parent.calculate(name, parent.getVoxetname());
    }

    private void calculateWellAverage(String name) {

        if (!fieldsAreNumbers()) return;
        updateProjectFromGUI();

        InputXyzPropData d = (InputXyzPropData) parent.getData(new File(name), 0);

        Point2d p1 = new Point2d(this.minx, this.miny);

        Voxet v = VoxetReader.read(parent.getVoxetname());

        // Same count as calculateWell, but here i is also the layer index for getGrid, so the
        // count stops at the voxet's number of layers along K.
        int length = (int) Math.min(Math.floor(this.getMaxz() / v.getDz() + 1), v.getNz());
        String[][] data = new String[length][4];

        Grid g = null;
        int i;
        for (i = 0; i < length; i++) {
            data[i][0] = "" + (float) p1.x;
            data[i][1] = "" + (float) p1.y;
            data[i][2] = "" + i * v.getDz();

            // The grid for layer i along K is fetched under the name "nnn", and its cells are
            // averaged; only cells for which g.defined holds are counted.
            g = v.getGrid("nnn", Voxet.KDIR, i);

            int ii;
            int jj;
            int ncount = 0;
            float sum = 0.f;
            for (ii = 0; ii < g.nx; ii++)
                for (jj = 0; jj < g.ny; jj++)
                    if (g.defined(ii, jj)) {
                        ncount++;
                        sum += g.values[ii][jj];
                    }
            // When a layer has no defined cell, ncount is 0 and the float division 0 / 0 gives
            // NaN, which is written as the text "NaN".
            data[i][3] = "" + sum / ncount;

        }

        d.setData(data);

        // Unlike calculateWell, this only saves the file and does not call parent.calculate.
        d.SaveFile();
    }

    public void loadeditButtonFile(int inputfile) {
        FileDialog fd = new FileDialog(parent, "Load File", FileDialog.LOAD);

        fd.setVisible(true);
        // A null directory or file means the dialog was closed without a choice, and the stored
        // path stays as it was.
        if (fd.getDirectory() == null || fd.getFile() == null)
            return;

        String filename = fd.getDirectory() + "/" + fd.getFile();

        try {
            File file = new File(filename);

            if (file.exists()) {
                setInputxyzname( filename );

                updateGUIFromProject();
            } else {
                JOptionPane.showMessageDialog(this, "file does not exist\n" + filename);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Uses the same parsing as updateProjectFromGUI, since new Double(String) parses like
     * Double.parseDouble, so when this returns true the three setters that follow all succeed.
     */
    private boolean fieldsAreNumbers() {
        try {
            Double.parseDouble(minxField.getText());
            Double.parseDouble(minyField.getText());
            Double.parseDouble(maxzField.getText());
            return true;
        } catch (NumberFormatException e) {
            JOptionPane.showMessageDialog(this, "x well, y well and max z must be numbers");
            return false;
        }
    }

    /**
     * Reads x, y and max z in that order. On a parse failure the error is logged: setters before
     * the bad field have already taken effect, and later ones are skipped.
     */
    public void updateProjectFromGUI() {
        try {
            setMinx(new Double(minxField.getText()).doubleValue());
            setMiny(new Double(minyField.getText()).doubleValue());
            setMaxz(new Double(maxzField.getText()).doubleValue());
        } catch (Exception e) {
            logger.error("Ex", e);
        }

    }

    /**
     * Copies the stored values into the text fields and relabels the parent's voxet button and
     * this panel's file button with base file names. The view button is enabled once a file has
     * been chosen.
     */
    public void updateGUIFromProject() {
        parent.voxetNameField.setLabel((new File(parent.getVoxetname()).getName()));
        inputXyzNameField.setLabel((new File(getInputxyzname()).getName()));
        minxField.setText(getMinx() + "");
        minyField.setText(getMiny() + "");
        maxzField.setText(getMaxz() + "");

        inputXyzNameFieldView.setEnabled(inputXyzName != "choose file");

        updateUI();

    }

}
