/*
 * Modal Swing dialog in which the user picks a plugin, enters an input and an output file path,
 * and fills in that plugin's own settings panel. Each settings panel is one card of a CardLayout,
 * keyed by the plugin's class name. Callers add plugins with setupPlugin and then call
 * selectInitialPlugin; prepareEdit loads an existing ProjectItem. On OK the selected plugin
 * validates its panel and builds the item that getLastItem returns, while Cancel or closing leaves
 * that null. The UIPersistor methods save and restore the bounds, the directories of four lazily
 * created file choosers, the plugin index and per-plugin panel properties; setPersistenceData must
 * run before setupPlugin for those properties to reach the panels.
 */
package zenvavel;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;

import zenvavel.config.StringConfigEntry;
import zenvavel.filefilter.AtariTypicalFileFilter;
import zenvavel.filefilter.CasFileFilter;
import zenvavel.filefilter.WavCasFileFilter;
import zenvavel.plugin.InOutProvider;
import zenvavel.plugin.Plugin;
import zenvavel.project.ProjectItem;

/**
 * Dialog for entering data of one project item to the project.
 *
 */
public final class ProjectItemDialog extends JDialog implements InOutProvider, UIPersistor {

    /**
     * Output directory preference, created and registered by the owner constructor. When it is not
     * blank, synchronizeOutputFile puts the derived ".wav" name in this directory instead of
     * beside the input file.
     */
    private StringConfigEntry cfgFavoriteWaveDirectory;
    /**
     * Choosers passed to registerFileChooser are appended here; only the owner constructor creates
     * the list.
     */
    private ArrayList<JFileChooser> auxFileChoosers;
    /**
     * Plugin combo index, taken from saved data or set to 0 by setPersistenceDefaults.
     * selectInitialPlugin uses it only when it lies between 0 and the item count minus one.
     */
    private int persistenceSelectedIndex;
    /**
     * Becomes true only in setPersistenceDefaults, so callers can tell a run with the default
     * layout from a restored one.
     */
    private boolean werePersistenceDefaultsUsed;
    /**
     * All four choosers stay null until their first browse. The normal pair serves plugins whose
     * isUsingAlternateFileChooser is false and the alternate pair serves the rest, so each pair
     * keeps its own directory and filter.
     */
    private JFileChooser fcNormalInput;
    private JFileChooser fcNormalOutput;
    private JFileChooser fcAltInput;
    private JFileChooser fcAltOutput;
    /**
     * Directory paths from saved data, applied when the matching chooser is created;
     * getPersistenceData writes them back unchanged for a chooser that was never opened.
     */
    private String normalInputDir;
    private String normalOutputDir;
    private String altInputDir;
    private String altOutputDir;
    /**
     * Every plugin passed to setupPlugin; getPersistenceData walks it to gather panel properties.
     * Because this is a set, a plugin added twice is kept once here even though the combo box
     * lists it twice.
     */
    private Set<Plugin> plugins;
    /**
     * Saved panel properties keyed by plugin class name. The map starts empty, setPersistenceData
     * replaces it as a whole, and setupPlugin reads it, so only plugins added after a restore
     * receive their properties.
     */
    private HashMap<String, Properties> pluginPanelPersistenceProperties = new HashMap<>();

    /**
     * Creates a new instance of {@code ProjectItemDialog}.
     *
     * @param owner owner of the dialog
     */
    public ProjectItemDialog(JFrame owner) {
        // Modal, with the frame as owner: setVisible(true) blocks the caller until OK, Cancel or
        // close hides the dialog, after which getLastItem can be read.
        super(owner, true);
        initComponents();
        // Pressing Enter in any field triggers OK, and with it the plugin validation in
        // onDialogApproved.
        getRootPane().setDefaultButton(btnOK);
        // The entry is added to the configuration object of the Zenvavel instance;
        // synchronizeOutputFile reads its value on each use instead of caching it.
        cfgFavoriteWaveDirectory = new StringConfigEntry("favoriteOutputDirectory", "Favorite output directory", null);
        Zenvavel.getInstance().getConfigClass().addEntry(cfgFavoriteWaveDirectory);
        werePersistenceDefaultsUsed = false;
        auxFileChoosers = new ArrayList<JFileChooser>();
        plugins = new HashSet<Plugin>();
    }

    /**
     * Creates new {@code ProjectItemDialog}.
     */
    public ProjectItemDialog() {
        // Builds only the UI, for the debugging main; the configuration entry, the chooser list
        // and the plugin set are created only by the owner constructor.
        setModal(true);
        initComponents();
    }

    /**
     * Initializes UI components.
     */
    private void initComponents() {

        pMainPart = new JPanel();
        pCommonPart = new JPanel();
        pPlugin = new JPanel();
        jlbPlugin = new JLabel();
        jcoPlugins = new JComboBox<Plugin>();
        pMain = new JPanel();
        jlbInFile = new JLabel();
        jtfInFile = new JTextField();
        btnBrowseIn = new JButton();
        jlbOutFile = new JLabel();
        jtfOutFile = new JTextField();
        btnBrowseOut = new JButton();
        pItemSettings = new JPanel();
        pPlaceholder = new JPanel();
        jlbPlaceholder = new JLabel();
        pControls = new JPanel();
        btnOK = new JButton();
        btnCancel = new JButton();
        btnClear = new JButton();

        // The window listener routes closing to dialogClosing instead of a default action, so the
        // close button clears the last item exactly as Cancel does.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        setTitle("Project Item");
        setModal(true);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent evt) {
                dialogClosing(evt);
            }
        });

        pMainPart.setMinimumSize(new Dimension(0, 0));
        pMainPart.setLayout(new GridBagLayout());

        pCommonPart.setLayout(new BorderLayout(4, 4));

        pPlugin.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder()));
        pPlugin.setToolTipText("Select plugin");
        pPlugin.setLayout(new FlowLayout(FlowLayout.LEFT, 4, 4));

        jlbPlugin.setText("Plugin:");
        pPlugin.add(jlbPlugin);

        // Twelve rows show before the list scrolls. The renderer draws each plugin with its name
        // and up to three flags, and a selection change switches the settings card.
        jcoPlugins.setMaximumRowCount(12);
        jcoPlugins.setToolTipText("");
        jcoPlugins.setRenderer(new PluginCellRenderer());
        jcoPlugins.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent evt) {
                onPluginChanged(evt);
            }
        });
        pPlugin.add(jcoPlugins);
        pCommonPart.add(pPlugin, BorderLayout.NORTH);

        pMain.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder()));
        pMain.setToolTipText("");
        pMain.setLayout(new GridBagLayout());

        jlbInFile.setText("Input file:");
        jlbInFile.setToolTipText("Click to obtain information about input file");
        // A single click on this label opens statistics for the typed input path; a click on the
        // output label fills in the output path.
        jlbInFile.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent evt) {
                onInputFileLabelClicked(evt);
            }
        });

        // pMain is a three-column grid, with the input label, text field and Browse button in the
        // first row and the output ones in the second. Only the text field column has horizontal
        // weight, so resizing widens the fields while labels and buttons keep their size.
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(4, 4, 0, 0);
        pMain.add(jlbInFile, gridBagConstraints);
        jtfInFile.setColumns(24);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 0.3;
        gridBagConstraints.insets = new Insets(4, 4, 0, 0);
        pMain.add(jtfInFile, gridBagConstraints);
        // Mnemonics give keyboard access to the input and output choosers.
        btnBrowseIn.setMnemonic('b');
        btnBrowseIn.setText("Browse...");
        btnBrowseIn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                onBrowseInputFile(evt);
            }
        });

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.insets = new Insets(4, 4, 0, 4);
        pMain.add(btnBrowseIn, gridBagConstraints);

        jlbOutFile.setText("Output file:");
        jlbOutFile.setToolTipText("Click to automatically set output file");
        jlbOutFile.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent evt) {
                onOutputFileLabelClicked(evt);
            }
        });

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(4, 4, 4, 0);
        pMain.add(jlbOutFile, gridBagConstraints);
        jtfOutFile.setColumns(24);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 0.3;
        gridBagConstraints.insets = new Insets(4, 4, 4, 0);
        pMain.add(jtfOutFile, gridBagConstraints);

        btnBrowseOut.setMnemonic('o');
        btnBrowseOut.setText("Browse...");
        btnBrowseOut.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                onBrowseOutputFile(evt);
            }
        });

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.insets = new Insets(4, 4, 4, 4);
        pMain.add(btnBrowseOut, gridBagConstraints);

        pCommonPart.add(pMain, BorderLayout.CENTER);
        // Within pMainPart the plugin and file part sits on top and fills only horizontally. The
        // settings cards below fill both ways with weighty 1, so all extra height goes to the
        // plugin panel.
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(2, 4, 2, 4);
        pMainPart.add(pCommonPart, gridBagConstraints);

        pItemSettings.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        // setupPlugin adds a card under each plugin's class name. The empty placeholder is added
        // first, and the layout shows it until a plugin card is shown by name.
        pItemSettings.setLayout(new CardLayout());

        pPlaceholder.setLayout(new GridLayout(1, 0));
        pPlaceholder.add(jlbPlaceholder);

        pItemSettings.add(pPlaceholder, "card3");

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(2, 4, 2, 4);
        pMainPart.add(pItemSettings, gridBagConstraints);

        getContentPane().add(pMainPart, BorderLayout.CENTER);

        btnOK.setText("OK");
        btnOK.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                onDialogApproved(evt);
            }
        });

        pControls.add(btnOK);
        btnCancel.setText("Cancel");
        btnCancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                onDialogCancelled(evt);
            }
        });

        pControls.add(btnCancel);
        btnClear.setText("Clear");
        btnClear.setToolTipText("Reset the entered values");
        btnClear.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                onClearDialog(evt);
            }
        });

        pControls.add(btnClear);
        getContentPane().add(pControls, BorderLayout.SOUTH);
        // Packed to preferred size here; setPersistenceData or setPersistenceDefaults later
        // replaces these bounds.
        pack();
    }

    /**
     * Event handler of "btnBrowseOut" button.
     *
     * @param evt event object
     */
    private void onBrowseOutputFile(ActionEvent evt) {
        // The selected plugin decides whether the alternate or the normal output chooser is used,
        // and each remembers its own directory.
        JFileChooser chooser;
        if (getSelectedPlugin().isUsingAlternateFileChooser()) {
            chooser = getFcAltOutput();
        } else {
            chooser = getFcNormalOutput();
        }
        // With Shift held, an existing regular file named in the field is preselected; otherwise
        // the chooser opens on its last directory and selection.
        if ((evt.getModifiers() & ActionEvent.SHIFT_MASK) != 0) {
            // Use file name in control as default
            File sf = new File(jtfOutFile.getText());
            if (sf.isFile()) {
                chooser.setSelectedFile(sf);
            }
        }
        // A save dialog accepts a name that does not exist yet. On approval the absolute path
        // replaces the field text, and a cancel leaves the field as it was.
        int r = chooser.showSaveDialog(this);
        if (r == JFileChooser.APPROVE_OPTION) {
            File f = chooser.getSelectedFile();
            if (f != null) {
                jtfOutFile.setText(f.getAbsolutePath());
            }
        }
    }

    /**
     * Event handler of "btnBrowseIn" button.
     *
     * @param evt event object
     */
    private void onBrowseInputFile(ActionEvent evt) {
        // Chooses between the alternate and normal input choosers in the same way as the output
        // browse does.
        JFileChooser chooser;
        if (getSelectedPlugin().isUsingAlternateFileChooser()) {
            chooser = getFcAltInput();
        } else {
            chooser = getFcNormalInput();
        }
        if ((evt.getModifiers() & ActionEvent.SHIFT_MASK) != 0) {
            // Use file name in control as default
            File sf = new File(jtfInFile.getText());
            if (sf.isFile()) {
                chooser.setSelectedFile(sf);
            }
        }
        // The path is written into the field even when it is not a regular file, for example a
        // directory. The user is only warned and can still press OK.
        int r = chooser.showOpenDialog(this);
        if (r == JFileChooser.APPROVE_OPTION) {
            File f = chooser.getSelectedFile();
            if (f == null) {
                return;
            }
            jtfInFile.setText(f.getAbsolutePath());
            if (!f.isFile()) {
                warn("Selected input file is not a regular file.");
            }
        }
    }

    /**
     * Event handler of "jcoPlugins" combo box.
     *
     * @param evt event object
     */
    private void onPluginChanged(ItemEvent evt) {
        // The combo box reports DESELECTED for the old item and SELECTED for the new one, and only
        // the latter acts. The card name comes from the same getPluginClassName call that
        // setupPlugin used as the card key, and a null name leaves the current card showing.
        if (evt.getStateChange() == ItemEvent.SELECTED) {
            CardLayout c = (CardLayout) pItemSettings.getLayout();
            String s = Zenvavel.getInstance().getPluginManager().getPluginClassName(
                    (Plugin) jcoPlugins.getSelectedItem());
            if (s != null) {
                c.show(pItemSettings, s);
            }
        }
    }

    /**
     * Event handler of "btnClear" button.
     *
     * @param evt event object
     */
    private void onClearDialog(ActionEvent evt) {
        // Resets only the visible plugin panel, with forNewItem false, and empties both file
        // fields.
        clear(false, false);
    }

    /**
     * Event handler for window closing.
     *
     * @param evt event object
     */
    private void dialogClosing(WindowEvent evt) {
        // Same result as Cancel: no item is returned. The dialog is hidden but, unlike after OK,
        // not disposed.
        tmpRecord = null;
        setVisible(false);
    }

    /**
     * Event handler for "btnCancel" button.
     *
     * @param evt event object
     */
    private void onDialogCancelled(ActionEvent evt) {
        tmpRecord = null;
        setVisible(false);
    }
    /**
     * Result of the last approval. onDialogApproved sets it from the plugin, and Cancel or close
     * sets it to null; it is package visible, so other classes in the package can also read or
     * reset it.
     */
    ProjectItem tmpRecord;

    /**
     * Returns project item that was last confirmed by the user (with the OK button).
     *
     * @return ProjectItem object previously confirmed by the user or null if no item was confirmed
     */
    public ProjectItem getLastItem() {
        return tmpRecord;
    }

    /**
     * Event handler for "btnOK" button.
     *
     * @param evt event object
     */
    private void onDialogApproved(ActionEvent evt) {
        // Check if input file exists
        File f = new File(getInFile());
        if (!f.exists()) {
            warn("Input file does not exist, this may result in further errors.");
        }
        // With no plugin in the combo box nothing can build an item, so OK does nothing further
        // and the dialog stays open.
        Plugin pgn = getSelectedPlugin();
        if (pgn == null) {
            return;
        }
        String vdi;
        // validateItemOnPanel returns null when the panel data are valid and otherwise a reason
        // text. That text is embedded in an HTML message while the dialog stays open for
        // correction; only the valid branch asks the plugin to build the item and then hides and
        // disposes the dialog.
        if ((vdi = pgn.validateItemOnPanel()) == null) {
            // Item data passes plugin validation, approve it
            tmpRecord = pgn.getItemFromPanel();
            setVisible(false);
            dispose();
        } else {
            warn("<HTML>The project item is invalid for the following reason(s):<BR>" + vdi + "<BR>Correct the data entered.</HTML>");
        }
    }

    /**
     * Event handler for click on output file label.
     *
     * @param evt event object
     */
    private void onOutputFileLabelClicked(MouseEvent evt) {
        // Only the first click counts. A double click delivers one click with count 1 and then one
        // with count 2, so the output path is derived once, not twice.
        if (evt.getClickCount() != 1) {
            return;
        }
        synchronizeOutputFile();
    }

    /**
     * Event handler for click on input file label.
     *
     * @param evt event object
     */
    private void onInputFileLabelClicked(MouseEvent evt) {
        if (evt.getClickCount() != 1) {
            return;
        }
        showStatistics();
    }

    /**
     * Serializable snapshot exchanged through getPersistenceData and setPersistenceData. The four
     * file fields hold chooser directory paths, pluginIndex holds the combo selection or -1, and
     * pluginProperties holds panel properties keyed by plugin class name.
     */
    private static class PersistentData implements Serializable {

        Rectangle dialogBounds;
        String fcInputFile;
        String fcOutputFile;
        String fcAltInputFile;
        String fcAltOutputFile;
        int pluginIndex;
        HashMap<String, Properties> pluginProperties;
    }

    /**
     * The main method, used for debugging purposes.
     *
     * @param args command line arguments
     */
    public static void main(String args[]) {
        // Runs on the event dispatch thread and uses the constructor without an owner, which has
        // no configuration entry and no plugins.
        EventQueue.invokeLater(new Runnable() {

            public void run() {
                new ProjectItemDialog().setVisible(true);
            }
        });
    }

    /**
     * Adds plugin to the dialog.
     *
     * @param pgn {@code Plugin} to be added to the dialog
     */
    public void setupPlugin(Plugin pgn) {
        // The combo item is added before its card. When the first item added becomes selected, its
        // selection event finds no card under that name yet and shows nothing, so
        // selectInitialPlugin shows the card explicitly afterwards.
        jcoPlugins.addItem(pgn);
        String clsn = Zenvavel.getInstance().getPluginManager().getPluginClassName(pgn);
        pItemSettings.add(clsn, pgn.getItemPanel());
        plugins.add(pgn);
        // Saved properties are applied only if present under the class name. Any exception the
        // plugin throws while applying them is logged and swallowed, so a bad entry does not stop
        // the plugin from being added.
        try {
            // Check if persistence data are available and try to set ItemPanel according to it
            Properties props = pluginPanelPersistenceProperties.get(clsn);
            if (props == null) {
                return;
            }
            pgn.setItemPanelPersistenceProperties(props);
        } catch (Exception e) {
            Zenvavel.getLog().log(Level.SEVERE, e.getMessage(), e);
        }
    }

    /**
     * Shows card with latest selected plugin. Must be called after adding all plugins.
     */
    public void selectInitialPlugin() {
        CardLayout c = (CardLayout) pItemSettings.getLayout();
        int count = jcoPlugins.getItemCount();
        // A stored index beyond the current plugin count, or -1 for no selection, falls back to the
        // first plugin. At least one plugin must have been added, otherwise setSelectedIndex(0)
        // throws.
        if (count > persistenceSelectedIndex && persistenceSelectedIndex >= 0) {
            jcoPlugins.setSelectedIndex(persistenceSelectedIndex);
        } else {
            jcoPlugins.setSelectedIndex(0);
        }
        // setSelectedIndex fires no event when that index is already selected, as it is after the
        // first addItem, so the card is shown here directly instead of through onPluginChanged.
        c.show(pItemSettings, Zenvavel.getInstance().getPluginManager().getPluginClassName(
                (Plugin) jcoPlugins.getSelectedItem()));
    }

    /**
     * Renderer for the plugins combo box, showing plugin name and country flags.
     */
    private static class PluginCellRenderer extends JPanel implements ListCellRenderer<Plugin> {

        /**
         * Returned by getInsets, giving each rendered cell 3 pixels of padding on every side.
         */
        private Insets insets = new Insets(3, 3, 3, 3);
        private JLabel lblText;
        private JLabel lblIcon1;
        private JLabel lblIcon2;
        private JLabel lblIcon3;
        private JPanel pIcons;
        /**
         * Flags stay null when loading fails. A missing resource gives a null URL, the ImageIcon
         * constructor then throws, and the catch logs it, so icons loaded before the failure are
         * kept and all later ones stay null.
         */
        private ImageIcon csFlag = null;
        private ImageIcon plFlag = null;
        private ImageIcon gbFlag = null;
        private ImageIcon unFlag = null;
        private ImageIcon gdrFlag = null;
        private ImageIcon usFlag = null;
        private ImageIcon clFlag = null;
        private ImageIcon skFlag = null;
        private JLabel[] iconLabels = null;

        /**
         * A single panel is reused for every cell: the text sits in the center and three bordered
         * flag labels sit on the right, all reconfigured on each render call.
         */
        PluginCellRenderer() {
            setOpaque(true);
            lblText = new JLabel();
            lblIcon1 = new JLabel();
            lblIcon2 = new JLabel();
            lblIcon3 = new JLabel();
            pIcons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 2, 0));
            setLayout(new BorderLayout(4, 0));
            lblText.setOpaque(false);
            pIcons.setOpaque(false);
            // Three fixed slots limit the flags shown per plugin to three.
            iconLabels = new JLabel[3];
            iconLabels[0] = lblIcon1;
            iconLabels[1] = lblIcon2;
            iconLabels[2] = lblIcon3;
            for (JLabel icon : iconLabels) {
                pIcons.add(icon);
                icon.setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY));
            }
            add(BorderLayout.EAST, pIcons);
            add(BorderLayout.CENTER, lblText);
            try {
                csFlag = new ImageIcon(getClass().getResource("/zenvavel/resources/flag_cs.png"));
                plFlag = new ImageIcon(getClass().getResource("/zenvavel/resources/flag_pl.png"));
                gbFlag = new ImageIcon(getClass().getResource("/zenvavel/resources/flag_gb.png"));
                unFlag = new ImageIcon(getClass().getResource("/zenvavel/resources/flag_un.png"));
                gdrFlag = new ImageIcon(getClass().getResource("/zenvavel/resources/flag_gdr.png"));
                usFlag = new ImageIcon(getClass().getResource("/zenvavel/resources/flag_us.png"));
                clFlag = new ImageIcon(getClass().getResource("/zenvavel/resources/flag_cl.png"));
                skFlag = new ImageIcon(getClass().getResource("/zenvavel/resources/flag_sk.png"));
            } catch (Exception e) {
                Zenvavel.getLog().log(Level.SEVERE, e.getMessage(), e);
            }

        }

        public Component getListCellRendererComponent(JList<? extends Plugin> list, Plugin value, int index, boolean isSelected, boolean cellHasFocus) {
            // Index -1 is the closed combo box's own display, which uses the normal list colors
            // even for the selected plugin; only rows of the open list get selection colors.
            if (isSelected && index != -1) {
                Color bg = new Color(list.getSelectionBackground().getRGB());
                Color fg = new Color(list.getSelectionForeground().getRGB());
                setBackground(bg);
                lblText.setForeground(fg);
            } else {
                Color bg = new Color(list.getBackground().getRGB());
                Color fg = new Color(list.getForeground().getRGB());
                setBackground(bg);
                lblText.setForeground(fg);
            }
            // With no plugin, as in an empty combo box, only the colors are set.
            if (value == null) {
                return this;
            }
            Plugin p = value;
            lblText.setText(p.getName());
            final String[] countries = p.getCountries();
            // For each of the first three codes the slot is made visible with the generic flag,
            // and a known code then replaces it. For example, {"PL", "XX"} shows flag_pl.png in
            // the first slot, the generic flag in the second and hides the third; an unknown code
            // keeps the slot's previous icon when the generic flag failed to load.
            for (int i = 0; (i < 3) && (i < countries.length); i++) {
                String countryCode = countries[i];
                iconLabels[i].setVisible(true);
                if (unFlag != null) {
                    iconLabels[i].setIcon(unFlag);
                }
                if (countryCode.equals("CS") && csFlag != null) {
                    iconLabels[i].setIcon(csFlag);
                }
                if (countryCode.equals("PL") && plFlag != null) {
                    iconLabels[i].setIcon(plFlag);
                }
                if (countryCode.equals("GB") && gbFlag != null) {
                    iconLabels[i].setIcon(gbFlag);
                }
                if (countryCode.equals("GDR") && gdrFlag != null) {
                    iconLabels[i].setIcon(gdrFlag);
                }
                if (countryCode.equals("US") && usFlag != null) {
                    iconLabels[i].setIcon(usFlag);
                }
                if (countryCode.equals("CL") && clFlag != null) {
                    iconLabels[i].setIcon(clFlag);
                }
                if (countryCode.equals("SK") && skFlag != null) {
                    iconLabels[i].setIcon(skFlag);
                }
            }
            // Slots beyond the number of codes are cleared and hidden; with three or more codes
            // this loop does not run.
            for (int i = countries.length; i < 3; i++) {
                iconLabels[i].setIcon(null);
                iconLabels[i].setVisible(false);
            }
            return this;
        }

        public Insets getInsets() {
            return insets;
        }

    }

    /**
     * Returns the selected plugin.
     *
     * @return the selected plugin
     */
    private Plugin getSelectedPlugin() {
        // Null when no plugin has been added to the combo box.
        return (Plugin) jcoPlugins.getSelectedItem();
    }

    /**
     * Used to warn the user about something.
     *
     * @param s string to display to the user
     */
    public void warn(String s) {
        // Blocks until the user dismisses the message.
        JOptionPane.showMessageDialog(this, s, "Warning", JOptionPane.WARNING_MESSAGE);
    }

    /**
     * Sets plugin and input/output files respective to given project item.
     *
     * @param item project item to use (plugin will also be set according to item)
     * @return {@code true} if operation succeeded (false if plugin corresponding to {@code item} was not found, for
     * example)
     */
    public boolean prepareEdit(ProjectItem item) {
        // The plugin is looked up by the item's plugin class. If none is registered, false is
        // returned and the dialog is left untouched.
        Plugin pgn = Zenvavel.getInstance().getPluginManager().getPlugin(item.getPluginClass());
        if (pgn == null) {
            return false;
        }
        pgn.fillPanel(item);
        pgn.getItemPanel().invalidate();
        // Selecting a different plugin fires onPluginChanged, which shows its card. The panel is
        // filled before this, so the card appears already holding the item's data.
        jcoPlugins.setSelectedItem(pgn);
        jtfInFile.setText(item.getInFile());
        jtfOutFile.setText(item.getOutFile());
        revalidateAfterItemChange();
        return true;
    }

    @Override
    public String getInFile() {
        return jtfInFile.getText();
    }

    @Override
    public String getOutFile() {
        return jtfOutFile.getText();
    }

    /**
     * Resets the panel [of the currently selected plugin] to default values.
     *
     * @param all if true, reset all plugin settings panels, if false, reset only the currently selected settings panel
     * @param forNewItem passed to the plugins when resetting their panels
     */
    public void clear(boolean all, boolean forNewItem) {
        // With all false only the selected panel is reset; with all true every plugin in the combo
        // box is reset and invalidated. Both file fields are emptied either way, and validate lays
        // the dialog out again.
        if (!all) {
            Plugin pgn = getSelectedPlugin();
            if (pgn != null) {
                pgn.resetPanel(forNewItem);
            }
        } else {
            int l = jcoPlugins.getItemCount();
            for (int i = 0; i < l; i++) {
                Plugin pgn = jcoPlugins.getItemAt(i);
                pgn.resetPanel(forNewItem);
                pgn.getItemPanel().invalidate();
            }
        }
        jtfInFile.setText("");
        jtfOutFile.setText("");
        validate();
    }

    /**
     * Sets the dialog/file chooser UI to the selected Look and Feel.
     */
    void updateFileDialogUI() {
        // Only choosers already created need updating; those still null take the current look and
        // feel when they are first built.
        if (fcNormalInput != null) {
            SwingUtilities.updateComponentTreeUI(fcNormalInput);
        }
        if (fcNormalOutput != null) {
            SwingUtilities.updateComponentTreeUI(fcNormalOutput);
        }
        if (fcAltInput != null) {
            SwingUtilities.updateComponentTreeUI(fcAltInput);
        }
        if (fcAltOutput != null) {
            SwingUtilities.updateComponentTreeUI(fcAltOutput);
        }
    }

    /**
     * Shows statistics about 'Input file'.
     */
    private void showStatistics() {
        // The trimmed path is passed on even when it is empty, with this dialog as the parent of
        // the statistics window.
        String fn = jtfInFile.getText().trim();
        Zenvavel.getInstance().getDlm().setStatisticsTransientDialogVisible(this, fn);
    }

    /**
     * Derives the output file name from the input file name with a ".wav" suffix, placed in the favorite output
     * directory if one is configured.
     */
    private void synchronizeOutputFile() {
        String r;
        // Replaces the last extension with ".wav", e.g. "game.cas" gives "game.wav" and "game"
        // gives "game.wav"; a dot in a folder name, as in "a.b/game", is no extension. With a
        // favorite directory only the file name is kept: a trailing Zenvavel.SP is dropped from
        // the directory so exactly one Zenvavel.SP joins it to the name.
        // An input that does not exist or is not a regular file leaves the output field unchanged.
        final String inFileName = jtfInFile.getText().trim();
        File ef = new File(inFileName);
        if (!ef.exists()) {
            return;
        }
        if (!ef.isFile()) {
            return;
        }
        // Comparing against the last separator also covers a name with no dot, since -1 is never
        // greater than lastIndexOf and the whole name is kept. A leading-dot name counts as an
        // extension: in "dir/.hidden" the dot follows the separator, so r becomes "dir/" and then
        // "dir/.wav".
        final int j = inFileName.lastIndexOf('.');
        r = j <= inFileName.lastIndexOf(File.separatorChar) ? inFileName : inFileName.substring(0, j);
        r = r.concat(".wav");
        if (cfgFavoriteWaveDirectory.isBlank()) {
            jtfOutFile.setText(r);
        } else {
            File f = new File(r);
            String nm = f.getName();
            String fwd = cfgFavoriteWaveDirectory.getAsString();
            if (fwd.endsWith(Zenvavel.SP)) {
                fwd = fwd.substring(0, fwd.length() - 1);
            }
            fwd = fwd + Zenvavel.SP + nm;
            jtfOutFile.setText(fwd);
        }
    }

    @Override
    public Object getPersistenceData() {
        // Starts from the restored paths and then overrides each with the live chooser's current
        // directory, so a chooser never opened in this session passes its saved path through
        // unchanged.
        PersistentData pd = new PersistentData();
        pd.dialogBounds = getBounds();
        pd.fcInputFile = normalInputDir;
        pd.fcOutputFile = normalOutputDir;
        pd.fcAltInputFile = altInputDir;
        pd.fcAltOutputFile = altOutputDir;
        // If some of the file choosers is currently instantiated, store their directories instead
        if (fcNormalInput != null) {
            pd.fcInputFile = fcNormalInput.getCurrentDirectory().getAbsolutePath();
        }
        if (fcNormalOutput != null) {
            pd.fcOutputFile = fcNormalOutput.getCurrentDirectory().getAbsolutePath();
        }
        if (fcAltInput != null) {
            pd.fcAltInputFile = fcAltInput.getCurrentDirectory().getAbsolutePath();
        }
        if (fcAltOutput != null) {
            pd.fcAltOutputFile = fcAltOutput.getCurrentDirectory().getAbsolutePath();
        }
        // The index is -1 when nothing is selected, and selectInitialPlugin then falls back to the
        // first plugin. Plugins whose panel returns null properties are left out of the map.
        pd.pluginIndex = jcoPlugins.getSelectedIndex();
        pd.pluginProperties = new HashMap<String, Properties>();
        Properties props;
        for (Plugin p : plugins) {
            props = p.getItemPanelPersistenceProperties();
            if (props != null) {
                pd.pluginProperties.put(Zenvavel.getInstance().getPluginManager().getPluginClassName(p), props);
            }
        }
        return pd;
    }

    @Override
    public void setPersistenceData(Object data) throws Exception {
        // Data of any other type throws ClassCastException, which the declared throws clause
        // passes to the caller.
        PersistentData pd = (PersistentData) data;
        setBounds(pd.dialogBounds);
        normalInputDir = pd.fcInputFile;
        normalOutputDir = pd.fcOutputFile;
        altInputDir = pd.fcAltInputFile;
        altOutputDir = pd.fcAltOutputFile;
        // If some of the file choosers is already instantiated, update it immediately
        if (normalInputDir != null && fcNormalInput != null) {
            fcNormalInput.setCurrentDirectory(new File(normalInputDir));
        }
        if (normalOutputDir != null && fcNormalOutput != null) {
            fcNormalOutput.setCurrentDirectory(new File(normalOutputDir));
        }
        if (altInputDir != null && fcAltInput != null) {
            fcAltInput.setCurrentDirectory(new File(altInputDir));
        }
        if (altOutputDir != null && fcAltOutput != null) {
            fcAltOutput.setCurrentDirectory(new File(altOutputDir));
        }
        // These two take effect later: the index in selectInitialPlugin and the properties in
        // setupPlugin, so this method must run before both for them to be restored.
        persistenceSelectedIndex = pd.pluginIndex;
        pluginPanelPersistenceProperties = pd.pluginProperties;
    }

    @Override
    public String getPersistenceId() {
        // The fully qualified class name identifies this dialog's saved data.
        return getClass().getName();
    }

    @Override
    public void setPersistenceDefaults() {
        // Used when no saved data exist. The size comes from pack, the dialog is centered, the
        // first plugin is preselected and the flag records that defaults were applied.
        werePersistenceDefaultsUsed = true;
        pack();
        DialogManager.centerContainer(this);
        persistenceSelectedIndex = 0;
    }

    @Override
    public void registerFileChooser(JFileChooser fc) {
        // Only collects the chooser in auxFileChoosers.
        auxFileChoosers.add(fc);
    }

    private void revalidateAfterItemChange() {
        // validate redoes the layout after field or card changes, and repaint redraws the result.
        validate();
        repaint();
    }

    // Variables declaration
    private JButton btnBrowseIn;
    private JButton btnBrowseOut;
    private JButton btnCancel;
    private JButton btnClear;
    private JButton btnOK;
    private JLabel jlbPlugin;
    private JLabel jlbPlaceholder;
    private JPanel pPlaceholder;
    /**
     * Public, so code outside this class can read or change the plugin list directly; its items
     * are the plugins added by setupPlugin.
     */
    public JComboBox<Plugin> jcoPlugins;
    private JLabel jlbInFile;
    private JLabel jlbOutFile;
    private JTextField jtfInFile;
    private JTextField jtfOutFile;
    private JPanel pCommonPart;
    private JPanel pControls;
    private JPanel pItemSettings;
    private JPanel pMain;
    private JPanel pMainPart;
    private JPanel pPlugin;
// End of variables declaration

    /**
     * Returns whether default persistence settings were used in latest restore action.
     *
     * @return {@code true} if default settings were used or {@code false} if persistent settings file was used
     */
    public boolean werePersistenceDefaultsUsed() {
        // Stays false after a restore through setPersistenceData; only setPersistenceDefaults sets
        // it.
        return werePersistenceDefaultsUsed;
    }

    /**
     * @return the fcNormalInput
     */
    private JFileChooser getFcNormalInput() {
        // Created on first use, and the saved directory is applied only at that point; later
        // restores set it directly in setPersistenceData. The normal input chooser filters with
        // AtariTypicalFileFilter.
        if (fcNormalInput == null) {
            fcNormalInput = new JFileChooser();
            if (normalInputDir != null) {
                fcNormalInput.setCurrentDirectory(new File(normalInputDir));
            }
            fcNormalInput.setFileFilter(new AtariTypicalFileFilter());
            fcNormalInput.setDialogTitle("Select input file");

        }
        return fcNormalInput;
    }

    /**
     * @return the fcNormalOutput
     */
    private JFileChooser getFcNormalOutput() {
        // The normal output chooser filters with WavCasFileFilter and keeps its own directory,
        // separate from the input one.
        if (fcNormalOutput == null) {
            fcNormalOutput = new JFileChooser();
            if (normalOutputDir != null) {
                fcNormalOutput.setCurrentDirectory(new File(normalOutputDir));
            }
            fcNormalOutput.setFileFilter(new WavCasFileFilter());
            fcNormalOutput.setDialogTitle("Select output file");
        }
        return fcNormalOutput;
    }

    /**
     * @return the fcAltInput
     */
    private JFileChooser getFcAltInput() {
        // The alternate input chooser filters with CasFileFilter instead of the broader filter of
        // the normal input chooser.
        if (fcAltInput == null) {
            fcAltInput = new JFileChooser();
            if (altInputDir != null) {
                fcAltInput.setCurrentDirectory(new File(altInputDir));
            }
            fcAltInput.setFileFilter(new CasFileFilter());
            fcAltInput.setDialogTitle("Select input file");
        }
        return fcAltInput;
    }

    /**
     * @return the fcAltOutput
     */
    private JFileChooser getFcAltOutput() {
        // The alternate output chooser uses the same WavCasFileFilter as the normal one but
        // remembers its own directory.
        if (fcAltOutput == null) {
            fcAltOutput = new JFileChooser();
            if (altOutputDir != null) {
                fcAltOutput.setCurrentDirectory(new File(altOutputDir));
            }
            fcAltOutput.setFileFilter(new WavCasFileFilter());
            fcAltOutput.setDialogTitle("Select output file");
        }
        return fcAltOutput;
    }
}
