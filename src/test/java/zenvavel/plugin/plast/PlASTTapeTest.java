/*
 * Converts small built binaries with PlASTTapeBuilder for every PlASTConversionType and decodes
 * the instructions back into blocks. Pulse widths are checked against the pulse crate for the same
 * class and speed, and the XOR checksum, header name, segment or file data, and the block followed
 * by the silence list's pause are checked too. The block layouts differ by type, so the decoding
 * branches on it. A last test checks that binaries a type refuses fail with a message.
 */
package zenvavel.plugin.plast;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static zenvavel.dtb.TestBinaries.analyzed;
import static zenvavel.dtb.TestBinaries.file;
import static zenvavel.dtb.TestBinaries.seg;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

import zenvavel.SilenceList;
import zenvavel.ZenvavelUtils;
import zenvavel.dtb.DOS2Binary;
import zenvavel.dtb.DOS2BinaryProcessingException;
import zenvavel.generator.FullPulseCrate;
import zenvavel.generator.GeneratorInstruction;
import zenvavel.generator.GeneratorInstruction.Type;
import zenvavel.generator.PulseCache;

class PlASTTapeTest {

    static final int RATE = 44100;

    /** Code at $2000, [INIT segment,] more code at $3000, RUN segment */
    static int[] program(boolean withInit) {
        int[] code = new int[300];
        int[] more = new int[200];
        Arrays.setAll(code, i -> i & 0xFF);
        Arrays.setAll(more, i -> (i * 7) & 0xFF);
        // Without INIT the slot is empty, leaving code, code and RUN segments.
        int[] init = withInit ? seg(0x02E2, 0x00, 0x20) : new int[0];
        return file(seg(0x2000, code), init, seg(0x3000, more), seg(0x02E0, 0x00, 0x30));
    }

    static PlASTProjectItem item(PlASTConversionType t, SilenceList sl) {
        return new PlASTProjectItem("in.xex", "out.wav", "GAME", PlASTPlugin.class.getName(), 2000, t, sl);
    }

    static FullPulseCrate crate() {
        // Same class name and speed 2000 as item, so the widths match those the builder uses.
        return new PulseCache().getCrate(PlASTPlugin.class.getName(), 2000);
    }

    /** @return the data bytes of each block, after checking pilot, sync and checksum */
    static List<int[]> blocks(List<GeneratorInstruction> ins, List<Integer> silences) {
        FullPulseCrate pc = crate();
        List<int[]> blocks = new ArrayList<>();
        // Each block spans five instructions: a pilot of many pulses, a single pulse, a second
        // sync pulse, the data and a silence.
        for (int i = 0; i < ins.size(); i += 5) {
            assertEquals(Type.PWM_TONE, ins.get(i).type);
            assertEquals(FullPulseCrate.toSamples(pc.pilotMicros, RATE), ins.get(i).pulseLength);
            assertTrue(ins.get(i).pulseCount > 1);
            assertEquals(1, ins.get(i + 1).pulseCount);
            assertEquals(FullPulseCrate.toSamples(pc.sync2Micros, RATE), ins.get(i + 2).pulseLength);
            GeneratorInstruction d = ins.get(i + 3);
            assertEquals(FullPulseCrate.toSamples(pc.zeroMicros, RATE), d.zeroPulse);
            assertEquals(FullPulseCrate.toSamples(pc.oneMicros, RATE), d.onePulse);
            // XOR over all bytes, checksum included, is 0 when the checksum matches.
            int x = 0;
            for (int b : d.data) {
                x ^= b;
            }
            assertEquals(0, x, "XOR checksum");
            blocks.add(d.data);
            silences.add(ins.get(i + 4).silenceTenths);
        }
        return blocks;
    }

    @ParameterizedTest
    @EnumSource(PlASTConversionType.class)
    void blocksDecodeToTheBinaryWithPilotCountAndSilenceAtInit(PlASTConversionType t) throws Exception {
        // AST_AST refuses binaries with an INIT segment (see the last test), so it gets none.
        boolean withInit = t != PlASTConversionType.AST_AST;
        DOS2Binary bf = analyzed(program(withInit));
        List<GeneratorInstruction> ins = PlASTTapeBuilder.convert(item(t, new SilenceList(new int[]{40})), bf,
                crate(), RATE).getInstructions();
        List<Integer> silences = new ArrayList<>();
        List<int[]> blocks = blocks(ins, silences);
        // One pilot tone per block, so the block count must equal the convertor's pilot count.
        assertEquals(new PlASTBinaryConvertor(null, null, t).getPilotToneCount(bf), blocks.size());

        int[] header = blocks.get(0);
        assertEquals(PlASTTapeBuilder.FLAG_HEADER, header[0]);
        int n = t.getMaxNameLength();
        assertArrayEquals(ZenvavelUtils.getNameBytes("GAME", n), Arrays.copyOfRange(header, 1, 1 + n));

        // Segment data back from the blocks, and the index of the block followed by the INIT silence
        List<DOS2Binary.Segment> segs = bf.getSegments();
        int initBlock = -1;
        if (t == PlASTConversionType.UM) {
            int[] back = new int[0];
            for (int b = 1; b < blocks.size(); b++) {
                int[] d = blocks.get(b);
                // UM data blocks: byte 0, a little-endian length, that many file bytes, then the
                // checksum, hence len + 4.
                int len = d[1] | d[2] << 8;
                assertEquals(len + 4, d.length);
                back = concat(back, Arrays.copyOfRange(d, 3, 3 + len));
                // The INIT block is the one whose bytes end exactly at the file offset of the INIT
                // location.
                if (back.length - 1 == bf.getInitLocations()[0]) {
                    initBlock = b;
                }
            }
            assertArrayEquals(bf.getFileData(), back);
        } else {
            // In AST_BUT each data block follows its own address block, segment 0's data being
            // block 3; the other types use one block per segment from block 1.
            int first = t == PlASTConversionType.AST_BUT ? 3 : 1;
            int step = t == PlASTConversionType.AST_BUT ? 2 : 1;
            for (int s = 0; s < segs.size(); s++) {
                int b = first + s * step;
                int[] d = blocks.get(b);
                // Address words come from the header after the name for AST_AST, from the
                // preceding block for AST_BUT, and otherwise from the data block's bytes 1-4.
                int[] addr = t == PlASTConversionType.AST_AST ? Arrays.copyOfRange(header, 2 + n + 4 * s, 6 + n + 4 * s)
                        : t == PlASTConversionType.AST_BUT ? Arrays.copyOfRange(blocks.get(b - 1), 1, 5)
                        : Arrays.copyOfRange(d, 1, 5);
                assertEquals(segs.get(s).getFirstAddress(), addr[0] | addr[1] << 8);
                assertEquals(segs.get(s).getLastAddress(), addr[2] | addr[3] << 8);
                // Only ATT data blocks carry their addresses inline, so their data starts at 5
                // instead of 1.
                int from = t == PlASTConversionType.ATT ? 5 : 1;
                assertEquals(PlASTTapeBuilder.FLAG_DATA, d[0]);
                assertArrayEquals(segs.get(s).getData(), Arrays.copyOfRange(d, from, d.length - 1));
                if (segs.get(s).isInitSegment()) {
                    initBlock = b;
                }
            }
        }
        for (int b = 0; b < blocks.size(); b++) {
            // Only the INIT block is followed by the list's 40; every other block gets the default
            // block gap.
            assertEquals(b == initBlock ? 40 : PlASTTapeBuilder.BLOCK_GAP_TENTHS, silences.get(b));
        }
        // initBlock stays -1 without INIT and block 0 is the header, so a positive index means an
        // INIT pause was placed.
        assertEquals(withInit, initBlock > 0);
    }

    @Test
    void binaryThatAcceptsBinaryRejectsIsRefusedWithAMessage() throws Exception {
        // A three-byte segment at $0800 with RUN at $0800; AST_BUT and UM both refuse it, and no
        // silence list is needed.
        DOS2Binary overLoader = analyzed(file(seg(0x0800, 1, 2, 3), seg(0x02E0, 0x00, 0x08)));
        for (PlASTConversionType t : new PlASTConversionType[]{PlASTConversionType.AST_BUT, PlASTConversionType.UM}) {
            Exception e = assertThrows(DOS2BinaryProcessingException.class,
                    () -> PlASTTapeBuilder.convert(item(t, null), overLoader, crate(), RATE));
            assertTrue(e.getMessage().contains("not compatible"), e.getMessage());
        }
        // AST_AST refuses the program once it has an INIT segment.
        Exception e = assertThrows(DOS2BinaryProcessingException.class,
                () -> PlASTTapeBuilder.convert(item(PlASTConversionType.AST_AST, null), analyzed(program(true)), crate(), RATE));
        assertTrue(e.getMessage().contains("not compatible"), e.getMessage());
    }

    private static int[] concat(int[] a, int[] b) {
        int[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }
}
