/*
 * Drives the voxet analysis dialog without clicks. Each test writes a small voxet into a temporary
 * folder, points a panel at a CSV of points and calls the panel's action handler with one of its
 * buttons as the event target. The well tab samples the voxet along a vertical line and writes the
 * values back into the same CSV, and its average button replaces them with layer means. The XYZ
 * tab adds one column per voxet property. A Swing timer presses OK on the modal table view, and
 * the test then checks that viewing leaves the file as calculated.
 */
package tno.geoenergy.gui.voxettools;

import java.awt.Container;
import java.awt.Event;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import javax.swing.JButton;
import javax.swing.Timer;

import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import tno.geoenergy.data.Voxet;
import tno.geoenergy.data.VoxetWriter;
import tno.geoenergy.tableutil.TableDlg;

/**
 * The synthetic well tab samples the voxet along a vertical line and averages each layer on it;
 * the view of a result keeps every column (needs a display).
 */
public class TestVoxetAnalysisWell {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Writes model.vo, 2 by 2 by nz cells of 100 m from the origin, with the property name =
     * 1 + i + 10 j + 100 k and, for another name than KV, a second property KV = 0.
     */
    private static void writeModel(File dir, int nz, String name) throws IOException {
        Voxet v = new Voxet(2, 2, nz, 100f, dir + "/model", name, Voxet.UNKNOWN);
        // Each value encodes its indices: cell i 1, j 0, k 2 holds 1 + 1 + 0 + 200 = 202.
        for (int k = 0; k < nz; k++)
            for (int j = 0; j < 2; j++)
                for (int i = 0; i < 2; i++)
                    v.getValues()[k][j][i] = 1 + i + 10 * j + 100 * k;
        // When the main property is not KV, a KV property of zeros is added, so the voxet holds
        // two properties; the XYZ test expects both as columns.
        if (!name.equals("KV")) {
            v.setPropName("KV");
            v.setValues(new float[nz][2][2]);
            v.addPropertyToList();
        }
        VoxetWriter.write(v);
    }

    @Test
    public void testWellSamplesVoxet() throws IOException {
        File dir = tmp.getRoot();
        writeModel(dir, 3, "KV");
        File well = new File(dir, "well.csv");
        // The CSV starts with a header and one point, and after calculating it holds the header
        // and one line per sampled depth.
        Files.write(well.toPath(), "X,Y,Z,Value\n0,0,0,0\n".getBytes());

        VoxetAnalysisDialog dialog = new VoxetAnalysisDialog("Voxet Analysis", dir + "/model.vo");
        try {
            VoxetAnalysisXYZfileWell panel = dialog.wellPanel;
            panel.setInputxyzname(well.getPath());
            // x 150 and y 50 pick column i 1 and row j 0, and a max z of 200 gives depths 0, 100
            // and 200, one in each layer.
            panel.minxField.setText("150");
            panel.minyField.setText("50");
            panel.maxzField.setText("200");
            panel.action(new Event(panel.calculate, Event.ACTION_EVENT, null), null);
        } finally {
            dialog.dispose();
        }
        List<String> lines = Files.readAllLines(well.toPath());
        // The expected values are 1 + 1 + 100 k, that is 2, 102 and 202.
        Assert.assertEquals(4, lines.size());
        // column i 1, row j 0 at depths 0, 100 and 200
        for (int k = 0; k < 3; k++)
            Assert.assertTrue(lines.get(k + 1), lines.get(k + 1).endsWith("," + (2.0 + 100 * k)));
    }

    @Test
    public void testAverageSliceAfterWell() throws IOException {
        File dir = tmp.getRoot();
        writeModel(dir, 3, "nnn");
        File well = new File(dir, "well.csv");
        Files.write(well.toPath(), "X,Y,Z,Value\n0,0,0,0\n".getBytes());

        VoxetAnalysisDialog dialog = new VoxetAnalysisDialog("Voxet Analysis", dir + "/model.vo");
        try {
            VoxetAnalysisXYZfileWell panel = dialog.wellPanel;
            panel.setInputxyzname(well.getPath());
            panel.maxzField.setText("200");
            panel.action(new Event(panel.calculate, Event.ACTION_EVENT, null), null);
            panel.action(new Event(panel.calculateAverage, Event.ACTION_EVENT, null), null);
            List<String> lines = Files.readAllLines(well.toPath());
            // Each layer mean of nnn is (1 + 2 + 11 + 12) / 4 + 100 k = 6.5 + 100 k, which is 6.5,
            // 106.5 and 206.5.
            Assert.assertEquals(4, lines.size());
            // the mean of nnn over each layer
            for (int k = 0; k < 3; k++)
                Assert.assertTrue(lines.get(k + 1), lines.get(k + 1).endsWith("," + (6.5 + 100 * k)));

            // a max z of 6000 lies far below the voxet's 3 layers of 100 m: the slice stops at the last
            panel.maxzField.setText("6000");
            // The calculation still gives four lines, and the deepest keeps the last layer's mean
            // of 206.5.
            panel.action(new Event(panel.calculateAverage, Event.ACTION_EVENT, null), null);
            lines = Files.readAllLines(well.toPath());
            Assert.assertEquals(4, lines.size());
            Assert.assertTrue(lines.get(3), lines.get(3).endsWith("," + 206.5));
        } finally {
            dialog.dispose();
        }
    }

    @Test
    public void testXyzViewOkKeepsEveryColumn() throws IOException {
        File dir = tmp.getRoot();
        writeModel(dir, 1, "nnn");
        File xyz = new File(dir, "xyz.csv");
        Files.write(xyz.toPath(), "X,Y,Z,P\n50,50,50,0\n".getBytes());

        VoxetAnalysisDialog dialog = new VoxetAnalysisDialog("Voxet Analysis", dir + "/model.vo");
        // presses OK on the (modal) table view once it shows
        Timer ok = new Timer(200, e -> {
            // The timer fires on the Swing thread while the modal view blocks the action call. It
            // reaches OK through the component tree: the first child's second child's first child.
            for (Window w : Window.getWindows())
                if (w instanceof TableDlg && w.isShowing())
                    ((JButton) ((Container) ((Container) ((TableDlg) w).getContentPane().getComponent(0)).getComponent(1)).getComponent(0)).doClick();
        });
        try {
            VoxetAnalysisXYZfile panel = dialog.xyzFilePanel;
            panel.setInputxyzname(xyz.getPath());
            panel.action(new Event(panel.calculate, Event.ACTION_EVENT, null), null);
            List<String> result = Files.readAllLines(xyz.toPath());
            // The header gains one column per voxet property, KV before nnn.
            Assert.assertEquals("X,Y,Z,KV,nnn", result.get(0));
            // The timer starts just before the view opens, since the modal view blocks the action
            // call until OK is pressed.
            ok.start();
            panel.action(new Event(panel.inputXyzNameFieldView, Event.ACTION_EVENT, null), null);
            // Opening the view and pressing OK must leave the file exactly as calculated.
            Assert.assertEquals(result, Files.readAllLines(xyz.toPath()));
        } finally {
            // The timer is stopped in finally, so it does not keep firing after the test.
            ok.stop();
            dialog.dispose();
        }
    }
}
