/*
 * Panel inside a VoxetAnalysisDialog that turns a straight line between two map points into an XYZ
 * point file, then asks the parent dialog to run its calculation on that file and the parent's
 * current voxet. The text fields are read into minx, miny, maxx, maxy, zprofile and nprofile by
 * updateProjectFromGUI, which also sets guiParsed to report whether every field parsed.
 * calculateSection stops when guiParsed is false. Otherwise it replaces the chosen XYZ file's data
 * with evenly spaced profile points, saves the file, and only then calls parent.calculate.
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
import tno.geoenergy.gui.panelutil.PanelsUtil;

public class VoxetAnalysisXYZfileSection extends JPanel {

    private static final Logger logger = LoggerFactory.getLogger(VoxetAnalysisXYZfileSection.class);

    Button inputXyzNameField = new Button("choose file");

    Button inputXyzNameFieldView = new Button("view");

    Button calculateSection = new Button("overwrite XYZ");

    public String getInputxyzname() {
        return this.inputXyzName;
    }

    public void setInputxyzname(String inputxyzname) {
        this.inputXyzName = inputxyzname;
    }

    String inputXyzName = "choose file";
    JTextField minxField = new JTextField("");
    JTextField minyField = new JTextField("");
    JTextField maxxField = new JTextField("");
    JTextField maxyField = new JTextField("");
    JTextField nprofileField = new JTextField("");
    /**
     * The initial "0" does not last: initialize ends with updateGUIFromProject, which copies
     * zprofile (1000) into this field.
     */
    JTextField zprofileField = new JTextField("0");

    /**
     * Default line end points and settings, written into the text fields when the panel is built.
     */
    double minx = 600000;
    double miny = 5750000;
    double maxx = 750000;
    double maxy = 5950000;
    int nprofile = 100;
    double zprofile = 1000;

    public double getZprofile() {
        return this.zprofile;
    }

    public void setZprofile(double zprofile) {
        this.zprofile = zprofile;
    }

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

    public double getMaxx() {
        return this.maxx;
    }

    public void setMaxx(double maxx) {
        this.maxx = maxx;
    }

    public double getMaxy() {
        return this.maxy;
    }

    public void setMaxy(double maxy) {
        this.maxy = maxy;
    }

    public int getNprofile() {
        return this.nprofile;
    }

    public void setNprofile(int nprofile) {
        this.nprofile = nprofile;
    }

    VoxetAnalysisDialog parent;

    /**
     * Result of the last updateProjectFromGUI call; it is true only when all six fields parsed.
     */
    private boolean guiParsed = true;

    public VoxetAnalysisXYZfileSection(VoxetAnalysisDialog parent) {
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

        PanelsUtil.add2GridBagRow(west2, "xmin", minxField, "m", 1, irow++);
        PanelsUtil.add2GridBagRow(west2, "ymin", minyField, "m", 1, irow++);
        PanelsUtil.add2GridBagRow(west2, "xmax", maxxField, "m", 1, irow++);
        PanelsUtil.add2GridBagRow(west2, "ymax", maxyField, "m", 1, irow++);

        irow++;

        PanelsUtil.add2GridBagRow(west2, "zprofile", zprofileField, "m", 1, irow++);

        irow++;

        PanelsUtil.add2GridBagRow(west2, "# points on profile", nprofileField, "-", 1, irow++);

        irow++;

        PanelsUtil.add2GridBagRowButton(west2, "calculate Section", calculateSection, 1, irow++);

        this.add(west);

        updateGUIFromProject();
    }

    @Override
    public boolean action(Event evt, Object obj) {
        // the input files
        if (evt.target.equals(inputXyzNameField)) loadeditButtonFile(0);
        if (evt.target.equals(inputXyzNameFieldView)) parent.viewEditTableFile(new File(getInputxyzname()), 0);

        if (evt.target.equals(calculateSection)) this.calculateSection(getInputxyzname());

        return super.action(evt, obj);
    }

    /**
     * Builds nprofile + 1 points from (minx, miny) to (maxx, maxy), both ends included. With the
     * defaults the step is (750000 - 600000) / 100 = 1500 in x and (5950000 - 5750000) / 100 =
     * 2000 in y, which gives 101 rows ending at (750000, 5950000).
     */
    private void calculateSection(String name) {

        updateProjectFromGUI();
        if (!guiParsed) {
            JOptionPane.showMessageDialog(this, "invalid number in input fields");
            return;
        }

        // The file is loaded through the parent with table index 0, and its data is then replaced
        // entirely by the profile table built below.
        InputXyzPropData d = (InputXyzPropData) parent.getData(new File(name), 0);

        Point2d p1 = new Point2d(this.minx, this.miny);
        Point2d p2 = new Point2d(this.maxx, this.maxy);
        Point2d dif = new Point2d(p2);

        dif.sub(p1);

        dif.scale(1. / (1. * this.nprofile));

        int length = this.nprofile + 1;
        String[][] data = new String[length][4];

        int i;
        // Each row holds x, y, the fixed depth zprofile and a 0 in the fourth column; p1 moves by
        // one step after each row is written.
        for (i = 0; i < length; i++) {
            data[i][0] = "" + (float) p1.x;
            data[i][1] = "" + (float) p1.y;
            data[i][2] = "" + (float) this.zprofile;
            data[i][3] = "0";
            p1.add(dif);
        }

        d.setData(data);

        // The file is saved before parent.calculate because that call receives only the file name.
        d.SaveFile();

        parent.calculate(name, parent.getVoxetname());

    }

    public void loadeditButtonFile(int inputfile) {
        FileDialog fd = new FileDialog(parent, "Load File", FileDialog.LOAD);

        fd.setVisible(true);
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
     * guiParsed is cleared first and set again only after the last field parses, so any failure
     * leaves it false. Setters that ran before the failing field keep their new values. nprofile
     * is parsed as a double and truncated, so "100.9" gives 100.
     */
    public void updateProjectFromGUI() {
        guiParsed = false;
        try {
            setMinx(new Double(minxField.getText()).doubleValue());
            setMaxx(new Double(maxxField.getText()).doubleValue());
            setMiny(new Double(minyField.getText()).doubleValue());
            setMaxy(new Double(maxyField.getText()).doubleValue());
            setNprofile((int) new Double(nprofileField.getText()).doubleValue());
            setZprofile(new Double(zprofileField.getText()).doubleValue());
            guiParsed = true;
        } catch (Exception e) {
            logger.error("Ex", e);
        }

    }

    /**
     * Writes the stored numbers back into the text fields and relabels the parent's voxet button
     * and this panel's file button. The view button is enabled once a file has been chosen.
     */
    public void updateGUIFromProject() {
        parent.voxetNameField.setLabel((new File(parent.getVoxetname()).getName()));
        inputXyzNameField.setLabel((new File(getInputxyzname()).getName()));
        minxField.setText(getMinx() + "");
        maxxField.setText(getMaxx() + "");
        minyField.setText(getMiny() + "");
        maxyField.setText(getMaxy() + "");
        nprofileField.setText(getNprofile() + "");
        zprofileField.setText(getZprofile() + "");

        inputXyzNameFieldView.setEnabled(inputXyzName != "choose file");

        updateUI();

    }

}
