/*
 * Converts a small binary with each Standard Plus conversion type and reads the generator
 * instructions back. The leading 600 baud records form a boot file that must carry the layout's
 * loader, the speed and the record count. The records after it, at the item's speed, must rebuild
 * the binary byte for byte, with a silence at the INIT location. Further tests check that
 * auxiliary info sets the leader, the description and the default silence, and that a binary whose
 * code lies at $0800 is refused.
 */
package zenvavel.plugin.standardplus;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static zenvavel.dtb.TestBinaries.analyzed;
import static zenvavel.dtb.TestBinaries.file;
import static zenvavel.dtb.TestBinaries.seg;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

import zenvavel.SilenceList;
import zenvavel.ZenvavelUtils;
import zenvavel.dtb.DOS2Binary;
import zenvavel.dtb.DOS2BinaryProcessingException;
import zenvavel.generator.GeneratorInstruction;
import zenvavel.generator.GeneratorInstruction.Type;
import zenvavel.plugin.standardplus.StandardPlusProjectItem.ConversionType;

class StandardPlusTapeTest {

    /** Code at $2000, INIT segment, more code at $3000, RUN segment */
    static int[] program() {
        int[] code = new int[300];
        int[] more = new int[700];
        Arrays.setAll(code, i -> i & 0xFF);
        Arrays.setAll(more, i -> (i * 7) & 0xFF);
        return file(seg(0x2000, code), seg(0x02E2, 0x00, 0x20), seg(0x3000, more), seg(0x02E0, 0x00, 0x30));
    }

    /**
     * Turbo 2600 is the default branch, at 2400; the other types use 800, and Turbo Tennis gets an
     * empty name.
     */
    static StandardPlusProjectItem item(ConversionType t, StandardPlusProjectItem.AuxInfo aux, SilenceList sl) {
        switch (t) {
            case BINARY_NHP:
                return StandardPlusProjectItem.getNHPItem("in.xex", "out.wav", aux, "GAME", sl, 800);
            case BINARY_SITRE:
                return StandardPlusProjectItem.getSitreItem("in.xex", "out.wav", aux, "GAME", sl, 800);
            case BINARY_TURBO_TENNIS:
                return StandardPlusProjectItem.getTurboTennisItem("in.xex", "out.wav", aux, "", sl, 800);
            default:
                return StandardPlusProjectItem.getTurbo2600Item("in.xex", "out.wav", aux, "GAME", sl, 2400);
        }
    }

    @ParameterizedTest
    @EnumSource(ConversionType.class)
    void recordsDecodeToTheBinaryWithSilenceAtInit(ConversionType t) throws Exception {
        int[] data = program();
        DOS2Binary bf = analyzed(data);
        StandardPlusProjectItem item = item(t, null, new SilenceList(new int[]{-25}));
        List<GeneratorInstruction> ins = StandardPlusTapeBuilder.convert(item, bf).getInstructions();
        StandardPlusTapeBuilder.Layout layout = StandardPlusTapeBuilder.getLayout(t);

        // Boot file: standard 600 baud records with verifying checksums, leader on the first
        int i = 0;
        int[] boot = new int[0];
        // The boot file ends at the first instruction that is not at 600 baud.
        while (ins.get(i).baudRate == 600) {
            int[] r = ins.get(i).data;
            assertEquals(132, r.length);
            assertEquals(List.of(0x55, 0x55, 0xFC), List.of(r[0], r[1], r[2]));
            // The last byte is the SIO checksum of the 131 bytes before it; bytes 3 to 130 are the
            // 128 payload bytes.
            assertEquals(ZenvavelUtils.calculateSIOChecksum(r, 131), r[131]);
            assertEquals(i == 0 ? 19200 : 250, ins.get(i).markToneMs);
            boot = concat(boot, Arrays.copyOfRange(r, 3, 131));
            i++;
        }
        // Boot byte 1 must equal the number of boot records read, and bytes 2 and 3 must hold the
        // load address $0700, little-endian.
        assertEquals(i, boot[1]);
        assertEquals(0x0700, boot[2] | boot[3] << 8);
        int[] loader = ZenvavelUtils.getLoaderFromResource(layout.resource);
        assertArrayEquals(loader, Arrays.copyOfRange(boot, 6, 6 + loader.length));
        int p = 6 + loader.length;
        int speed = item.getSpeed();
        // The word after the loader is a timing value w, with speed = 1789772 / (2 * (w + 7)). So
        // w = 1112 gives 1789772 / 2238 ≈ 799.7, which is within 2 of 800.
        assertEquals(speed, Math.round(1789772d / (2 * ((boot[p] | boot[p + 1] << 8) + 7))), 2);

        // Turbo records at the item's speed
        int[] back = new int[0];
        int counter = 0;
        int initLocation = bf.getInitLocations()[0];
        boolean silenceSeen = false;
        for (; i < ins.size(); i++) {
            GeneratorInstruction g = ins.get(i);
            if (g.type == Type.SILENCE) {
                assertEquals(-25, g.silenceTenths);
                // The silence must come right after the record whose last byte sits at the INIT
                // location, counted as an offset into the file.
                assertEquals(initLocation, back.length - 1);
                silenceSeen = true;
                continue;
            }
            int[] r = g.data;
            assertEquals(speed, g.baudRate);
            assertEquals(layout.recordSize(), r.length);
            assertEquals(ZenvavelUtils.calculateSIOChecksum(r, r.length - 1), r[r.length - 1]);
            // Field checks start at byte 2. With an identifier, the SIO checksum of the whole
            // input file comes first; then come the record counter, a little-endian byte count and
            // the payload, whose unused tail is ignored.
            int q = 2;
            if (layout.withIdentifier) {
                assertEquals(ZenvavelUtils.calculateSIOChecksum(data, data.length), r[q++]);
            }
            assertEquals(counter++, r[q++]);
            int count = r[q] | r[q + 1] << 8;
            back = concat(back, Arrays.copyOfRange(r, q + 2, q + 2 + count));
        }
        assertArrayEquals(data, back);
        // The two bytes after the speed word hold the number of turbo records.
        assertEquals(counter, boot[p + 2] | boot[p + 3] << 8);
        assertTrue(silenceSeen);
        if (t == ConversionType.BINARY_NHP) {
            assertEquals(257, layout.recordSize());
        }
    }

    @Test
    void auxInfoGivesLeaderDescriptionAndDefaultSilence() throws Exception {
        StandardPlusProjectItem item = item(ConversionType.BINARY_SITRE,
                new StandardPlusProjectItem.AuxInfo(5, "Side A", 2), null);
        var crate = StandardPlusTapeBuilder.convert(item, analyzed(program()));
        // Aux values 5 and 2 show up as a 5000 ms first leader and a 20-tenth silence, since the
        // item was given no silence list.
        assertEquals(5000, crate.getInstructions().get(0).markToneMs);
        assertEquals("Side A", crate.getDescription());
        assertTrue(crate.getInstructions().stream().anyMatch(g -> g.type == Type.SILENCE && g.silenceTenths == 20));
    }

    @Test
    void binaryOverTheLoaderIsRefusedWithAMessage() throws Exception {
        DOS2Binary bf = analyzed(file(seg(0x0800, 1, 2, 3), seg(0x02E0, 0x00, 0x08)));
        StandardPlusPlugin plugin = new StandardPlusPlugin();
        for (ConversionType t : ConversionType.values()) {
            // Every conversion type must refuse this binary both in the loadable check and in
            // convert, and the message must name the incompatibility.
            assertFalse(plugin.isBinaryLoadable(bf, t));
            Exception e = assertThrows(DOS2BinaryProcessingException.class,
                    () -> StandardPlusTapeBuilder.convert(item(t, null, null), bf));
            assertTrue(e.getMessage().contains("not compatible"), e.getMessage());
        }
        assertTrue(plugin.isBinaryLoadable(analyzed(program()), ConversionType.BINARY_NHP));
    }

    private static int[] concat(int[] a, int[] b) {
        int[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }
}
