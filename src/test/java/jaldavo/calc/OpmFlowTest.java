/*
 * Runs OpmFlow on a copy of a small test deck in a temporary folder and checks the outcome. One
 * test checks that every binary result file is written, and another appends a report step to the
 * results, writes them back and checks the sequence numbers. The last test damages the deck so
 * that flow rejects it and checks the error message that follows.
 */
package jaldavo.calc;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;

import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import tno.geoenergy.data.eclbin.EclBinIO;
import tno.geoenergy.data.eclbin.EclBinKeywordContainer;
import tno.geoenergy.gui.ProgressTrackerConsole;

/**
 * Runs flow through the docker and cmd stand-ins of stubs/bin (on the PATH) on a 5 x 5 x 1
 * oil-water deck.
 */
public class OpmFlowTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Each test copies the deck under its own name, since the result files take the deck's base
     * name (SMALL.DATA gives SMALL_OUT/SMALL.*).
     */
    private File copyDeck(String name) throws Exception {
        Path deck = tmp.getRoot().toPath().resolve(name);
        Files.copy(Paths.get("src/test/resources/opm/SMALL.DATA"), deck);
        return deck.toFile();
    }

    /** SMALL.DATA run by flow into SMALL_OUT; its EGRID */
    private File runSmallDeck() throws Exception {
        OpmFlow opmFlow = new OpmFlow(new ProgressTrackerConsole());
        // "SMALL_OUT" becomes a folder beside the deck that holds the results.
        opmFlow.setInput(0, "SMALL_OUT", copyDeck("SMALL.DATA"), false, false, null, 1);
        opmFlow.calculate();
        return new File(tmp.getRoot(), "SMALL_OUT/SMALL.EGRID");
    }

    @Test
    public void dockerRunWritesFlowResults() throws Exception {
        runSmallDeck();
        for (String ext : new String[] { ".EGRID", ".INIT", ".SMSPEC", ".UNSMRY", ".UNRST" }) {
            Assert.assertTrue(ext, new File(tmp.getRoot(), "SMALL_OUT/SMALL" + ext).length() > 0);
        }
    }

    @Test
    public void flowResultsTakeAnAppendedReportStep() throws Exception {
        File egrid = runSmallDeck();
        EclBinKeywordContainer c = new EclBinKeywordContainer();
        EclBinIO.readAllEclFiles(egrid, c);
        // The MINISTEP count before appending is also the index that the appended step's records
        // will take.
        int steps = c.findKeyword("MINISTEP", EclBinKeywordContainer.UNSMRY).valuesInteger.size();
        // The appended step copies the last values, so only the step bookkeeping changes.
        c.appendTimeStepWithLastValues(LocalDate.of(2020, 5, 1));
        EclBinIO.writeAllEclFiles(egrid, c);
        EclBinKeywordContainer back = new EclBinKeywordContainer();
        EclBinIO.readAllEclFiles(egrid, back);
        // the deck's three reports and a fourth, whose SEQHDR comes before the appended MINISTEP
        Assert.assertEquals(4, back.findKeyword("SEQHDR", EclBinKeywordContainer.UNSMRY).valuesInteger.get(steps)[0]);
        // Index 3 is the fourth restart record, so its SEQNUM must be 4.
        Assert.assertEquals(4, back.findKeyword("SEQNUM", EclBinKeywordContainer.UNRST).valuesInteger.get(3)[0]);
    }

    @Test
    public void rejectedDeckEndsInOpmErrorMessage() throws Exception {
        File deck = copyDeck("BAD.DATA");
        // Misspelling DIMENS makes flow reject the deck.
        Files.writeString(deck.toPath(), Files.readString(deck.toPath()).replace("DIMENS", "DIMENZ"));
        OpmFlow opmFlow = new OpmFlow(new ProgressTrackerConsole());
        opmFlow.setInput(0, "BAD_OUT", deck, false, false, null, 1);
        try {
            opmFlow.calculate();
            Assert.fail("flow accepted a broken deck");
        } catch (RuntimeException e) {
            // Only the message prefix is fixed; the rest can carry flow's own output.
            Assert.assertTrue(e.getMessage(), e.getMessage().startsWith("Calculation aborted due to OPM flow error"));
        }
    }
}
