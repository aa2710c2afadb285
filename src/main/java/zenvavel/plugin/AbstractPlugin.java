package zenvavel.plugin;

import java.awt.Component;
import java.awt.Window;
import java.util.Locale;
import java.util.Properties;

import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import zenvavel.ZenvavelUtils;
import zenvavel.plugin.tapeimage.TapeImageConvertor;

/**
 * The common part of the plugins: name, countries, the lazily created item panel, header names
 * made from file names, and the panel settings (speed and type) kept between runs and for new
 * items.
 */
public abstract class AbstractPlugin implements Plugin, NameCreationProvider {

    /** Persistence key of the speed */
    protected static final String PROP_SPEED = "speed";
    /** Persistence key of the conversion type (or loader, or tape mode) */
    protected static final String PROP_TYPE = "type";

    private final String name;
    private final String[] countries;
    private final int maxNameLength;
    private JPanel itemPanel;

    /**
     * The input and output files of the item dialog that holds the item panel; empty while the
     * panel is in no such dialog.
     */
    protected final InOutProvider ioProvider = new InOutProvider() {
        private InOutProvider dialog() {
            Window w = itemPanel == null ? null : SwingUtilities.getWindowAncestor(itemPanel);
            return w instanceof InOutProvider ? (InOutProvider) w : null;
        }

        @Override
        public String getInFile() {
            InOutProvider p = dialog();
            return p == null ? "" : p.getInFile();
        }

        @Override
        public String getOutFile() {
            InOutProvider p = dialog();
            return p == null ? "" : p.getOutFile();
        }

        @Override
        public void registerFileChooser(JFileChooser fc) {
            InOutProvider p = dialog();
            if (p != null) {
                p.registerFileChooser(fc);
            }
        }
    };

    /**
     * @param name name shown for the plugin
     * @param maxNameLength longest header name made by {@link #createFileName(String)}
     * @param countries country codes of the plugin's tape systems
     */
    protected AbstractPlugin(String name, int maxNameLength, String... countries) {
        this.name = name;
        this.maxNameLength = maxNameLength;
        this.countries = countries;
    }

    /**
     * Creates the item panel; called on the first {@link #getItemPanel()}, when the application
     * exists. The panel is cleared to its defaults after it is created.
     *
     * @return the panel
     */
    protected abstract JPanel createItemPanel();

    /** Resets the panel to its defaults. */
    protected abstract void clearPanel();

    /**
     * @return the panel's own check of its data (null when valid)
     */
    protected abstract String verifyPanel();

    /**
     * @return the speed and type chosen on the panel, or null when the panel has none
     */
    protected abstract Properties getSettings();

    /**
     * Puts settings returned by {@link #getSettings()} on a cleared panel.
     *
     * @param p the settings
     */
    protected abstract void applySettings(Properties p);

    /**
     * @param p settings
     * @param key a key
     * @return the key's value as a number
     */
    protected static int intProp(Properties p, String key) {
        return Integer.parseInt(p.getProperty(key));
    }

    /**
     * @param speed speed
     * @param type type index
     * @return settings holding both
     */
    protected static Properties settings(int speed, int type) {
        Properties p = new Properties();
        p.setProperty(PROP_SPEED, Integer.toString(speed));
        p.setProperty(PROP_TYPE, Integer.toString(type));
        return p;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String[] getCountries() {
        return countries.clone();
    }

    @Override
    public BinaryConvertor[] getBinaryConvertors(int version) {
        return null;
    }

    @Override
    public TapeImageConvertor[] getTapeImageConvertors() {
        return null;
    }

    @Override
    public boolean isUsingAlternateFileChooser() {
        return false;
    }

    @Override
    public Component getItemPanel() {
        if (itemPanel == null) {
            itemPanel = createItemPanel();
            clearPanel();
        }
        return itemPanel;
    }

    @Override
    public String validateItemOnPanel() {
        getItemPanel();
        if (ioProvider.getInFile().isBlank()) {
            return "No input file is given.";
        }
        return verifyPanel();
    }

    /**
     * Clears the panel; a panel reset for a new item keeps the speed and type last chosen.
     */
    @Override
    public void resetPanel(boolean forNewItem) {
        getItemPanel();
        Properties keep = forNewItem ? getSettings() : null;
        clearPanel();
        if (keep != null) {
            applySettings(keep);
        }
    }

    @Override
    public Properties getItemPanelPersistenceProperties() {
        return itemPanel == null ? null : getSettings();
    }

    @Override
    public void setItemPanelPersistenceProperties(Properties props) throws Exception {
        getItemPanel();
        applySettings(props);
    }

    @Override
    public String createFileName(String fileName) {
        return createFileName(fileName, maxNameLength);
    }

    /**
     * Makes an upper-case header name of the file name without its extension; characters
     * outside ATASCII 32-95 become '_'.
     */
    @Override
    public String createFileName(String fileName, int maxLength) {
        String base = ZenvavelUtils.stripFileExtension(fileName).toUpperCase(Locale.ROOT);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < base.length() && sb.length() < maxLength; i++) {
            char c = base.charAt(i);
            sb.append(c >= 32 && c <= 95 ? c : '_');
        }
        return sb.toString();
    }
}
