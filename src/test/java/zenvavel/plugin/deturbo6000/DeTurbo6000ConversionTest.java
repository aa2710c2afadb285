/*
 * Converts the shared PWM test binary with DeTurbo6000Plugin in two modes and reads the blocks
 * back. The compatible mode stores the named binary in one block. The binary mode stores a named
 * block carrying the loader as a binary of its own, then the program in two blocks split after its
 * INIT segment, with the silence list's pause between them.
 */
package zenvavel.plugin.deturbo6000;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static zenvavel.plugin.PwmTapeReader.assertXor;
import static zenvavel.plugin.PwmTapeReader.word;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zenvavel.SilenceList;
import zenvavel.ZenvavelUtils;
import zenvavel.dtb.DOS2Binary;
import zenvavel.plugin.PwmTapeReader;
import zenvavel.plugin.PwmTapeReader.Block;

class DeTurbo6000ConversionTest {

    private static final int NAME = DeTurbo6000Conversion.NAME_LENGTH;

    @TempDir
    File dir;

    /**
     * The silence list "2.5P" reaches the tape as a gap of -25 tenths, as the second test shows.
     */
    private List<Block> convert(int type) throws Exception {
        DeTurbo6000ProjectItem item = new DeTurbo6000ProjectItem(PwmTapeReader.writeTestBinary(dir), "out.wav",
                "GAME", DeTurbo6000Plugin.class.getName(), 6000, type, SilenceList.createFromString("2.5P"));
        return PwmTapeReader.read(new DeTurbo6000Plugin().convertItem(item, 44100).getInstructions());
    }

    /**
     * @return the data of a block whose bytes from {@code from} are length, data and XOR
     */
    private static int[] data(Block b, int from) {
        assertXor(b);
        // The word counts only the data: the total less the skipped bytes, the word itself and the
        // XOR byte; a compatible block of NAME + 2 + 2076 + 1 bytes holds 2076.
        assertEquals(b.bytes.length - from - 3, word(b.bytes, from), "length field");
        return Arrays.copyOfRange(b.bytes, from + 2, b.bytes.length - 1);
    }

    @Test
    void compatibleBinaryIsOneBlock() throws Exception {
        List<Block> blocks = convert(DeTurbo6000ProjectItem.CV_COMPATIBLE_BINARY);
        assertEquals(1, blocks.size());
        // The name is padded with spaces to NAME_LENGTH.
        assertEquals(String.format("%-" + NAME + "s", "GAME"), new String(blocks.get(0).bytes, 0, NAME));
        assertArrayEquals(PwmTapeReader.testBinary(), data(blocks.get(0), NAME));
    }

    @Test
    void binaryFileHasTheLoaderFirstAndSilenceAfterTheInitSegment() throws Exception {
        List<Block> blocks = convert(DeTurbo6000ProjectItem.CV_BINARY);
        assertEquals(3, blocks.size());
        // The loader, a binary of its own that loads and runs at the area onCheckLoader checks.
        DOS2Binary loader = new DOS2Binary("loader");
        loader.analyze(data(blocks.get(0), NAME));
        // The loader's RUN address is the start of its code segment, segment 1, which holds the
        // resource bytes.
        assertEquals(0x0800, loader.getRunAddress());
        DOS2Binary.Segment code = loader.getSegments().get(1);
        assertEquals(0x0800, code.getFirstAddress());
        assertEquals(0x0961, code.getLastAddress());
        assertArrayEquals(ZenvavelUtils.getLoaderFromResource(DeTurbo6000Conversion.LOADER_RESOURCE),
                code.getData());
        // The binary in two blocks split after the INIT segment; the silence list's pause follows.
        int[] binary = PwmTapeReader.testBinary();
        // INIT_LOCATION is the INIT segment's last byte, so the first block holds offsets 0-1549
        // (1550 bytes) and the second the other 526.
        int split = PwmTapeReader.INIT_LOCATION + 1;
        assertArrayEquals(Arrays.copyOfRange(binary, 0, split), data(blocks.get(1), 0));
        assertArrayEquals(Arrays.copyOfRange(binary, split, binary.length), data(blocks.get(2), 0));
        // The loader block gets the fixed block gap; the program blocks carry no name, so their
        // length word is at 0.
        assertEquals(List.of(DeTurbo6000Conversion.BLOCK_GAP_TENTHS), blocks.get(0).gaps);
        assertEquals(List.of(-25), blocks.get(1).gaps);
    }
}
