package zenvavel.dtb;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import zenvavel.ZenvavelUtils;

/**
 * Builds DOS 2 binary load files: the monolithic form of a binary (its data segments merged
 * into one) and a binary that holds a tokenized Atari BASIC program.
 */
public final class BinaryComposer {

	/** Value written into the gaps between merged segments; this program's choice. */
	public static final int GAP_FILL = 0x00;

	/** LOMEM the embedded BASIC program is loaded for; this program's choice (above DOS 2 MEMLO). */
	public static final int BASIC_LOMEM = 0x2000;

	/** Highest address the embedded BASIC program may reach; this program's choice (below the GR.0 screen). */
	public static final int BASIC_TOP = 0x9C1F;

	/** Where the pointer-setting INIT routine is placed (page 6); this program's choice. */
	public static final int BASIC_INIT_ADDRESS = 0x0600;

	/** The pointer-setting INIT routine (device-side stand-in, see README). */
	public static final String BASIC_INIT_RESOURCE = "/zenvavel/dtb/basic_init.bin";

	/** Offset of the routine's operand that holds the address of its pointer table. */
	static final int BASIC_INIT_TABLE_OPERAND = 3;

	/** First zero-page pointer the routine sets (LOMEM); it sets LOMEM through MEMTOP, $80-$91. */
	public static final int BASIC_POINTERS = 0x80;

	/** Number of pointer words set by the routine: LOMEM, VNTP, VNTD, VVTP, STMTAB, STMCUR, STARP, RUNSTK, MEMTOP. */
	public static final int BASIC_POINTER_COUNT = 9;

	/** Length of the header of a BASIC SAVE file: seven words. */
	public static final int BASIC_HEADER_LENGTH = 14;

	private static final int VECTORS_FIRST = DOS2Binary.RUNAD;
	private static final int VECTORS_LAST = DOS2Binary.INITAD + 1;

	private BinaryComposer() {
	}

	/**
	 * Merges the data segments of an analyzed binary into one segment from the lowest to the
	 * highest address, gaps filled with {@link #GAP_FILL}. INIT segments that stand after all data
	 * follow it unchanged; the RUN vector comes last.
	 *
	 * @param binary The analyzed binary
	 * @return The bytes of the monolithic binary load file
	 * @throws DOS2BinaryProcessingException if an INIT segment would be lost, the merged segment
	 * would overwrite the vectors, or there is no data segment
	 */
	public static int[] merge(DOS2Binary binary) throws DOS2BinaryProcessingException {
		List<DOS2Binary.Segment> data = new ArrayList<>();
		List<DOS2Binary.Segment> inits = new ArrayList<>();
		int low = Integer.MAX_VALUE;
		int high = -1;
		for (DOS2Binary.Segment s : binary.getSegments()) {
			if (s.isVectorSegment()) {
				if (s.isInitSegment()) {
					inits.add(s);
				}
				continue;
			}
			if (!inits.isEmpty()) {
				throw new DOS2BinaryProcessingException(String.format("The INIT segment at file offset %d runs"
						+ " before the segment $%04X-$%04X is loaded; merging would lose it.",
						inits.get(0).getFileOffset(), s.getFirstAddress(), s.getLastAddress()));
			}
			data.add(s);
			low = Math.min(low, s.getFirstAddress());
			high = Math.max(high, s.getLastAddress());
		}
		if (data.isEmpty()) {
			throw new DOS2BinaryProcessingException("The file has no data segment to merge.");
		}
		if (low <= VECTORS_LAST && high >= VECTORS_FIRST) {
			throw new DOS2BinaryProcessingException(String.format("The merged segment $%04X-$%04X would"
					+ " overwrite the RUN and INIT vectors at $02E0-$02E3.", low, high));
		}
		int[] image = new int[high - low + 1];
		java.util.Arrays.fill(image, GAP_FILL);
		for (DOS2Binary.Segment s : data) {
			System.arraycopy(s.getData(), 0, image, s.getFirstAddress() - low, s.getLength());
		}
		List<int[]> out = new ArrayList<>();
		out.add(segment(low, image));
		for (DOS2Binary.Segment s : inits) {
			out.add(segment(s.getFirstAddress(), s.getData()));
		}
		if (binary.getRunAddress() >= 0) {
			out.add(segment(VECTORS_FIRST, word(binary.getRunAddress())));
		}
		return concat(out);
	}

	/**
	 * Builds a binary that loads a tokenized BASIC program (FORMATS.md section 5) for LOMEM
	 * {@link #BASIC_LOMEM} and sets BASIC's zero-page pointers through an INIT routine.
	 *
	 * @param bas The BASIC SAVE file
	 * @param initRoutine The INIT routine code, with a placeholder for the table address at
	 * {@link #BASIC_INIT_TABLE_OPERAND}
	 * @return The bytes of the binary load file: program, INIT routine with pointer table, INIT vector
	 * @throws DOS2BinaryProcessingException if the header is not a BASIC SAVE header or the program
	 * does not fit in memory
	 */
	public static int[] embedBasic(int[] bas, int[] initRoutine) throws DOS2BinaryProcessingException {
		if (bas.length < BASIC_HEADER_LENGTH) {
			throw new DOS2BinaryProcessingException("The file is too short for a BASIC SAVE header.");
		}
		int[] h = new int[BASIC_HEADER_LENGTH / 2];
		for (int i = 0; i < h.length; i++) {
			h[i] = bas[2 * i] | (bas[2 * i + 1] << 8);
		}
		// LOMEM 0, VNTP >= $100, VNTP <= VNTD < VVTP <= STMTAB <= STMCUR <= STARP
		boolean valid = h[0] == 0 && h[1] >= 0x100 && h[1] <= h[2] && h[2] < h[3] && h[3] <= h[4]
				&& h[4] <= h[5] && h[5] <= h[6];
		if (!valid) {
			throw new DOS2BinaryProcessingException("The file does not start with a BASIC SAVE header.");
		}
		int bodyLength = h[6] - h[1];
		if (BASIC_HEADER_LENGTH + bodyLength > bas.length) {
			throw new DOS2BinaryProcessingException(String.format("The BASIC file is truncated: its header"
					+ " announces %d bytes, the file holds %d.", bodyLength, bas.length - BASIC_HEADER_LENGTH));
		}
		if (BASIC_LOMEM + h[6] - 1 > BASIC_TOP) {
			throw new DOS2BinaryProcessingException(String.format("The BASIC program ends at $%04X, above $%04X.",
					BASIC_LOMEM + h[6] - 1, BASIC_TOP));
		}
		int[] body = new int[bodyLength];
		System.arraycopy(bas, BASIC_HEADER_LENGTH, body, 0, bodyLength);

		int tableAddress = BASIC_INIT_ADDRESS + initRoutine.length;
		int[] code = new int[initRoutine.length + 2 * BASIC_POINTER_COUNT];
		System.arraycopy(initRoutine, 0, code, 0, initRoutine.length);
		code[BASIC_INIT_TABLE_OPERAND] = tableAddress & 0xFF;
		code[BASIC_INIT_TABLE_OPERAND + 1] = tableAddress >> 8;
		// The saved words relocated to LOMEM; RUNSTK and MEMTOP start at STARP (empty stack).
		int[] pointers = {h[0], h[1], h[2], h[3], h[4], h[5], h[6], h[6], h[6]};
		for (int i = 0; i < BASIC_POINTER_COUNT; i++) {
			int v = BASIC_LOMEM + pointers[i];
			code[initRoutine.length + 2 * i] = v & 0xFF;
			code[initRoutine.length + 2 * i + 1] = v >> 8;
		}
		List<int[]> out = new ArrayList<>();
		out.add(segment(BASIC_LOMEM + h[1], body));
		out.add(segment(BASIC_INIT_ADDRESS, code));
		out.add(segment(DOS2Binary.INITAD, word(BASIC_INIT_ADDRESS)));
		return concat(out);
	}

	/**
	 * Reads the INIT routine resource used by {@link #embedBasic(int[], int[])}.
	 *
	 * @return The routine's code
	 * @throws IOException if the resource cannot be read
	 */
	public static int[] getBasicInitRoutine() throws IOException {
		return ZenvavelUtils.getLoaderFromResource(BASIC_INIT_RESOURCE);
	}

	/**
	 * Writes bytes (values 0-255) to a file.
	 *
	 * @param fileName Path of the file
	 * @param data The bytes
	 * @throws IOException if the file cannot be written
	 */
	public static void writeFile(String fileName, int[] data) throws IOException {
		byte[] b = new byte[data.length];
		for (int i = 0; i < data.length; i++) {
			b[i] = (byte) data[i];
		}
		try (OutputStream os = new FileOutputStream(fileName)) {
			os.write(b);
		}
	}

	/** A segment with its $FF $FF marker, first and last address and data. */
	private static int[] segment(int first, int[] data) {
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

	private static int[] word(int v) {
		return new int[]{v & 0xFF, (v >> 8) & 0xFF};
	}

	private static int[] concat(List<int[]> parts) {
		int n = 0;
		for (int[] p : parts) {
			n += p.length;
		}
		int[] all = new int[n];
		int pos = 0;
		for (int[] p : parts) {
			System.arraycopy(p, 0, all, pos, p.length);
			pos += p.length;
		}
		return all;
	}
}
