package zenvavel.plugin.cskblock;

import java.util.ArrayList;
import java.util.List;

import zenvavel.SilenceList;
import zenvavel.ZenvavelUtils;
import zenvavel.dtb.DOS2Binary;
import zenvavel.generator.FullPulseCrate;
import zenvavel.generator.GeneratorInstruction;

/**
 * Turns a K-Block item into generator instructions: the PWM signal of the Turbo 2000 family
 * (FORMATS.md 4.1: a pilot of wide pulses, one narrow sync pulse, 0 narrow and 1 wide, MSB first)
 * with the data in blocks of one kilobyte.
 * <p>
 * A tape file is a header block and data blocks. The header block is the 19-byte Turbo 2000 header
 * ($00, file type, 10-character name, load address, run address, length, XOR of bytes 0-17). Each
 * data block is an ID byte (the block number, counting from 1), up to {@link #BLOCK_SIZE} bytes of
 * the file and the XOR of the ID and the data. FORMATS.md 4.3 has no facts on the kilobyte block
 * format, so this data block layout, the pilot counts and the gaps are this program's choice.
 * <p>
 * With a binary loader chosen, the loader's code goes first as its own file (type $03, loaded
 * and run at its address); the binary file follows as a file of type $04. After a data block that
 * holds an INIT location, the item's silence list gives the gap.
 */
final class KBlockConversion {

    /** Loader resources by the item's loader index (index 0: none) */
    static final String[] LOADER_RESOURCES = {null, "/zenvavel/cskblock/minitbl.bin",
        "/zenvavel/cskblock/nanotbl.bin", "/zenvavel/cskblock/nanotbl_ur.bin",
        "/zenvavel/cskblock/nanotbl_u2.bin"};
    /** Load (and run) address of each loader, the start that KBlockPluginPanel.onCheckLoader checks */
    static final int[] LOADER_ADDRESSES = {0, 0x0B00, 0x0B02, 0x0702, 0x0702};

    /** Data bytes in one data block: one kilobyte */
    static final int BLOCK_SIZE = 1024;
    /** Header block: ID byte */
    static final int HEADER_ID = 0x00;
    /** File type of a loader: single-block machine code program (FORMATS.md 4.1) */
    static final int TYPE_MACHINE_CODE = 0x03;
    /** File type of the binary file: binary (multi-segment) file (FORMATS.md 4.1) */
    static final int TYPE_BINARY = 0x04;
    /** Length of the name in the header */
    static final int NAME_LENGTH = KBlockPlugin.MAX_NAME_LENGTH;

    /** Pilot pulses before a header block (this program's choice; FORMATS.md: at least 256) */
    static final int HEADER_PILOT_PULSES = 4096;
    /** Pilot pulses before a data block (this program's choice) */
    static final int DATA_PILOT_PULSES = 1024;
    /** Trailing guard pulses (of the 1 length) after each block (this program's choice) */
    static final int GUARD_PULSES = 1;
    /** Gap in tenths of a second after a header block (this program's choice) */
    static final int HEADER_GAP_TENTHS = 5;
    /** Gap in tenths of a second between data blocks, time to store a kilobyte (this program's choice) */
    static final int BLOCK_GAP_TENTHS = 2;
    /** Gap in tenths of a second after the loader file, time to start it (this program's choice) */
    static final int FILE_GAP_TENTHS = 20;
    /** Longest gap in tenths of a second taken from the silence list (this program's choice) */
    static final int MAX_SILENCE_TENTHS = 600;

    private KBlockConversion() {
    }

    /**
     * Converts an item.
     *
     * @param item the item
     * @param bf the item's input file, analysed
     * @param crate pulse lengths at the item's speed
     * @param sampleRate sample rate in Hz
     * @return the instructions in tape order
     * @throws Exception if the loader resource cannot be read or the file is longer than 65535 bytes
     */
    static List<GeneratorInstruction> convert(KBlockProjectItem item, DOS2Binary bf, FullPulseCrate crate,
            int sampleRate) throws Exception {
        List<GeneratorInstruction> out = new ArrayList<>();
        int[] name = ZenvavelUtils.getNameBytes(item.getAtariName(), NAME_LENGTH);
        int loader = item.getLoader();
        if (loader > 0) {
            int[] code = ZenvavelUtils.getLoaderFromResource(LOADER_RESOURCES[loader]);
            int address = LOADER_ADDRESSES[loader];
            addFile(out, crate, sampleRate, TYPE_MACHINE_CODE, name, address, address, code, null, null);
            out.add(GeneratorInstruction.silence(FILE_GAP_TENTHS));
        }
        int[] data = bf.getFileData();
        int load = bf.getSegments().isEmpty() ? 0 : bf.getSegments().get(0).getFirstAddress();
        addFile(out, crate, sampleRate, TYPE_BINARY, name, load, Math.max(0, bf.getRunAddress()), data,
                bf.getInitLocations(), item.getSilenceList());
        return out;
    }

    /**
     * Adds the header block and the data blocks of one file.
     */
    private static void addFile(List<GeneratorInstruction> out, FullPulseCrate crate, int sampleRate,
            int type, int[] name, int load, int run, int[] data, int[] initLocations, SilenceList sl) {
        if (data.length > 0xFFFF) {
            throw new IllegalArgumentException("The file is too long for a header's 16-bit length: "
                    + data.length + " bytes.");
        }
        int[] header = new int[19];
        header[0] = HEADER_ID;
        header[1] = type;
        System.arraycopy(name, 0, header, 2, NAME_LENGTH);
        putWord(header, 12, load);
        putWord(header, 14, run);
        putWord(header, 16, data.length);
        header[18] = ZenvavelUtils.calculateXORChecksum(header, 18, 0);
        addBlock(out, crate, sampleRate, HEADER_PILOT_PULSES, header);
        out.add(GeneratorInstruction.silence(HEADER_GAP_TENTHS));

        for (int first = 0, id = 1; first < data.length; first += BLOCK_SIZE, id++) {
            int len = Math.min(BLOCK_SIZE, data.length - first);
            int[] block = new int[len + 2];
            block[0] = id & 0xFF;
            System.arraycopy(data, first, block, 1, len);
            block[len + 1] = ZenvavelUtils.calculateXORChecksum(block, len + 1, 0);
            addBlock(out, crate, sampleRate, DATA_PILOT_PULSES, block);
            if (first + len < data.length) {
                int s = SilenceList.getSilenceForBlock(first, first + len - 1, initLocations, sl, 0,
                        MAX_SILENCE_TENTHS, false);
                out.add(GeneratorInstruction.silence(s != 0 ? s : BLOCK_GAP_TENTHS));
            }
        }
    }

    /**
     * Adds one block: pilot, one sync pulse, data, guard.
     */
    private static void addBlock(List<GeneratorInstruction> out, FullPulseCrate c, int sampleRate, int pilot,
            int[] bytes) {
        int one = FullPulseCrate.toSamples(c.oneMicros, sampleRate);
        out.add(GeneratorInstruction.pwmTone(FullPulseCrate.toSamples(c.pilotMicros, sampleRate), pilot));
        // Turbo 2000 has one sync pulse (FORMATS.md 4.1), so the crate's second sync is not used.
        out.add(GeneratorInstruction.pwmTone(FullPulseCrate.toSamples(c.sync1Micros, sampleRate), 1));
        out.add(GeneratorInstruction.pwmData(FullPulseCrate.toSamples(c.zeroMicros, sampleRate), one, true,
                bytes));
        out.add(GeneratorInstruction.pwmTone(one, GUARD_PULSES));
    }

    private static void putWord(int[] a, int at, int value) {
        a[at] = value & 0xFF;
        a[at + 1] = (value >> 8) & 0xFF;
    }
}
