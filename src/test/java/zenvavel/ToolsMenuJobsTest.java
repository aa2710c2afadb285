/*
 * Tests three Tools menu jobs and the Help file: placing tape items on sides of a fixed sample
 * length, counting the samples of generator instructions, and building a self-extractor executable
 * whose layout is then read back through DOS2Binary. The self-extractor test checks the data
 * block, checksum, writer code and header byte by byte. The last test only checks that the
 * documentation file starts with the PDF signature.
 */
package zenvavel;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static zenvavel.dtb.TestBinaries.file;
import static zenvavel.dtb.TestBinaries.seg;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zenvavel.dtb.BinaryComposer;
import zenvavel.dtb.DOS2Binary;
import zenvavel.generator.GeneratorInstruction;
import zenvavel.plugin.tapeimage.TapeImagePlugin;
import zenvavel.project.Project;
import zenvavel.project.ProjectItem;
import zenvavel.plugin.tapeimage.TapeImageProjectItem;

/** Tools menu jobs: tape sides, tape self-extractors; Help: the documentation file. */
class ToolsMenuJobsTest {

	/**
	 * JUnit gives each test a fresh directory, which holds the game file and the self-extractor
	 * output.
	 */
	@TempDir
	Path dir;

	/**
	 * The output name and plugin class fill the item's required fields; no WAV file is written in
	 * these tests.
	 */
	private static ProjectItem item(String inFile) {
		return new TapeImageProjectItem(inFile, inFile + ".wav", TapeImagePlugin.class.getName());
	}

	@Test
	void tapeSidesSetTheFlagsAtTheFirstItemOfEachLaterSide() {
		List<ProjectItem> items = new ArrayList<>();
		for (String n : new String[] {"a", "b", "c", "d", "e"}) {
			items.add(item(n));
		}
		// Item b is flagged by hand, yet it stays on side one and ends up unflagged, so placement
		// sets the flags from the sample counts alone.
		Project.setForceNewSide(items.get(1), true);
		List<Integer> tooLong = new ArrayList<>();
		// Side of 100 samples: a+b fit, c does not, d is longer than a side, e follows d.
		List<List<Integer>> sides = TapeSideDialog.placeOnSides(items, new long[] {40, 50, 30, 120, 10}, 100, tooLong);
		// Trace: a 40 + b 50 = 90 fits; c would make 120, so it opens side two; d at 120 exceeds a
		// side by itself, gets its own side and is listed as too long; e cannot join the full side
		// of d.
		assertEquals(List.of(List.of(0, 1), List.of(2), List.of(3), List.of(4)), sides);
		assertEquals(List.of(3), tooLong);
		boolean[] flags = new boolean[items.size()];
		for (int i = 0; i < flags.length; i++) {
			flags[i] = Project.isForceNewSide(items.get(i));
		}
		// Only the first item of each side after the first carries the flag: c, d and e.
		assertArrayEquals(new boolean[] {false, false, true, true, true}, flags);
	}

	@Test
	void durationCountsEveryKindOfInstruction() {
		// The silence of -5 adds 500 samples just as +5 would, so a pause counts by its magnitude.
		List<GeneratorInstruction> instr = List.of(GeneratorInstruction.silence(10), GeneratorInstruction.silence(-5),
				GeneratorInstruction.fskRecord(600, 250, new int[3]), GeneratorInstruction.pwmTone(10, 20),
				GeneratorInstruction.pwmData(2, 4, true, new int[] {0xF0}), GeneratorInstruction.pwmRaw(new int[] {3, 5}));
		// 1000 + 500 + (250 + 3 * 10 bits at 600 baud = 50) + 200 + (4 * 4 + 4 * 2) + 8 at 1000 Hz
		assertEquals(2032, TapeSideDialog.countSamples(instr, 1000));
	}

	@Test
	void selfExtractorHoldsTheItemsBytesAndRunsTheWriter() throws Exception {
		Path in = dir.resolve("game.xex");
		// The game is a three-byte segment at 0x3000 and a two-byte segment at 0x02E0 holding
		// 0x3000 low byte first.
		int[] game = file(seg(0x3000, 1, 2, 3), seg(0x02E0, 0x00, 0x30));
		BinaryComposer.writeFile(in.toString(), game);
		// The second input does not exist; each item still gets one message, and the first item's
		// output is built regardless.
		List<String> messages = Turbo2000SFXDialog.createSelfExtractors(
				List.of(item(in.toString()), item(dir.resolve("gone.xex").toString())), dir.toString());
		assertEquals(2, messages.size());
		assertTrue(messages.get(1).startsWith("Input file missing"), messages.get(1));

		// The output is named from the input stem plus "_t2k.xex" in the given directory.
		DOS2Binary db = new DOS2Binary(dir.resolve("game_t2k.xex").toString());
		db.analyzeFromFile();
		assertEquals(Turbo2000SFXDialog.WRITER_ADDRESS, db.getRunAddress());
		// The first segment is the data block: the DATA_ID byte, the whole game file, then a last
		// byte that makes the XOR of the block zero.
		int[] block = db.getSegments().get(0).getData();
		assertEquals(Turbo2000SFXDialog.DATA_ADDRESS, db.getSegments().get(0).getFirstAddress());
		assertEquals(Turbo2000SFXDialog.DATA_ID, block[0]);
		assertArrayEquals(game, Arrays.copyOfRange(block, 1, block.length - 1));
		int x = 0;
		for (int b : block) {
			x ^= b;
		}
		assertEquals(0, x, "data block checksum");

		int[] writer = ZenvavelUtils.getLoaderFromResource(Turbo2000SFXDialog.WRITER_RESOURCE);
		int[] code = db.getSegments().get(1).getData();
		assertArrayEquals(writer, Arrays.copyOf(code, writer.length));
		// The header starts 8 bytes after the copied writer: byte 1 is the type, bytes 2 to 11 the
		// name padded to 10 with spaces, bytes 16 and 17 the length low byte first.
		int[] header = Arrays.copyOfRange(code, writer.length + 8, code.length);
		assertEquals(Turbo2000SFXDialog.TYPE_BINARY, header[1]);
		assertEquals("game      ", new String(header, 2, 10));
		assertEquals(game.length, header[16] | header[17] << 8);
	}

	@Test
	void documentationIsAPdf() throws Exception {
		// The path is relative, so the test must run from the project root.
		byte[] b = Files.readAllBytes(Path.of("doc", "zenvavel_doc.pdf"));
		assertEquals("%PDF-", new String(b, 0, 5, "US-ASCII"));
	}
}
