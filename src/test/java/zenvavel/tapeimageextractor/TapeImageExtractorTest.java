/*
 * Writes a binary as a CAS image of standard records through TapeImageOutput, reads it back with
 * CasRecord, and checks what extract returns under different head, tail, length and data hints. It
 * also checks that a file that is not a CAS image is refused. The dialog test fills SetHintDialog
 * with the hints two records share, changes one spinner through the component tree, and applies
 * the result with the dialog's field map.
 */
package zenvavel.tapeimageextractor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JSpinner;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zenvavel.ZenvavelUtils;
import zenvavel.generator.GeneratorInstruction;
import zenvavel.output.TapeImageOutput;

class TapeImageExtractorTest {

    @TempDir
    Path dir;

    /** A standard record: 55 55 control, 128 data bytes, SIO checksum. */
    private static GeneratorInstruction record(int control, int[] data) {
        int[] r = new int[132];
        r[0] = 0x55;
        r[1] = 0x55;
        r[2] = control;
        System.arraycopy(data, 0, r, 3, data.length);
        // A partial record keeps its byte count in the last data byte, 130.
        if (control == 0xFA) {
            r[130] = data.length;
        }
        r[131] = ZenvavelUtils.calculateSIOChecksum(r, 131);
        return GeneratorInstruction.fskRecord(600, 250, r);
    }

    private File standardImage(byte[] binary) throws Exception {
        List<GeneratorInstruction> instr = new ArrayList<>();
        int[] v = ZenvavelUtils.getAsIntArray(binary);
        int pos = 0;
        // Full 128-byte chunks become 0xFC records, any remainder becomes one 0xFA record, and an
        // 0xFE record with no data ends the file. So 300 bytes give two full records, one partial
        // record of 44 bytes and the end record.
        for (; v.length - pos >= 128; pos += 128) {
            instr.add(record(0xFC, Arrays.copyOfRange(v, pos, pos + 128)));
        }
        if (pos < v.length) {
            instr.add(record(0xFA, Arrays.copyOfRange(v, pos, v.length)));
        }
        instr.add(record(0xFE, new int[0]));
        File f = dir.resolve("t.cas").toFile();
        Files.write(f.toPath(), TapeImageOutput.createCasImage("T", instr));
        return f;
    }

    @Test
    void standardImageExtractedWithHeadAndTailHintsGivesTheBinary() throws Exception {
        byte[] binary = new byte[300];
        for (int i = 0; i < binary.length; i++) {
            binary[i] = (byte) (i * 7 + 1);
        }
        List<CasRecord> records = CasRecord.readCasFile(standardImage(binary));
        assertEquals(4, records.size());
        // clear the defaults first, so the hints below are what cuts the records
        CasRecord.applyHints(records, new HintsCrate(0, 0, 0, true), new HintsCrate.Map(true));
        // With nothing skipped, every record comes out whole: 4 x 132 = 528 bytes.
        assertEquals(4 * 132, CasRecord.extract(records).length);

        // Skipping 3 head bytes and 1 tail byte leaves the payload: 128 + 128, plus 44 from the
        // partial count and nothing from the end record. That makes the 300-byte binary.
        CasRecord.applyHints(records, new HintsCrate(3, 1, 0, true), new HintsCrate.Map(true));
        assertArrayEquals(binary, CasRecord.extract(records));

        // a length hint wins over the partial count; an unmarked record gives nothing
        CasRecord.applyHints(records.subList(2, 3), new HintsCrate(3, 1, 2, true), new HintsCrate.Map(true));
        CasRecord.applyHints(records.subList(0, 1), new HintsCrate(0, 0, 0, false), new HintsCrate.Map(true));
        // Record 0 is now unmarked, record 1 gives its 128 bytes at offsets 128 to 255, and record
        // 2 gives only 2, ending at offset 258.
        assertArrayEquals(Arrays.copyOfRange(binary, 128, 258), CasRecord.extract(records));
    }

    @Test
    void fileThatIsNotACasImageIsRefused() throws Exception {
        File f = dir.resolve("game.xex").toFile();
        // These bytes start like a binary load file.
        Files.write(f.toPath(), new byte[]{(byte) 0xFF, (byte) 0xFF, 0, 6, 1, 6, 0x60, 0, 0, 0});
        assertTrue(assertThrows(Exception.class, () -> CasRecord.readCasFile(f)).getMessage()
                                                                              .contains("not a CAS tape image"));
    }

    /**
     * Gathers every component below c, depth first, so controls inside nested panels are found
     * too.
     */
    private static void collect(Container c, List<Component> out) {
        for (Component k : c.getComponents()) {
            out.add(k);
            if (k instanceof Container) {
                collect((Container) k, out);
            }
        }
    }

    @Test
    void differentValuesInSetHintDialogLeaveThoseFieldsUnchanged() {
        CasRecord a = new CasRecord("data", 600, 0, new int[10]);
        CasRecord b = new CasRecord("data", 600, 0, new int[10]);
        a.hints = new HintsCrate(1, 0, 4, true);
        b.hints = new HintsCrate(2, 0, 5, false);
        List<CasRecord> sel = List.of(a, b);
        HintsCrate.Map map = new HintsCrate.Map(true);
        // Only skipTail, which is 0 in both records, is common; the map marks the differing fields
        // as not set.
        HintsCrate common = CasRecord.commonHints(sel, map);
        assertFalse(map.skipHead || map.length || map.extractData);
        assertTrue(map.skipTail);

        SetHintDialog d = new SetHintDialog();
        d.fillValues(common, map);
        List<Component> all = new ArrayList<>();
        collect(d.getContentPane(), all);
        // the spinners come head, tail, length; set only the tail
        all.stream().filter(k -> k instanceof JSpinner).skip(1).findFirst()
           .map(k -> (JSpinner) k).get().setValue("6");
        all.stream().filter(k -> k instanceof AbstractButton && "OK".equals(((AbstractButton) k).getText()))
           .findFirst().map(k -> (AbstractButton) k).get().doClick();

        // Applying with the dialog's map writes only the tail, so each record keeps its own head,
        // length and data flag.
        CasRecord.applyHints(sel, d.getHintsCrate(), d.getHintsMap());
        assertEquals(List.of(1, 6, 4, true), List.of(a.hints.skipHead, a.hints.skipTail, a.hints.length, a.hints.extractData));
        assertEquals(List.of(2, 6, 5, false), List.of(b.hints.skipHead, b.hints.skipTail, b.hints.length, b.hints.extractData));
    }
}
