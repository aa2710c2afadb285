package zenvavel.plugin.plast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import zenvavel.SilenceList;
import zenvavel.ZenvavelUtils;
import zenvavel.dtb.DOS2Binary;
import zenvavel.dtb.DOS2BinaryProcessingException;
import zenvavel.dtb.MemoryRange;
import zenvavel.generator.FullPulseCrate;
import zenvavel.generator.GeneratorInstruction;
import zenvavel.plugin.ConversionCrate;

/**
 * Builds the PWM tape of a PlAST item. Every block is a pilot tone, two sync pulses and the data
 * pulses of: a flag byte, the payload, an XOR checksum of flag and payload. FORMATS.md 4.6 gives no
 * timing, layout or checksum of AST, ATT and UM, so the pulse counts, flags, payloads, checksum and
 * bit order here are this program's choice; the number of blocks is the pilot tone count of
 * {@link PlASTBinaryConvertor#getPilotToneCount}:
 * <ul>
 * <li>AST: header (name, segment count, first and last address of each segment), then one data
 * block per segment.</li>
 * <li>BUT: header (name, loader address and length, segment count), the BUT loader, then per
 * segment an address block (first, last) and a data block.</li>
 * <li>UM: header (name, loader address and length, the UM loader), then the file's bytes in pieces
 * that end at the INIT locations, each with a 2-byte length; the last piece runs to the end of the
 * file and may be empty.</li>
 * <li>ATT: header (name, segment count), then one block per segment (first, last, data).</li>
 * </ul>
 * Names take the length of {@link PlASTConversionType}. A silence follows every block: the item's
 * silence list value where the block holds an INIT location, otherwise {@link #BLOCK_GAP_TENTHS}.
 */
final class PlASTTapeBuilder {

    /** Flag byte of a header or address block; this program's choice */
    static final int FLAG_HEADER = 0x00;
    /** Flag byte of a loader or data block; this program's choice */
    static final int FLAG_DATA = 0xFF;
    /** Pilot pulses before a header block; this program's choice */
    static final int HEADER_PILOT_PULSES = 3072;
    /** Pilot pulses before any other block; this program's choice */
    static final int DATA_PILOT_PULSES = 1024;
    /** Silence after a block that holds no INIT location, in tenths of a second; this program's choice */
    static final int BLOCK_GAP_TENTHS = 5;
    /** Bits go most significant first; this program's choice */
    static final boolean MSB_FIRST = true;
    /** Area of the BUT loader, as acceptsBinary and the panel's loader check fix it */
    static final MemoryRange BUT_AREA = new MemoryRange(0x786, 0x889);
    /** Area of the UM loader, as acceptsBinary and the panel's loader check fix it */
    static final MemoryRange UM_AREA = new MemoryRange(0x794, 0x8EC);

    private final List<GeneratorInstruction> out = new ArrayList<>();
    private final int pilot;
    private final int sync1;
    private final int sync2;
    private final int zero;
    private final int one;
    private final int[] initLocations;
    private final SilenceList silenceList;

    private PlASTTapeBuilder(FullPulseCrate pc, int sampleRate, int[] initLocations, SilenceList silenceList) {
        pilot = FullPulseCrate.toSamples(pc.pilotMicros, sampleRate);
        sync1 = FullPulseCrate.toSamples(pc.sync1Micros, sampleRate);
        sync2 = FullPulseCrate.toSamples(pc.sync2Micros, sampleRate);
        zero = FullPulseCrate.toSamples(pc.zeroMicros, sampleRate);
        one = FullPulseCrate.toSamples(pc.oneMicros, sampleRate);
        this.initLocations = initLocations;
        this.silenceList = silenceList;
    }

    /**
     * Converts an item.
     *
     * @param item the item
     * @param bf the item's input binary, analysed
     * @param pc pulse lengths of the item's speed, or null when the speed has none
     * @param sampleRate sample rate of the pulse lengths
     * @return the instructions of the item's tape
     * @throws DOS2BinaryProcessingException when the conversion type does not accept the binary or
     * the speed has no pulse lengths
     * @throws IOException when a loader resource cannot be read
     */
    static ConversionCrate convert(PlASTProjectItem item, DOS2Binary bf, FullPulseCrate pc, int sampleRate)
            throws DOS2BinaryProcessingException, IOException {
        PlASTConversionType type = item.getConversionType();
        if (!new PlASTBinaryConvertor(null, null, type).acceptsBinary(bf)) {
            throw new DOS2BinaryProcessingException(Objects.requireNonNullElse(getRefusal(bf, type),
                    "The binary cannot be converted to " + type.getId()));
        }
        if (pc == null) {
            throw new DOS2BinaryProcessingException("PlAST has no pulse lengths for speed " + item.getSpeed());
        }
        PlASTTapeBuilder b = new PlASTTapeBuilder(pc, sampleRate, bf.getInitLocations(), item.getSilenceList());
        int[] name = ZenvavelUtils.getNameBytes(item.getAtariName(), type.getMaxNameLength());
        List<DOS2Binary.Segment> segs = bf.getSegments();
        switch (type) {
            case AST_AST: {
                int[] table = new int[1 + 4 * segs.size()];
                table[0] = segs.size();
                for (int i = 0; i < segs.size(); i++) {
                    putAddresses(table, 1 + 4 * i, segs.get(i));
                }
                b.block(HEADER_PILOT_PULSES, FLAG_HEADER, concat(name, table), -1, -1);
                for (DOS2Binary.Segment s : segs) {
                    b.block(DATA_PILOT_PULSES, FLAG_DATA, s.getData(), s.getFileOffset(), s.getLastFileOffset());
                }
                break;
            }
            case AST_BUT: {
                int[] loader = ZenvavelUtils.getLoaderFromResource("/zenvavel/plugin/plast/but.ldr");
                b.block(HEADER_PILOT_PULSES, FLAG_HEADER, concat(name, loaderInfo(BUT_AREA, loader), new int[]{segs.size()}), -1, -1);
                b.block(DATA_PILOT_PULSES, FLAG_DATA, loader, -1, -1);
                for (DOS2Binary.Segment s : segs) {
                    int[] addr = new int[4];
                    putAddresses(addr, 0, s);
                    b.block(DATA_PILOT_PULSES, FLAG_HEADER, addr, -1, -1);
                    b.block(DATA_PILOT_PULSES, FLAG_DATA, s.getData(), s.getFileOffset(), s.getLastFileOffset());
                }
                break;
            }
            case UM: {
                int[] loader = ZenvavelUtils.getLoaderFromResource("/zenvavel/plugin/plast/um.ldr");
                b.block(HEADER_PILOT_PULSES, FLAG_HEADER, concat(name, loaderInfo(UM_AREA, loader), loader), -1, -1);
                int[] file = bf.getFileData();
                int first = 0;
                for (int k = 0; k <= b.initLocations.length; k++) {
                    int last = k < b.initLocations.length ? b.initLocations[k] : file.length - 1;
                    int[] piece = new int[2 + last - first + 1];
                    piece[0] = (last - first + 1) & 0xFF;
                    piece[1] = (last - first + 1) >> 8;
                    System.arraycopy(file, first, piece, 2, last - first + 1);
                    b.block(DATA_PILOT_PULSES, FLAG_DATA, piece, first, last);
                    first = last + 1;
                }
                break;
            }
            default: {
                b.block(HEADER_PILOT_PULSES, FLAG_HEADER, concat(name, new int[]{segs.size()}), -1, -1);
                for (DOS2Binary.Segment s : segs) {
                    int[] addr = new int[4];
                    putAddresses(addr, 0, s);
                    b.block(DATA_PILOT_PULSES, FLAG_DATA, concat(addr, s.getData()), s.getFileOffset(), s.getLastFileOffset());
                }
                break;
            }
        }
        return new ConversionCrate(b.out);
    }

    /**
     * Tells why a conversion type does not accept a binary, with the limits of acceptsBinary and
     * the panel's loader check.
     *
     * @param bf analysed binary
     * @param type conversion type
     * @return null when accepted, otherwise the reasons (HTML)
     */
    static String getRefusal(DOS2Binary bf, PlASTConversionType type) {
        MemoryRange[] areas = type == PlASTConversionType.AST_BUT ? new MemoryRange[]{BUT_AREA}
                : type == PlASTConversionType.UM ? new MemoryRange[]{UM_AREA} : new MemoryRange[0];
        int maxSegments = type == PlASTConversionType.AST_AST ? 44 : type == PlASTConversionType.AST_BUT ? 254
                : type == PlASTConversionType.ATT ? 53 : Integer.MAX_VALUE;
        return ZenvavelUtils.checkForBinaryLoader(bf.getFileName(), areas, maxSegments,
                type == PlASTConversionType.AST_AST, true, true, bf);
    }

    /**
     * Adds a block and the silence after it.
     *
     * @param pilotPulses pulses of the pilot tone
     * @param flag flag byte
     * @param payload payload bytes
     * @param firstOffset first file offset the block carries, -1 when it carries none
     * @param lastOffset last file offset the block carries
     */
    private void block(int pilotPulses, int flag, int[] payload, int firstOffset, int lastOffset) {
        out.add(GeneratorInstruction.pwmTone(pilot, pilotPulses));
        out.add(GeneratorInstruction.pwmTone(sync1, 1));
        out.add(GeneratorInstruction.pwmTone(sync2, 1));
        int[] bytes = new int[payload.length + 2];
        bytes[0] = flag;
        System.arraycopy(payload, 0, bytes, 1, payload.length);
        int check = 0;
        for (int i = 0; i < bytes.length - 1; i++) {
            check ^= bytes[i];
        }
        bytes[bytes.length - 1] = check;
        out.add(GeneratorInstruction.pwmData(zero, one, MSB_FIRST, bytes));
        int silence = firstOffset < 0 ? 0 : SilenceList.getSilenceForBlock(firstOffset, lastOffset, initLocations,
                silenceList, 0, Integer.MAX_VALUE, true);
        out.add(GeneratorInstruction.silence(silence != 0 ? silence : BLOCK_GAP_TENTHS));
    }

    private static void putAddresses(int[] to, int at, DOS2Binary.Segment s) {
        to[at] = s.getFirstAddress() & 0xFF;
        to[at + 1] = s.getFirstAddress() >> 8;
        to[at + 2] = s.getLastAddress() & 0xFF;
        to[at + 3] = s.getLastAddress() >> 8;
    }

    /** @return load address and length of a loader, 2 bytes each */
    private static int[] loaderInfo(MemoryRange area, int[] loader) {
        return new int[]{area.first & 0xFF, area.first >> 8, loader.length & 0xFF, loader.length >> 8};
    }

    private static int[] concat(int[]... parts) {
        int n = 0;
        for (int[] p : parts) {
            n += p.length;
        }
        int[] r = new int[n];
        n = 0;
        for (int[] p : parts) {
            System.arraycopy(p, 0, r, n, p.length);
            n += p.length;
        }
        return r;
    }
}
