package zenvavel.tapeimageextractor;

/**
 * Extraction hints of one tape image record: how many bytes to skip at its head and tail, how
 * many bytes to take (0 = all that remain) and whether the record is extracted at all.
 */
public class HintsCrate {
    /** Bytes skipped at the start of the record */
    public final int skipHead;
    /** Bytes skipped at the end of the record */
    public final int skipTail;
    /** Number of bytes taken after the head; 0 takes all up to the tail */
    public final int length;
    /** True when the record's bytes are extracted */
    public final boolean extractData;

    /**
     * @param skipHead bytes skipped at the start
     * @param skipTail bytes skipped at the end
     * @param length bytes taken, 0 for all
     * @param extractData true to extract the record
     */
    public HintsCrate(int skipHead, int skipTail, int length, boolean extractData) {
        this.skipHead = skipHead;
        this.skipTail = skipTail;
        this.length = length;
        this.extractData = extractData;
    }

    /**
     * Tells which fields of a {@link HintsCrate} hold a value that applies to all selected
     * records; a false field stands for "different values" and is left unchanged.
     */
    public static class Map {
        /** skipHead is set */
        public boolean skipHead;
        /** skipTail is set */
        public boolean skipTail;
        /** length is set */
        public boolean length;
        /** extractData is set */
        public boolean extractData;

        /**
         * @param all the initial state of every field
         */
        public Map(boolean all) {
            skipHead = all;
            skipTail = all;
            length = all;
            extractData = all;
        }
    }
}
