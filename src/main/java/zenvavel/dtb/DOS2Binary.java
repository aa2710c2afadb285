package zenvavel.dtb;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import zenvavel.ZenvavelUtils;

/**
 * A DOS 2 binary load file (.xex, .com, .obj), read as a sequence of segments.
 * <p>
 * Each segment is an optional $FF $FF marker (required on the first one), a little-endian
 * first and last address (inclusive) and the bytes to load. A segment that loads RUNAD
 * ($02E0-$02E1) sets the run address (the last one wins); a segment that loads INITAD
 * ($02E2-$02E3) makes the loader call the INIT address before the next segment is read.
 */
public class DOS2Binary {

	/** Address of the RUN vector (RUNAD). */
	public static final int RUNAD = 0x02E0;

	/** Address of the INIT vector (INITAD). */
	public static final int INITAD = 0x02E2;

	/**
	 * How compressed segments are handled. No compressed segment format is documented for
	 * DOS 2 binaries, so the analysis finds none either way; the choice is kept for callers
	 * that state what their loader accepts.
	 */
	public enum CompressionHandling {
		/** Compressed segments would be recognized and reported. */
		FULL_SUPPORT,
		/** Every segment is read as plain data. */
		NO_SUPPORT
	}

	/**
	 * One segment of a binary load file.
	 */
	public static class Segment {
		private final int firstAddress;
		private final int lastAddress;
		private final int[] data;
		private final int fileOffset;
		private final int dataOffset;
		private final boolean compressed;

		/**
		 * Creates a segment.
		 *
		 * @param firstAddress First address loaded
		 * @param lastAddress Last address loaded (inclusive)
		 * @param data The bytes loaded (0-255)
		 * @param fileOffset Offset of the segment's header in the file
		 * @param dataOffset Offset of the segment's first data byte in the file
		 * @param compressed Whether the segment holds compressed data
		 */
		public Segment(int firstAddress, int lastAddress, int[] data, int fileOffset, int dataOffset,
				boolean compressed) {
			this.firstAddress = firstAddress;
			this.lastAddress = lastAddress;
			this.data = data;
			this.fileOffset = fileOffset;
			this.dataOffset = dataOffset;
			this.compressed = compressed;
		}

		/** @return The first address loaded */
		public int getFirstAddress() {
			return firstAddress;
		}

		/** @return The last address loaded (inclusive) */
		public int getLastAddress() {
			return lastAddress;
		}

		/** @return The number of bytes loaded */
		public int getLength() {
			return lastAddress - firstAddress + 1;
		}

		/** @return The bytes loaded, values 0-255 */
		public int[] getData() {
			return data;
		}

		/** @return Offset of the segment's header (its $FF $FF marker or first address) in the file */
		public int getFileOffset() {
			return fileOffset;
		}

		/** @return Offset of the segment's first data byte in the file */
		public int getDataOffset() {
			return dataOffset;
		}

		/** @return Offset of the segment's last data byte in the file */
		public int getLastFileOffset() {
			return dataOffset + data.length - 1;
		}

		/** @return Whether the segment holds compressed data */
		public boolean isCompressed() {
			return compressed;
		}

		/**
		 * @param first First address of the range
		 * @param last Last address of the range (inclusive)
		 * @return Whether this segment loads any address of the range
		 */
		public boolean covers(int first, int last) {
			return firstAddress <= last && lastAddress >= first;
		}

		/** @return Whether this segment loads nothing but RUN and INIT vector bytes ($02E0-$02E3) */
		public boolean isVectorSegment() {
			return firstAddress >= RUNAD && lastAddress <= INITAD + 1;
		}

		/** @return Whether this segment loads a byte of the RUN vector */
		public boolean isRunSegment() {
			return covers(RUNAD, RUNAD + 1);
		}

		/** @return Whether this segment loads a byte of the INIT vector */
		public boolean isInitSegment() {
			return covers(INITAD, INITAD + 1);
		}
	}

	private final String fileName;
	private final CompressionHandling compressionHandling;
	private int[] fileData = new int[0];
	private final List<Segment> segments = new ArrayList<>();
	private int runAddress = -1;
	private int runSegmentCount;
	private final List<Integer> initAddresses = new ArrayList<>();
	private final List<Integer> initLocations = new ArrayList<>();

	/**
	 * Creates an analyzer for a file; {@link #analyzeFromFile()} reads it.
	 *
	 * @param fileName Path of the binary load file
	 */
	public DOS2Binary(String fileName) {
		this(fileName, CompressionHandling.NO_SUPPORT);
	}

	/**
	 * Creates an analyzer for a file; {@link #analyzeFromFile()} reads it.
	 *
	 * @param fileName Path of the binary load file
	 * @param compressionHandling How compressed segments are handled
	 */
	public DOS2Binary(String fileName, CompressionHandling compressionHandling) {
		this.fileName = fileName;
		this.compressionHandling = compressionHandling;
	}

	/**
	 * Reads the file and analyzes its segments.
	 *
	 * @throws IOException if the file cannot be read
	 * @throws DOS2BinaryException if the file is not a binary load file or a segment is damaged
	 */
	public void analyzeFromFile() throws IOException, DOS2BinaryException {
		analyze(ZenvavelUtils.getAsIntArray(Files.readAllBytes(Paths.get(fileName))));
	}

	/**
	 * Analyzes the bytes of a binary load file.
	 *
	 * @param data The whole file, values 0-255
	 * @throws DOS2BinaryException if the data are not a binary load file or a segment is damaged
	 */
	public void analyze(int[] data) throws DOS2BinaryException {
		fileData = data;
		segments.clear();
		initAddresses.clear();
		initLocations.clear();
		runAddress = -1;
		runSegmentCount = 0;
		if (data.length < 2 || data[0] != 0xFF || data[1] != 0xFF) {
			throw new DOS2BinaryException("The file is not a DOS 2 binary load file"
					+ " (it does not start with $FF $FF).");
		}
		// Vector bytes as loaded so far: RUNAD low, high, INITAD low, high.
		int[] vectors = new int[4];
		int pos = 0;
		while (pos < data.length) {
			int header = pos;
			if (pos + 1 < data.length && data[pos] == 0xFF && data[pos + 1] == 0xFF) {
				pos += 2;
			}
			if (pos + 4 > data.length) {
				throw new DOS2BinaryException("Segment " + (segments.size() + 1) + " at offset " + header
						+ " is truncated: its header is incomplete.");
			}
			int first = data[pos] | (data[pos + 1] << 8);
			int last = data[pos + 2] | (data[pos + 3] << 8);
			pos += 4;
			if (last < first) {
				throw new DOS2BinaryException(String.format("Segment %d at offset %d is damaged: its last"
						+ " address $%04X is below its first address $%04X.", segments.size() + 1, header, last, first));
			}
			int len = last - first + 1;
			if (pos + len > data.length) {
				throw new DOS2BinaryException(String.format("Segment %d ($%04X-$%04X) at offset %d is truncated:"
						+ " %d of its %d bytes are in the file.", segments.size() + 1, first, last, header,
						data.length - pos, len));
			}
			int[] bytes = new int[len];
			System.arraycopy(data, pos, bytes, 0, len);
			// No compressed segment format is documented (FORMATS.md section 3), so every segment is plain.
			Segment s = new Segment(first, last, bytes, header, pos, false);
			segments.add(s);
			pos += len;

			vectors[2] = 0;
			vectors[3] = 0;
			for (int a = Math.max(first, RUNAD); a <= Math.min(last, INITAD + 1); a++) {
				vectors[a - RUNAD] = bytes[a - first];
			}
			if (s.isRunSegment()) {
				runAddress = vectors[0] | (vectors[1] << 8);
				runSegmentCount++;
			}
			if (s.isInitSegment()) {
				initAddresses.add(vectors[2] | (vectors[3] << 8));
				initLocations.add(s.getLastFileOffset());
			}
		}
	}

	/** @return The path of the analyzed file */
	public String getFileName() {
		return fileName;
	}

	/** @return How compressed segments are handled */
	public CompressionHandling getCompressionHandling() {
		return compressionHandling;
	}

	/** @return The whole file, values 0-255 */
	public int[] getFileData() {
		return fileData;
	}

	/** @return The segments in file order */
	public List<Segment> getSegments() {
		return Collections.unmodifiableList(segments);
	}

	/** @return The number of segments, vector segments included */
	public int getTotalSegmentCount() {
		return segments.size();
	}

	/** @return The run address, or -1 when no segment sets RUNAD */
	public int getRunAddress() {
		return runAddress;
	}

	/** @return The number of segments that load the RUN vector */
	public int getRunSegmentCount() {
		return runSegmentCount;
	}

	/** @return Whether a segment sets the INIT vector */
	public boolean hasInitVector() {
		return !initAddresses.isEmpty();
	}

	/** @return The INIT addresses in load order, one per INIT segment */
	public int[] getInitAddresses() {
		return initAddresses.stream().mapToInt(Integer::intValue).toArray();
	}

	/**
	 * Returns where the INIT segments stand in the file: for each, the offset of its last byte,
	 * after which the loader calls the INIT routine. This is the array that
	 * {@code SilenceList.getSilenceForBlock} takes.
	 *
	 * @return File offsets, one per INIT segment, in file order
	 */
	public int[] getInitLocations() {
		return initLocations.stream().mapToInt(Integer::intValue).toArray();
	}

	/** @return Whether a segment holds compressed data */
	public boolean hasCompressedSegment() {
		for (Segment s : segments) {
			if (s.isCompressed()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @param first First address of the range
	 * @param last Last address of the range (inclusive)
	 * @return Whether any segment loads an address of the range
	 */
	public boolean coversMemory(int first, int last) {
		for (Segment s : segments) {
			if (s.covers(first, last)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Tells whether the data segments stand in the order of their first address; segments that
	 * load only the RUN and INIT vectors ($02E0-$02E3) may stand anywhere.
	 *
	 * @return Whether the data segments are ordered by their first address
	 */
	public boolean isOrderedByAddress() {
		int previous = -1;
		for (Segment s : segments) {
			if (s.isVectorSegment()) {
				continue;
			}
			if (s.getFirstAddress() < previous) {
				return false;
			}
			previous = s.getFirstAddress();
		}
		return true;
	}
}
