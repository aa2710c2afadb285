/*
 * Feeds the wizard dialog two binary files and a CAS image as one list string. It then checks the
 * convertor choices offered for the PL AST tape system, the default choice and speed, the entry
 * for a file that is not a binary, and the project items made on OK. The binary and CAS files are
 * built byte by byte in the temporary folder. The row count of the Zenvavel instance's project is
 * read before and after OK.
 */
package zenvavel.wizard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zenvavel.Zenvavel;
import zenvavel.plugin.BinaryConvertor;
import zenvavel.plugin.BinaryConvertor.TapeSystem;
import zenvavel.project.ProjectItem;

/**
 * The wizard for files, fed as the drop handler feeds it.
 */
public class WizardBackendTest {

    @TempDir
    Path dir;

    /** A binary load file with one segment at $2000 and, when asked, an INIT segment. */
    public static Path binary(Path p, boolean init) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // The header is FF FF, followed by start $2000 and end $2003, little-endian, and the four
        // bytes loaded. The INIT and RUN segments each write $2000 to their vector address.
        b.writeBytes(new byte[]{(byte) 0xFF, (byte) 0xFF, 0x00, 0x20, 0x03, 0x20, 1, 2, 3, 4});
        if (init) {
            b.writeBytes(new byte[]{(byte) 0xE2, 0x02, (byte) 0xE3, 0x02, 0x00, 0x20});
        }
        b.writeBytes(new byte[]{(byte) 0xE0, 0x02, (byte) 0xE1, 0x02, 0x00, 0x20});
        return Files.write(p, b.toByteArray());
    }

    /** A CAS image: FUJI, baud 600 and one 132-byte standard record. */
    static Path cas(Path p) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // A FUJI chunk with no data comes first, then a baud chunk whose aux field 0x0258 is 600.
        b.writeBytes(new byte[]{'F', 'U', 'J', 'I', 0, 0, 0, 0, 'b', 'a', 'u', 'd', 0, 0, 0x58, 0x02});
        // A data chunk header for 132 bytes, followed by a record that starts 55 55 FC and is
        // filled out with 129 zero bytes.
        b.writeBytes(new byte[]{'d', 'a', 't', 'a', (byte) 132, 0, (byte) 0xC4, 0x09, 0x55, 0x55, (byte) 0xFC});
        b.writeBytes(new byte[129]);
        return Files.write(p, b.toByteArray());
    }

    @Test
    void listOfTwoBinariesAndCasGetsConvertorsAndAddsThreeItems() throws IOException {
        Path plain = binary(dir.resolve("plain.xex"), false);
        Path withInit = binary(dir.resolve("init.com"), true);
        Path tape = cas(dir.resolve("tape.cas"));
        WizardDialog wd = new WizardDialog(null);
        WizardBackend wb = wd.backend;
        wb.setTapeSystem(TapeSystem.PL_AST);
        wd.addFiles(WizardBackend.LIST_PREFIX + plain + ";" + withInit + ";" + tape + ";");
        List<WizardBackend.Entry> es = wb.getEntries();
        assertEquals(3, es.size());

        for (WizardBackend.Entry e : es.subList(0, 2)) {
            assertNull(e.getProblem());
            WizardBackend.Choice prev = null;
            for (WizardBackend.Choice c : e.getChoices()) {
                BinaryConvertor bc = c.getBinaryConvertor();
                assertTrue(bc.isSystemAccepted(TapeSystem.PL_AST), c + " is not for AST");
                // Among neighbouring choices with the same fully-exploited answer for AST, the
                // usability grade must not rise.
                if (prev != null && prev.getBinaryConvertor().isSystemFullyExploited(TapeSystem.PL_AST)
                        == bc.isSystemFullyExploited(TapeSystem.PL_AST)) {
                    assertTrue(prev.getBinaryConvertor().getUsabilityGrade() >= bc.getUsabilityGrade());
                }
                prev = c;
            }
            // The first choice is the default, at its convertor's default speed for AST.
            assertEquals(e.getChoices().get(0), e.getChosen());
            assertEquals(e.getChosen().getBinaryConvertor().getDefaultSpeed(TapeSystem.PL_AST), e.getSpeed());
        }
        // On AST hardware the PlAST "AST" loader takes no INIT vector, "BUT" does.
        assertEquals(List.of("PlAST AST", "PlAST BUT (AST hardware)"), descriptions(es.get(0)));
        assertEquals(List.of("PlAST BUT (AST hardware)"), descriptions(es.get(1)));
        assertNotNull(es.get(2).getChosen().getTapeImageConvertor());

        // A file that is not a binary is listed with the reason and creates nothing.
        Path junk = Files.writeString(dir.resolve("junk.obj"), "text");
        wd.addFiles(junk.toString());
        assertTrue(es.get(3).getProblem().startsWith("Not a binary file"));
        assertNull(es.get(3).getChosen());

        int before = Zenvavel.getInstance().getProject().getRowCount();
        // The junk entry makes no item, so three items are returned and added. The output file
        // goes next to the input, with .wav in place of .xex.
        List<ProjectItem> items = wd.onOK();
        assertEquals(3, items.size());
        assertEquals(before + 3, Zenvavel.getInstance().getProject().getRowCount());
        assertEquals(dir.resolve("plain.wav").toString(), items.get(0).getOutFile());
        assertEquals(tape.toString(), items.get(2).getInFile());
        // The generator menus work on copies of the selected items
        items.forEach(ProjectItem::getCopy);
        // es is the list that getEntries returned, so this checks that the backend emptied that
        // very list.
        assertTrue(es.isEmpty(), "the next use starts afresh");
    }

    private static List<String> descriptions(WizardBackend.Entry e) {
        return e.getChoices().stream().map(c -> c.getBinaryConvertor().getDescription()).toList();
    }
}
