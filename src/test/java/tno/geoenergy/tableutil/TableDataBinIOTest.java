package tno.geoenergy.tableutil;

import java.io.File;

import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TableDataBinIOTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A table whose strings take more than the 64 KiB write buffer is written and read back whole. */
    @Test
    public void stringTableLargerThanBufferRoundTrips() throws Exception {
        int[] colTypes = {TableFD.STRING, TableFD.DOUBLE};
        String[][] data = new String[3000][];
        for (int i = 0; i < data.length; i++) {
            data[i] = new String[] {"well-" + i, "" + (i * 0.5f)};
        }
        String file = new File(tmp.getRoot(), "table.bin").getPath();
        TableDataBinIO.writeData(data, file, colTypes);
        Assert.assertArrayEquals(data, TableDataBinIO.readData(file, colTypes));
    }
}
