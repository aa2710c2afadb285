package zenvavel.plugin.deturbo6000;

import java.util.ArrayList;
import java.util.List;

import zenvavel.SilenceList;
import zenvavel.ZenvavelUtils;
import zenvavel.dtb.DOS2Binary;
import zenvavel.generator.FullPulseCrate;
import zenvavel.generator.GeneratorInstruction;

/**
 * Turns a DeTurbo 6000 item into generator instructions: PWM at about 6000 baud, a file as one
 * continuous block with an XOR checksum (FORMATS.md 4.5). FORMATS.md has no header layout, pulse
 * lengths or pilot length for this system, so the block layout, pilot and gaps below are this
 * program's choice:
 * <ul>
 * <li>file block: pilot, sync, then name ({@link #NAME_LENGTH} ATASCII bytes, space padded), length
 * (2 bytes, LE), the DOS 2 binary file, XOR of all the preceding bytes of the block;</li>
 * <li>continuation block (binary file type only): pilot, sync, then length (2 bytes, LE), data,
 * XOR of the preceding bytes.</li>
 * </ul>
 * "Compatible binary" writes the file as one file block, for the system's own loader. "Binary file"
 * first writes the device-side loader (resource, run at {@link #LOADER_ADDRESS}, the area
 * DeTurbo6000PluginPanel.onCheckLoader checks) as a compatible file block, then the binary in
 * continuation blocks that end after each INIT segment, with the silence list's gap after each.
 */
final class DeTurbo6000Conversion {

    /** Loader of the binary file type (device-side code, plainest form: raw bytes) */
    static final String LOADER_RESOURCE = "/zenvavel/deturbo6000/loader.bin";
    /** Load and run address of the loader */
    static final int LOADER_ADDRESS = 0x0800;
    /** Length of the name in a file block */
    static final int NAME_LENGTH = DeTurbo6000Plugin.MAX_NAME_LENGTH;
    /** Pilot pulses before a file block (this program's choice) */
    static final int FILE_PILOT_PULSES = 4096;
    /** Pilot pulses before a continuation block (this program's choice) */
    static final int BLOCK_PILOT_PULSES = 1024;
    /** Trailing guard pulses (of the 1 length) after each block (this program's choice) */
    static final int GUARD_PULSES = 1;
    /** Gap in tenths of a second after the loader and between blocks (this program's choice) */
    static final int BLOCK_GAP_TENTHS = 10;
    /** Longest data in one block: the length field has 16 bits */
    static final int MAX_BLOCK_LENGTH = 0xFFFF;
    /** Longest gap in tenths of a second taken from the silence list (this program's choice) */
    static final int MAX_SILENCE_TENTHS = 600;

    private DeTurbo6000Conversion() {
    }

    /**
     * Converts an item.
     *
     * @param item the item
     * @param bf the item's input file, analysed
     * @param crate pulse lengths at the item's speed
     * @param sampleRate sample rate in Hz
     * @return the instructions in tape order
     * @throws Exception if the loader resource cannot be read, or a compatible binary is longer
     * than 65535 bytes
     */
    static List<GeneratorInstruction> convert(DeTurbo6000ProjectItem item, DOS2Binary bf, FullPulseCrate crate,
            int sampleRate) throws Exception {
        List<GeneratorInstruction> out = new ArrayList<>();
        int[] name = ZenvavelUtils.getNameBytes(item.atariName, NAME_LENGTH);
        int[] data = bf.getFileData();
        if (item.conversionType == DeTurbo6000ProjectItem.CV_COMPATIBLE_BINARY) {
            if (data.length > MAX_BLOCK_LENGTH) {
                throw new IllegalArgumentException("The file is too long for one block's 16-bit length: "
                        + data.length + " bytes.");
            }
            addBlock(out, crate, sampleRate, FILE_PILOT_PULSES, name, data, 0, data.length);
            return out;
        }
        int[] code = ZenvavelUtils.getLoaderFromResource(LOADER_RESOURCE);
        int last = LOADER_ADDRESS + code.length - 1;
        // The loader as a DOS 2 binary, segments ordered by address: RUN vector, then the code.
        int[] ldr = new int[12 + code.length];
        int[] head = {0xFF, 0xFF, 0xE0, 0x02, 0xE1, 0x02, LOADER_ADDRESS & 0xFF, LOADER_ADDRESS >> 8,
            LOADER_ADDRESS & 0xFF, LOADER_ADDRESS >> 8, last & 0xFF, last >> 8};
        System.arraycopy(head, 0, ldr, 0, head.length);
        System.arraycopy(code, 0, ldr, head.length, code.length);
        addBlock(out, crate, sampleRate, FILE_PILOT_PULSES, name, ldr, 0, ldr.length);

        int[] initLocations = bf.getInitLocations();
        out.add(GeneratorInstruction.silence(BLOCK_GAP_TENTHS));
        int first = 0;
        for (int end : blockEnds(bf)) {
            addBlock(out, crate, sampleRate, BLOCK_PILOT_PULSES, new int[0], data, first, end - first);
            if (end < data.length) {
                int s = SilenceList.getSilenceForBlock(first, end - 1, initLocations, item.silenceList, 0,
                        MAX_SILENCE_TENTHS, false);
                out.add(GeneratorInstruction.silence(s != 0 ? s : BLOCK_GAP_TENTHS));
            }
            first = end;
        }
        return out;
    }

    /**
     * @return file offsets (exclusive) where continuation blocks end: after each INIT segment and
     * at the end of the file
     */
    static List<Integer> blockEnds(DOS2Binary bf) {
        List<Integer> ends = new ArrayList<>();
        for (int location : bf.getInitLocations()) {
            ends.add(location + 1);
        }
        ends.add(bf.getFileData().length);
        // The length field has 16 bits: longer stretches are split.
        List<Integer> result = new ArrayList<>();
        int first = 0;
        for (int end : ends) {
            while (end - first > MAX_BLOCK_LENGTH) {
                first += MAX_BLOCK_LENGTH;
                result.add(first);
            }
            if (end > first) {
                result.add(end);
                first = end;
            }
        }
        return result;
    }

    /**
     * Adds one block: pilot, sync, prefix, length, data, XOR checksum, guard.
     */
    private static void addBlock(List<GeneratorInstruction> out, FullPulseCrate c, int sampleRate, int pilot,
            int[] prefix, int[] data, int from, int len) {
        int[] block = new int[prefix.length + 3 + len];
        System.arraycopy(prefix, 0, block, 0, prefix.length);
        block[prefix.length] = len & 0xFF;
        block[prefix.length + 1] = (len >> 8) & 0xFF;
        System.arraycopy(data, from, block, prefix.length + 2, len);
        block[block.length - 1] = ZenvavelUtils.calculateXORChecksum(block, block.length - 1, 0);
        int one = FullPulseCrate.toSamples(c.oneMicros, sampleRate);
        out.add(GeneratorInstruction.pwmTone(FullPulseCrate.toSamples(c.pilotMicros, sampleRate), pilot));
        out.add(GeneratorInstruction.pwmTone(FullPulseCrate.toSamples(c.sync1Micros, sampleRate), 1));
        if (c.sync2Micros > 0) {
            out.add(GeneratorInstruction.pwmTone(FullPulseCrate.toSamples(c.sync2Micros, sampleRate), 1));
        }
        out.add(GeneratorInstruction.pwmData(FullPulseCrate.toSamples(c.zeroMicros, sampleRate), one, true,
                block));
        out.add(GeneratorInstruction.pwmTone(one, GUARD_PULSES));
    }
}
