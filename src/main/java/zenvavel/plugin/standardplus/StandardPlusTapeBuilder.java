package zenvavel.plugin.standardplus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import zenvavel.SilenceList;
import zenvavel.ZenvavelUtils;
import zenvavel.dtb.DOS2Binary;
import zenvavel.dtb.DOS2BinaryProcessingException;
import zenvavel.dtb.MemoryRange;
import zenvavel.generator.GeneratorInstruction;
import zenvavel.plugin.ConversionCrate;

/**
 * Builds the tape of a Standard Plus item. The tape is a standard 600 baud boot file (FORMATS.md
 * 1.4-1.5) that carries the type's loader, followed by the bytes of the binary file as FSK
 * records at the item's speed (FORMATS.md 4.8).
 * <p>
 * Boot file: leader, then 132-byte records ($55 $55 $FC, 128 data bytes, SIO checksum). The boot
 * image is the 6-byte boot header, the loader resource (its continuation code starts at load
 * address + 6) and a parameter block: POKEY divisor of the speed (2 bytes), number of turbo
 * records (2 bytes), file identifier (1 byte), Atari name (padded with spaces). The image is padded
 * to whole records; all are full ($FC) records, because the OS boot reads exactly the number of
 * records given in the header, so no EOF record follows.
 * <p>
 * Turbo records (layout is this program's choice, FORMATS.md gives none beyond the NHP block size):
 * $55 $55, [NHP: file identifier], block counter (mod 256), count of valid bytes (2 bytes LE), the
 * type's payload size of file bytes (zero-padded), SIO checksum of all bytes before it. NHP blocks
 * are 257 bytes long. A block also ends at every INIT location of the binary, so that the silence
 * of the item's silence list falls right after the block whose last byte is an INIT location.
 */
final class StandardPlusTapeBuilder {

    /** Speed of the boot file (FORMATS.md 1.1) */
    static final int BOOT_BAUD = 600;
    /** Bytes of a standard record: $55 $55, control, 128 data, checksum (FORMATS.md 1.2) */
    static final int STANDARD_RECORD_SIZE = 132;
    /** Control byte of a full standard record (FORMATS.md 1.2) */
    static final int CONTROL_FULL = 0xFC;
    /** Leader before the boot file when the item has no AuxInfo: the OS's 19.2 s (FORMATS.md 1.4) */
    static final int DEFAULT_LEADER_MS = 19200;
    /** Mark tone between boot records: the short IRG (FORMATS.md 1.4) */
    static final int BOOT_IRG_MS = 250;
    /** Where the boot image loads; this program's choice */
    static final int BOOT_LOAD_ADDRESS = 0x0700;
    /** Mark tone before the first turbo record and after a silence, while the loader sets up; this program's choice */
    static final int LOADER_START_MS = 2000;
    /** Mark tone between turbo records; this program's choice */
    static final int DATA_IRG_MS = 100;

    /** Loader resource, payload size, identifier byte, name length and loader area of a type. */
    static final class Layout {
        final String resource;
        final int payload;
        final boolean withIdentifier;
        final int nameLength;
        final MemoryRange area;

        Layout(String resource, int payload, boolean withIdentifier, int nameLength, int areaEnd) {
            this.resource = resource;
            this.payload = payload;
            this.withIdentifier = withIdentifier;
            this.nameLength = nameLength;
            this.area = new MemoryRange(BOOT_LOAD_ADDRESS, areaEnd);
        }

        /** @return the length of a turbo record of this type */
        int recordSize() {
            return 2 + (withIdentifier ? 1 : 0) + 1 + 2 + payload + 1;
        }
    }

    /**
     * The layouts of the four types. NHP: 257-byte blocks with identifier and counter (FORMATS.md
     * 4.8). Payloads of SITRE, Tennis and Turbo 2600 and every loader area (boot image plus the
     * loader's record buffer, from BOOT_LOAD_ADDRESS) are this program's choice; name lengths are
     * those the convertors pass to createFileName.
     */
    static Layout getLayout(StandardPlusProjectItem.ConversionType type) {
        switch (type) {
            case BINARY_NHP:
                return new Layout("/zenvavel/plugin/standardplus/nhp36.ldr", 250, true, 20, 0x09FF);
            case BINARY_SITRE:
                return new Layout("/zenvavel/plugin/standardplus/sitre.ldr", 128, false, 20, 0x08FF);
            case BINARY_TURBO_TENNIS:
                return new Layout("/zenvavel/plugin/standardplus/tennis.ldr", 256, false, 20, 0x0CFF);
            default:
                return new Layout("/zenvavel/plugin/standardplus/turbo2600.ldr", 1024, false, 30, 0x0BFF);
        }
    }

    private StandardPlusTapeBuilder() {
    }

    /**
     * Tells why a type's loader cannot take a binary: compressed segments, or segments that load
     * into the loader's area.
     *
     * @param bf analysed binary
     * @param type conversion type
     * @return null when the binary is loadable, otherwise the reasons (HTML)
     */
    static String checkBinary(DOS2Binary bf, StandardPlusProjectItem.ConversionType type) {
        return ZenvavelUtils.checkForBinaryLoader(bf.getFileName(), new MemoryRange[]{getLayout(type).area},
                Integer.MAX_VALUE, false, true, true, bf);
    }

    /**
     * Converts an item.
     *
     * @param item the item
     * @param bf the item's input binary, analysed
     * @return the instructions of the item's tape
     * @throws DOS2BinaryProcessingException when the type's loader cannot take the binary
     * @throws IOException when the loader resource cannot be read
     */
    static ConversionCrate convert(StandardPlusProjectItem item, DOS2Binary bf)
            throws DOS2BinaryProcessingException, IOException {
        StandardPlusProjectItem.ConversionType type = item.conversionType;
        String problem = checkBinary(bf, type);
        if (problem != null) {
            throw new DOS2BinaryProcessingException(problem);
        }
        Layout layout = getLayout(type);
        StandardPlusProjectItem.AuxInfo aux = item.auxInfo;
        int speed = item.getSpeed();
        int[] file = bf.getFileData();
        int[] initLocations = bf.getInitLocations();
        int fileId = ZenvavelUtils.calculateSIOChecksum(file, file.length);

        // Block boundaries: every payload size bytes and after every INIT location
        List<int[]> ranges = new ArrayList<>();
        for (int first = 0; first < file.length; ) {
            int last = Math.min(first + layout.payload, file.length) - 1;
            for (int loc : initLocations) {
                if (loc >= first && loc < last) {
                    last = loc;
                }
            }
            ranges.add(new int[]{first, last});
            first = last + 1;
        }

        List<GeneratorInstruction> out = new ArrayList<>();
        int leaderMs = aux != null ? aux.leaderDurationSeconds * 1000 : DEFAULT_LEADER_MS;
        int[] boot = getBootImage(layout, speed, ranges.size(), fileId, item.getAtariName());
        for (int r = 0; r * 128 < boot.length; r++) {
            int[] rec = new int[STANDARD_RECORD_SIZE];
            rec[0] = 0x55;
            rec[1] = 0x55;
            rec[2] = CONTROL_FULL;
            System.arraycopy(boot, r * 128, rec, 3, Math.min(128, boot.length - r * 128));
            rec[131] = ZenvavelUtils.calculateSIOChecksum(rec, 131);
            out.add(GeneratorInstruction.fskRecord(BOOT_BAUD, r == 0 ? leaderMs : BOOT_IRG_MS, rec));
        }

        // An empty list when there is none, so that the default silence still reaches INIT locations
        SilenceList silenceList = getSilenceList(item.getSubItem());
        silenceList = silenceList != null ? silenceList : new SilenceList();
        int minimum = aux != null ? aux.defaultSilenceSeconds * 10 : 0;
        int markMs = LOADER_START_MS;
        for (int b = 0; b < ranges.size(); b++) {
            int first = ranges.get(b)[0];
            int count = ranges.get(b)[1] - first + 1;
            int[] rec = new int[layout.recordSize()];
            int p = 0;
            rec[p++] = 0x55;
            rec[p++] = 0x55;
            if (layout.withIdentifier) {
                rec[p++] = fileId;
            }
            rec[p++] = b & 0xFF;
            rec[p++] = count & 0xFF;
            rec[p++] = count >> 8;
            System.arraycopy(file, first, rec, p, count);
            rec[rec.length - 1] = ZenvavelUtils.calculateSIOChecksum(rec, rec.length - 1);
            out.add(GeneratorInstruction.fskRecord(speed, markMs, rec));
            markMs = DATA_IRG_MS;
            int silence = SilenceList.getSilenceForBlock(first, first + count - 1, initLocations, silenceList,
                    minimum, Integer.MAX_VALUE, true);
            if (silence != 0) {
                out.add(GeneratorInstruction.silence(silence));
                markMs = LOADER_START_MS;
            }
        }
        ConversionCrate crate = new ConversionCrate(out);
        if (aux != null) {
            crate.setDescription(aux.fujiText);
        }
        return crate;
    }

    /**
     * Builds the boot image: header (FORMATS.md 1.5), loader resource, parameter block.
     */
    private static int[] getBootImage(Layout layout, int speed, int recordCount, int fileId, String name)
            throws IOException {
        int[] loader = ZenvavelUtils.getLoaderFromResource(layout.resource);
        // POKEY divisor of the speed: baud = 1789772 / (2 * (AUDF + 7)) (FORMATS.md 1.1)
        int divisor = (int) Math.round(1789772d / (2 * speed)) - 7;
        int[] params = new int[5 + layout.nameLength];
        params[0] = divisor & 0xFF;
        params[1] = divisor >> 8;
        params[2] = recordCount & 0xFF;
        params[3] = recordCount >> 8;
        params[4] = fileId;
        System.arraycopy(ZenvavelUtils.getNameBytes(name, layout.nameLength), 0, params, 5, layout.nameLength);
        int length = 6 + loader.length + params.length;
        int[] boot = new int[length];
        boot[1] = (length + 127) / 128;
        boot[2] = BOOT_LOAD_ADDRESS & 0xFF;
        boot[3] = BOOT_LOAD_ADDRESS >> 8;
        // CASINI points at the loader's last byte, an RTS, so it does nothing (this program's choice)
        int init = BOOT_LOAD_ADDRESS + 6 + loader.length - 1;
        boot[4] = init & 0xFF;
        boot[5] = init >> 8;
        System.arraycopy(loader, 0, boot, 6, loader.length);
        System.arraycopy(params, 0, boot, 6 + loader.length, params.length);
        return boot;
    }

    /**
     * @return the silence list of a sub-item, or null
     */
    static SilenceList getSilenceList(StandardPlusProjectItem.AbstractSubItem s) {
        if (s instanceof StandardPlusProjectItem.NHPSubItem n) {
            return n.silenceList;
        }
        if (s instanceof StandardPlusProjectItem.SitreSubItem n) {
            return n.silenceList;
        }
        if (s instanceof StandardPlusProjectItem.TurboTennisSubItem n) {
            return n.silenceList;
        }
        return ((StandardPlusProjectItem.Turbo2600SubItem) s).silenceList;
    }
}
