/*
 * Builds a one-record CAS tape image in a temporary folder, wraps it as a tape image project item
 * and runs DualTrackCreation with a logger that only collects text. Results are judged from the
 * log and the output file. The first test needs an ffmpeg executable on the path to make a
 * 4-second tone and expects a two-channel wave as long as the logged data track. The second asks
 * for an offset that leaves no room and expects no output file.
 */
package zenvavel.dualtrack;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zenvavel.Zenvavel;
import zenvavel.ZenvavelLogger;
import zenvavel.plugin.tapeimage.TapeImagePlugin;
import zenvavel.project.ProjectItem;
import zenvavel.plugin.tapeimage.TapeImageProjectItem;

/** A dual track from a tape image item and a short audio file made with ffmpeg. */
class DualTrackCreationTest {

    @TempDir
    Path dir;

    /** Collects the log. */
    private static class Log implements ZenvavelLogger {
        final StringBuilder sb = new StringBuilder();

        @Override
        public synchronized void addMessage(String msg, boolean currentEntry) {
            sb.append(msg).append('\n');
        }

        @Override
        public void clear() {
            sb.setLength(0);
        }

        @Override
        public void impulse(boolean busy) {
            // The test shows no activity.
        }
    }

    /** A CAS image of one 600 baud record behind 3 s of mark tone. */
    private ProjectItem casItem() throws IOException {
        File cas = dir.resolve("one.cas").toFile();
        // 132 bytes: $55 $55, control byte $FC, 128 zero bytes, then the checksum.
        int[] rec = new int[132];
        rec[0] = 0x55;
        rec[1] = 0x55;
        rec[2] = 0xFC;
        // The checksum adds bytes with end-around carry: $55 + $55 + $FC = $1A6 folds to $A7, and
        // the zeros leave it at $A7.
        int sum = 0;
        for (int i = 0; i < 131; i++) {
            sum += rec[i];
            sum = (sum & 0xFF) + (sum >> 8);
        }
        rec[131] = sum;
        try (FileOutputStream fos = new FileOutputStream(cas)) {
            // FUJI chunk with no data, a baud chunk with aux 600, then the record with aux 3000,
            // the mark tone of the doc comment.
            fos.write(chunk("FUJI", 0, new int[0]));
            fos.write(chunk("baud", 600, new int[0]));
            fos.write(chunk("data", 3000, rec));
        }
        return new TapeImageProjectItem(cas.getPath(), dir.resolve("one.wav").toString(), TapeImagePlugin.class.getName());
    }

    /**
     * Chunk layout: four type characters, data length and aux as two bytes each low first, then
     * the data.
     */
    private static byte[] chunk(String type, int aux, int[] data) {
        byte[] b = new byte[8 + data.length];
        for (int i = 0; i < 4; i++) {
            b[i] = (byte) type.charAt(i);
        }
        b[4] = (byte) data.length;
        b[5] = (byte) (data.length >> 8);
        b[6] = (byte) aux;
        b[7] = (byte) (aux >> 8);
        for (int i = 0; i < data.length; i++) {
            b[8 + i] = (byte) data[i];
        }
        return b;
    }

    private String run(ProjectItem item, File out, File audio, int offset) {
        // Ensures the application singleton exists before the creation runs.
        Zenvavel.getInstance();
        Log log = new Log();
        new DualTrackCreation(item, out.getPath(), audio.getPath(), offset, true, true, true, null, log, "", "",
                false, false).createDualTrack();
        return log.sb.toString();
    }

    @Test
    void dualTrackHasTwoChannelsOfTheDataTracksLength() throws Exception {
        File audio = dir.resolve("tone.wav").toFile();
        // ffmpeg's lavfi source writes a 4-second 440 Hz sine to a wave file; a nonzero exit code
        // fails the test.
        Process p = new ProcessBuilder("ffmpeg", "-nostdin", "-y", "-loglevel", "error", "-f", "lavfi", "-i",
                "sine=frequency=440:duration=4", audio.getPath()).inheritIO().start();
        assertEquals(0, p.waitFor());
        File out = dir.resolve("dual.wav").toFile();
        String log = run(casItem(), out, audio, 1);
        assertTrue(log.contains("SUCCESS"), log);
        // The logged sample count of the data track must equal the frame count of the stereo
        // output.
        Matcher m = Pattern.compile("Data track successfully created. Duration: (\\d+) samples").matcher(log);
        assertTrue(m.find(), log);
        AudioFileFormat aff = AudioSystem.getAudioFileFormat(out);
        assertEquals(2, aff.getFormat().getChannels());
        assertEquals(Long.parseLong(m.group(1)), aff.getFrameLength());
        assertFalse(log.contains("ERROR"), log);
    }

    @Test
    void tooShortDataTrackLeavesNoRoom() throws Exception {
        File out = dir.resolve("none.wav").toFile();
        // An offset of 600 leaves no room for the audio, so the audio file is never needed and no
        // output may be written.
        String log = run(casItem(), out, dir.resolve("unused.wav").toFile(), 600);
        assertTrue(log.contains("There is no room for the audio track"), log);
        assertFalse(out.exists());
    }
}
