/*
 * Converts the shared PWM test binary with KBlockPlugin for each loader choice and reads the
 * blocks back through PwmTapeReader. Each file on tape is checked as a 19-byte header block
 * followed by numbered kilobyte data blocks, with any chosen loader standing first as machine
 * code. The gaps after blocks are checked against the header gap, the block gap, and the silence
 * list entry placed after the block holding the INIT location.
 */
package zenvavel.plugin.cskblock;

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
import zenvavel.ZenvavelUtils;
import zenvavel.plugin.PwmTapeReader;
import zenvavel.plugin.PwmTapeReader.Block;

class KBlockConversionTest {

    /** The areas KBlockPluginPanel.onCheckLoader checks for loaders 1-4 */
    private static final int[][] LOADER_AREAS = {{0x0B00, 0x0DE5}, {0x0B02, 0x0CF0}, {0x0702, 0x091D},
        {0x0702, 0x091D}};

    @TempDir
    File dir;

    /**
     * Loader 0 means no loader file; the speed 2270 and the silence list "3" are the same for
     * every call.
     */
    private List<Block> convert(int loader) throws Exception {
        KBlockProjectItem item = new KBlockProjectItem(PwmTapeReader.writeTestBinary(dir), "out.wav", "GAME",
                KBlockPlugin.class.getName(), 2270, SilenceList.createFromString("3"), loader);
        return PwmTapeReader.read(new KBlockPlugin().convertItem(item, 44100).getInstructions());
    }

    /**
     * Checks one file (header block, then kilobyte data blocks) and returns the index after it.
     */
    private static int assertFile(List<Block> blocks, int at, int type, int load, int[] content) {
        // Header layout: 0x00, type, a 10-character space-padded name, load address word at 12,
        // run address word at 14 (checked by the caller), length word at 16, closing XOR byte.
        int[] h = blocks.get(at).bytes;
        assertEquals(19, h.length);
        assertEquals(0x00, h[0]);
        assertEquals(type, h[1]);
        assertEquals("GAME      ", new String(h, 2, 10));
        assertEquals(load, word(h, 12));
        assertEquals(content.length, word(h, 16));
        assertXor(blocks.get(at));
        List<int[]> data = new ArrayList<>();
        int id = 1;
        // Ids count from 1; each block holds up to 1024 bytes between the id and the XOR byte, so
        // the 2076-byte binary takes blocks of 1026, 1026 and 30 bytes.
        for (int got = 0; got < content.length; got += KBlockConversion.BLOCK_SIZE, id++) {
            Block b = blocks.get(at + id);
            assertEquals(id, b.bytes[0]);
            assertEquals(Math.min(1024, content.length - got) + 2, b.bytes.length);
            assertXor(b);
            data.add(Arrays.copyOfRange(b.bytes, 1, b.bytes.length - 1));
        }
        assertArrayEquals(content, PwmTapeReader.concat(data));
        // The index just past the last data block, where a following file's header would stand.
        return at + id;
    }

    @Test
    void chosenLoaderStandsFirstAndTheBinaryFollowsInKilobyteBlocks() throws Exception {
        int[] binary = PwmTapeReader.testBinary();
        for (int loader = 0; loader <= 4; loader++) {
            List<Block> blocks = convert(loader);
            int at = 0;
            if (loader > 0) {
                int[] code = ZenvavelUtils.getLoaderFromResource(KBlockConversion.LOADER_RESOURCES[loader]);
                int[] area = LOADER_AREAS[loader - 1];
                // The loader resource must end exactly at the area's last address, e.g. 0x0DE5 -
                // 0x0B00 + 1 = 742 bytes for loader 1.
                assertEquals(area[1], area[0] + code.length - 1, "loader fills the checked area");
                at = assertFile(blocks, 0, KBlockConversion.TYPE_MACHINE_CODE, area[0], code);
                assertEquals(area[0], word(blocks.get(0).bytes, 14), "loader runs at its start");
            }
            // The binary is the last file on tape: the index after it equals the block count.
            assertEquals(blocks.size(), assertFile(blocks, at, KBlockConversion.TYPE_BINARY, 0x2000, binary));
            assertEquals(0x3000, word(blocks.get(at).bytes, 14), "RUN address in the header");
        }
    }

    @Test
    void silenceListGapFollowsTheBlockHoldingTheInitLocation() throws Exception {
        List<Block> blocks = convert(0);
        // Header, then data blocks 1 (offsets 0-1023), 2 (1024-2047, INIT location) and 3.
        assertEquals(List.of(KBlockConversion.HEADER_GAP_TENTHS), blocks.get(0).gaps);
        assertEquals(List.of(KBlockConversion.BLOCK_GAP_TENTHS), blocks.get(1).gaps);
        // Offset 1549 lies in block 2, so the list's 3 seconds, 30 tenths, follow it; the last
        // block gets no gap.
        assertEquals(List.of(30), blocks.get(2).gaps);
        assertEquals(List.of(), blocks.get(3).gaps);
    }
}
