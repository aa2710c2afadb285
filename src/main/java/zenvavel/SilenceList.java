package zenvavel;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.StringTokenizer;

/**
 * Utility class holding information about silence between
 * blocks of binary data. Note that, in some file types, and even
 * in some types of binary loaders, a <i>silence</i> value may
 * specify a pause between loading two segments of data.
 *
 * An individual silence value cannot be changed in place.
 */
public class SilenceList {

	/**
	 * Returns the silence value that should be used for a block
	 * that starts at byte {@code firstOffset} and ends at byte
	 * {@code lastOffset}.
         * If the block overlaps with any of the block initialization locations
         * associated with the given silence list, the silence value found at
         * the associated location(s) will be considered.
	 *
	 * @param firstOffset The first byte of the block
	 * @param lastOffset The last byte of the block
	 * @param initLocations The initialization locations for the caller.
	 * The area around an initialization location can have an arbitrary
	 * length of silence.
         * @param silenceList The silence list that will be used to determine
         * the silence value for the block. If no silence values should
         * be retrieved from this list, the parameter may hold {@code null}.
         * @param minimum The minimum silence value to return.
	 * @param maximum The maximum silence value to return.
         * @param cumulate If {@code true}, the silence values associated
         * with overlapping block initialization locations will be
         * cumulated; otherwise, only the highest value will be retrieved.
	 * @return The silence value for the segment. A negative value
	 * means that at least one of the considered silence values was
	 * for a pause segment.
	 */
	public static int getSilenceForBlock(int firstOffset, int lastOffset,
			int[] initLocations, SilenceList silenceList, int minimum,
                        int maximum, boolean cumulate) {
            // Values are in tenths of seconds. The tick count holds magnitudes only; the pause
            // flag is tracked separately.
            int silenceTicks = 0;
            boolean negative = false;
            boolean coversInitLocation = false;
            // No minimum padding is applied here, so a missing list or missing locations always
            // yield 0.
            if (initLocations == null || silenceList == null) {
                return 0;
            }
            for (int i = 0; i < initLocations.length; i++) {
                if (initLocations[i] >= firstOffset && initLocations[i] <= lastOffset) {
                    coversInitLocation = true;
                    // Index i of the init location is also the index into the silence list. A
                    // location past the end of the list still counts as covered, so minimum
                    // padding can apply, but it adds no ticks.
                    if (i < silenceList.getElementCount()) {
                        int silenceValue = silenceList.getSilenceValue(i);
                        if (silenceValue < 0) {
                            negative = true;
                        }
                        // We have the index into the silence list.
                        int absTicks = Math.abs(silenceValue);
                        // Magnitudes are combined and the sign is kept apart. Values 20 and -30
                        // give -50 when cumulating and -30 otherwise.
                        if (cumulate) {
                            silenceTicks += absTicks;
                        }
                        else if (absTicks > silenceTicks) {
                            silenceTicks = absTicks;
                        }
                    }
                }
            }
            // Apply max
            if (silenceTicks > maximum) {
                silenceTicks = maximum;
            }
            // Apply minimum. Ignore the test on maximum, maximum has priority anyway
            if (minimum != 0 && silenceTicks < minimum) {
                // Padding happens only when at least one init location falls inside the block. The
                // padded value keeps the pause sign when a pause value was seen.
                if (coversInitLocation) {
                    // We have to pad, as we have at least one value for specified address range.
                    return negative ? -minimum : minimum;
                }
            }
            // Keep the pause indication as the sign
            if (negative) {
                return -silenceTicks;
            }
            return silenceTicks;
	}

	/**
	 * Creates a new silence list where every entry holds the same
	 * silence (not a pause).
	 *
	 * @param count The number of entries in the silence list
	 * @param durationSecs The duration of each silence in seconds.
	 * @return The new list
	 */
	public static SilenceList createAutoSilence(int count, int durationSecs) {
		SilenceList sl = new SilenceList();

		for (int i = 0; i < count; i++) {
			// Whole seconds become tenths: 3 seconds give 30.
			sl.addElement(new SilenceElement(durationSecs * 10, false));
		}
		return sl;
	}

	/**
	 * Analyzes a string in non-strict mode to extract silence information.
        * Same as {@link #createFromString(java.lang.String, boolean)}
        * with the {@code strict} argument set to {@code false}.
	 *
         * @param s The silence string representation of the silence values
         * for the list (use the
         * {@link SilenceList#toString()} method to get this string for a list).
	 * @return The calculated silence list
	 */
	public static SilenceList createFromString(String s) {
            return createFromString(s, false);
	}

	/**
	 * Analyzes a string to extract silence information.
	 *
         * @param s The silence string representation of the silence values
         * for the list (use the
         * {@link SilenceList#toString()} method to get this string for a list).
         * @param strict If {@code true}, the operation will return {@code null}
         * if a value cannot be converted or is negative.
	 * @return The calculated silence list or {@code null} if the
         * {@code strict} argument is {@code true} and any value cannot be
         * converted.
	 */
	public static SilenceList createFromString(String s, boolean strict) {
		// Tokens are comma-separated decimal seconds, each optionally suffixed with P; a bare "P"
		// token is also accepted.
		StringTokenizer st = new StringTokenizer(s, ",");
		SilenceList returnList = new SilenceList();

		// Declared outside the loop so that a lone "P" token reuses the previous token's duration.
		// "2,P" gives 20 and then a pause of 20; a leading "P" gives a pause of 0.
		int durationTicks = 0;

		while (st.hasMoreTokens()) {
			// Upper-casing lets a lowercase "p" mark a pause too.
			String token = st.nextToken().toUpperCase();
			boolean isPause = false;
			if (token.equals("P")) {
				isPause = true;
			}
			else {
				if (token.endsWith("P")) {
					isPause = true;
					// Every P is blanked out and the token is trimmed, so "1.5P" parses as 1.5.
					token = token.replace('P', ' ');
					token = token.trim();
				}
				double duration;
				try {
					duration = Double.parseDouble(token);
				}
                                catch (NumberFormatException nfe) {
                                    // Unconvertible silence list
                                    duration = 0;
                                    // In non-strict mode an unparseable token becomes a silence of
                                    // zero.
                                    if (strict) {
                                        return null;
                                    }
				}
				// Negative input is clamped to zero unless strict.
				if (duration < 0) {
                                    if (strict) {
                                        return null;
                                    }
                                    duration = 0;
				}
				// Seconds become tenths, rounded half up: "1.25" gives 12.5, which is stored as
				// 13.
				durationTicks = (int) Math.round(duration * 10);
			}
			returnList.addElement(new SilenceElement(durationTicks, isPause));
		}
		return returnList;
	}

	/**
	 * Inserts a silence list into the given data stream, preceded
	 * by an indication of whether this silence list was <i>null</i>
	 * or not.
	 *
	 * @param dos The stream where to write the list
	 * @param silenceList The list to write
	 * @throws Exception If a problem occurs during the operation
	 * (generally, an IOException)
	 */
	public static void writeToStreamFull(DataOutputStream dos,
			SilenceList silenceList) throws Exception {
		if (silenceList == null) {
			// A null list is written as a zero flag plus a zero count, so readers always consume
			// two ints.
			dos.writeInt(0); // null list
			dos.writeInt(0);
		}
		else {
			// The reader treats any non-zero flag as a non-null list.
			dos.writeInt(-1); // not null
			dos.writeInt(silenceList.getElementCount());
			for (int i = 0; i < silenceList.getElementCount(); i++) {
				// Values are signed tenths of seconds, negative for pauses, as the
				// SilenceList(int[]) constructor expects.
				dos.writeInt(silenceList.getSilenceValue(i));
			}
		}
	}

	/**
	 * Reads a silence list from the given data stream, using the
	 * format as written by {@link #writeToStreamFull(java.io.DataOutputStream, zenvavel.SilenceList)}.
	 *
	 * @param dis The stream where the list is to be found
	 * @return The read list
	 * @throws Exception If a problem occurs during the operation
	 * (generally, an IOException)
	 */
	public static SilenceList readFromStreamFull(DataInputStream dis)
			throws Exception {
		int nullInd = dis.readInt();
		// Both ints are always read, so the stream stays aligned whether or not the list was null.
		int count = dis.readInt();

		if (nullInd == 0) {
			return null;
		}

		int[] silenceListValues = new int[count];
		for (int i = 0; i < count; i++) {
			silenceListValues[i] = dis.readInt();
		}

		return new SilenceList(silenceListValues);
	}

	private final ArrayList<SilenceElement> silenceElements = new ArrayList<>();

	/**
	 * Creates an empty silence list.
	 */
	public SilenceList() {
	}

	/**
	 * Creates a new silence list from a silence array, with individual
	 * values supplied as signed integers (negative values meaning pause segments).
	 *
	 * @param silenceListValues The array of silence values
	 */
	public SilenceList(int[] silenceListValues) {
		for (int i = 0; i < silenceListValues.length; i++) {
			SilenceElement e = new SilenceElement(Math.abs(silenceListValues[i]),
					silenceListValues[i] < 0);
			silenceElements.add(e);
		}
	}

	/**
	 * Returns the number of entries in the silence list.
	 *
	 * @return The number of entries in the list (could be zero).
	 */
	public int getElementCount() {
		return silenceElements.size();
	}

	/**
	 * Returns the silence value associated with the given index.
	 *
	 * @param index The index of the element
         * @return The value, expressed as a signed integer, of a 10ths
         * of seconds quantity; negative values mean it's for a pause
         * segment. Zero is returned if there is no element at this
         * index.
	 */
	public int getSilenceValue(int index) {
		// Indexes past the end read as 0, so callers may ask beyond the list size.
		if (index >= silenceElements.size()) {
			return 0;
		}
		SilenceElement e = silenceElements.get(index);
		if (e.isPause) {
			return -e.duration;
		}
		return e.duration;
	}

	/**
	 * Adds a silence value to the list.
	 *
         * @param value The value, as a signed integer, to add in the format
         * used by the {@link #getSilenceValue(int)} method.
	 */
	public void addValue(int value) {
		// Uses the same signed encoding as getSilenceValue: -20 stores a pause of 20 ticks.
		silenceElements.add(new SilenceElement(Math.abs(value), value < 0));
	}

	private void addElement(SilenceElement e) {
		silenceElements.add(e);
	}

	/**
	 * Creates a new list that is a deep copy of this one.
	 *
	 * @return The new list.
	 */
	public SilenceList getDeepCopy() {
		SilenceList listCopy = new SilenceList();
		// Elements have only final fields, so sharing them still leaves the two lists independent.
		for (SilenceElement e : silenceElements) {
			listCopy.addElement(e);
		}
		return listCopy;
	}

	/**
	 * Returns a textual representation of this list (same format as
	 * used by {@link #createFromString(java.lang.String)}).
	 *
	 * @return The textual representation.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();

		int elementCount = silenceElements.size();
		for (int i = 0; i < elementCount; i++) {
			SilenceElement e = silenceElements.get(i);
			// Whole seconds are written without decimals: 30 gives "3" and 15 gives "1.5".
			// Locale.ROOT keeps the '.' separator that createFromString parses.
			if (e.duration % 10 == 0) {
				sb.append(String.format(Locale.ROOT, "%1.0f", (double) e.duration /10));
			}
			else {
				sb.append(String.format(Locale.ROOT, "%1.1f", (double) e.duration /10));
			}
			if (e.isPause) {
				sb.append ("P");
			}
			if (i < elementCount - 1) {
				sb.append(',');
			}
		}

		return sb.toString();
	}

	/**
	 * Holds the duration magnitude and the pause flag separately; getSilenceValue rebuilds the
	 * signed form.
	 */
	static class SilenceElement {

		final int duration; // In 10ths of seconds
		final boolean isPause;

		SilenceElement(int duration, boolean isPause) {
			this.duration = duration;
			this.isPause = isPause;
		}
	}
}
