package zenvavel.batch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zenvavel.project.ProjectItem;
import zenvavel.wizard.WizardBackendTest;

/**
 * Batch files in the format of the README.
 */
class BatchProcessorTest {

    @TempDir
    Path dir;

    @Test
    void goodLineGivesItemAndBadLinesGiveMessages() throws Exception {
        WizardBackendTest.binary(dir.resolve("game.xex"), false);
        Path batch = Files.writeString(dir.resolve("b.txt"), String.join("\n",
                "# plugin; convertor; speed; input; output",
                "",
                "'Standard Plus';'Standard Plus SITRE';780;game.xex",
                "'Standard Plus';'No such convertor';780;game.xex",
                "'Standard Plus';'Standard Plus SITRE';;missing.xex",
                "'Standard Plus';'Standard Plus SITRE';781;game.xex;x.wav"));
        BatchProcessor bp = new BatchProcessor(batch.toFile(), true);
        List<ProjectItem> items = bp.processBatch();
        List<String> m = bp.getMessages();
        assertEquals(1, items.size(), m.toString());
        assertEquals(780, items.get(0).getSpeed());
        assertEquals(dir.resolve("game.xex").toString(), items.get(0).getInFile());
        // With no output given, the name is the input stem with a "001" prefix and ".wav".
        assertEquals("001game.wav", new File(items.get(0).getOutFile()).getName());
        ProjectItem.getCopy(items.get(0)); // the generator menus work on copies

        // The accepted line also yields an info message, and messages come in line order.
        assertTrue(m.get(0).startsWith("I Line 3:"), m.toString());
        assertTrue(m.get(1).startsWith("E Line 4: Unknown convertor"), m.toString());
        assertTrue(m.get(2).startsWith("E Line 5: Input file not found"), m.toString());
        assertTrue(m.get(3).startsWith("E Line 6: The speed 781"), m.toString());
    }

    @Test
    void unreadableBatchFileStopsTheBatch() {
        BatchProcessor bp = new BatchProcessor(dir.resolve("absent.txt").toFile(), false);
        // The failure to read the file ends the whole batch instead of becoming a line message.
        BatchException e = assertThrows(BatchException.class, bp::processBatch);
        assertTrue(e.getMessage().contains("absent.txt"));
    }
}
