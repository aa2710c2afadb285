package zenvavel.plugin.tapeimage;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.swing.JLabel;
import javax.swing.JPanel;

import zenvavel.generator.GeneratorInstruction;
import zenvavel.plugin.AbstractPlugin;
import zenvavel.plugin.ConversionCrate;
import zenvavel.project.ProjectItem;

/**
 * Plays a tape image (.cas) back as the signal it holds, chunk by chunk. Its convertor lets the
 * wizard and the batch processor take .cas files.
 */
public class TapeImagePlugin extends AbstractPlugin {

    /** A CAS image starts with this chunk type (FORMATS.md 2.1) */
    static final byte[] FUJI = "FUJI".getBytes(StandardCharsets.US_ASCII);
    /** Baud rate of data chunks before any baud chunk (FORMATS.md 2.2) */
    static final int DEFAULT_BAUD = 600;

    private final TapeImageConvertor convertor = new TapeImageConvertor() {
        @Override
        public String getDescription() {
            return "Tape image (CAS) as it is";
        }

        @Override
        public boolean acceptsTapeImage(String fileName) {
            return isTapeImage(fileName);
        }

        @Override
        public ProjectItem getProjectItem(String inFile, String outFile) {
            return new TapeImageProjectItem(inFile, outFile, TapeImagePlugin.class.getName());
        }

        @Override
        public zenvavel.plugin.Plugin getParentPlugin() {
            return TapeImagePlugin.this;
        }
    };

    /**
     * Creates the plugin; the panel comes with the first {@link #getItemPanel()}.
     */
    public TapeImagePlugin() {
        super("Tape image", 0, "UN");
    }

    /**
     * @param fileName a file
     * @return true if the file is readable and starts with a FUJI chunk
     */
    static boolean isTapeImage(String fileName) {
        try (InputStream is = new FileInputStream(fileName)) {
            return Arrays.equals(is.readNBytes(FUJI.length), FUJI);
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public TapeImageConvertor[] getTapeImageConvertors() {
        return new TapeImageConvertor[] {convertor};
    }

    @Override
    public boolean isUsingAlternateFileChooser() {
        return true;
    }

    @Override
    protected JPanel createItemPanel() {
        JPanel p = new JPanel();
        p.add(new JLabel("<html>The tape image chosen as input file is played back chunk by chunk:<br>"
                + "standard records at their baud rates and gaps, turbo (PWM) chunks with their pulses.</html>"));
        return p;
    }

    @Override
    protected void clearPanel() {
        // the panel holds no data of its own
    }

    @Override
    protected String verifyPanel() {
        return isTapeImage(ioProvider.getInFile()) ? null : "The input file is not a tape image (no FUJI chunk at its start).";
    }

    @Override
    protected Properties getSettings() {
        return null;
    }

    @Override
    protected void applySettings(Properties p) {
        // no settings: getSettings returns none
    }

    @Override
    public ProjectItem getItemFromPanel() {
        return new TapeImageProjectItem(ioProvider.getInFile(), ioProvider.getOutFile(), getClass().getName());
    }

    /** The panel shows no item data: the item is only its files, which the dialog shows. */
    @Override
    public void fillPanel(ProjectItem item) {
        getItemPanel();
    }

    /**
     * Reads the CAS chunks of the item's input file (FORMATS.md 2) in order: each {@code data}
     * chunk becomes a standard FSK record at the rate of the last {@code baud} chunk (600 before
     * any), with its aux as the mark tone before it in milliseconds; {@code pwmc}, {@code pwmd}
     * and {@code pwml} become PWM instructions, their pulse lengths scaled from the {@code pwms}
     * rate to {@code sampleRate}, their aux silences rounded to tenths of a second. The
     * {@code pwms} pulse type is not kept: generated pulses always start with their low half.
     * {@code FUJI} and other chunks are skipped.
     *
     * @throws IOException if the file is not a CAS image or a chunk is cut short
     */
    @Override
    public ConversionCrate convertItem(ProjectItem item, int sampleRate) throws Exception {
        byte[] cas = Files.readAllBytes(Paths.get(item.getInFile()));
        if (cas.length < 8 || !Arrays.equals(Arrays.copyOf(cas, FUJI.length), FUJI)) {
            throw new IOException("Not a tape image (no FUJI chunk at its start): " + item.getInFile());
        }
        List<GeneratorInstruction> instr = new ArrayList<>();
        int baud = DEFAULT_BAUD;
        int pwmRate = sampleRate;
        boolean msbFirst = false;
        for (int off = 0; off + 8 <= cas.length; off += 8 + u16(cas, off + 4)) {
            String type = new String(cas, off, 4, StandardCharsets.US_ASCII);
            int len = u16(cas, off + 4);
            int aux = u16(cas, off + 6);
            int d = off + 8;
            if (d + len > cas.length) {
                throw new IOException("Chunk \"" + type + "\" at offset " + off + " runs past the end of " + item.getInFile());
            }
            switch (type) {
                case "baud":
                    baud = aux;
                    break;
                case "data":
                    instr.add(GeneratorInstruction.fskRecord(baud, aux, bytes(cas, d, len)));
                    break;
                case "pwms":
                    pwmRate = u16(cas, d);
                    msbFirst = (cas[off + 6] & 4) != 0;
                    break;
                case "pwmc":
                    addSilence(instr, aux);
                    for (int i = 0; i + 3 <= len; i += 3) {
                        instr.add(GeneratorInstruction.pwmTone(scale(cas[d + i] & 0xFF, pwmRate, sampleRate, 2),
                                                               u16(cas, d + i + 1)));
                    }
                    break;
                case "pwmd":
                    instr.add(GeneratorInstruction.pwmData(scale(cas[off + 6] & 0xFF, pwmRate, sampleRate, 2),
                                                           scale(cas[off + 7] & 0xFF, pwmRate, sampleRate, 2),
                                                           msbFirst, bytes(cas, d, len)));
                    break;
                case "pwml":
                    addSilence(instr, aux);
                    int[] halves = new int[len / 2];
                    for (int i = 0; i < halves.length; i++) {
                        halves[i] = scale(u16(cas, d + 2 * i), pwmRate, sampleRate, 1);
                    }
                    instr.add(GeneratorInstruction.pwmRaw(halves));
                    break;
                default:
                    // FUJI (the description) and chunk types without a signal here are skipped
                    break;
            }
        }
        return new ConversionCrate(instr);
    }

    /** Silence before a PWM chunk: milliseconds rounded to the instructions' tenths of a second */
    private static void addSilence(List<GeneratorInstruction> instr, int ms) {
        if (ms >= 50) {
            instr.add(GeneratorInstruction.silence(Math.round(ms / 100f)));
        }
    }

    /** @return a length at the pwms rate as samples at the sample rate, at least min */
    private static int scale(int len, int fromRate, int toRate, int min) {
        return Math.max(min, (int) Math.round(len * (double) toRate / fromRate));
    }

    private static int u16(byte[] b, int off) {
        return (b[off] & 0xFF) | (b[off + 1] & 0xFF) << 8;
    }

    private static int[] bytes(byte[] b, int off, int len) {
        int[] r = new int[len];
        for (int i = 0; i < len; i++) {
            r[i] = b[off + i] & 0xFF;
        }
        return r;
    }
}
