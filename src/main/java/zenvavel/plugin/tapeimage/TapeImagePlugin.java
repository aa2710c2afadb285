package zenvavel.plugin.tapeimage;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Properties;

import javax.swing.JLabel;
import javax.swing.JPanel;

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

    @Override
    public ConversionCrate convertItem(ProjectItem item, int sampleRate) throws Exception {
        // Interim: issue 4 writes the tape image conversion.
        throw new UnsupportedOperationException("The tape image conversion is not written yet (issue 4).");
    }
}
