/*
 * Writes tape images through TapeImageOutput with a plugin proxy whose convertItem returns a fixed
 * instruction list, then reads the CAS file both as raw chunks and as CasRecord objects. Items are
 * proxies too, each naming its input, output and Atari name; the CAS file takes the output's base
 * name. Messages from every run land in one list, cleared between the two cases of the second
 * test.
 */
package zenvavel.output;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zenvavel.generator.GeneratorInstruction;
import zenvavel.plugin.ConversionCrate;
import zenvavel.plugin.Plugin;
import zenvavel.project.ProjectItem;
import zenvavel.tapeimageextractor.CasRecord;

class TapeImageOutputTest {

    @TempDir
    Path dir;

    private final ArrayList<String> messages = new ArrayList<>();

    /** A stand-in of an interface answering each method by name (the rest return null). */
    private static <T> T stub(Class<T> c, Map<String, Object> answers) {
        // Each call returns the entry stored under the method's name, or null when there is none.
        return c.cast(Proxy.newProxyInstance(c.getClassLoader(), new Class<?>[]{c},
                                             (p, m, a) -> answers.get(m.getName())));
    }

    private ProjectItem item(String outName) {
        Map<String, Object> a = new HashMap<>();
        a.put("getAtariName", "GAME");
        a.put("getInFile", dir.resolve("game.xex").toString());
        a.put("getOutFile", dir.resolve(outName).toString());
        a.put("getPluginClass", "test.Plugin");
        return stub(ProjectItem.class, a);
    }

    private void run(List<GeneratorInstruction> instr, ProjectItem... items) {
        Map<String, Object> a = new HashMap<>();
        // Every item of a run converts to the same instructions.
        a.put("convertItem", new ConversionCrate(instr));
        TapeImageOutput.getInstance().processProjectItems(Arrays.asList(items).iterator(), null,
                                                          messages::addAll, false, false,
                                                          stub(Plugin.class, a), true);
    }

    private static List<String> chunkTypes(byte[] b) {
        List<String> types = new ArrayList<>();
        // Each chunk is 8 header bytes plus the length in bytes 4 and 5, low first.
        for (int pos = 0; pos < b.length; pos += 8 + ((b[pos + 4] & 0xFF) | (b[pos + 5] & 0xFF) << 8)) {
            types.add(new String(b, pos, 4));
        }
        return types;
    }

    @Test
    void itemIsWrittenAsChunksOfItsRecordsAndPwmBlocks() throws Exception {
        // Record a opens with $55 $55 $FC.
        int[] a = {0x55, 0x55, 0xFC, 1, 2}, b = {7, 8}, c = {9}, d = {0xA5, 0x5A}, e = {0xFF};
        run(Arrays.asList(GeneratorInstruction.silence(10),
                          GeneratorInstruction.fskRecord(600, 250, a),
                          GeneratorInstruction.fskRecord(600, 100, b),
                          GeneratorInstruction.fskRecord(1200, 0, c),
                          GeneratorInstruction.silence(-5),
                          GeneratorInstruction.pwmTone(20, 300),
                          GeneratorInstruction.pwmTone(8, 1),
                          GeneratorInstruction.pwmData(8, 12, true, d),
                          GeneratorInstruction.silence(3),
                          GeneratorInstruction.pwmData(8, 12, true, e),
                          GeneratorInstruction.pwmRaw(new int[]{5, 7, 300})),
            item("game.wav"));

        assertEquals(List.of(), messages);
        File cas = dir.resolve("game.cas").toFile();
        byte[] raw = Files.readAllBytes(cas.toPath());
        // FUJI, a baud chunk before each run of records of one rate, then the PWM chunks: pwms,
        // tones in pwmc, data in pwmd, raw pulses in pwml.
        assertEquals(List.of("FUJI", "baud", "data", "data", "baud", "data", "pwms", "pwmc", "pwmd",
                             "pwmc", "pwmd", "pwml"), chunkTypes(raw));
        // The FUJI chunk holds the item's Atari name.
        assertEquals("GAME", new String(raw, 8, raw[4]));

        List<CasRecord> r = CasRecord.readCasFile(cas);
        // Silence is folded into the next chunk's aux: 10 adds 1000 to the first record's 250, -5
        // becomes the 500 of the first pwmc, and 3 the 300 of an empty pwmc; pwmd aux packs the
        // two widths as 8 | 12 << 8.
        int[][] expected = {{1250, 600}, {100, 600}, {0, 1200}, {500, 44100}, {8 | 12 << 8, 44100},
                            {300, 44100}, {8 | 12 << 8, 44100}, {0, 44100}};
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i][0], r.get(i).aux, "aux of record " + i);
            assertEquals(expected[i][1], r.get(i).rate, "rate of record " + i);
        }
        assertArrayEquals(a, r.get(0).data);
        assertArrayEquals(b, r.get(1).data);
        assertArrayEquals(c, r.get(2).data);
        // Each tone is its width byte and a 16-bit count low first: 20 with 300 = $012C gives 20,
        // 44, 1, and 8 with 1 gives 8, 1, 0.
        assertArrayEquals(new int[]{20, 44, 1, 8, 1, 0}, r.get(3).data);
        assertArrayEquals(d, r.get(4).data);
        assertEquals(0, r.get(5).data.length);
        assertArrayEquals(e, r.get(6).data);
        // Raw pulses are 16-bit words low first: 5, 7 and 300.
        assertArrayEquals(new int[]{5, 0, 7, 0, 44, 1}, r.get(7).data);
        // pwms: pulse type %01, MSB first (bit 2), rate 44100 LE
        int p = new String(raw, StandardCharsets.ISO_8859_1).indexOf("pwms");
        // Byte 6 is the low aux byte, and the rate sits in the first two data bytes at offset 8.
        assertEquals(0x05, raw[p + 6]);
        assertEquals(44100, (raw[p + 8] & 0xFF) | (raw[p + 9] & 0xFF) << 8);
    }

    @Test
    void duplicateOutputAndUnfitPulseAreAllReportedAndNothingIsWritten() {
        // x.xex and x.wav both map to x.cas, so one duplicate message is reported and no file is
        // written.
        run(List.of(GeneratorInstruction.pwmTone(20, 1)), item("x.xex"), item("x.wav"));
        assertEquals(List.of("Duplicate output file: " + dir.resolve("x.cas")), messages);
        assertFalse(dir.resolve("x.cas").toFile().exists());

        messages.clear();
        // A width of 300 does not fit the width byte, so the item is refused and nothing is
        // written.
        run(List.of(GeneratorInstruction.pwmTone(300, 10)), item("y.xex"));
        assertEquals(1, messages.size());
        assertTrue(messages.get(0).contains("does not fit a CAS chunk"), messages.get(0));
        assertFalse(dir.resolve("y.cas").toFile().exists());
    }
}
