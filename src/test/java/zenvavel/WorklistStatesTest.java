/*
 * Drives GUIWorkSynchronizer with a stub WorkSource that records its calls, next to a real
 * ZenvavelFrame whose Stop and Resume buttons follow the worklist. Rows are added by
 * initializeWork, show progress after signalMainLoop, take end states and times from
 * terminateWork, setItemTime and setTotalTime, and leave only through clearCompleted after
 * dereferenceWork. Button changes pass through the Swing event queue, so the test flushes it
 * before reading them. A second test checks that a WorkUpdater thread ends on interrupt whether or
 * not it is ticking.
 */
package zenvavel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import zenvavel.generator.WorkSource;

/**
 * The worklist rows of {@link GUIWorkSynchronizer}: progress, end states, durations, Stop with a
 * paused source, the output file for Open, and Remove completed.
 */
class WorklistStatesTest {

    /** A source that records what the worklist asks of it */
    private static final class Work implements WorkSource {
        final String in;
        final String out;
        /**
         * Keeps the order of unPause and cancelOperation, so the Stop test can check that resuming
         * comes before cancelling.
         */
        final List<String> calls = new ArrayList<>();

        Work(String in, String out) {
            this.in = in;
            this.out = out;
        }

        @Override public String getOutputFile() { return out; }
        @Override public String getInputFile() { return in; }
        /**
         * A fixed value, so the status column after signalMainLoop can be compared with it
         * directly.
         */
        @Override public Object getStatusPercent() { return 42; }
        @Override public void unPause() { calls.add("unPause"); }
        @Override public void cancelOperation(int type) { calls.add("cancel " + type); }
    }

    /**
     * The event thread runs tasks in order, so this returns only after every task queued before it
     * has run.
     */
    private static void flush() throws Exception {
        SwingUtilities.invokeAndWait(() -> { });
    }

    @Test
    void rowsFollowTheirWorkFromStartToRemoval() throws Exception {
        // Built on the event thread and passed out through an array, since a lambda cannot assign
        // a local; its buttons are what the assertions read.
        ZenvavelFrame[] frame = new ZenvavelFrame[1];
        SwingUtilities.invokeAndWait(() -> frame[0] = new ZenvavelFrame());
        GUIWorkSynchronizer sync = new GUIWorkSynchronizer();
        String sp = File.separator;
        Work wave = new Work(sp + "in" + sp + "a.xex", sp + "out" + sp + "a.wav");
        // No output file, and started with the preview flag, so its statuses carry the "Preview"
        // prefix.
        Work play = new Work(sp + "in" + sp + "b.xex", "");

        sync.initializeWork(wave, false);
        sync.initializeWork(play, true);
        flush();
        assertTrue(frame[0].getStopWorkButton().isEnabled());
        assertEquals(2, sync.getRowCount());
        // The columns show only the file name; the full path is what getOutputFileAt returns.
        assertEquals("a.xex", sync.getValueAt(0, GUIWorkSynchronizer.COL_INDEX_INPUT_FILE));
        assertEquals("a.wav", sync.getValueAt(0, GUIWorkSynchronizer.COL_INDEX_OUTPUT_FILE));
        assertEquals("Initialized", sync.getValueAt(0, GUIWorkSynchronizer.COL_INDEX_STATUS));
        assertEquals("Preview initialized", sync.getValueAt(1, GUIWorkSynchronizer.COL_INDEX_STATUS));

        sync.signalMainLoop(wave);
        assertEquals(42, sync.getValueAt(0, GUIWorkSynchronizer.COL_INDEX_STATUS));
        // Null until the row completes; also null for a row past the end and for a cancelled row.
        assertNull(sync.getOutputFileAt(0), "not completed yet");
        // The output name can change while work runs, and the row then shows the new name.
        sync.setWorkOutputFile(wave, sp + "out" + sp + "001a.wav");
        sync.terminateWork(wave, WorkSynchronizer.END_COMPLETED);
        sync.setItemTime(wave, "00:05");
        sync.setTotalTime(wave, "00:20");
        assertEquals("Completed", sync.getValueAt(0, GUIWorkSynchronizer.COL_INDEX_STATUS));
        assertEquals("001a.wav", sync.getValueAt(0, GUIWorkSynchronizer.COL_INDEX_OUTPUT_FILE));
        // The duration cell is the item time followed by the total time in brackets.
        assertEquals("00:05 (00:20)", sync.getValueAt(0, GUIWorkSynchronizer.COL_INDEX_DURATION));
        assertEquals(sp + "out" + sp + "001a.wav", sync.getOutputFileAt(0));
        assertNull(sync.getOutputFileAt(5));

        // Stop: the paused preview is resumed and cancelled, the completed work is left alone
        sync.signalMainLoop(play);
        sync.pauseWork(play);
        flush();
        assertTrue(frame[0].getResumeWorkButton().isEnabled());
        // Checked without a flush: right after stopAll the preview has been resumed then cancelled
        // with type 2, the completed work got no call, and Resume is off.
        sync.stopAll();
        assertEquals(List.of("unPause", "cancel 2"), play.calls);
        assertEquals(List.of(), wave.calls);
        assertFalse(frame[0].getResumeWorkButton().isEnabled());
        // Stop turns off only once no row is left running, here when the preview reports its
        // cancellation.
        sync.terminateWork(play, WorkSynchronizer.END_CANCELLED);
        flush();
        assertEquals("Preview cancelled", sync.getValueAt(1, GUIWorkSynchronizer.COL_INDEX_STATUS));
        assertNull(sync.getOutputFileAt(1));
        assertFalse(frame[0].getStopWorkButton().isEnabled(), "no work left running");

        sync.dereferenceWork(wave);
        sync.dereferenceWork(play);
        // Dereferencing alone keeps the rows; clearCompleted removes both the completed and the
        // cancelled one, and a missing row reads as "".
        assertEquals(2, sync.getRowCount());
        SwingUtilities.invokeAndWait(sync::clearCompleted);
        assertEquals(0, sync.getRowCount());
        assertEquals("", sync.getValueAt(0, GUIWorkSynchronizer.COL_INDEX_STATUS));
        SwingUtilities.invokeAndWait(frame[0]::dispose);
    }

    @Test
    void updaterThreadEndsWhenInterruptedIdleOrTicking() throws Exception {
        ZenvavelFrame[] frame = new ZenvavelFrame[1];
        SwingUtilities.invokeAndWait(() -> frame[0] = new ZenvavelFrame());
        // Runs once idle and once ticking; each thread must end within two seconds of the
        // interrupt, and being a daemon it cannot keep the JVM alive if it hangs.
        for (boolean ticking : new boolean[] {false, true}) {
            WorkUpdater updater = new WorkUpdater();
            Thread t = new Thread(updater, "WorkUpdater test");
            t.setDaemon(true);
            t.start();
            updater.setUpdateTick(ticking);
            // Gives the thread time to enter its loop before the interrupt.
            Thread.sleep(100);
            t.interrupt();
            t.join(2000);
            assertFalse(t.isAlive(), "ticking " + ticking);
        }
        SwingUtilities.invokeAndWait(frame[0]::dispose);
    }
}
