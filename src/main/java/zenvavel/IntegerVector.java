package zenvavel;

import java.util.Arrays;

/**
 * A growable array of ints.
 */
class IntegerVector {

    private int[] data;
    private int size;

    /**
     * @param capacity initial capacity
     */
    IntegerVector(int capacity) {
        data = new int[Math.max(1, capacity)];
    }

    /**
     * Appends values.
     *
     * @param chunk the values
     */
    void add(int[] chunk) {
        if (size + chunk.length > data.length) {
            data = Arrays.copyOf(data, Math.max(data.length * 2, size + chunk.length));
        }
        System.arraycopy(chunk, 0, data, size, chunk.length);
        size += chunk.length;
    }

    /**
     * @return the values added so far
     */
    int[] toArray() {
        return Arrays.copyOf(data, size);
    }
}
