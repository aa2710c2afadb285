package zenvavel.wizard;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import zenvavel.SilenceList;
import zenvavel.Zenvavel;
import zenvavel.ZenvavelUtils;
import zenvavel.config.AbstractConfigEntry;
import zenvavel.dtb.DOS2Binary;
import zenvavel.dtb.DOS2BinaryException;
import zenvavel.plugin.BinaryConvertor;
import zenvavel.plugin.BinaryConvertor.TapeSystem;
import zenvavel.plugin.Plugin;
import zenvavel.plugin.tapeimage.TapeImageConvertor;
import zenvavel.project.ProjectItem;

/**
 * The logic of the wizard for files, kept apart from the dialog: it holds the files, offers for
 * each the convertors of the enabled plugins that take it on the chosen tape system (best first),
 * and creates the project items for the chosen convertors and speeds.
 */
public class WizardBackend {

    /** Prefix of a list of files; each path of the list ends in {@link #LIST_SEPARATOR}. */
    public static final String LIST_PREFIX = "$LIST$ ";
    /** Ends each path of a list of files. */
    public static final String LIST_SEPARATOR = ";";
    /** Extension of the output files created from input names (as the item dialog does). */
    public static final String OUTPUT_EXTENSION = ".wav";
    /** Key of the favourite output directory entry that the item dialog registers. */
    public static final String FAVOURITE_DIR_KEY = "favoriteOutputDirectory";

    /**
     * One way to convert a file: a binary convertor or a tape image convertor.
     */
    public static class Choice {

        private final BinaryConvertor binaryConvertor;
        private final TapeImageConvertor tapeImageConvertor;

        Choice(BinaryConvertor bc, TapeImageConvertor tic) {
            binaryConvertor = bc;
            tapeImageConvertor = tic;
        }

        /** @return the binary convertor, or null for a tape image convertor */
        public BinaryConvertor getBinaryConvertor() {
            return binaryConvertor;
        }

        /** @return the tape image convertor, or null for a binary convertor */
        public TapeImageConvertor getTapeImageConvertor() {
            return tapeImageConvertor;
        }

        /**
         * @param ts tape system
         * @return the speeds to choose from; empty when the convertor takes no speed
         */
        public int[] getSpeeds(TapeSystem ts) {
            if (binaryConvertor == null || !binaryConvertor.requiresSpeed()) {
                return new int[0];
            }
            int[] s = binaryConvertor.getSpeeds(ts);
            return s == null ? new int[0] : s;
        }

        @Override
        public String toString() {
            Plugin p = binaryConvertor != null ? binaryConvertor.getParentPlugin() : tapeImageConvertor.getParentPlugin();
            String d = binaryConvertor != null ? binaryConvertor.getDescription() : tapeImageConvertor.getDescription();
            return p.getName() + ": " + d;
        }
    }

    /**
     * A file of the wizard with the convertors offered for it.
     */
    public static class Entry {

        private final String file;
        private DOS2Binary binary;
        private String problem;
        private List<Choice> choices = new ArrayList<>();
        private Choice chosen;
        private int speed;

        Entry(String file) {
            this.file = file;
        }

        /** @return the input file */
        public String getFile() {
            return file;
        }

        /** @return why no convertor is offered, or null */
        public String getProblem() {
            return problem;
        }

        /** @return the convertors offered, best first */
        public List<Choice> getChoices() {
            return choices;
        }

        /** @return the chosen convertor, or null */
        public Choice getChosen() {
            return chosen;
        }

        /** @return the chosen speed (0 when the convertor takes none) */
        public int getSpeed() {
            return speed;
        }

        /** @param s the speed */
        public void setSpeed(int s) {
            speed = s;
        }
    }

    private final List<Entry> entries = new ArrayList<>();
    private TapeSystem tapeSystem = TapeSystem.US_STANDARD;

    /**
     * Splits the file argument of the wizard.
     *
     * @param files "" for none, one path, or {@link #LIST_PREFIX} followed by paths each ending in
     * {@link #LIST_SEPARATOR}
     * @return the paths
     */
    public static List<String> parseFiles(String files) {
        List<String> r = new ArrayList<>();
        if (files == null || files.isBlank()) {
            return r;
        }
        if (!files.startsWith(LIST_PREFIX)) {
            r.add(files.trim());
            return r;
        }
        for (String f : files.substring(LIST_PREFIX.length()).split(LIST_SEPARATOR)) {
            if (!f.isBlank()) {
                r.add(f.trim());
            }
        }
        return r;
    }

    /**
     * Output file for an input file: its name with {@link #OUTPUT_EXTENSION}, in the favourite
     * output directory when one is set, otherwise beside the input file.
     *
     * @param inFile input file
     * @return output file
     */
    public static String getOutputFile(String inFile) {
        String out = ZenvavelUtils.changeFileExtension(inFile, OUTPUT_EXTENSION);
        String fav = getFavouriteDirectory();
        return fav == null ? out : new File(fav, new File(out).getName()).getPath();
    }

    /**
     * @return the favourite output directory set in Preferences, or null
     */
    static String getFavouriteDirectory() {
        String dir = null;
        // The item dialog adds an entry each time it is built; the last one is the live one.
        for (AbstractConfigEntry e : Zenvavel.getInstance().getConfigClass().getAllEntries()) {
            if (FAVOURITE_DIR_KEY.equals(e.getEntryKey())) {
                dir = e.getAsString();
            }
        }
        return dir == null || dir.isBlank() ? null : dir;
    }

    /**
     * Analyses a binary load file.
     *
     * @param file the file
     * @return the analysed binary
     * @throws IOException if the file cannot be read
     * @throws DOS2BinaryException if the file is not a binary load file
     */
    public static DOS2Binary analyzeBinary(String file) throws IOException, DOS2BinaryException {
        DOS2Binary bf = new DOS2Binary(file, DOS2Binary.CompressionHandling.FULL_SUPPORT);
        bf.analyzeFromFile();
        return bf;
    }

    /**
     * @param file a file name
     * @return true when the name is that of a tape image (.cas)
     */
    public static boolean isTapeImage(String file) {
        return file.toLowerCase().endsWith(".cas");
    }

    /** @return the files of the wizard */
    public List<Entry> getEntries() {
        return entries;
    }

    /** @return the chosen tape system */
    public TapeSystem getTapeSystem() {
        return tapeSystem;
    }

    /**
     * Sets the tape system and offers the convertors anew for every file.
     *
     * @param ts the tape system; {@link TapeSystem#ANY} offers every convertor
     */
    public void setTapeSystem(TapeSystem ts) {
        tapeSystem = ts;
        for (Entry e : entries) {
            offer(e);
        }
    }

    /**
     * Adds files that are not listed yet.
     *
     * @param files the wizard's file argument (see {@link #parseFiles(String)})
     */
    public void addFiles(String files) {
        for (String f : parseFiles(files)) {
            if (entries.stream().noneMatch(e -> e.file.equals(f))) {
                Entry e = new Entry(f);
                entries.add(e);
                offer(e);
            }
        }
    }

    /**
     * Chooses a convertor for a file, with its default speed.
     *
     * @param e the file
     * @param c one of its choices
     */
    public void choose(Entry e, Choice c) {
        e.chosen = c;
        e.speed = c != null && c.getBinaryConvertor() != null && c.getSpeeds(tapeSystem).length > 0
                ? c.getBinaryConvertor().getDefaultSpeed(tapeSystem) : 0;
    }

    /**
     * Fills the choices of a file and chooses the best.
     */
    private void offer(Entry e) {
        e.choices = new ArrayList<>();
        e.problem = null;
        Plugin[] plugins = Zenvavel.getInstance().getPluginManager().getPlugins();
        if (isTapeImage(e.file)) {
            for (Plugin p : plugins) {
                TapeImageConvertor[] tics = p.getTapeImageConvertors();
                for (TapeImageConvertor tic : tics == null ? new TapeImageConvertor[0] : tics) {
                    if (tic.acceptsTapeImage(e.file)) {
                        e.choices.add(new Choice(null, tic));
                    }
                }
            }
            if (e.choices.isEmpty()) {
                e.problem = "No enabled plugin takes this tape image.";
            }
        } else {
            offerBinary(e, plugins);
        }
        choose(e, e.choices.isEmpty() ? null : e.choices.get(0));
    }

    private void offerBinary(Entry e, Plugin[] plugins) {
        if (e.binary == null) {
            try {
                e.binary = analyzeBinary(e.file);
            } catch (IOException ex) {
                e.problem = "Cannot read the file: " + ZenvavelUtils.getExceptionMessage(ex);
                return;
            } catch (DOS2BinaryException ex) {
                e.problem = "Not a binary file: " + ex.getMessage();
                return;
            }
        }
        for (Plugin p : plugins) {
            BinaryConvertor[] bcs = p.getBinaryConvertors(1);
            for (BinaryConvertor bc : bcs == null ? new BinaryConvertor[0] : bcs) {
                if ((tapeSystem == TapeSystem.ANY || bc.isSystemAccepted(tapeSystem)) && bc.acceptsBinary(e.binary)) {
                    e.choices.add(new Choice(bc, null));
                }
            }
        }
        // Stable sort: fully exploiting convertors first, then the higher grade, then plugin order.
        e.choices.sort(Comparator.comparing((Choice c) -> !c.getBinaryConvertor().isSystemFullyExploited(tapeSystem))
                .thenComparing(c -> -c.getBinaryConvertor().getUsabilityGrade()));
        if (e.choices.isEmpty()) {
            e.problem = "No convertor of the enabled plugins takes this binary on the tape system " + tapeSystem + ".";
        }
    }

    /**
     * Creates the items of the files that have a chosen convertor.
     *
     * @param problems receives a line for each file whose item could not be created
     * @return the items, in the order of the files
     */
    public List<ProjectItem> createItems(List<String> problems) {
        List<ProjectItem> items = new ArrayList<>();
        for (Entry e : entries) {
            if (e.chosen == null) {
                continue;
            }
            String out = getOutputFile(e.file);
            try {
                if (e.chosen.getTapeImageConvertor() != null) {
                    items.add(e.chosen.getTapeImageConvertor().getProjectItem(e.file, out));
                } else {
                    // An empty silence list, as the item panels give for an empty field: items copy it.
                    items.add(e.chosen.getBinaryConvertor().getProjectItem(e.binary, e.file, out, e.speed,
                            new SilenceList()));
                }
            } catch (Exception ex) {
                problems.add(e.file + ": " + ZenvavelUtils.getExceptionMessage(ex));
            }
        }
        return items;
    }
}
