/*
 * Converts the shared test binary with the TurboD plugin and decodes the generated instructions
 * back into blocks with PwmTapeReader, checking the header record, the record numbers, the
 * checksums, the rebuilt binary and the gaps. convert writes the binary to the temporary folder
 * and returns the instructions for 44100 Hz. assertRecords walks the blocks in groups of copies
 * and returns one gap list per group, with the header's list first.
 */
package zenvavel.plugin.skturbod;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static zenvavel.plugin.PwmTapeReader.assertXor;
import static zenvavel.plugin.PwmTapeReader.word;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zenvavel.SilenceList;
import zenvavel.generator.GeneratorInstruction;
import zenvavel.plugin.PwmTapeReader;
import zenvavel.plugin.PwmTapeReader.Block;

class TurboDConversionTest {

    private static final int GAP = TurboDConversion.RECORD_GAP_TENTHS;

    @TempDir
    File dir;

    private List<GeneratorInstruction> convert(int mode, int speed) throws Exception {
        TurboDProjectItem item = new TurboDProjectItem(PwmTapeReader.writeTestBinary(dir), "out.wav", "GAME",
                TurboDPlugin.class.getName(), speed, SilenceList.createFromString("4"), mode);
        return new TurboDPlugin().convertItem(item, 44100).getInstructions();
    }

    /**
     * Checks header and data records (each {@code copies} times) and returns the gaps per record.
     */
    private static List<List<Integer>> assertRecords(List<Block> blocks, int copies) {
        int[] binary = PwmTapeReader.testBinary();
        int[] h = blocks.get(0).bytes;
        assertEquals("GAME      ", new String(h, 1, 10));
        assertEquals(binary.length, word(h, 11));
        assertXor(blocks.get(0));
        List<int[]> data = new ArrayList<>();
        List<List<Integer>> gaps = new ArrayList<>();
        // Each group holds the copies of one record. Every copy must match the first, each copy
        // but the last must be followed by exactly one record gap, and the last copy carries the
        // group's own gaps.
        for (int i = 0; i < blocks.size(); i += copies) {
            for (int c = 1; c < copies; c++) {
                assertArrayEquals(blocks.get(i).bytes, blocks.get(i + c).bytes, "repeated record");
                assertEquals(List.of(GAP), blocks.get(i + c - 1).gaps);
            }
            Block b = blocks.get(i + copies - 1);
            assertXor(b);
            // Group 0 is the header. Data records are numbered from 1, so with copies 2 the group
            // at index 4 is record 2.
            if (i > 0) {
                assertEquals(i / copies, b.bytes[0], "record number");
                // Drops the record number and the last byte so that only payload bytes are joined.
                data.add(Arrays.copyOfRange(b.bytes, 1, b.bytes.length - 1));
            }
            gaps.add(b.gaps);
        }
        assertArrayEquals(binary, PwmTapeReader.concat(data));
        return gaps;
    }

    @Test
    void modeNWritesEachRecordOnceWithSilenceAfterTheInitLocation() throws Exception {
        List<List<Integer>> gaps = assertRecords(PwmTapeReader.read(convert(TurboDProjectItem.TAPEMODE_N, 4000)), 1);
        assertEquals(10, gaps.size());
        // Record 7 holds offsets 1536-1791, the INIT location among them.
        int initRecord = PwmTapeReader.INIT_LOCATION / TurboDConversion.RECORD_SIZE + 1;
        for (int r = 1; r < gaps.size(); r++) {
            // Only the INIT record has a 40-tenth gap after its record gap.
            assertEquals(r == initRecord ? List.of(GAP, 40) : List.of(GAP), gaps.get(r));
        }
    }

    @Test
    void modeDRepeatsEachRecord() throws Exception {
        assertEquals(10, assertRecords(PwmTapeReader.read(convert(TurboDProjectItem.TAPEMODE_D, 4000)), 2).size());
    }

    @Test
    void pulsesFollowTheItemSpeed() throws Exception {
        GeneratorInstruction slow = convert(TurboDProjectItem.TAPEMODE_N, 3200).get(2);
        GeneratorInstruction fast = convert(TurboDProjectItem.TAPEMODE_N, 9000).get(2);
        // A 0 and a 1 pulse together last two bit times, within a sample of rounding.
        assertEquals(2 * 44100 / 3200.0, slow.zeroPulse + slow.onePulse, 1);
        assertEquals(2 * 44100 / 9000.0, fast.zeroPulse + fast.onePulse, 1);
    }
}
