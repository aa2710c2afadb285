package zenvavel.dtb;

/**
 * An inclusive range of Atari memory addresses.
 */
public class MemoryRange {

	/** The first address of the range. */
	public int first;

	/** The last address of the range (inclusive). */
	public int last;

	/**
	 * Creates a memory range.
	 *
	 * @param first The first address
	 * @param last The last address (inclusive)
	 */
	public MemoryRange(int first, int last) {
		this.first = first;
		this.last = last;
	}
}
