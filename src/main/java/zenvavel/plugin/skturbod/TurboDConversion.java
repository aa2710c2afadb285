package zenvavel.plugin.skturbod;

import java.util.ArrayList;
import java.util.List;

import zenvavel.SilenceList;
import zenvavel.ZenvavelUtils;
import zenvavel.dtb.DOS2Binary;
import zenvavel.generator.FullPulseCrate;
import zenvavel.generator.GeneratorInstruction;

/**
 * Turns a Turbo D item into generator instructions. FORMATS.md 4.4 found nothing on Turbo D, so
 * the whole format is this program's choice, in the PWM style of its neighbours (a pilot of wide
 * pulses, one narrow sync pulse, 0 narrow and 1 wide, MSB first):
 * <ul>
 * <li>pulse lengths follow the item's speed: a 0 pulse lasts 1/(1.5 x speed) s, so that the mean of a
 * 0 and a 1 pulse is one bit time; a 1 pulse is twice a 0, the pilot three times, the sync half;</li>
 * <li>header record: $00, name (10 ATASCII bytes, space padded), file length (2 bytes, LE), XOR of
 * the preceding bytes;</li>
 * <li>data records: record number (1, 2, ..., modulo 256), up to {@link #RECORD_SIZE} bytes of the
 * DOS 2 binary file, XOR of the preceding bytes.</li>
 * </ul>
 * In tape mode D every record is written twice. After a record that holds an INIT location, the
 * silence list gives the gap. The tape holds no loader: the Turbo D loader is resident on the
 * device, at {@link #LOADER_FIRST}-{@link #LOADER_LAST} with its record buffer at
 * {@link #BUFFER_FIRST}-{@link #BUFFER_LAST}, the areas "Check Loaders" checks.
 */
final class TurboDConversion {

    /** First address of the resident Turbo D loader (this program's choice) */
    static final int LOADER_FIRST = 0x0700;
    /** Last address of the resident Turbo D loader (this program's choice) */
    static final int LOADER_LAST = 0x08FF;
    /** First address of the loader's record buffer (this program's choice) */
    static final int BUFFER_FIRST = 0x0900;
    /** Last address of the loader's record buffer, one record long */
    static final int BUFFER_LAST = 0x09FF;
    /** Data bytes in one data record (this program's choice) */
    static final int RECORD_SIZE = 256;
    /** Length of the name in the header record */
    static final int NAME_LENGTH = TurboDPlugin.MAX_NAME_LENGTH;
    /** Pilot pulses before the header record (this program's choice) */
    static final int HEADER_PILOT_PULSES = 2048;
    /** Pilot pulses before a data record (this program's choice) */
    static final int RECORD_PILOT_PULSES = 256;
    /** Pilot pulse as a multiple of the 0 pulse (this program's choice) */
    static final double PILOT_FACTOR = 3;
    /** 1 pulse as a multiple of the 0 pulse (this program's choice) */
    static final double ONE_FACTOR = 2;
    /** Sync pulse as a multiple of the 0 pulse (this program's choice) */
    static final double SYNC_FACTOR = 0.5;
    /** Trailing guard pulses (of the 1 length) that end the last bit of a record (this program's choice) */
    static final int GUARD_PULSES = 1;
    /** Gap in tenths of a second after each record (this program's choice) */
    static final int RECORD_GAP_TENTHS = 1;
    /** Gap in tenths of a second after the header record (this program's choice) */
    static final int HEADER_GAP_TENTHS = 5;
    /** Longest gap in tenths of a second taken from the silence list (this program's choice) */
    static final int MAX_SILENCE_TENTHS = 600;

    private TurboDConversion() {
    }

    /**
     * Converts an item.
     *
     * @param item the item
     * @param bf the item's input file, analysed
     * @param sampleRate sample rate in Hz
     * @return the instructions in tape order
     * @throws IllegalArgumentException if the file is longer than 65535 bytes
     */
    static List<GeneratorInstruction> convert(TurboDProjectItem item, DOS2Binary bf, int sampleRate) {
        List<GeneratorInstruction> out = new ArrayList<>();
        int copies = item.tapeMode == TurboDProjectItem.TAPEMODE_N ? 1 : 2;
        double zero = 1_000_000d / (1.5 * item.speed);
        int[] pulses = {samples(zero * PILOT_FACTOR, sampleRate), samples(zero * SYNC_FACTOR, sampleRate),
            samples(zero, sampleRate), samples(zero * ONE_FACTOR, sampleRate)};
        int[] data = bf.getFileData();
        if (data.length > 0xFFFF) {
            throw new IllegalArgumentException("The file is too long for the header's 16-bit length: "
                    + data.length + " bytes.");
        }

        int[] header = new int[NAME_LENGTH + 4];
        System.arraycopy(ZenvavelUtils.getNameBytes(item.atariName, NAME_LENGTH), 0, header, 1, NAME_LENGTH);
        header[NAME_LENGTH + 1] = data.length & 0xFF;
        header[NAME_LENGTH + 2] = (data.length >> 8) & 0xFF;
        header[NAME_LENGTH + 3] = ZenvavelUtils.calculateXORChecksum(header, NAME_LENGTH + 3, 0);
        addRecord(out, pulses, HEADER_PILOT_PULSES, header, copies);
        out.add(GeneratorInstruction.silence(HEADER_GAP_TENTHS));

        int[] initLocations = bf.getInitLocations();
        for (int first = 0, id = 1; first < data.length; first += RECORD_SIZE, id++) {
            int len = Math.min(RECORD_SIZE, data.length - first);
            int[] rec = new int[len + 2];
            rec[0] = id & 0xFF;
            System.arraycopy(data, first, rec, 1, len);
            rec[len + 1] = ZenvavelUtils.calculateXORChecksum(rec, len + 1, 0);
            addRecord(out, pulses, RECORD_PILOT_PULSES, rec, copies);
            int s = SilenceList.getSilenceForBlock(first, first + len - 1, initLocations, item.silenceList, 0,
                    MAX_SILENCE_TENTHS, false);
            if (s != 0) {
                out.add(GeneratorInstruction.silence(s));
            }
        }
        return out;
    }

    private static int samples(double micros, int sampleRate) {
        return FullPulseCrate.toSamples((int) Math.round(micros), sampleRate);
    }

    /**
     * Adds a record once or more: pilot, sync, data, guard, each copy followed by the record gap.
     */
    private static void addRecord(List<GeneratorInstruction> out, int[] pulses, int pilot, int[] bytes,
            int copies) {
        for (int i = 0; i < copies; i++) {
            out.add(GeneratorInstruction.pwmTone(pulses[0], pilot));
            out.add(GeneratorInstruction.pwmTone(pulses[1], 1));
            out.add(GeneratorInstruction.pwmData(pulses[2], pulses[3], true, bytes));
            out.add(GeneratorInstruction.pwmTone(pulses[3], GUARD_PULSES));
            out.add(GeneratorInstruction.silence(RECORD_GAP_TENTHS));
        }
    }
}
