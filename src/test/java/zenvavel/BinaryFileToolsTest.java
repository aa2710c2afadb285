/*
 * Runs the statistics report and the merge tool on small binaries built in a temporary folder. The
 * report must give size, run vector and a segment row, and must reject a text file. The merge
 * output must read back with one span and the run address kept.
 */
package zenvavel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static zenvavel.dtb.TestBinaries.file;
import static zenvavel.dtb.TestBinaries.seg;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zenvavel.dtb.BinaryComposer;
import zenvavel.dtb.DOS2Binary;

/** The statistics report and the merge tool as the dialogs run them. */
class BinaryFileToolsTest {

	@TempDir
	Path dir;

	@Test
	void statisticsOfBinaryAndOfTextFile() throws Exception {
		Path bin = dir.resolve("game.xex");
		BinaryComposer.writeFile(bin.toString(), file(seg(0x2000, 1, 2, 3), seg(0x02E0, 0x00, 0x20)));
		String report = StatisticsDialog.getReport(bin.toString());
		assertTrue(report.contains("Size: 17 bytes"), report);
		// The two bytes at $02E0 are low then high, so 0x00, 0x20 reads as $2000.
		assertTrue(report.contains("RUN vector: $2000"), report);
		// A segment row gives first address, last address and length: three bytes from $2000 end
		// at $2002.
		assertTrue(report.contains("<TD>$2000</TD><TD>$2002</TD><TD>3</TD>"), report);

		Path text = dir.resolve("readme.txt");
		Files.writeString(text, "Hello");
		assertTrue(StatisticsDialog.getReport(text.toString()).contains("Not a DOS 2 binary load file"));
	}

	@Test
	void mergeToolWritesAFileThatReadsBack() throws Exception {
		Path in = dir.resolve("parts.xex");
		Path out = dir.resolve("mono.xex");
		BinaryComposer.writeFile(in.toString(), file(seg(0x3000, 7), seg(0x2000, 1), seg(0x02E0, 0x00, 0x30)));
		// createFile returns null on success and a message when it refuses.
		assertNull(BinaryToolDialog.createFile(BinaryToolDialog.Tool.MERGE, in.toString(), out.toString()));
		DOS2Binary db = new DOS2Binary(out.toString());
		db.analyzeFromFile();
		assertEquals(0x2000, db.getSegments().get(0).getFirstAddress());
		assertEquals(0x3000, db.getSegments().get(0).getLastAddress());
		assertEquals(0x3000, db.getRunAddress());

		String refused = BinaryToolDialog.createFile(BinaryToolDialog.Tool.EMBED_BASIC, in.toString(), out.toString());
		assertTrue(refused.contains("BASIC SAVE header"), refused);
	}
}
