package zenvavel.batch;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import zenvavel.SilenceList;
import zenvavel.Zenvavel;
import zenvavel.ZenvavelUtils;
import zenvavel.dtb.DOS2Binary;
import zenvavel.dtb.DOS2BinaryException;
import zenvavel.plugin.BinaryConvertor;
import zenvavel.plugin.Plugin;
import zenvavel.plugin.tapeimage.TapeImageConvertor;
import zenvavel.project.ProjectItem;
import zenvavel.wizard.WizardBackend;

/**
 * Reads a batch file and creates a project item for each of its lines. A line holds, separated by
 * {@code ;}, the plugin name, the convertor description and the speed as "List assets" prints
 * them (the single quotes around names may be kept or left out), the input file and optionally the
 * output file. The speed may be empty: the convertor's default speed is then used; convertors
 * without speeds and tape image convertors ignore it. Relative paths are taken from the batch
 * file's directory; without an output file, the wizard's output name is used. Blank lines and lines
 * starting with {@code #} are skipped. Example:
 *
 * <pre>
 * # plugin; convertor; speed; input file; output file
 * 'Standard Plus';'Standard Plus SITRE';760;games/game.xex;out/game.wav
 * </pre>
 */
public class BatchProcessor {

    /** Separates the fields of a line. */
    public static final String SEPARATOR = ";";
    /** Starts a comment line. */
    public static final String COMMENT = "#";
    /** Format of the number put before output file names (this program's choice, as WaveOutput numbers). */
    private static final String NUMBER_FORMAT = "%03d";

    private final File batchFile;
    private final boolean numberOutputFiles;
    private final List<String> messages = new ArrayList<>();

    /**
     * @param batchFile the batch file
     * @param numberOutputFiles true to put an ascending number (from 1) before each output file name
     */
    public BatchProcessor(File batchFile, boolean numberOutputFiles) {
        this.batchFile = batchFile;
        this.numberOutputFiles = numberOutputFiles;
    }

    /**
     * @return one message per processed line ("I " done, "E " wrong), with the line number
     */
    public List<String> getMessages() {
        return messages;
    }

    /**
     * Processes the batch file. A line with an error is reported and skipped.
     *
     * @return the items created, in the order of the lines
     * @throws BatchException if the batch file cannot be read
     */
    public List<ProjectItem> processBatch() throws BatchException {
        messages.clear();
        List<String> lines;
        try {
            lines = Files.readAllLines(batchFile.toPath(), StandardCharsets.UTF_8);
        } catch (IOException | RuntimeException e) {
            throw new BatchException("Unable to read the batch file " + batchFile + ": "
                    + ZenvavelUtils.getExceptionMessage(e), e);
        }
        List<ProjectItem> items = new ArrayList<>();
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i).trim();
            if (line.isEmpty() || line.startsWith(COMMENT)) {
                continue;
            }
            try {
                ProjectItem item = processLine(line, items.size() + 1);
                items.add(item);
                messages.add("I Line " + (i + 1) + ": " + item.getInFile() + " -> " + item.getOutFile());
            } catch (Exception e) {
                messages.add("E Line " + (i + 1) + ": " + (e instanceof IllegalArgumentException
                        ? e.getMessage() : ZenvavelUtils.getExceptionMessage(e)));
            }
        }
        messages.add("I " + items.size() + " item(s) created.");
        return items;
    }

    /**
     * Creates the item of one line; an {@link IllegalArgumentException} says what is wrong with it.
     */
    private ProjectItem processLine(String line, int number) throws Exception {
        String[] f = line.split(SEPARATOR, -1);
        if (f.length < 4 || f.length > 5) {
            throw new IllegalArgumentException("Expected plugin; convertor; speed; input file[; output file], found "
                    + f.length + " field(s).");
        }
        String pluginName = unquote(f[0]);
        String convName = unquote(f[1]);
        String speedText = f[2].trim();
        String in = resolve(f[3].trim());
        String out = f.length == 5 && !f[4].isBlank() ? resolve(f[4].trim()) : WizardBackend.getOutputFile(in);
        if (numberOutputFiles) {
            File o = new File(out);
            out = new File(o.getParentFile(), String.format(NUMBER_FORMAT, number) + o.getName()).getPath();
        }
        Plugin plugin = Arrays.stream(Zenvavel.getInstance().getPluginManager().getPlugins())
                .filter(p -> p.getName().equals(pluginName)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Unknown or disabled plugin '" + pluginName + "'."));
        if (!new File(in).isFile()) {
            throw new IllegalArgumentException("Input file not found: " + in);
        }
        BinaryConvertor[] bcs = plugin.getBinaryConvertors(1);
        for (BinaryConvertor bc : bcs == null ? new BinaryConvertor[0] : bcs) {
            if (bc.getDescription().equals(convName)) {
                return binaryItem(bc, speedText, in, out);
            }
        }
        TapeImageConvertor[] tics = plugin.getTapeImageConvertors();
        for (TapeImageConvertor tic : tics == null ? new TapeImageConvertor[0] : tics) {
            if (tic.getDescription().equals(convName)) {
                if (!tic.acceptsTapeImage(in)) {
                    throw new IllegalArgumentException("'" + convName + "' does not take the tape image " + in);
                }
                return tic.getProjectItem(in, out);
            }
        }
        throw new IllegalArgumentException("Unknown convertor '" + convName + "' of plugin '" + pluginName + "'.");
    }

    private ProjectItem binaryItem(BinaryConvertor bc, String speedText, String in, String out) throws Exception {
        int speed = 0;
        if (bc.requiresSpeed()) {
            int[] speeds = bc.getSpeeds(BinaryConvertor.TapeSystem.ANY);
            try {
                speed = speedText.isEmpty() ? bc.getDefaultSpeed(BinaryConvertor.TapeSystem.ANY) : Integer.parseInt(speedText);
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("The speed '" + speedText + "' is not a number.");
            }
            final int s = speed;
            if (speeds != null && Arrays.stream(speeds).noneMatch(v -> v == s)) {
                throw new IllegalArgumentException("The speed " + s + " is not one of '" + bc.getDescription()
                        + "': " + Arrays.toString(speeds));
            }
        }
        DOS2Binary bf;
        try {
            bf = WizardBackend.analyzeBinary(in);
        } catch (DOS2BinaryException e) {
            throw new IllegalArgumentException("Not a binary file: " + in + ": " + e.getMessage());
        }
        if (!bc.acceptsBinary(bf)) {
            throw new IllegalArgumentException("'" + bc.getDescription() + "' does not take the binary " + in);
        }
        // An empty silence list, as the item panels give for an empty field: items copy it.
        return bc.getProjectItem(bf, in, out, speed, new SilenceList());
    }

    /** Trims a field and removes the single quotes that "List assets" puts around names. */
    private static String unquote(String s) {
        String t = s.trim();
        return t.length() >= 2 && t.startsWith("'") && t.endsWith("'") ? t.substring(1, t.length() - 1) : t;
    }

    /** Resolves a path of the batch file against the batch file's directory. */
    private String resolve(String path) {
        File p = new File(path);
        File dir = batchFile.getAbsoluteFile().getParentFile();
        return p.isAbsolute() || dir == null ? p.getPath() : new File(dir, path).getPath();
    }
}
