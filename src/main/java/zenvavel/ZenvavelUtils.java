package zenvavel;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.JComboBox;

import zenvavel.dtb.DOS2Binary;
import zenvavel.dtb.DOS2BinaryException;
import zenvavel.dtb.MemoryRange;
import zenvavel.plugin.Plugin;

/**
 * Static utility methods for miscellaneous information.
 */
public final class ZenvavelUtils {

	private static final String LOADER_TOO_MANY_SEGMENTS =
			"The binary file has too many segments";
	private static final String LOADER_OVERLAP =
			"One or more segments of the binary file overlap with the binary loader";
	private static final String LOADER_HAS_INIT_SEGMENTS =
			"The binary file holds one or more INIT segments that"
			+ " will prevent execution of the binary file by the loader";
	private static final String LOADER_HAS_COMPRESSED_SEGMENTS =
			"The binary file holds one or more compressed segments not supported by the loader";
	private static final String LOADER_COMPATIBLE =
			"The binary file is compatible";
	private static final String LOADER_LIKELY_COMPATIBLE =
			"The binary file is most likely compatible";

	/**
	 * Returns a string that describes an exception &mdash; its class name and message.
	 *
	 * @param ex The exception to describe
	 * @return The description of the exception
	 */
	public static String getExceptionMessage(Throwable ex) {
		// The class name is fully qualified, and ": message" is added only when a message exists.
		StringBuilder sb = new StringBuilder(32);
		sb.append(ex.getClass().getName());
		String m = ex.getMessage();
		if (m != null) {
			sb.append(':');
			sb.append(' ');
			sb.append(m);
		}
		return sb.toString();
	}

	/**
	 * Returns an HTML formatted string with a title (bold) and the description of the
	 * given exception, on a second line.
	 *
	 * @param title The title line
	 * @param ex The exception to describe
	 * @return The formatted description of the exception
	 */
	public static String getTitledExceptionMessage(String title, Exception ex) {
		StringBuilder sb = new StringBuilder(32);
		sb.append("<HTML><B>");
		sb.append(title);
		sb.append("</B><BR>");
		sb.append(getExceptionMessage(ex));
		sb.append("</HTML>");
		return sb.toString();
	}

	/**
	 * Returns a plain formatted string with a title line and the description of the
	 * given exception, on a second line.
	 *
	 * @param title The title line
	 * @param ex The exception to describe
	 * @return The formatted description of the exception
	 */
	public static String getTitledExceptionTextMessage(String title, Exception ex) {
		StringBuilder sb = new StringBuilder(32);
		sb.append(title);
		sb.append(Zenvavel.LN);
		sb.append(getExceptionMessage(ex));
		return sb.toString();
	}

	/**
	 * Replaces all occurrences of a certain substring in a string with another string.
	 *
	 * @param s The string where to do the substitution
	 * @param what The substring to search for
	 * @param replacement The string to use as a replacement
	 * @return The new string.
	 */
	public static String replaceElements(String s, String what, String replacement) {
		// An empty search string is returned early; indexOf("") would match at position 0 on every
		// pass.
		int whatLength = what.length();
		StringBuilder sb = new StringBuilder(32);
		int idx;

		if (what.length() == 0) {
			return s;
		}

		int iterations = 0;

		while (s.length() > 0 && iterations < 1000) {
			iterations++;
			idx = s.indexOf(what);
			if (idx == -1) {
				break;
			}

			// Each pass consumes the text up to and including one match, so a match at the very
			// end leaves s empty and ends the loop.
			sb.append(s.substring(0, idx));
			s = s.substring(idx + whatLength);
			sb.append(replacement);
		}
		// The text after the last replaced match, whole when the cap of 1000 matches is reached.
		sb.append(s);

		return sb.toString();
	}

	/**
	 * Takes a full command line and converts it to an array that holds
	 * the constituent parts of the string. Items are split by empty
	 * spaces that are not put between double quotes.
	 *
	 * @param cmdLine The full command line to dissect
	 * @return The string array of the command line's components
	 */
	public static String[] getCommandArrayFromCommandLine(String cmdLine) {
		// Every unquoted space ends a token, so runs of spaces yield empty strings. `a "b c"`
		// gives ["a", "b c"] and `a  b` gives ["a", "", "b"]. Quote characters are dropped.
		int l = cmdLine.length();
		ArrayList<String> cmdV = new ArrayList<String>(2);
		int depth = 0; // 0 means outside double quotes, 1 means inside
		StringBuilder sb = new StringBuilder(32);

		for (int index = 0; index < l; index++) {
			char ch = cmdLine.charAt(index);
			if (ch == ' ' && depth == 0) {
				cmdV.add(sb.toString());
				sb.setLength(0);
			}
			else if (ch == '"' && depth == 1) {
				depth = 0;
			}
			else if (ch == '"' && depth == 0) {
				depth = 1;
			}
			else {
				sb.append(ch);
			}
		}

		// The last token is always added, so empty input yields one empty string.
		cmdV.add(sb.toString());

		String[] cmdArray = new String[cmdV.size()];
		cmdV.toArray(cmdArray);
		return cmdArray;
	}

	/**
	 * Returns an HTML formatted string with all string elements of the given list
	 * split by a HTML line break.
	 *
	 * @param v The list of strings to format
	 * @return The formatted string
	 */
	public static String getHtmlFormatedMessageList(List<String> v) {
		// Null or empty input gives "" rather than an empty HTML block. Every item, including the
		// last, is followed by <BR>; a line break inside an item becomes <BR> too, since a message
		// dialog would split the text there and show the tags of the later lines as plain text.
		if (v == null || v.isEmpty()) {
			return "";
		}
		StringBuilder buf = new StringBuilder(32);
		buf.append("<HTML>");
		for (String s : v) {
			buf.append(s.replace("\n", "<BR>"));
			buf.append("<BR>");
		}
		buf.append("</HTML>");
		return buf.toString();
	}

	/**
	 * Changes the extension of a file in a given file/path combination represented
	 * with a string.
	 *
	 * @param filespec The textual representation of the file
	 * @param ext The new extension of the filespec
	 * @return A replacement filespec with a different extension
	 */
	public static String changeFileExtension(String filespec, String ext) {
		String name;
		String parent;

		if (filespec.isEmpty()) {
			return filespec;
		}

		File f = new File(filespec);

		parent = f.getParent();
		name = f.getName();

		// ext is expected to include its leading dot, for example ".wav"; anything shorter than
		// two characters cannot be such an extension.
		if (ext.length() < 2) {
			return filespec + ".badExtension";
		}

		// The comparison ignores case, so "GAME.WAV" with ".wav" is left unchanged.
		if (name.toLowerCase().endsWith(ext.toLowerCase())) {
			return filespec; // Good extension, don't change
		}
		else {
			int l = name.length();
			int i = name.lastIndexOf('.');
			// No dot at all: "game" becomes "game.wav".
			if (i < 0) {
				filespec += ext;
				return filespec;
			}
			else if (i == l - 1) {
				filespec += ext.substring(1);
				return filespec;
			}
			else if (i == 0) {
				filespec += ext;
				return filespec;
			}

			name = name.substring(0, i);
			// The parent is joined with Zenvavel.SP unless it already ends with it.
			if (parent != null && !parent.endsWith(Zenvavel.SP)) {
				return parent + Zenvavel.SP + name + ext;
			}
			else if (parent != null && parent.endsWith(Zenvavel.SP)) {
				return parent + name + ext;
			}
			// No parent means the result is the bare name.
			return name + ext;
		}
	}

	/**
	 * Strips the extension of a file in a given file/path combination represented
	 * with a string.
	 *
	 * @param fileName The textual representation of the file
         * @return Filename with extension removed, or as-is input if there is no extension.
	 */
	public static String stripFileExtension(String fileName) {
            int l = fileName.length();
            int lastDotIndex = fileName.lastIndexOf('.');
            // A dot in a folder name, as in "a.b/game", is no extension.
            if (lastDotIndex <= fileName.lastIndexOf(File.separatorChar)) {
                return fileName;
            }
            if (lastDotIndex == l - 1) {
                // Ends with '.'
                return fileName.substring(0, lastDotIndex);
            }
            else if (lastDotIndex == 0) {
                // '.<ext>'
                if (l == 1) {
                    // A lone "." is returned unchanged.
                    return ".";
                }
                // A name that is only a leading dot plus extension keeps the text after the dot:
                // ".xex" gives "xex".
                return fileName.substring(1, l);
            }
            else {
                // Typical file name with extension
                return fileName.substring(0, lastDotIndex);
            }
	}

	/**
	 * Tests whether a regular file of a certain memory footprint has
	 * the potential to be used with the fastloader.
	 *
	 * @param fname The path+name of the file
	 * @param ldrStart The start address of the fastloader to check against
	 * @param ldrEnd The end address of the fastloader to check against
	 * @param blkStart The absolute start address of the file&#39;s
	 * WAV block
	 * @param blkEnd The absolute end address of the file&#39;s
	 * WAV block
	 * @param maxSegments The maximum number of segments in the program
	 *
	 * @return An error message, or a message telling that the file
	 * is compatible
	 */
	public static String checkForBinaryLoader(String fname, int ldrStart, int ldrEnd,
			int blkStart, int blkEnd, int maxSegments) {
		return checkForBinaryLoader(fname, ldrStart, ldrEnd, blkStart, blkEnd, maxSegments,
				false, false, null);
	}

	/**
	 * Tests whether a regular file of a certain memory footprint has
	 * the potential to be used with the fastloader.
	 *
	 * @param fname The path+name of the file
	 * @param ldrStart The start address of the fastloader to check against
	 * @param ldrEnd The end address of the fastloader to check against
	 * @param blkStart The absolute start address of the file&#39;s
	 * WAV block
	 * @param blkEnd The absolute end address of the file&#39;s
	 * WAV block
	 * @param maxSegments The maximum number of segments in the program
	 * @param initSegmentsHarm Set to {@code true} if a program that has an
	 * INIThandling segment can harm the loader
	 *
	 * @return An error message, or a message telling that the file
	 * is compatible
	 */
	public static String checkForBinaryLoader(String fname, int ldrStart, int ldrEnd,
			int blkStart, int blkEnd, int maxSegments, boolean initSegmentsHarm) {
		return checkForBinaryLoader(fname, ldrStart, ldrEnd, blkStart, blkEnd, maxSegments,
				initSegmentsHarm, false, null);
	}

	/**
	 * Tests whether a regular file of a certain memory footprint has
	 * the potential to be used with the fastloader.
	 *
	 * @param fname The path+name of the file
	 * @param ldrStart The start address of the fastloader to check against
	 * @param ldrEnd The end address of the fastloader to check against
	 * @param blkStart The absolute start address of the file&#39;s
	 * WAV block
	 * @param blkEnd The absolute end address of the file&#39;s
	 * WAV block
	 * @param maxSegments The maximum number of segments in the program
	 * @param initSegmentsHarm Set to {@code true} if a program that has an
	 * INIThandling segment can harm the loader
	 * @param nullIfOk If {@code true} return {@code null} if there are no problems
	 * @param db An instance of {@link DOS2Binary} to check; if {@code null}, a new instance is created
	 *
	 * @return An error message, or <em>null</em> if the {@code nullIfOk} was set to {@code true}
	 * and there is no problem
	 */
	public static String checkForBinaryLoader(String fname, int ldrStart, int ldrEnd,
			int blkStart, int blkEnd, int maxSegments, boolean initSegmentsHarm, boolean nullIfOk,
                        DOS2Binary db) {
		MemoryRange loaderRange = new MemoryRange(ldrStart, ldrEnd);
		MemoryRange blockRange = new MemoryRange(blkStart, blkEnd);

		MemoryRange[] ranges = new MemoryRange[2];
		ranges[0] = loaderRange;
		ranges[1] = blockRange;

		// Both address pairs are checked for overlap, and compressed segments are always checked
		// here.
		return checkForBinaryLoader(fname, ranges, maxSegments, initSegmentsHarm, nullIfOk, true, db);
	}

	/**
	 * Tests whether a regular file of a certain memory footprint has
	 * the potential to be used with the fastloader.
	 *
	 * @param fname The path+name of the file
	 * @param ranges The range to map to the binary file
	 * @param maxSegments The maximum number of segments in the program
	 *
	 * @return An error message, or a message telling that the file
	 * is compatible
	 */
	public static String checkForBinaryLoader(String fname, MemoryRange[] ranges,
			int maxSegments) {
		// Compressed segments are checked; INIT segments are not.
		return checkForBinaryLoader(fname, ranges, maxSegments, false, false, true, null);
	}

	/**
	 * Tests whether a regular file of a certain memory footprint has
	 * the potential to be used with the fastloader.
	 *
	 * @param fname The path+name of the file
	 * @param ranges The range to map to the binary file
	 * @param maxSegments The maximum number of segments in the program
	 * @param initSegmentsHarm Set to {@code true} if a program that has an
	 * INIThandling segment can harm the loader
	 * @param nullIfOk If {@code true} return {@code null} if there are no problems
	 * @param db An instance of {@link DOS2Binary} to check; if {@code null}, a new instance is created
	 *
	 * @return An error message, or <em>null</em> if the {@code nullIfOk} was set to {@code true}
	 * and there is no problem
	 */
	public static String checkForBinaryLoader(String fname, MemoryRange[] ranges,
			int maxSegments, boolean initSegmentsHarm, boolean nullIfOk, DOS2Binary db) {
		return checkForBinaryLoader(fname, ranges, maxSegments, initSegmentsHarm, nullIfOk, true, db);
	}

	/**
	 * Tests whether a regular file of a certain memory footprint has
	 * the potential to be used with the fastloader.
	 *
	 * @param fname The path+name of the file
	 * @param ranges The range to map to the binary file
	 * @param maxSegments The maximum number of segments in the program
	 * @param initSegmentsHarm Set to {@code true} if a program that has an
	 * INIThandling segment can harm the loader
	 * @param nullIfOk If {@code true} return {@code null} if there are no problems
	 * @param compressHarms Set to {@code true} if compressed segments are not
	 * supported by the loader
	 * @param db An instance of {@link DOS2Binary} to check; if {@code null}, a new instance is created
	 *
	 * @return An error message, or <em>null</em> if the {@code nullIfOk} was set to {@code true}
	 * and there is no problem
	 */
	public static String checkForBinaryLoader(String fname, MemoryRange[] ranges,
			int maxSegments, boolean initSegmentsHarm, boolean nullIfOk,
			boolean compressHarms, DOS2Binary db) {
		ArrayList<String> errorMessages;

		// A supplied db skips both the file checks and the analysis; fname is then not used.
		if (db == null) {
			File f = new File(fname);
			if (!f.exists() || !f.isFile()) {
				return "Unable to check: The input file does not exist or"
						+ " it is not a regular file.";
			}

			// Analysis failures are returned as message text, not thrown.
			try {
				DOS2Binary dtb = new DOS2Binary(fname, DOS2Binary.CompressionHandling.FULL_SUPPORT);
				dtb.analyzeFromFile();
				db = dtb;
			}
			catch (IOException e) {
				return getExceptionMessage(e);
			}
			catch (DOS2BinaryException d2be) {
				return d2be.getFormattedMessage("Unable to check");
			}
		}

		// All problems are gathered so the message lists each one, not only the first.
		errorMessages = new ArrayList<String>(1);

		if (db.getTotalSegmentCount() > maxSegments) {
			errorMessages.add(LOADER_TOO_MANY_SEGMENTS);
		}
		if (initSegmentsHarm) {
			if (db.hasInitVector()) {
				errorMessages.add(LOADER_HAS_INIT_SEGMENTS);
			}
		}

		// Is the binary loader starting inside what could be an
		// area for the program to load?
		boolean overlaps = false;
		// Any covered range marks an overlap, and only one overlap message is added however many
		// ranges match.
		for (MemoryRange rng : ranges) {
			if (db.coversMemory(rng.first, rng.last)) {
				overlaps = true;
			}
		}
		if (overlaps) {
			errorMessages.add(LOADER_OVERLAP);
		}
		if (compressHarms) {
			if (db.hasCompressedSegment()) {
				errorMessages.add(LOADER_HAS_COMPRESSED_SEGMENTS);
			}
		}

		// Check if any error messages were collected so far
		if (!errorMessages.isEmpty()) {
			StringBuilder sb = new StringBuilder(34);
			sb.append("<HTML>");
			sb.append("<B>The file is not compatible:</B>");
			sb.append("<ul>");
			for (String s : errorMessages) {
				sb.append("<li>");
				sb.append(s);
				sb.append("</li>");
			}
			sb.append("</ul>");
			sb.append("</HTML>");
			return sb.toString();
		}

		// nullIfOk is consulted only after errors, so problems are still reported as text.
		if (nullIfOk) {
			return null;
		}

		// With no errors, an INIT vector downgrades the verdict to "likely".
		if (db.hasInitVector()) {
			// If it has an INIT vector, we are probably fine, but it cannot be certainty
			return LOADER_LIKELY_COMPATIBLE;
		}

		return LOADER_COMPATIBLE;
	}

	/**
	 * Converts a byte array into an array of {@code int} values, converting signed bytes
	 * to their correct unsigned integer representation.
	 *
	 * @param byteArray The byte array to convert
	 * @return The converted array of {@code int} values
	 */
	public static int[] getAsIntArray(byte[] byteArray) {
		return getAsIntArray(byteArray, byteArray.length);
	}

	/**
	 * Converts a byte array into an array of {@code int} values, converting signed bytes
	 * to their correct unsigned integer representation.
	 *
	 * @param byteArray The byte array to convert
	 * @param numBytes The number of bytes of the byte array to put into the
         * resulting {@code int} array.
	 * @return The converted array of {@code int} values
	 */
	public static int[] getAsIntArray(byte[] byteArray, int numBytes) {
		int[] intArray = new int[numBytes];

		for (int i = 0; i < numBytes; i++) {
			byte b = byteArray[i];
			// Signed bytes map to 0-255: -1 gives 255 and -128 gives 128. numBytes must not exceed
			// the array length.
			intArray[i] = b < 0 ? b + 256 : b;
		}
		return intArray;
	}

	/**
	 * Converts an ASCII code to an internal screen code (raw, without screen displacement).
	 *
	 * @param c The ASCII code to convert
	 * @return The converted code
	 */
	public static int ascii2Internal(char c) {
		// Codes from 128 up fold onto the lower half: 193 becomes 65, which then maps to 33.
		if (c >= 128) {
			// Test for graphical codes
			c -= 128;
		}

		// Main range (32-95)
		if (c >= 32 && c <= 95) {
			// 'A' (65) gives 33 and a space gives 0.
			return c - 32;
		}
		// Main range (96-127)
		if (c >= 96 && c <= 127) {
			return c;
		}

		// Icon/symbol codes (0 to 31)
		if (c >= 0 && c <= 31) {
			// Codes 0-31 map to 64-95.
			return c + 64;
		}
		// Should not reach here, but ...
		return 31;
	}

	/**
	 * Converts an array of internal screen codes into ASCII codes, in place.
	 *
	 * @param nameChars The array of screen codes to convert
	 */
	public static void internalToAscii(char[] nameChars) {
		for (int i = 0; i < nameChars.length; i++) {
			nameChars[i] = internalToAscii(nameChars[i]);
		}
	}

	/**
	 * Converts an internal screen code into an ASCII code.
	 *
	 * @param c The screen code to convert
	 * @return The converted code
	 */
	public static char internalToAscii(char c) {
		// Inverse of ascii2Internal for 0-95: 0-63 add 32 and 64-95 subtract 64, so 33 gives 'A'.
		// Codes above '_' pass through unchanged.
		if (c < '@') {
			c += ' ';
		}
		else if (c >= '@' && c <= '_') {
			c -= '@';
		}
		return c;
	}

	/**
	 * Returns null when the file exists and is a regular file; otherwise returns a message.
	 */
	public static String checkIfHeaderCanBeSet(File f) {
		return checkIfHeaderCanBeSet(f, true);
	}

	public static String checkIfHeaderCanBeSet(File f, boolean firstPart) {
		String fName = f.getName();
		String firstPartText = firstPart ? "Unable to auto set header. " : "";

		if (!f.exists()) {
			return firstPartText
					+ "File \"" + fName + "\" does not exist.";
		}
		if (!f.isFile()) {
			return firstPartText
					+ "File \"" + fName + "\" is not a regular file.";
		}
		return null;
	}

	public static int[] getLoaderFromResource(String resourceURL) throws IOException {
		try (InputStream is = ZenvavelUtils.class.getResourceAsStream(resourceURL)) {
                    int numRead;
                    IntegerVector cache = new IntegerVector(1024);

                    byte[] fileBytes = new byte[256];
                    // Reads in 256-byte chunks; each chunk is converted to unsigned ints before
                    // being appended.
                    while ((numRead = is.read(fileBytes)) > 0) {
                            cache.add(getAsIntArray(fileBytes, numRead));
                    }
                    return cache.toArray();
                }
	}

	public static int[] getDataFromResource(String resourceURL) throws IOException {
		return getLoaderFromResource(resourceURL);
	}

	public static int[] getNameFromHexDump(String headerName, int length,
			int paddingCode) throws NumberFormatException {
		// Returns null without the "$HEX$" prefix. Otherwise the result always has `length`
		// entries prefilled with paddingCode, so "$HEX$ 1F 2A" with length 4 and padding 0 gives
		// [31, 42, 0, 0]. Extra tokens are ignored and bad hex throws NumberFormatException.
		if (!headerName.startsWith("$HEX$")) {
			return null;
		}
		int[] nameBytes = new int[length];

		for (int i = 0; i < nameBytes.length; i++) {
			nameBytes[i] = paddingCode;
		}

		int count;
		int k;
		StringTokenizer st = new StringTokenizer(headerName, " ");
		count = st.countTokens();
		if (count < 2) {
			// With only the prefix token present, the result is all padding.
			return nameBytes; // return padding only if invalid
		}
		st.nextToken(); // Skip identifier
		k = 0;
		while (st.hasMoreTokens() && k < length) {
			nameBytes[k] = Integer.parseInt(st.nextToken(), 16);
			k++;
		}

		return nameBytes;
	}

	/**
	 * Turns a name into a fixed number of ATASCII bytes: a "$HEX$" name through
	 * {@link #getNameFromHexDump(String, int, int)}, any other name cut or padded with spaces.
	 *
	 * @param name The name, may be null
	 * @param length The number of bytes
	 * @return The bytes (0-255)
	 */
	public static int[] getNameBytes(String name, int length) {
		String n = name == null ? "" : name;
		int[] hex = getNameFromHexDump(n, length, 0x20);
		if (hex != null) {
			return hex;
		}
		int[] b = new int[length];
		for (int i = 0; i < length; i++) {
			b[i] = i < n.length() ? n.charAt(i) & 0xFF : 0x20;
		}
		return b;
	}

	/**
	 * Gets a rough estimation of the possible number of WAV file instructions
	 * that are needed to transcode a binary file. The final result will be
	 * a flat 10 percent higher than the binary file&#39;s size.
	 *
	 * @param filespec The input file
	 * @return The estimated number of instructions
	 */
	public static int getInstructionStreamEstimate(String filespec) {
		File f = new File(filespec);
		int size = (int) f.length();
		// Adds a flat 10 percent: a 1000-byte file gives 1100.
		return (int) Math.round((size * 1.1));
	}

	public static void fillSpeedCombo(Plugin p, JComboBox<Integer> box) {
		int[] speeds = Zenvavel.getInstance().getPulseCache().getSpeedsForPlugin(p);
		// Speeds are appended; existing items in the box are kept.
		for (int k : speeds) {
			box.addItem(k);
		}
	}

        /**
         * Splits the input command line into an array.
         *
         * @param cmdLine The command line to analyze
         * @return The array holding the tokens resulting from the split
         * operation.
         */
        public static String[] tokenizeCommandLine(String cmdLine) {
            // Unlike getCommandArrayFromCommandLine, any whitespace splits, runs collapse and no
            // empty tokens appear. Quotes toggle grouping and are dropped, so `a "b c"d` gives
            // ["a", "b cd"].
            List<String> tokens = new ArrayList<>();
            boolean inDelimiter = false;
            StringBuilder currentToken = new StringBuilder();

            for (int i = 0; i < cmdLine.length(); i++) {
                char c = cmdLine.charAt(i);

                if (c == '"') {
                    inDelimiter = !inDelimiter;
                } else if (Character.isWhitespace(c)) {
                    if (inDelimiter) {
                        currentToken.append(c);
                    } else if (currentToken.length() != 0) {
                        tokens.add(currentToken.toString());
                        currentToken = new StringBuilder();
                    }
                }
                else {
                    currentToken.append(c);
                }
            }

            if (currentToken.length() != 0) {
                tokens.add(currentToken.toString());
            }

            return tokens.toArray(new String[0]);
        }

        private ZenvavelUtils() {}

        /**
         * Calculates a SIO checksum for an array of data.
         *
         * @param rawData The raw data to calculate
         * @param numBytes The number of significant bytes to put into the
         * checksum
         * @return The calculated checksum value.
         */
        public static int calculateSIOChecksum(int[] rawData, int numBytes) {
            return calculateSIOChecksum(rawData, numBytes, 0);
        }

        /**
         * Calculates a SIO checksum for an array of data.
         *
         * @param rawData The raw data to calculate
         * @param numBytes The number of significant bytes to put into the
         * checksum
         * @param offset The start offset into {@code rawData}
         * @return The calculated checksum value.
         */
        public static int calculateSIOChecksum(int[] rawData, int numBytes, int offset) {
            // Byte sum with end-around carry, for example 0xF0 + 0x20 = 0x110, which becomes 0x10
            // + 1 = 0x11. Inputs are expected in 0-255, so the running sum stays at most 510 and
            // one carry per step suffices.
            int chsum = 0;			// byte sum with end-around carry

            for (int i = 0; i < numBytes; i++) {
                chsum += rawData[i + offset];
                if (chsum > 255) {
                        chsum &= 0xff;
                        chsum++;
                }
                else {
                        chsum &= 0xff;
                }
            }
            return chsum;
        }

        /**
         * Calculates an XOR (EOR) checksum, as the turbo systems use it.
         *
         * @param rawData The data, bytes 0-255
         * @param numBytes The number of bytes to put into the checksum
         * @param offset The start offset into {@code rawData}
         * @return The XOR of the bytes
         */
        public static int calculateXORChecksum(int[] rawData, int numBytes, int offset) {
            int x = 0;
            for (int i = 0; i < numBytes; i++) {
                x ^= rawData[i + offset];
            }
            return x;
        }

        /**
         * Converts a number of seconds to a time string.
         *
         * @param numSeconds The number of seconds to use
         * @return The string representation
         */
        public static String getTimeStringForSeconds(long numSeconds) {
            return getTimeStringForSamples(numSeconds, 1);
        }

        /**
         * Converts a number of samples to a time string.
         *
         * @param numSamples The number of samples to convert
         * @param sampleRate The sample rate that is used
         * @return The string representation
         */
        public static String getTimeStringForSamples(long numSamples, int sampleRate) {
            // Integer division truncates, and sampleRate must not be zero. 3725 seconds give
            // "01:02:05"; under an hour the hours field is dropped, so 125 gives "02:05".
            long totalSeconds = numSamples / sampleRate;

            long hours = totalSeconds / 3600;
            long minutes = (totalSeconds - hours * 3600) / 60;
            long seconds = totalSeconds - hours * 3600 - minutes * 60;

            if (hours > 0) {
                    return String.format("%02d:%02d:%02d", hours, minutes, seconds);
            }
            return String.format("%02d:%02d", minutes, seconds);
        }

}
