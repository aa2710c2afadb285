package zenvavel.tapeimageextractor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * One record (chunk) of a CAS tape image as the extractor lists it, with its extraction hints,
 * and the extraction logic itself (reading an image, cutting records by their hints).
 */
public class CasRecord {
    /** Length of a standard record: 2 markers, control byte, 128 data bytes, checksum */
    static final int STANDARD_RECORD_LENGTH = 132;
    /** Offset of the control byte and of the first data byte of a standard record */
    static final int CONTROL_OFFSET = 2;
    static final int DATA_OFFSET = 3;
    /** Offset of the valid byte count in a partial ($FA) record */
    static final int PARTIAL_COUNT_OFFSET = 130;
    static final int CONTROL_PARTIAL = 0xFA;
    static final int CONTROL_EOF = 0xFE;
    /** Baud rate assumed before the first baud chunk */
    static final int DEFAULT_BAUD = 600;

    /** Chunk type, such as "data" or "pwmd" */
    public final String type;
    /** Baud rate of a data record, or the pwms sample rate of a PWM record (0 when unset) */
    public final int rate;
    /** The chunk's aux field (gap in ms, or pulse lengths for pwmd) */
    public final int aux;
    /** The chunk's bytes (0-255) */
    public final int[] data;
    /** Extraction hints, set per record */
    HintsCrate hints;

    CasRecord(String type, int rate, int aux, int[] data) {
        this.type = type;
        this.rate = rate;
        this.aux = aux;
        this.data = data;
        if (isStandardRecord()) {
            hints = new HintsCrate(DATA_OFFSET, 1, 0, true);
        } else {
            hints = new HintsCrate(0, 0, 0, type.equals("data") || type.equals("pwmd"));
        }
    }

    /** @return true for a 132-byte data record starting with the two $55 markers */
    boolean isStandardRecord() {
        return type.equals("data") && data.length == STANDARD_RECORD_LENGTH && data[0] == 0x55 && data[1] == 0x55;
    }

    /**
     * Reads the records of a CAS image: every chunk except FUJI, baud and pwms, which only set
     * the description and rates.
     *
     * @param f the file
     * @return the records in tape order
     * @throws IOException if the file cannot be read or is not a CAS image
     */
    public static List<CasRecord> readCasFile(File f) throws IOException {
        byte[] b = Files.readAllBytes(f.toPath());
        if (b.length < 8 || !new String(b, 0, 4, StandardCharsets.US_ASCII).equals("FUJI")) {
            throw new IOException(f.getName() + " is not a CAS tape image (no FUJI chunk at its start)");
        }
        ArrayList<CasRecord> records = new ArrayList<>();
        int baud = DEFAULT_BAUD;
        int pwmRate = 0;
        int pos = 0;
        while (pos < b.length) {
            if (pos + 8 > b.length) {
                throw new IOException(f.getName() + ": truncated chunk header at offset " + pos);
            }
            String type = new String(b, pos, 4, StandardCharsets.US_ASCII);
            int len = (b[pos + 4] & 0xFF) | (b[pos + 5] & 0xFF) << 8;
            int aux = (b[pos + 6] & 0xFF) | (b[pos + 7] & 0xFF) << 8;
            if (pos + 8 + len > b.length) {
                throw new IOException(f.getName() + ": truncated " + type + " chunk at offset " + pos);
            }
            int[] data = new int[len];
            for (int i = 0; i < len; i++) {
                data[i] = b[pos + 8 + i] & 0xFF;
            }
            pos += 8 + len;
            if (type.equals("baud")) {
                baud = aux;
            } else if (type.equals("pwms")) {
                pwmRate = len >= 2 ? data[0] | data[1] << 8 : 0;
            } else if (!type.equals("FUJI")) {
                records.add(new CasRecord(type, type.startsWith("pwm") ? pwmRate : baud, aux, data));
            }
        }
        return records;
    }

    /**
     * The record's bytes cut by its hints: head and tail bytes skipped, then at most
     * {@code length} bytes when it is not 0. When the head hint skips a standard record's header
     * (3 bytes or more) and no length is given, a partial ($FA) record gives only its valid bytes
     * (the count in its last data byte) and an end-of-file ($FE) record none; other hints cut
     * whole records as they are.
     *
     * @return the extracted bytes
     */
    int[] getExtractedBytes() {
        int from = Math.min(hints.skipHead, data.length);
        int to = Math.max(from, data.length - hints.skipTail);
        boolean dataOfStandard = isStandardRecord() && from >= DATA_OFFSET;
        if (hints.length != 0) {
            to = Math.min(to, from + hints.length);
        } else if (dataOfStandard && data[CONTROL_OFFSET] == CONTROL_PARTIAL) {
            to = Math.max(from, Math.min(to, DATA_OFFSET + data[PARTIAL_COUNT_OFFSET]));
        } else if (dataOfStandard && data[CONTROL_OFFSET] == CONTROL_EOF) {
            to = from;
        }
        int[] out = new int[to - from];
        System.arraycopy(data, from, out, 0, out.length);
        return out;
    }

    /**
     * @param records records in tape order
     * @return the extracted bytes of every record marked for extraction, joined
     */
    public static byte[] extract(List<CasRecord> records) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        for (CasRecord r : records) {
            if (r.hints.extractData) {
                for (int v : r.getExtractedBytes()) {
                    os.write(v);
                }
            }
        }
        return os.toByteArray();
    }

    /**
     * Finds the hints the records share.
     *
     * @param records the selected records (at least one)
     * @param map receives false for every field whose values differ
     * @return the first record's hints, whose fields are valid where {@code map} is true
     */
    static HintsCrate commonHints(List<CasRecord> records, HintsCrate.Map map) {
        HintsCrate first = records.get(0).hints;
        for (CasRecord r : records) {
            map.skipHead &= r.hints.skipHead == first.skipHead;
            map.skipTail &= r.hints.skipTail == first.skipTail;
            map.length &= r.hints.length == first.length;
            map.extractData &= r.hints.extractData == first.extractData;
        }
        return first;
    }

    /**
     * Sets the fields of {@code crate} that {@code map} marks as set on every record; the other
     * fields keep each record's own value.
     *
     * @param records the selected records
     * @param crate the new values
     * @param map which fields to set
     */
    static void applyHints(List<CasRecord> records, HintsCrate crate, HintsCrate.Map map) {
        for (CasRecord r : records) {
            HintsCrate h = r.hints;
            r.hints = new HintsCrate(map.skipHead ? crate.skipHead : h.skipHead,
                                     map.skipTail ? crate.skipTail : h.skipTail,
                                     map.length ? crate.length : h.length,
                                     map.extractData ? crate.extractData : h.extractData);
        }
    }
}
