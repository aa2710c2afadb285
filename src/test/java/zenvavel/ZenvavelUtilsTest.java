package zenvavel;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The helpers the conversions and dialogs rest on: the SIO checksum (FORMATS.md 1.3), file name
 * extensions, ATASCII and internal codes (FORMATS.md 6), durations, command lines, header checks
 * and hex dump names.
 */
class ZenvavelUtilsTest {

    @TempDir
    Path dir;

    @Test
    void sioChecksumAddsTheCarryBackIntoTheLowByte() {
        // An EOF record: 55 55 FE and 128 zero bytes; 0xAA + 0xFE = 0x1A8 gives 0xA8 + 1
        int[] record = new int[132];
        record[0] = 0x55;
        record[1] = 0x55;
        record[2] = 0xFE;
        assertEquals(0xA9, ZenvavelUtils.calculateSIOChecksum(record, 131));
        // Every step carries: FF + FF = 1FE gives FF, and again FF
        assertEquals(0xFF, ZenvavelUtils.calculateSIOChecksum(new int[] {0xFF, 0xFF, 0xFF}, 3));
        // The offset skips the leading bytes: F0 + 20 = 110 gives 11
        assertEquals(0x11, ZenvavelUtils.calculateSIOChecksum(new int[] {0x99, 0xF0, 0x20, 0x77}, 2, 1));
    }

    @Test
    void fileExtensionsAreChangedAndStrippedOnTheNameOnly() {
        String sp = File.separator;
        String d = "my.dir" + sp;
        assertEquals(d + "game.wav", ZenvavelUtils.changeFileExtension(d + "game.xex", ".wav"));
        assertEquals(d + "game.wav", ZenvavelUtils.changeFileExtension(d + "game", ".wav"));
        assertEquals("GAME.WAV", ZenvavelUtils.changeFileExtension("GAME.WAV", ".wav"));
        assertEquals("game.wav", ZenvavelUtils.changeFileExtension("game.", ".wav"));
        assertEquals(".xex.wav", ZenvavelUtils.changeFileExtension(".xex", ".wav"));
        assertEquals("game.xex.badExtension", ZenvavelUtils.changeFileExtension("game.xex", "."));
        assertEquals("", ZenvavelUtils.changeFileExtension("", ".wav"));

        assertEquals("a.b", ZenvavelUtils.stripFileExtension("a.b.c"));
        assertEquals("game", ZenvavelUtils.stripFileExtension("game."));
        assertEquals("xex", ZenvavelUtils.stripFileExtension(".xex"));
        assertEquals("game", ZenvavelUtils.stripFileExtension("game"));
        assertEquals("a.b" + File.separator + "game", ZenvavelUtils.stripFileExtension("a.b" + File.separator + "game"));
    }

    @Test
    void atasciiAndInternalCodesFollowTheTable() {
        // FORMATS.md 6: space 32 -> 0, "0" 48 -> 16, "Z" 90 -> 58, "_" 95 -> 63, CTRL-A 1 -> 65
        char[] atascii = {' ', '0', 'Z', '_', 1, 'a', 127};
        int[] internal = {0, 16, 58, 63, 65, 97, 127};
        for (int i = 0; i < atascii.length; i++) {
            assertEquals(internal[i], ZenvavelUtils.ascii2Internal(atascii[i]), "code " + (int) atascii[i]);
        }
        // The inverse half folds onto the lower half, from 128 (inverse of 0) up
        assertEquals(64, ZenvavelUtils.ascii2Internal((char) 128));
        assertEquals(33, ZenvavelUtils.ascii2Internal((char) 193));

        char[] back = new char[96];
        for (char c = 0; c < 96; c++) {
            back[c] = (char) ZenvavelUtils.ascii2Internal(c);
        }
        ZenvavelUtils.internalToAscii(back);
        for (char c = 0; c < 96; c++) {
            assertEquals(c, back[c]);
        }
        assertEquals('a', ZenvavelUtils.internalToAscii('a'));
    }

    @Test
    void durationsAreWholeSecondsWithHoursOnlyWhenNeeded() {
        assertEquals("01:02:05", ZenvavelUtils.getTimeStringForSamples(3725L * 44100 + 44099, 44100));
        assertEquals("02:05", ZenvavelUtils.getTimeStringForSamples(125L * 48000, 48000));
        assertEquals("00:59", ZenvavelUtils.getTimeStringForSeconds(59));
        assertEquals("10:00:00", ZenvavelUtils.getTimeStringForSeconds(36000));
    }

    @Test
    void commandLinesKeepQuotedSpacesTogether() {
        String line = "sox  \"my file.wav\" -r\t8000";
        assertArrayEquals(new String[] {"sox", "my file.wav", "-r", "8000"}, ZenvavelUtils.tokenizeCommandLine(line));
        // The older splitter cuts at every unquoted space only
        assertArrayEquals(new String[] {"sox", "", "my file.wav", "-r\t8000"},
                ZenvavelUtils.getCommandArrayFromCommandLine(line));
        assertArrayEquals(new String[0], ZenvavelUtils.tokenizeCommandLine("   "));
    }

    @Test
    void headerChecksAndHexDumpNames() throws Exception {
        Path file = Files.write(dir.resolve("game.xex"), new byte[] {1});
        assertNull(ZenvavelUtils.checkIfHeaderCanBeSet(file.toFile()));
        assertEquals("Unable to auto set header. File \"none.xex\" does not exist.",
                ZenvavelUtils.checkIfHeaderCanBeSet(dir.resolve("none.xex").toFile()));
        assertEquals("File \"" + dir.getFileName() + "\" is not a regular file.",
                ZenvavelUtils.checkIfHeaderCanBeSet(dir.toFile(), false));

        assertNull(ZenvavelUtils.getNameFromHexDump("GAME", 4, 0));
        assertArrayEquals(new int[] {0x1F, 0x2A, 0x20, 0x20}, ZenvavelUtils.getNameFromHexDump("$HEX$ 1F 2A", 4, 0x20));
        assertArrayEquals(new int[] {0xFF}, ZenvavelUtils.getNameFromHexDump("$HEX$ ff 01 02", 1, 0));
        assertArrayEquals(new int[] {9, 9}, ZenvavelUtils.getNameFromHexDump("$HEX$", 2, 9));
        assertThrows(NumberFormatException.class, () -> ZenvavelUtils.getNameFromHexDump("$HEX$ 1G", 2, 0));
    }

    @Test
    void stackedMessagesKeepTheirSecondLineInsideTheHtml() {
        // A conversion failure is a title line and the exception's text on a second line
        String msg = ZenvavelUtils.getTitledExceptionTextMessage("Conversion failed for file: a.xex",
                new Exception("not a binary"));
        String html = ZenvavelUtils.getHtmlFormatedMessageList(java.util.List.of(msg, "Duplicate output file: b.wav"));
        // A message dialog splits its text at line breaks, which would leave "</HTML>" shown as text
        assertEquals(-1, html.indexOf('\n'));
        assertTrue(html.startsWith("<HTML>Conversion failed for file: a.xex<BR>"), html);
    }
}
