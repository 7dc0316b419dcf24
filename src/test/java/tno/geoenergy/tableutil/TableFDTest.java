package tno.geoenergy.tableutil;

import java.io.File;
import java.nio.file.Files;

import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TableFDTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** An empty CSV field stays in its own column instead of shifting the later values left. */
    @Test
    public void csvEmptyFieldKeepsItsColumn() throws Exception {
        File csv = tmp.newFile("table.csv");
        Files.write(csv.toPath(), "x,y,z\n1,,3\n4,5,6\n".getBytes());
        TableFD table = new TableFD(csv.getPath());
        Assert.assertArrayEquals(new String[] {"1", "", "3"}, table.getData()[0]);
        Assert.assertArrayEquals(new String[] {"4", "5", "6"}, table.getData()[1]);
    }

    /** A CSV header sets the column types of its own table, not those of a table read before. */
    @Test
    public void csvHeaderSetsTheTypesOfItsOwnTable() throws Exception {
        File wide = tmp.newFile("wide.csv");
        Files.write(wide.toPath(), "x,y,z\n1,2,3\n".getBytes());
        File narrow = tmp.newFile("narrow.csv");
        Files.write(narrow.toPath(), "x\n1\n".getBytes());
        TableFD first = new TableFD(wide.getPath());
        new TableFD(narrow.getPath());
        Assert.assertArrayEquals(new Object[] {"1", "2", "3"}, first.getTableModelData()[0]);
    }

    /** A text line with fewer values than columns fails the read instead of leaving the rows from it empty. */
    @Test
    public void shortTextLineFailsTheRead() throws Exception {
        File txt = tmp.newFile("table.txt");
        Files.write(txt.toPath(), "1 2\n3\n4 5\n".getBytes());
        Assert.assertThrows(IllegalStateException.class, () -> new TableFD(txt.getPath(), TableFD.ASCII, new String[] {"x", "y"}));
        Assert.assertThrows(IllegalStateException.class, () -> new TableFD_old(txt.getPath(), TableFD.ASCII) {
            @Override
            public String[] getColNames() {
                return new String[] {"x", "y"};
            }
        });
    }
}
