/*
 * Checks how GridParser handles zmap files whose header begins with different numbers of comment
 * lines. The Enclosed runner runs both nested classes. The parameterized class reads each file
 * listed in data() and expects a non-null grid. The single tests expect the read to fail with a
 * message naming the file: once for a header with no comment lines, and once for a ten-line header
 * that contains a comma.
 */
package test.java;

import java.io.IOException;

import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.experimental.runners.Enclosed;
import org.junit.rules.ExpectedException;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;

import tno.geoenergy.data.grid.Grid;
import tno.geoenergy.data.grid.GridParser;

@RunWith(Enclosed.class)
public class TestGridRead {

    /**
     * The trailing slash is needed because file names are appended to this path directly.
     */
    private static final String testClassDirectoryInput = "src/test/resources/TestGrids/";

    @RunWith(value = Parameterized.class)
    public static class TestGridReadParameterized {
        @Rule
        public ExpectedException ex = ExpectedException.none();

        private final String fileName;

        @Parameterized.Parameters
        public static Object[] data() {
            // The Parameterized runner makes one instance per element and passes that element to
            // the constructor, so each file added here becomes another test case.
            return new Object[]{"zmap_3_line_comment_header.zmap",
                    "zmap_4_line_comment_header.zmap",
                    "zmap_5_line_comment_header.zmap",
                    "zmap_6_line_comment_header.zmap",
                    "zmap_10_line_comment_header.zmap"};
        }

        public TestGridReadParameterized(String fileName) {
            this.fileName = fileName;
        }

        @Test
        public void testZmapReadXCommentHeaderLines() throws IOException {
            Grid grid = GridParser.readGridFromFile(testClassDirectoryInput + fileName);
            Assert.assertNotNull(grid);
        }

    }

    public static class TestGridReadSingleTests {
        @Rule
        public ExpectedException ex = ExpectedException.none();

        @Test
        public void testZmapRead0CommentHeaderLines() throws IOException {
            ex.expect(IOException.class);
            // The expected message contains the path exactly as built from
            // testClassDirectoryInput, so changing that constant also changes this text.
            ex.expectMessage("Error reading in grid: src/test/resources/TestGrids/zmap_0_line_comment_header.zmap");

            GridParser.readGridFromFile(testClassDirectoryInput + "zmap_0_line_comment_header.zmap");
        }

        @Test
        public void testZmapRead10CommentHeaderLinesWithComma() throws IOException {
            ex.expect(IOException.class);
            ex.expectMessage("Error reading in grid: src/test/resources/TestGrids/zmap_10_line_comment_header_with_comma.zmap");

            GridParser.readGridFromFile(testClassDirectoryInput + "zmap_10_line_comment_header_with_comma.zmap");
        }
    }
}
