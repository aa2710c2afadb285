/*
 * Writes a CAS tape image, runs it through TapeImagePlugin and the CLI WAVE output, and checks the
 * WAVE file's header, silences and FSK tones sample by sample. The options loaded before all tests
 * set the channels and silences that the first test reads back through the WAVE output's own
 * config. The other tests check that duplicate outputs and a missing plugin give messages and no
 * file, and that PWM chunks are rescaled while a file that is not a tape image is refused.
 */
package zenvavel.output;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zenvavel.config.Configuration;
import zenvavel.generator.GeneratorInstruction;
import zenvavel.generator.SignalGeneratorConfig;
import zenvavel.plugin.tapeimage.TapeImagePlugin;
import zenvavel.plugin.tapeimage.TapeImageProjectItem;
import zenvavel.project.ProjectItem;

/**
 * A CAS image through the tape image plugin and the CLI WAVE output, read back by zero crossings.
 */
class TapeImageSignalTest {

    /** A short standard record: markers, control byte, three data bytes, checksum */
    static final int[] RECORD = {0x55, 0x55, 0xFC, 0x01, 0xA7, 0x3C, 0xBA};
    /**
     * Written as the data chunk's aux word; the first test expects this many milliseconds of tone
     * between the leading silence and the record.
     */
    static final int GAP_MS = 100;

    @TempDir
    static Path dir;

    @BeforeAll
    static void configure() throws IOException {
        loadConfig("WaveOutput.channelsetup=Mono\nWaveOutput.initialSilence2=0.5\nWaveOutput.terminalSilence=0.3\n");
    }

    @AfterAll
    static void restore() throws IOException {
        // An empty option file is loaded after all tests so the options set by configure do not
        // carry over to other tests.
        loadConfig("");
    }

    static void loadConfig(String props) throws IOException {
        // Both output singletons are created before the file is read, so they exist when
        // Configuration.loadOptions applies its values.
        WaveOutput.getCLIInstance();
        AudioOutput.getInstance();
        Path p = Files.createTempFile("signal", ".properties");
        Files.writeString(p, props);
        Configuration.loadOptions(p.toString());
    }

    /** @return a CAS image: FUJI, baud 600, one data chunk with the record */
    static Path writeCas(Path dir, String name, int[] record) throws IOException {
        // Chunk order: the FUJI chunk, a baud chunk whose aux word is 600, then one data chunk
        // whose aux word is the gap in milliseconds and whose payload is the record.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        chunk(bos, "FUJI", 0, new byte[0]);
        chunk(bos, "baud", 600, new byte[0]);
        byte[] data = new byte[record.length];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) record[i];
        }
        chunk(bos, "data", GAP_MS, data);
        Path p = dir.resolve(name);
        Files.write(p, bos.toByteArray());
        return p;
    }

    /**
     * Each chunk is the four type letters, then the payload length and the aux word as
     * little-endian 16-bit values, then the payload; write(int) keeps only the low 8 bits, so aux
     * 600 (0x0258) becomes 0x58 then 0x02.
     */
    static void chunk(ByteArrayOutputStream bos, String type, int aux, byte[] data) {
        bos.writeBytes(type.getBytes());
        bos.write(data.length);
        bos.write(data.length >> 8);
        bos.write(aux);
        bos.write(aux >> 8);
        bos.writeBytes(data);
    }

    static ProjectItem item(Path cas, String out) {
        return new TapeImageProjectItem(cas.toString(), out, TapeImagePlugin.class.getName());
    }

    /** @return messages shown by the run */
    static List<String> runWave(List<ProjectItem> items, TapeImagePlugin plugin) {
        List<String> messages = new ArrayList<>();
        WaveOutput.getCLIInstance().processProjectItems(items.iterator(), null, messages::addAll, false, false,
                                                        plugin);
        return messages;
    }

    @Test
    void casItemBecomesWaveWhoseFskDecodesToTheRecord() throws IOException {
        Path cas = writeCas(dir, "one.cas", RECORD);
        // The output is given the input's own name, yet the WAVE is read from one.wav, so the run
        // writes its file under a .wav name.
        String out = dir.resolve("one.cas").toString();
        assertEquals(List.of(), runWave(List.of(item(cas, out)), new TapeImagePlugin()));

        SignalGeneratorConfig cfg = WaveOutput.getCLIInstance().getSignalGeneratorConfig();
        // Offsets follow the canonical 44-byte RIFF header: channels at 22, sample rate at 24,
        // bits per sample at 34, data size at 40, samples from 44.
        ByteBuffer w = ByteBuffer.wrap(Files.readAllBytes(dir.resolve("one.wav"))).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(w.array(), 0, 4));
        assertEquals(cfg.numChannels, w.getShort(22));
        assertEquals(cfg.sampleRate, w.getInt(24));
        assertEquals(cfg.bitsPerSample, w.getShort(34));
        // Data bytes over 2 per 16-bit sample and over the channel count; only the first channel
        // of each frame is kept.
        int frames = w.getInt(40) / 2 / cfg.numChannels;
        short[] s = new short[frames];
        for (int i = 0; i < frames; i++) {
            s[i] = w.getShort(44 + 2 * cfg.numChannels * i);
        }
        int first = 0;
        while (s[first] == 0) {
            first++;
        }
        int last = frames - 1;
        while (s[last] == 0) {
            last--;
        }
        int rate = cfg.sampleRate;
        assertEquals(cfg.initialSilenceTenths * rate / 10, first);
        assertEquals(cfg.terminalSilenceTenths * rate / 10, frames - 1 - last);
        double cell = rate / 600d;
        // Leading silence, the 100 ms gap (4410 samples at 44100 Hz), 7 bytes of 10 cells each of
        // rate/600 samples (7*10*73.5 = 5145 at 44100 Hz) and trailing silence; the gap lies after
        // the first nonzero sample, so it is sounded, not silent.
        assertEquals(first + GAP_MS * rate / 1000 + Math.round(RECORD.length * 10 * cell) + frames - 1 - last, frames);
        // Starting 20 samples, the search window, before the gap ends makes the scan begin in the
        // gap's mark tone and stop at the first start bit.
        assertArrayEquals(RECORD, decodeFsk(s, first + GAP_MS * rate / 1000 - 20, last, cell, RECORD.length, rate));
    }

    /** Reads bytes framed start 0, 8 bits LSB first, stop 1 from the tones' zero crossings. */
    static int[] decodeFsk(short[] s, int from, int to, double cell, int count, int rate) {
        // p moves forward through mark tone to a start bit; each bit is then judged at its cell
        // centre: start at 0.5 cells, data at 1.5 to 8.5, stop at 9.5.
        int[] bytes = new int[count];
        int p = from;
        for (int n = 0; n < count; n++) {
            while (isMark(s, p, 20, rate)) {
                p++;
                assertTrue(p < to, "no start bit for byte " + n);
            }
            int b = 0;
            assertFalse(isMark(s, (int) (p + cell / 2), 30, rate), "start bit");
            for (int bit = 0; bit < 8; bit++) {
                b |= (isMark(s, (int) (p + (bit + 1.5) * cell), 30, rate) ? 1 : 0) << bit;
            }
            assertTrue(isMark(s, (int) (p + 9.5 * cell), 30, rate), "stop bit");
            bytes[n] = b;
            // The next search starts at the stop bit's centre, still mark, so the rest of the stop
            // bit is skipped.
            p = (int) (p + 9.5 * cell);
        }
        return bytes;
    }

    /** Mark (5327 Hz) has more zero crossings around p than space (3995 Hz). */
    static boolean isMark(short[] s, int p, int w, int rate) {
        int crossings = 0;
        for (int i = p - w; i < p + w; i++) {
            if ((s[i] < 0) != (s[i + 1] < 0)) {
                crossings++;
            }
        }
        // A tone of f Hz crosses zero 2f times a second, so 2w samples hold about 2w*2f/rate
        // crossings and the threshold is the mark and space midpoint: at 44100 Hz and w = 30 about
        // 12.7, against 14.5 for mark and 10.9 for space.
        return crossings > 2 * w * (5327 + 3995) / (double) rate;
    }

    @Test
    void duplicateOutputAndUnknownPluginFailWithoutWriting() throws IOException {
        Path cas = writeCas(dir, "dup.cas", RECORD);
        String out = dir.resolve("dup.wav").toString();
        List<String> m = runWave(List.of(item(cas, out), item(cas, out)), new TapeImagePlugin());
        assertEquals(List.of("Duplicate output file: " + out), m);
        assertFalse(new File(out).exists());
        // An output named dup.bin still collides with dup.wav, since the file is written under a
        // .wav name.
        m = runWave(List.of(item(cas, dir.resolve("dup.bin").toString()), item(cas, out)), new TapeImagePlugin());
        assertEquals(List.of("Duplicate output file: " + out), m);
        assertFalse(new File(out).exists());

        m = runWave(List.of(item(cas, out)), null);
        assertEquals(1, m.size());
        assertTrue(m.get(0).contains(TapeImagePlugin.class.getName()) && m.get(0).contains("not found"), m.get(0));
        assertFalse(new File(out).exists());
    }

    @Test
    void pwmChunksAreScaledToTheSampleRateAndOtherFilesAreRefused() throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        chunk(bos, "FUJI", 0, new byte[0]);
        chunk(bos, "pwms", 0x04 | 0x01, new byte[] {(byte) 0x44, (byte) 0xAC}); // 44100 Hz, MSB first
        // Aux 1000 becomes a 10-tenths silence before the tone; the payload is width 20 and the
        // little-endian count 0x0100 = 256.
        chunk(bos, "pwmc", 1000, new byte[] {20, 0x00, 0x01});
        chunk(bos, "pwmd", 8 | 16 << 8, new byte[] {(byte) 0xF0});
        chunk(bos, "pwml", 0, new byte[] {10, 0, 30, 0});
        Path cas = dir.resolve("pwm.cas");
        Files.write(cas, bos.toByteArray());
        // At 22050 Hz every width given at 44100 Hz halves: 20 to 10, 8 and 16 to 4 and 8, 10 and
        // 30 to 5 and 15. The FUJI and pwms chunks add no instruction.
        List<GeneratorInstruction> in = new TapeImagePlugin().convertItem(item(cas, "x.wav"), 22050).getInstructions();
        assertEquals(4, in.size());
        assertEquals(10, in.get(0).silenceTenths);
        assertEquals(10, in.get(1).pulseLength);
        assertEquals(256, in.get(1).pulseCount);
        assertEquals(4, in.get(2).zeroPulse);
        assertEquals(8, in.get(2).onePulse);
        assertTrue(in.get(2).msbFirst);
        assertArrayEquals(new int[] {0xF0}, in.get(2).data);
        assertArrayEquals(new int[] {5, 15}, in.get(3).data);

        Path bin = dir.resolve("game.xex");
        Files.write(bin, new byte[] {(byte) 0xFF, (byte) 0xFF, 0, 6, 1, 6, 0});
        Exception e = assertThrows(IOException.class,
                                   () -> new TapeImagePlugin().convertItem(item(bin, "x.wav"), 44100));
        assertTrue(e.getMessage().contains("Not a tape image"), e.getMessage());
    }
}
