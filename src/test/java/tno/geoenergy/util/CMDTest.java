package tno.geoenergy.util;

import java.util.ArrayList;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;

import tno.geoenergy.gui.ProgressTrackerConsole;

/** Runs command lines through the cmd stand-in of stubs/bin (on the PATH). */
public class CMDTest {

    @Test
    public void reportStepsGiveProgress() throws Exception {
        List<Double> progress = new ArrayList<>();
        CMD cmd = new CMD(Runtime.getRuntime(), new ProgressTrackerConsole() {
            @Override
            public void setProgress1(double p) {
                progress.add(p);
            }
        });
        cmd.runCommands("cmd /c echo Report step  0/4 at day 0/120 && echo Report step  2/4 at day 60/120", true, false, true);
        Thread.sleep(200); // the reader thread may still be at the last line
        Assert.assertEquals(List.of(0.025, 0.5), progress);
    }

    @Test
    public void errorMessageOnlyAfterFailure() throws Exception {
        List<String> log = new ArrayList<>();
        CMD cmd = new CMD(Runtime.getRuntime(), new ProgressTrackerConsole() {
            @Override
            public void addLogText(String text) {
                log.add(text.trim());
            }
        });
        cmd.runCommands("cmd /c echo ok || " + CMDCommands.getRedTextForProgressLog("failed\nhint"), true, false);
        Thread.sleep(200);
        Assert.assertEquals(List.of("ok"), log);
        Assert.assertFalse(cmd.errorOccurred);
    }

    /** Without a progress tracker a long output is still read, so the command can finish. */
    @Test(timeout = 30000)
    public void longOutputWithoutTrackerFinishes() throws Exception {
        new CMD(Runtime.getRuntime(), null).runCommands("cmd /c yes output line | head -n 100000", true, false);
    }
}
