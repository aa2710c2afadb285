/*
 * Checks BinaryComposer, which merges the segments of a binary load file into one data segment and
 * wraps a BASIC program as a load file with an INIT routine. Inputs are built with TestBinaries,
 * and each result goes back through DOS2Binary analysis so the checks read segments, vectors and
 * data from that analysis.
 */
package zenvavel.dtb;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static zenvavel.dtb.TestBinaries.analyzed;
import static zenvavel.dtb.TestBinaries.file;
import static zenvavel.dtb.TestBinaries.seg;

import org.junit.jupiter.api.Test;

class BinaryComposerTest {

	@Test
	void mergeFillsTheGapAndKeepsRunVector() throws Exception {
		// Data at $2004 comes before data at $2000-$2001, with a RUN vector to $2000 between them;
		// the merge yields one segment $2000-$2004 with GAP_FILL in $2002-$2003 plus the RUN
		// segment, two in all.
		DOS2Binary in = analyzed(file(seg(0x2004, 5), seg(0x02E0, 0x00, 0x20), seg(0x2000, 1, 2)));
		DOS2Binary out = analyzed(BinaryComposer.merge(in));
		assertEquals(2, out.getTotalSegmentCount());
		DOS2Binary.Segment s = out.getSegments().get(0);
		assertEquals(0x2000, s.getFirstAddress());
		assertEquals(0x2004, s.getLastAddress());
		assertArrayEquals(new int[]{1, 2, BinaryComposer.GAP_FILL, BinaryComposer.GAP_FILL, 5}, s.getData());
		assertEquals(0x2000, out.getRunAddress());
	}

	@Test
	void mergeKeepsTrailingInitButRefusesInitBeforeData() throws Exception {
		// An INIT vector after all data is kept, still pointing at $2000.
		DOS2Binary trailing = analyzed(file(seg(0x2000, 0x60), seg(0x3000, 1), seg(0x02E2, 0x00, 0x20)));
		DOS2Binary out = analyzed(BinaryComposer.merge(trailing));
		assertArrayEquals(new int[]{0x2000}, out.getInitAddresses());

		// An INIT segment between two data segments is refused, with INIT named in the message.
		DOS2Binary midLoad = analyzed(file(seg(0x2000, 0x60), seg(0x02E2, 0x00, 0x20), seg(0x3000, 1)));
		DOS2BinaryProcessingException e = assertThrows(DOS2BinaryProcessingException.class,
				() -> BinaryComposer.merge(midLoad));
		assertTrue(e.getMessage().contains("INIT"), e.getMessage());
		// Data that would spread over the vectors is refused too.
		assertThrows(DOS2BinaryProcessingException.class,
				() -> BinaryComposer.merge(analyzed(file(seg(0x0200, 1), seg(0x0300, 2)))));
	}

	/** VNTP $100, VNTD $101, VVTP $102, STMTAB $10A, STMCUR $10F, STARP $115: 21 body bytes. */
	private static int[] basicFile() {
		// First word 0, then the six pointers of the doc comment, each stored low byte first in
		// the 14-byte header.
		int[] words = {0, 0x100, 0x101, 0x102, 0x10A, 0x10F, 0x115};
		// 14 header bytes plus 0x15 = 21 body bytes, 35 in all.
		int[] bas = new int[14 + 0x15];
		for (int i = 0; i < words.length; i++) {
			bas[2 * i] = words[i] & 0xFF;
			bas[2 * i + 1] = words[i] >> 8;
		}
		// Body bytes hold their own index, 14 to 34, so a shifted or cut copy fails the array
		// comparison.
		for (int i = 14; i < bas.length; i++) {
			bas[i] = i;
		}
		return bas;
	}

	@Test
	void embeddedBasicHoldsProgramAndPointers() throws Exception {
		int[] bas = basicFile();
		int[] routine = BinaryComposer.getBasicInitRoutine();
		DOS2Binary out = analyzed(BinaryComposer.embedBasic(bas, routine));

		DOS2Binary.Segment body = out.getSegments().get(0);
		// The body loads at BASIC_LOMEM + $100, the VNTP offset, and holds the file without its
		// header.
		assertEquals(BinaryComposer.BASIC_LOMEM + 0x100, body.getFirstAddress());
		assertArrayEquals(java.util.Arrays.copyOfRange(bas, 14, bas.length), body.getData());
		assertArrayEquals(new int[]{BinaryComposer.BASIC_INIT_ADDRESS}, out.getInitAddresses());

		// The second segment is the routine followed by its pointer table, so the table starts
		// routine.length bytes after BASIC_INIT_ADDRESS and the operand must point there.
		int[] code = out.getSegments().get(1).getData();
		int table = BinaryComposer.BASIC_INIT_ADDRESS + routine.length;
		int op = BinaryComposer.BASIC_INIT_TABLE_OPERAND;
		assertEquals(table, code[op] | (code[op + 1] << 8));
		int lomem = BinaryComposer.BASIC_LOMEM;
		// The header words rebased on BASIC_LOMEM, then two more copies of the STARP value: nine
		// words, low byte first.
		int[] expected = {lomem, lomem + 0x100, lomem + 0x101, lomem + 0x102, lomem + 0x10A, lomem + 0x10F,
				lomem + 0x115, lomem + 0x115, lomem + 0x115};
		for (int i = 0; i < expected.length; i++) {
			int at = routine.length + 2 * i;
			assertEquals(expected[i], code[at] | (code[at + 1] << 8), "pointer " + i);
		}
	}

	@Test
	void embedRefusesNonBasicAndTruncatedFiles() throws Exception {
		int[] routine = BinaryComposer.getBasicInitRoutine();
		// A binary load file is not a BASIC header and is refused; a BASIC file one byte short of
		// its 35 is refused too.
		assertThrows(DOS2BinaryProcessingException.class,
				() -> BinaryComposer.embedBasic(seg(0x2000, 1, 2, 3, 4, 5, 6, 7, 8), routine));
		int[] bas = basicFile();
		assertThrows(DOS2BinaryProcessingException.class,
				() -> BinaryComposer.embedBasic(java.util.Arrays.copyOf(bas, bas.length - 1), routine));
	}
}
