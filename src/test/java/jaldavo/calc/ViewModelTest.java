/*
 * Checks that ViewModel logs opening the 3D model of a case named after the EGRID file's base
 * name. An anonymous progress tracker collects every log line so the test can search them.
 */
package jaldavo.calc;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import tno.geoenergy.gui.ProgressTrackerConsole;

/** Opens a case through the cmd and resinsight stand-ins of stubs/bin (on the PATH). */
public class ViewModelTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void viewOpensCaseInResInsight() throws Exception {
        // An empty file is enough here, since only its name and location are used.
        File egrid = tmp.newFile("CASE.EGRID");
        List<String> log = new ArrayList<>();
        ViewModel viewModel = new ViewModel(new ProgressTrackerConsole() {
            @Override
            public void addLogText(String text) {
                log.add(text);
            }
        });
        viewModel.setInput(egrid, true, false);
        viewModel.calculate();
        Assert.assertTrue(log.toString(), log.stream().anyMatch(l -> l.contains("3D model of case 'CASE'")));
    }
}
