/*
 * Keeps a static registry of configuration classes and moves entry values between a properties
 * file, the entries and the editors of the preferences dialog. On disk each key is the class id, a
 * dot, then the entry key. Registering a class fills its entries from already loaded properties,
 * loadOptions refreshes every registered entry, and saveOptions rebuilds the properties from the
 * entry values. createUI builds the editor panels once and records each entry's editor.
 * applyChanges then verifies all editors before flushing any, and resetCurrentClassToDefaults
 * resets them.
 */
package zenvavel.config;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;

import zenvavel.Zenvavel;
import zenvavel.ZenvavelUtils;

/**
 * Modifiable (configuration) properties for Zenvavel.
 *
 */
public class Configuration {

    /**
     * Null before loading, after a failed load, or if nothing was ever loaded. Entries then
     * receive null values.
     */
    private static Properties prop = null;

    /**
     * Used only to reject a duplicate id; the list below keeps registration order for the dialog
     * and for saving.
     */
    private static final HashMap<String, ConfigClass> CLASS_MAP = new HashMap<>();
    private static final ArrayList<ConfigClass> CLASS_LIST = new ArrayList<>();
    /**
     * Created by setupUI. applyChanges, resetCurrentClassToDefaults and
     * createClassConfigPanelForEntries dereference it, so they need createUI to have run first.
     */
    private static HashMap<AbstractConfigEntry, JComponent> entry2EditorMap;
    /**
     * The panels are built only once, so a class registered after the first createUI call gets no
     * card.
     */
    private static boolean isUICreated = false;

    /**
     * Creates configuration user interface.
     *
     * @param cfgD configuration dialog
     */
    public static void createUI(ConfigDialog cfgD) {
        if (!isUICreated) {
            setupUI(cfgD);

            isUICreated = true;
        } else {
            // Reopened: the editors show the applied values, not edits left by Cancel.
            for (AbstractConfigEntry ace : entry2EditorMap.keySet()) {
                ace.fillEntryEditor(entry2EditorMap.get(ace));
            }
        }
    }

    /**
     * Registers configuration class. Registering a class with an already registered id has no effect.
     *
     * @param c configuration class
     */
    public static void registerClass(ConfigClass c) {

        // Duplicates are detected by id alone. A second object with the same id is dropped, and
        // its entries are never filled.
        Object existing = CLASS_MAP.get(c.getId());
        if (existing == null) {
            CLASS_MAP.put(c.getId(), c);
            CLASS_LIST.add(c);
            Iterator<AbstractConfigEntry> it = c.getAllEntries().iterator();
            while (it.hasNext()) {
                AbstractConfigEntry ace = it.next();
                // DecimalConfigEntry, for one, falls back to its default when its value is null.
                if (prop == null) {
                    ace.setEntryValue(null);
                } else {
                    ace.setEntryValue(prop.getProperty(c.getId() + '.' + ace.getEntryKey()));
                }
            }
        }
    }

    /**
     * Loads options (= configuration) from file.
     *
     * @return true if loading failed
     */
    public static boolean loadOptions(String fileSpec) {
        // Replaces any earlier properties before reading. After an IOException the field is null,
        // so every entry reverts to null.
        prop = new Properties();
        // A null fileSpec means zenvavel.properties appended to the application's config directory
        // string.
        try (FileInputStream fis = new FileInputStream((fileSpec != null) ? fileSpec
                : Zenvavel.getInstance().getConfigDir() + "zenvavel.properties")) {
            prop.load(fis);
        } catch (IOException e) {
            prop = null;
        }

        // Update settings.
        updateRegistredEntries();

        // True means failure, for example when the file does not exist.
        return prop == null;
    }

    /**
     * Save configuration values of entries to a disk-file. Format of persistent disk file is that of minimal Java
     * properties file.
     *
     * @return null or error message
     */
    public static String saveOptions() {
        // Always writes the default file, even if loadOptions read a different fileSpec.
        String fspec = Zenvavel.getInstance().getConfigDir() + "zenvavel.properties";

        // Rebuilt from the entries alone, so keys in the loaded file that belong to no registered
        // entry are dropped from memory and from the saved file.
        prop = new Properties();

        Iterator<ConfigClass> cit = CLASS_LIST.iterator();
        while (cit.hasNext()) {
            ConfigClass c = cit.next();
            Iterator<AbstractConfigEntry> eit = c.getAllEntries().iterator();
            while (eit.hasNext()) {
                AbstractConfigEntry ace = eit.next();
                String ev = ace.getEntryValue();
                // Null values are skipped, so those entries load back as null.
                if (ev != null) {
                    prop.setProperty(c.getId() + '.' + ace.getEntryKey(), ev);
                }
            }
        }

        try (FileOutputStream fos = new FileOutputStream(fspec)) {
            prop.store(fos, "zenvavel-9.0.0");
        } catch (IOException e) {
            return ZenvavelUtils.getExceptionMessage(e);
        }

        return null;
    }

    /**
     * Updates registered entries to values in current Properties list.
     *
     */
    public static void updateRegistredEntries() {
        // Update settings.
        Iterator<ConfigClass> cit = CLASS_LIST.iterator();
        while (cit.hasNext()) {
            ConfigClass c = cit.next();
            Iterator<AbstractConfigEntry> eit = c.getAllEntries().iterator();
            while (eit.hasNext()) {
                AbstractConfigEntry ace = eit.next();
                if (prop == null) {
                    ace.setEntryValue(null);
                } else {
                    ace.setEntryValue(prop.getProperty(c.getId() + '.' + ace.getEntryKey()));
                }
            }
        }
    }

    /**
     * Each class gets a BorderLayout wrapper holding its tabbed panel and is added under its id.
     * The selection is reset only after all classes are added, as addConfigClass requires.
     */
    private static void setupUI(ConfigDialog cfgD) {
        entry2EditorMap = new HashMap<>();

        Iterator<ConfigClass> cit = CLASS_LIST.iterator();
        while (cit.hasNext()) {
            ConfigClass c = cit.next();

            JPanel curClassPanel = new JPanel(new BorderLayout());
            curClassPanel.add("Center", createClassConfigPanel(c));
            cfgD.addConfigClass(c, c.getName(), c.getId(), curClassPanel);
        }

        cfgD.resetClassSelection();
    }

    /**
     * Builds a header label over a Basic tab. An Expert tab is added only when the class has
     * advanced entries.
     */
    public static JPanel createClassConfigPanel(ConfigClass c) {
        JPanel pClassConfig = new JPanel();
        pClassConfig.setLayout(new BorderLayout(0, 4));
        JLabel lClass = new JLabel(c.getName());

        // Set properties to match list selection (for) distinction.
        JList<String> jlsDummy = new JList<>();
        // A throwaway JList supplies the look and feel's selection colors, so the header matches
        // the selected row in the class list.
        lClass.setBackground(jlsDummy.getSelectionBackground());
        lClass.setForeground(jlsDummy.getSelectionForeground());

        lClass.setOpaque(true);
        // Font is the label's default size plus four points.
        lClass.setFont(lClass.getFont().deriveFont(lClass.getFont().getSize() + 4.0f));

        pClassConfig.add("North", lClass);
        JTabbedPane tabs = new JTabbedPane();
        pClassConfig.add("Center", tabs);

        // Add tabs and their content.
        tabs.add("Basic", createClassConfigPanelForEntries(c, c.getBasicEntries()));
        if (!c.getAdvancedEntries().isEmpty()) {
            tabs.add("Expert", createClassConfigPanelForEntries(c, c.getAdvancedEntries()));
        }

        return pClassConfig;
    }

    /**
     * Lays out a label, editor and separator for each entry. A side-by-side entry uses two rows
     * and an under-caption entry uses three. Entry A beside its label takes row 0 for label and
     * editor and row 1 for its separator. An under-caption entry B then takes row 2 for the label,
     * 3 for the editor and 4 for the separator, and the next label starts at row 5.
     */
    public static JScrollPane createClassConfigPanelForEntries(ConfigClass c, List<AbstractConfigEntry> entries) {
        JPanel p = new JPanel();
        GridBagLayout gbl = new GridBagLayout();
        p.setLayout(gbl);

        // The same constraint objects are reused for every row. GridBagLayout copies the
        // constraints on add, so later gridy changes do not move components already added.
        GridBagConstraints gbc1 = new GridBagConstraints();
        gbc1.gridy = 0;
        gbc1.gridx = 0;
        gbc1.anchor = GridBagConstraints.NORTHWEST;
        gbc1.weightx = 0;
        gbc1.insets = new Insets(2, 2, 2, 2);

        GridBagConstraints gbc2 = new GridBagConstraints();
        gbc2.gridy = 0;
        gbc2.gridx = 1;
        gbc2.anchor = GridBagConstraints.NORTHWEST;
        gbc2.fill = GridBagConstraints.HORIZONTAL;
        gbc2.weightx = 1.0;
        gbc2.insets = new Insets(2, 2, 2, 2);

        GridBagConstraints gbc4 = new GridBagConstraints(); // For component under caption.
        gbc4.gridy = 0;
        gbc4.gridx = 0;
        gbc4.anchor = GridBagConstraints.NORTHEAST;
        gbc4.fill = GridBagConstraints.HORIZONTAL;
        gbc4.weightx = 1.0;
        gbc4.insets = new Insets(2, 2, 2, 2);
        gbc4.gridheight = 1;
        gbc4.gridwidth = 2;

        GridBagConstraints gbc5 = new GridBagConstraints(); // For JSeparator.
        gbc5.gridx = 0;
        gbc5.gridy = 0;
        gbc5.anchor = GridBagConstraints.CENTER;
        gbc5.fill = GridBagConstraints.HORIZONTAL;
        gbc5.weightx = 1.0;
        gbc5.insets = new Insets(0, 0, 0, 0);
        gbc5.gridheight = 1;
        gbc5.gridwidth = 2;

        for (AbstractConfigEntry cfe : entries) {
            JLabel lbl = new JLabel(cfe.getName() + ":");
            p.add(lbl, gbc1);

            JComponent comp = cfe.createEntryEditor();
            entry2EditorMap.put(cfe, comp);

            if (!cfe.isComponentUnderCaption()) {
                gbc2.gridy = gbc1.gridy;
                // Combo boxes and spinners keep their preferred width; other editors stretch
                // across the column.
                if (comp instanceof JComboBox || comp instanceof JSpinner) {
                    gbc2.fill = GridBagConstraints.NONE;
                } else {
                    gbc2.fill = GridBagConstraints.HORIZONTAL;
                }
                p.add(comp, gbc2);
                gbc5.gridy = gbc1.gridy + 1;
            } else {
                gbc4.gridy = gbc1.gridy + 1;
                p.add(comp, gbc4);
                gbc5.gridy = gbc4.gridy + 1;
                ++gbc1.gridy;
            }

            // Separator
            p.add(new JSeparator(JSeparator.HORIZONTAL), gbc5);

            gbc1.gridy += 2;
        }
        // Filler.
        GridBagConstraints gbc3 = new GridBagConstraints();
        // The filler row takes all extra vertical space, keeping the entry rows packed at the top.
        gbc3.gridy = gbc1.gridy;
        gbc3.gridx = gbc1.gridx;
        gbc3.gridwidth = 2;
        gbc3.anchor = GridBagConstraints.NORTHWEST;
        gbc3.fill = GridBagConstraints.BOTH;
        gbc3.weightx = 1.0;
        gbc3.weighty = 1.0;
        p.add(new JPanel(), gbc3);

        return new JScrollPane(p); // Add scrollpane for situations when window is too small.
    }

    /**
     * Applies changes in UI components (user-modifiable values of components) to corresponding configuration entries'
     * values.
     *
     * @return null or html-formatted message list
     */
    public static String applyChanges() {
        // Runs two passes: verify every entry, then flush only if none failed. One bad value
        // therefore leaves every entry unchanged.
        ArrayList<String> msgVect = new ArrayList<>(2);

        // First verify.
        Iterator<ConfigClass> cit = CLASS_LIST.iterator();
        while (cit.hasNext()) {
            ConfigClass c = cit.next();
            Iterator<AbstractConfigEntry> eit = c.getAllEntries().iterator();
            while (eit.hasNext()) {
                AbstractConfigEntry ace = eit.next();
                JComponent comp = entry2EditorMap.get(ace);
                if (comp != null) { // Should be.
                    String emsg = ace.verifyEntry(comp);
                    if (emsg != null) {
                        // Each message is prefixed with the entry description, and the whole list
                        // is joined into one HTML message.
                        msgVect.add(ace.getEntryDescription() + ": " + emsg);
                    }
                }
            }
        }

        if (!msgVect.isEmpty()) {
            // Configuration contains errors.
            return ZenvavelUtils.getHtmlFormatedMessageList(msgVect);
        }

        // Now that no errors have been found, "publish".
        cit = CLASS_LIST.iterator();
        while (cit.hasNext()) {
            ConfigClass c = cit.next();
            Iterator<AbstractConfigEntry> eit = c.getAllEntries().iterator();
            while (eit.hasNext()) {
                AbstractConfigEntry ace = eit.next();
                JComponent comp = entry2EditorMap.get(ace);
                if (comp != null) { // Should be.
                    ace.flushValueFromEditor(comp);
                }
            }
        }

        // Configuration applied with no errors.
        return null;
    }

    /**
     * Resets current class (= one where current value is selected) to default values.
     *
     * @param selectedClass class selected in the dialog
     */
    static void resetCurrentClassToDefaults(ConfigClass selectedClass) {
        if (selectedClass == null) {
            return;
        }

        // Pick current entries and reset them.
        Iterator<AbstractConfigEntry> it = selectedClass.getAllEntries().iterator();
        while (it.hasNext()) {
            AbstractConfigEntry ace = it.next();
            ace.resetEditorToDefault(entry2EditorMap.get(ace));
        }
    }
    
    private Configuration() {
        // No instance creation needed.
    }
}
