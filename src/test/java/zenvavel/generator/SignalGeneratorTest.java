/*
 * Runs SignalGenerator with a small 8-bit mono configuration and a Recorder that keeps how the
 * work ends and when it pauses. Long runs go on their own thread so the test can watch the status
 * percent, cancel, or wait on the pause latch and then call unPause; the fifty-second record runs
 * call() on the test thread and checks the file size. Played output is captured by pointing the
 * zenvavel.stubsound.file property at a file.
 */
package zenvavel.generator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zenvavel.WorkSynchronizer;

/**
 * Cancelling a written signal, a record after a long mark tone, pausing a played one.
 */
class SignalGeneratorTest {

    @TempDir
    Path dir;

    /** Records the end state and the pauses. */
    static final class Recorder implements WorkSynchronizer {
        /**
         * Stays -1 until terminateWork; volatile so a state set on another thread is visible to
         * the test thread.
         */
        volatile int endState = -1;
        /**
         * Counted down by the first pauseWork, letting the test wait for the pause.
         */
        final CountDownLatch paused = new CountDownLatch(1);

        @Override public void pauseWork(WorkSource initiator) { paused.countDown(); }
        @Override public void initializeWork(WorkSource initiator, boolean preview) { }
        @Override public void signalMainLoop(WorkSource initiator) { }
        @Override public void terminateWork(WorkSource initiator, int state) { endState = state; }
        @Override public void updateDisplay() { }
        @Override public void setWorkOutputFile(WorkSource initiator, String outputFile) { }
        @Override public void setItemTime(WorkSource initiator, String time) { }
        @Override public void setTotalTime(WorkSource initiator, String time) { }
        @Override public void dereferenceWork(WorkSource initiator) { }
    }

    static SignalGeneratorConfig config() {
        SignalGeneratorConfig c = new SignalGeneratorConfig();
        c.amplitude = 50;
        c.bitsPerSample = 8;
        c.numChannels = 1;
        c.sampleRate = 22050;
        c.waveForm = 0;
        c.postProcessingString = "";
        return c;
    }

    /**
     * Checked exceptions from call are rethrown unchecked, which ends this thread rather than
     * failing the test directly.
     */
    static Thread start(SignalGenerator g) {
        Thread t = new Thread(() -> {
            try {
                g.call();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        t.start();
        return t;
    }

    @Test
    void cancelledWaveEndsInStateTwoAndLeavesNoFile() throws Exception {
        File out = dir.resolve("long.wav").toFile();
        Recorder sync = new Recorder();
        // an hour of tape, far longer than the test waits
        SignalGenerator g = new SignalGenerator(null, out.getPath(),
                List.of(GeneratorInstruction.silence(36000), GeneratorInstruction.pwmTone(10, 1000)),
                false, 0, false, false, config(), sync, null);
        Thread t = start(g);
        // At least 1 percent means writing has begun, so the output file exists before the cancel.
        while ((Integer) g.getStatusPercent() < 1) {
            Thread.sleep(1);
        }
        assertTrue(out.exists());
        g.cancelOperation(WorkSynchronizer.END_CANCELLED);
        // join gives up after 10 seconds; the end state checks then show whether the generator
        // stopped.
        t.join(10000);
        assertEquals(WorkSynchronizer.END_CANCELLED, sync.endState);
        assertEquals(WorkSynchronizer.END_CANCELLED, g.getCancelledType());
        // A cancelled wave leaves no output file.
        assertFalse(out.exists());
    }

    @Test
    void recordAfterMarkToneOfFiftySecondsIsWritten() throws Exception {
        File out = dir.resolve("gap.wav").toFile();
        SignalGeneratorConfig c = config();
        c.sampleRate = 44100;
        // At 44100 Hz a 600 baud cell is 44100 / 600 = 73.5 samples, and 50000 gives the 2205000
        // samples of mark tone; 44 is the wave header.
        new SignalGenerator(null, out.getPath(), List.of(GeneratorInstruction.fskRecord(600, 50000, new int[] {0x55, 0xAA})),
                false, 0, false, false, c, new Recorder(), null).call();
        // 50 s of mark tone, then 20 bit cells of 73.5 samples, one byte a sample
        assertEquals(44 + 2205000 + 1470, out.length());
    }

    @Test
    void pauseSilenceStopsPlaybackUntilUnPause() throws Exception {
        File played = dir.resolve("played.wav").toFile();
        // Played bytes go to this file, so its length shows how much has been played.
        System.setProperty("zenvavel.stubsound.file", played.getPath());
        Recorder sync = new Recorder();
        // Empty output name; silence(-1) between the records makes the generator call pauseWork
        // and wait there.
        SignalGenerator g = new SignalGenerator(null, "", List.of(
                GeneratorInstruction.fskRecord(600, 100, new int[] {0x55}),
                GeneratorInstruction.silence(-1),
                GeneratorInstruction.fskRecord(600, 100, new int[] {0xAA})),
                false, 0, false, true, config(), sync, null);
        Thread t = start(g);
        assertTrue(sync.paused.await(10, TimeUnit.SECONDS));
        // Over 400 ms of pause nothing more is played, the thread stays alive and the work is
        // neither finished nor cancelled.
        long atPause = played.length();
        Thread.sleep(400);
        assertTrue(t.isAlive());
        assertEquals(atPause, played.length());
        assertEquals(0, g.getCancelledType());
        // After unPause the second record plays, ending in RAN_TO_END and END_COMPLETED.
        g.unPause();
        t.join(10000);
        assertEquals(SignalGenerator.RAN_TO_END, g.getCancelledType());
        assertEquals(WorkSynchronizer.END_COMPLETED, sync.endState);
        // 8-bit mono makes one byte per sample, so the played file is the 44-byte header plus
        // every sample.
        assertEquals(44 + g.getNumberOfSamples(), played.length());
        assertTrue(atPause < played.length());
    }
}
