package zenvavel.dtb;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds binary load files for tests.
 */
public final class TestBinaries {

	private TestBinaries() {
	}

	/**
	 * @param first first address
	 * @param data bytes loaded from it
	 * @return a segment with its $FF $FF marker
	 */
	public static int[] seg(int first, int... data) {
		int last = first + data.length - 1;
		int[] s = new int[6 + data.length];
		s[0] = 0xFF;
		s[1] = 0xFF;
		s[2] = first & 0xFF;
		s[3] = first >> 8;
		s[4] = last & 0xFF;
		s[5] = last >> 8;
		System.arraycopy(data, 0, s, 6, data.length);
		return s;
	}

	/**
	 * @param parts segments in file order
	 * @return the file
	 */
	public static int[] file(int[]... parts) {
		List<Integer> all = new ArrayList<>();
		for (int[] p : parts) {
			for (int b : p) {
				all.add(b);
			}
		}
		return all.stream().mapToInt(Integer::intValue).toArray();
	}

	/**
	 * @param data a file
	 * @return its analysis
	 * @throws DOS2BinaryException if it is not a binary load file
	 */
	public static DOS2Binary analyzed(int[] data) throws DOS2BinaryException {
		DOS2Binary db = new DOS2Binary("test.xex");
		db.analyze(data);
		return db;
	}
}
