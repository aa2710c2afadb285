package zenvavel.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import zenvavel.generator.GeneratorInstruction;
import zenvavel.generator.GeneratorInstruction.Type;

/**
 * Reads PWM blocks back out of generator instructions, as a turbo loader would see them, for the
 * tests of the PWM plugins; also writes their test binary.
 */
public final class PwmTapeReader {

    /** One block read from the instructions. */
    public static final class Block {
        /** The block's bytes */
        public final int[] bytes;
        /** Silences (tenths of a second) that follow the block before the next pilot */
        public final List<Integer> gaps = new ArrayList<>();

        Block(int[] bytes) {
            this.bytes = bytes;
        }
    }

    /** File offset of the last byte of the test binary's INIT segment */
    public static final int INIT_LOCATION = 1549;

    private PwmTapeReader() {
    }

    /**
     * Reads the blocks and checks their signal: a pilot of at least 256 pulses wider than a 1, sync
     * pulses narrower than a 0, data with 0 narrow and 1 wide, MSB first, and a guard pulse.
     *
     * @param list instructions
     * @return the blocks in tape order
     */
    public static List<Block> read(List<GeneratorInstruction> list) {
        List<Block> blocks = new ArrayList<>();
        int pilot = 0;
        List<Integer> syncs = new ArrayList<>();
        GeneratorInstruction previous = null;
        for (GeneratorInstruction gi : list) {
            if (previous != null && previous.type == Type.PWM_DATA) {
                // The last bit's pulse ends only at the next edge: a guard pulse must follow.
                assertTrue(gi.type == Type.PWM_TONE && gi.pulseCount == 1, "guard pulse");
            }
            previous = gi;
            if (gi.type == Type.SILENCE) {
                blocks.get(blocks.size() - 1).gaps.add(gi.silenceTenths);
            } else if (gi.type == Type.PWM_TONE && gi.pulseCount > 1) {
                pilot = gi.pulseLength;
                assertTrue(gi.pulseCount >= 256, "pilot length");
                syncs.clear();
            } else if (gi.type == Type.PWM_TONE && pilot > 0) {
                syncs.add(gi.pulseLength);
            } else if (gi.type == Type.PWM_DATA) {
                assertTrue(gi.msbFirst && gi.zeroPulse < gi.onePulse && gi.onePulse < pilot, "pulse widths");
                assertTrue(!syncs.isEmpty() && syncs.stream().allMatch(s -> s < gi.zeroPulse), "sync pulse");
                blocks.add(new Block(gi.data));
                pilot = 0;
            }
        }
        assertTrue(previous == null || previous.type != Type.PWM_DATA, "guard pulse");
        return blocks;
    }

    /**
     * @param b bytes
     * @param from first index
     * @param to index after the last
     * @return XOR of the bytes
     */
    public static int xor(int[] b, int from, int to) {
        int x = 0;
        for (int i = from; i < to; i++) {
            x ^= b[i];
        }
        return x;
    }

    /**
     * @param b bytes
     * @param at index
     * @return the little-endian word at the index
     */
    public static int word(int[] b, int at) {
        return b[at] | (b[at + 1] << 8);
    }

    /**
     * Checks that a block ends with the XOR of its other bytes.
     *
     * @param b the block
     */
    public static void assertXor(Block b) {
        assertEquals(xor(b.bytes, 0, b.bytes.length - 1), b.bytes[b.bytes.length - 1], "XOR checksum");
    }

    /**
     * The test binary, 2076 bytes: $2000-$25FF, an INIT segment ($2000) whose last byte is at file offset
     * {@link #INIT_LOCATION}, $3000-$31FF and the RUN vector ($3000).
     *
     * @return the file bytes
     */
    public static int[] testBinary() {
        int[] f = new int[2076];
        int at = 0;
        int[][] segs = {{0x2000, 1536}, {0x02E2, 2}, {0x3000, 512}, {0x02E0, 2}};
        for (int[] s : segs) {
            int last = s[0] + s[1] - 1;
            int[] head = {0xFF, 0xFF, s[0] & 0xFF, s[0] >> 8, last & 0xFF, last >> 8};
            System.arraycopy(head, 0, f, at, 6);
            at += 6;
            for (int i = 0; i < s[1]; i++) {
                f[at++] = s[0] == 0x02E0 ? 0x30 * i : s[0] == 0x02E2 ? 0x20 * i : (i * 7 + s[0] / 256) & 0xFF;
            }
        }
        return f;
    }

    /**
     * @param dir folder for the file
     * @return the test binary written as a file
     * @throws IOException if it cannot be written
     */
    public static String writeTestBinary(File dir) throws IOException {
        int[] f = testBinary();
        byte[] b = new byte[f.length];
        for (int i = 0; i < f.length; i++) {
            b[i] = (byte) f[i];
        }
        File file = new File(dir, "test.xex");
        Files.write(file.toPath(), b);
        return file.getPath();
    }

    /**
     * @param parts arrays
     * @return the arrays one after the other
     */
    public static int[] concat(List<int[]> parts) {
        return parts.stream().flatMapToInt(java.util.Arrays::stream).toArray();
    }
}
