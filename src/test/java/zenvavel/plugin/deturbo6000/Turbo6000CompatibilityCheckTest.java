/*
 * Checks Turbo6000CompatibilityCheck on small built binaries: one with ascending segments, one
 * INIT and one RUN segment is accepted, and variants each breaking one rule are rejected.
 */
package zenvavel.plugin.deturbo6000;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static zenvavel.dtb.TestBinaries.analyzed;
import static zenvavel.dtb.TestBinaries.file;
import static zenvavel.dtb.TestBinaries.seg;

import org.junit.jupiter.api.Test;

class Turbo6000CompatibilityCheckTest {

	/**
	 * The RUN and INIT segments are kept as arrays so one segment can be placed twice in a file.
	 */
	private final DeTurbo6000Plugin.Turbo6000CompatibilityCheck check = new DeTurbo6000Plugin.Turbo6000CompatibilityCheck();
	private final int[] run = seg(0x02E0, 0x00, 0x20);
	private final int[] init = seg(0x02E2, 0x00, 0x20);

	@Test
	void eachCriterionRejects() throws Exception {
		// Baseline: ascending segments, one INIT, one RUN.
		assertTrue(check.isCompatible(analyzed(file(seg(0x2000, 1), init, seg(0x3000, 2), run))));
		// Larger than 46592 bytes
		assertFalse(check.isCompatible(analyzed(file(seg(0x1000, new int[46592]), run))));
		// No RUN segment, and two RUN segments
		assertFalse(check.isCompatible(analyzed(seg(0x2000, 1))));
		assertFalse(check.isCompatible(analyzed(file(seg(0x2000, 1), run, run))));
		// Two INIT segments
		assertFalse(check.isCompatible(analyzed(file(seg(0x2000, 1), init, seg(0x3000, 2), init, run))));
		// Segments not ordered by their first address
		assertFalse(check.isCompatible(analyzed(file(seg(0x3000, 1), seg(0x2000, 2), run))));
	}
}
