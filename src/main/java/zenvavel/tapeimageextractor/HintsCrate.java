package zenvavel.tapeimageextractor;

/**
 * Extraction hints of a tape image record: bytes to skip at the head and the tail, length to keep
 * (0 = all) and whether the record is extracted at all.
 */
class HintsCrate {

    final int skipHead;
    final int skipTail;
    final int length;
    final boolean extractData;

    /**
     * @param skipHead bytes to skip at the head
     * @param skipTail bytes to skip at the tail
     * @param length bytes to keep, 0 for all
     * @param extractData true to extract the record
     */
    HintsCrate(int skipHead, int skipTail, int length, boolean extractData) {
        this.skipHead = skipHead;
        this.skipTail = skipTail;
        this.length = length;
        this.extractData = extractData;
    }

    /**
     * Which fields of a {@link HintsCrate} are set (true) or left as they are for each record.
     */
    static class Map {

        boolean skipHead;
        boolean skipTail;
        boolean length;
        boolean extractData;

        /**
         * @param all initial state of every field
         */
        Map(boolean all) {
            skipHead = all;
            skipTail = all;
            length = all;
            extractData = all;
        }
    }
}
