/*
 * Checks DOS2Binary analysis of binary load files: segment addresses, file offsets and data, the
 * RUN and INIT vectors, memory coverage and the refusal of malformed input. One test writes the
 * file with BinaryComposer.writeFile and reads it through analyzeFromFile; the rest analyze int
 * arrays built by TestBinaries.
 */
package zenvavel.dtb;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static zenvavel.dtb.TestBinaries.file;
import static zenvavel.dtb.TestBinaries.seg;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DOS2BinaryTest {

	@TempDir
	Path dir;

	@Test
	void analyzesSegmentsAndVectorsFromFile() throws Exception {
		// The second data segment has no $FF $FF marker, which is allowed after the first one.
		int[] second = seg(0x3000, 9, 8);
		// Dropping the first two entries removes the marker, leaving the address header and the
		// data.
		int[] noMarker = java.util.Arrays.copyOfRange(second, 2, second.length);
		// File sizes: 10 bytes for the first data segment, 8 for INIT, 6 for the unmarked one, 8
		// for RUN; vector segments count among the four.
		int[] data = file(seg(0x2000, 1, 2, 3, 4), seg(0x02E2, 0x00, 0x20), noMarker, seg(0x02E0, 0x00, 0x30));
		Path p = dir.resolve("two.xex");
		BinaryComposer.writeFile(p.toString(), data);

		DOS2Binary db = new DOS2Binary(p.toString());
		db.analyzeFromFile();

		assertEquals(4, db.getTotalSegmentCount());
		assertEquals(0x3000, db.getRunAddress());
		assertTrue(db.hasInitVector());
		assertArrayEquals(new int[]{0x2000}, db.getInitAddresses());
		// The INIT segment's last byte: 10 bytes of the first segment, then 6 + 2 of its own.
		assertArrayEquals(new int[]{17}, db.getInitLocations());
		DOS2Binary.Segment s = db.getSegments().get(2);
		assertEquals(0x3000, s.getFirstAddress());
		assertEquals(0x3001, s.getLastAddress());
		// 10 + 8 bytes precede the unmarked segment, so its offset is 18, where its address header
		// starts.
		assertEquals(18, s.getFileOffset());
		assertArrayEquals(new int[]{9, 8}, s.getData());
		// $2003 is the last byte of the first segment, so that range counts as covered;
		// $2004-$2FFF lies between the data segments and does not.
		assertTrue(db.coversMemory(0x2003, 0x2FFF));
		assertFalse(db.coversMemory(0x2004, 0x2FFF));
		assertFalse(db.hasCompressedSegment());
		assertArrayEquals(data, db.getFileData());
	}

	@Test
	void lastRunVectorWinsAndNoVectorGivesMinusOne() throws Exception {
		// Two RUN segments: the later one, $1234, gives the run address and both are counted.
		DOS2Binary db = TestBinaries.analyzed(file(seg(0x2000, 1), seg(0x02E0, 0x00, 0x20), seg(0x02E0, 0x34, 0x12)));
		assertEquals(0x1234, db.getRunAddress());
		assertEquals(2, db.getRunSegmentCount());
		// A file without vectors reports run address -1 and no INIT vector.
		DOS2Binary none = TestBinaries.analyzed(seg(0x2000, 1));
		assertEquals(-1, none.getRunAddress());
		assertFalse(none.hasInitVector());
	}

	@Test
	void truncatedSegmentIsRefused() {
		int[] data = seg(0x2000, 1, 2, 3, 4);
		// Dropping the last data byte leaves fewer bytes than the header promises.
		int[] truncated = java.util.Arrays.copyOf(data, data.length - 1);
		DOS2BinaryException e = assertThrows(DOS2BinaryException.class, () -> TestBinaries.analyzed(truncated));
		assertTrue(e.getMessage().contains("truncated"), e.getMessage());
		// The formatted message is HTML that opens with the given title in bold.
		assertTrue(e.getFormattedMessage("T").startsWith("<HTML><B>T</B>"));
		// A header cut short is refused as well.
		assertThrows(DOS2BinaryException.class, () -> TestBinaries.analyzed(file(data, new int[]{0xFF, 0xFF, 0x00})));
	}

	@Test
	void fileWithoutMarkerOrWithReversedAddressesIsRefused() {
		// Plain text has no $FF $FF marker, an empty array has no header, and the last array has
		// first address $3000 above last address $2000.
		assertThrows(DOS2BinaryException.class, () -> TestBinaries.analyzed("10 PRINT".chars().toArray()));
		assertThrows(DOS2BinaryException.class, () -> TestBinaries.analyzed(new int[0]));
		assertThrows(DOS2BinaryException.class,
				() -> TestBinaries.analyzed(new int[]{0xFF, 0xFF, 0x00, 0x30, 0x00, 0x20, 0}));
	}
}
