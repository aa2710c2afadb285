/*
 * Plays a tape image item through AudioOutput, whose bytes go to the file named by the
 * zenvavel.stubsound.file property, and compares them with the wave file the same item produces.
 * The CAS record, the item and the wave run come from TapeImageSignalTest, whose configure and
 * restore bracket the whole class.
 */
package zenvavel.output;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zenvavel.plugin.tapeimage.TapeImagePlugin;
import zenvavel.project.ProjectItem;

/**
 * Direct audio through the stand-in sound device (stubs/sound, on the test class path).
 */
class AudioOutputTest {

    @TempDir
    static Path dir;

    /**
     * Static, like the folder, so one configuration serves every test of the class.
     */
    @BeforeAll
    static void configure() throws Exception {
        TapeImageSignalTest.configure();
    }

    @AfterAll
    static void restore() throws Exception {
        TapeImageSignalTest.restore();
    }

    @Test
    void playedAudioEqualsTheWaveSamples() throws Exception {
        Path cas = TapeImageSignalTest.writeCas(dir, "tone.cas", TapeImageSignalTest.RECORD);
        List<ProjectItem> items = List.of(TapeImageSignalTest.item(cas, dir.resolve("tone.wav").toString()));
        Path played = dir.resolve("played.wav");
        System.setProperty("zenvavel.stubsound.file", played.toString());
        List<String> messages = new ArrayList<>();
        // Errors are added to messages, so an empty list means playback reported none.
        AudioOutput.getInstance().processProjectItems(items.iterator(), null, messages::addAll, false, false,
                                                      new TapeImagePlugin());
        assertEquals(List.of(), messages);
        assertEquals(List.of(), TapeImageSignalTest.runWave(items, new TapeImagePlugin()));

        byte[] wave = Files.readAllBytes(dir.resolve("tone.wav"));
        byte[] audio = Files.readAllBytes(played);
        // Same length and identical bytes after the 44-byte header: the played samples are the
        // wave's samples.
        assertEquals(wave.length, audio.length);
        assertArrayEquals(Arrays.copyOfRange(wave, 44, wave.length), Arrays.copyOfRange(audio, 44, audio.length));
    }
}
