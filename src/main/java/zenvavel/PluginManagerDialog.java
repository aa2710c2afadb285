/*
 * A Swing dialog for editing the plugin configuration: it lists each configured plugin with an
 * enabled flag and lets the user toggle flags and reorder entries before saving. The constructor
 * builds the components, then fills the list model from the plugin manager's shadow configuration.
 * The Enable, Disable and Move buttons change only the ListItem entries held in the list's
 * DefaultListModel, so nothing reaches the plugin manager until OK rebuilds configuration items
 * from the model and saves them; Cancel or closing the window discards the edits. The UIPersistor
 * methods store and restore only the dialog's bounds.
 */
package zenvavel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.border.Border;

import zenvavel.plugin.PluginManager;

public class PluginManagerDialog extends javax.swing.JDialog implements UIPersistor {

    /**
     * Pairs a configuration item with a mutable enabled flag. The buttons flip the flag in place
     * and never touch configItem; cutNewConfiguration later reads both back to build the saved
     * entry.
     */
    private static class ListItem {

        private final PluginManager.PluginConfigurationItem configItem;
        private boolean enabled;

        ListItem(PluginManager.PluginConfigurationItem pci, boolean enabled) {
            configItem = pci;
            this.enabled = enabled;
        }

        /**
         * The renderer does not call this; it yields the plugin name, a space and the flag, e.g.
         * "Name true".
         */
        @Override
        public String toString() {
            return configItem.getPluginName() + " " + enabled;
        }
    }

    /**
     * A single panel and two labels are reused for every cell. Each call overwrites the texts,
     * colours and border, so nothing from the previously painted cell carries over.
     */
    private static class ItemRenderer implements ListCellRenderer<ListItem> {

        private final JPanel renderPanel = new JPanel();
        private final JLabel lPluginName;
        private final JLabel lEnabled;
        private final Border border;
        private final Border focusBorderInner;
        private final Border focusBorder;

        private ItemRenderer() {
            renderPanel.setLayout(new BorderLayout(4, 4));
            lPluginName = new JLabel("");
            lEnabled = new JLabel("");
            renderPanel.add("Center", lPluginName);
            renderPanel.add("East", lEnabled);
            lEnabled.setHorizontalAlignment(SwingConstants.RIGHT);
            lPluginName.setHorizontalAlignment(SwingConstants.LEFT);
            border = BorderFactory.createEmptyBorder(6, 4, 6, 8);
            focusBorderInner = BorderFactory.createEmptyBorder(5, 3, 4, 7);
            // A 1-pixel line plus inner padding of 5,3,4,7 gives 6,4,5,8 around the content,
            // against 6,4,6,8 when unfocused, so the text barely shifts when focus moves.
            focusBorder = BorderFactory.createCompoundBorder(
                    BorderFactory.createLineBorder(Color.BLACK, 1), focusBorderInner);
            renderPanel.setBorder(border);

        }

        @Override
        public Component getListCellRendererComponent(JList<? extends PluginManagerDialog.ListItem> list,
                ListItem value,
                int index,
                boolean isSelected,
                boolean cellHasFocus) {

            // Value is never null here because the model only ever receives ListItems built in
            // populateList.
            lPluginName.setText(value.configItem.getPluginName());
            lEnabled.setText(value.enabled ? "Enabled" : "Disabled");

            // Colours come from the list itself, so the cell follows whatever look and feel is
            // installed.
            if (isSelected) {
                renderPanel.setBackground(list.getSelectionBackground());
                renderPanel.setForeground(list.getSelectionForeground());
                lPluginName.setForeground(list.getSelectionForeground());
                lEnabled.setForeground(list.getSelectionForeground());
            } else {
                renderPanel.setBackground(list.getBackground());
                renderPanel.setForeground(list.getForeground());
                lPluginName.setForeground(list.getForeground());
                lEnabled.setForeground(list.getForeground());
            }

            if (cellHasFocus) {
                renderPanel.setBorder(focusBorder);
            } else {
                renderPanel.setBorder(border);
            }
            return renderPanel;
        }
    }

    /**
     * Order matters: initComponents creates jlsPluginsList and installs the empty DefaultListModel
     * that populateList casts and fills. Calling them the other way round would fail on a null
     * list.
     */
    public PluginManagerDialog(java.awt.Frame parent, boolean modal) {
        super(parent, modal);
        initComponents();
        populateList();
    }


    private void initComponents() {
        pButtons = new JPanel();
        jbtOk = new JButton();
        jbtCancel = new JButton();
        pPlugins = new JPanel();
        pPluginsList = new JPanel();
        jspPluginsList = new JScrollPane();
        jlsPluginsList = new JList<>();
        pPluginsActions = new JPanel();
        jbtEnablePlugin = new JButton();
        jbtDisablePlugin = new JButton();
        jbtMoveUp = new JButton();
        jbtMoveDown = new JButton();
        pNotice = new JPanel();
        lNotice = new JLabel();

        // Closing the window disposes it without calling onOk, so it behaves like Cancel and
        // nothing is saved.
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        setTitle("Manage Plugins");

        jbtOk.setMnemonic('O');
        jbtOk.setText("OK");
        jbtOk.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                onOk(evt);
            }
        });
        pButtons.add(jbtOk);

        jbtCancel.setMnemonic('C');
        jbtCancel.setText("Cancel");
        jbtCancel.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                onCancel(evt);
            }
        });
        pButtons.add(jbtCancel);

        getContentPane().add(pButtons, BorderLayout.SOUTH);

        pPlugins.setLayout(new BorderLayout());

        pPluginsList.setBorder(BorderFactory.createTitledBorder("Available Plugins"));
        pPluginsList.setLayout(new BorderLayout());

        // Every handler casts the model back to DefaultListModel<ListItem>, so replacing this
        // model type would break them.
        jlsPluginsList.setModel(new DefaultListModel<ListItem>());
        // The user can only select one contiguous run of rows, so moveItems receives adjacent
        // ascending indexes when called from the buttons.
        jlsPluginsList.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
        jlsPluginsList.setCellRenderer(new ItemRenderer());
        jspPluginsList.setViewportView(jlsPluginsList);

        pPluginsList.add(jspPluginsList, BorderLayout.CENTER);

        pPlugins.add(pPluginsList, BorderLayout.CENTER);

        pPluginsActions.setBorder(BorderFactory.createTitledBorder("Actions"));
        pPluginsActions.setLayout(new GridBagLayout());

        jbtEnablePlugin.setMnemonic('E');
        jbtEnablePlugin.setText("Enable");
        jbtEnablePlugin.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                onEnablePlugin(evt);
            }
        });
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.FIRST_LINE_START;
        gridBagConstraints.insets = new Insets(2, 4, 2, 4);
        pPluginsActions.add(jbtEnablePlugin, gridBagConstraints);

        jbtDisablePlugin.setMnemonic('D');
        jbtDisablePlugin.setText("Disable");
        jbtDisablePlugin.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                onPluginDisable(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.FIRST_LINE_START;
        gridBagConstraints.insets = new Insets(2, 4, 2, 4);
        pPluginsActions.add(jbtDisablePlugin, gridBagConstraints);

        jbtMoveUp.setIcon(new ImageIcon(getClass().getResource("/zenvavel/resources/action_up_small.png")));
        jbtMoveUp.setMnemonic('u');
        jbtMoveUp.setText("Move up");
        jbtMoveUp.setHorizontalAlignment(SwingConstants.LEFT);
        jbtMoveUp.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                onMoveUp(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.FIRST_LINE_START;
        gridBagConstraints.insets = new Insets(2, 4, 2, 4);
        pPluginsActions.add(jbtMoveUp, gridBagConstraints);

        jbtMoveDown.setIcon(new ImageIcon(getClass().getResource("/zenvavel/resources/action_down_small.png")));
        jbtMoveDown.setMnemonic('w');
        jbtMoveDown.setText("Move down");
        jbtMoveDown.setHorizontalAlignment(SwingConstants.LEFT);
        jbtMoveDown.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                onMoveDown(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.FIRST_LINE_START;
        // The last button takes all spare vertical space, and with FIRST_LINE_START the four
        // buttons stay packed at the top of the Actions panel.
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(2, 4, 2, 4);
        pPluginsActions.add(jbtMoveDown, gridBagConstraints);

        pPlugins.add(pPluginsActions, BorderLayout.EAST);

        pNotice.setBorder(BorderFactory.createEmptyBorder(1, 4, 1, 4));
        pNotice.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 2));

        // The notice is drawn two points smaller than the label's default font.
        lNotice.setFont(lNotice.getFont().deriveFont(lNotice.getFont().getSize() - 2f));
        lNotice.setText("Note: The changes will take effect after restarting ZENVAVEL");
        pNotice.add(lNotice);

        pPlugins.add(pNotice, BorderLayout.SOUTH);

        getContentPane().add(pPlugins, BorderLayout.CENTER);

        pack();
    }

    /**
     * With no selection this returns early. Writing the same object back with setElementAt makes
     * the model fire a change event, so the list repaints the row with its new "Enabled" text.
     */
    private void onEnablePlugin(ActionEvent evt) {
        int[] selIndexes = jlsPluginsList.getSelectedIndices();

        if (selIndexes == null || selIndexes.length == 0) {
            return;
        }
        DefaultListModel<ListItem> model = (DefaultListModel<ListItem>) jlsPluginsList.getModel();
        for (int k : selIndexes) {
            ListItem item = model.elementAt(k);
            item.enabled = true;
            model.setElementAt(item, k);
        }
    }

    /**
     * Mirrors onEnablePlugin, clearing the flag instead of setting it.
     */
    private void onPluginDisable(ActionEvent evt) {
        int[] selIndexes = jlsPluginsList.getSelectedIndices();

        if (selIndexes == null || selIndexes.length == 0) {
            return;
        }
        DefaultListModel<ListItem> model = (DefaultListModel<ListItem>) jlsPluginsList.getModel();
        for (int k : selIndexes) {
            ListItem item = model.elementAt(k);
            item.enabled = false;
            model.setElementAt(item, k);
        }

    }

    /**
     * The boolean from moveItems is ignored; when nothing can move, the list and selection are
     * simply left as they were.
     */
    private void onMoveUp(ActionEvent evt) {
        moveItems(jlsPluginsList.getSelectedIndices(), jlsPluginsList.getSelectionModel(), true);
    }

    private void onMoveDown(ActionEvent evt) {
        moveItems(jlsPluginsList.getSelectedIndices(), jlsPluginsList.getSelectionModel(), false);

    }

    /**
     * Saves first, then disposes. The dialog also closes after a failed save, once the modal error
     * message from cutNewConfiguration is dismissed.
     */
    private void onOk(ActionEvent evt) {
        cutNewConfiguration();
        dispose();
    }

    private void onCancel(ActionEvent evt) {
        dispose();
    }

    /**
     * Standalone launcher. Building the dialog still calls Zenvavel.getInstance() through
     * populateList, so that instance must be obtainable here.
     */
    public static void main(String args[]) {

        try {
            // Picks Nimbus if it is installed. Otherwise the default look and feel stays in place.
            for (javax.swing.UIManager.LookAndFeelInfo info : javax.swing.UIManager.getInstalledLookAndFeels()) {
                if ("Nimbus".equals(info.getName())) {
                    javax.swing.UIManager.setLookAndFeel(info.getClassName());
                    break;
                }
            }
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException | UnsupportedLookAndFeelException ex) {
            // A failure to set the look and feel is only logged, and the dialog still opens.
            Logger.getLogger(PluginManagerDialog.class.getName()).log(Level.SEVERE, null, ex);
        }

        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                // A fresh, never-shown JFrame serves as parent only because the constructor
                // requires one.
                PluginManagerDialog dialog = new PluginManagerDialog(new javax.swing.JFrame(), true);
                dialog.addWindowListener(new java.awt.event.WindowAdapter() {
                    @Override
                    public void windowClosing(java.awt.event.WindowEvent e) {
                        // Closing the dialog ends the whole JVM in this launcher.
                        System.exit(0);
                    }
                });
                dialog.setVisible(true);
            }
        });
    }
    private JButton jbtMoveDown;
    private JButton jbtCancel;
    private JButton jbtDisablePlugin;
    private JButton jbtEnablePlugin;
    private JButton jbtMoveUp;
    private JButton jbtOk;
    /**
     * Its model is the only place pending edits live between opening the dialog and pressing OK.
     */
    private JList<ListItem> jlsPluginsList;
    private JScrollPane jspPluginsList;
    private JLabel lNotice;
    private JPanel pButtons;
    private JPanel pNotice;
    private JPanel pPlugins;
    private JPanel pPluginsActions;
    private JPanel pPluginsList;

    // Swaps each selected item with its neighbour in the given direction and reselects the moved items.
    public boolean moveItems(int[] indexes, ListSelectionModel selModel, boolean up) {
        // Indexes are expected in ascending order, as getSelectedIndices returns them. The method
        // returns false only when every selected item is pinned against the edge it is moving
        // toward, and in that case neither the model nor the selection changes. An empty array
        // runs no loop passes, clears the selection and returns true.
        DefaultListModel<ListItem> model = (DefaultListModel<ListItem>) jlsPluginsList.getModel();

        boolean movable = true;
        int prevIndex = -1;

        ArrayList<Integer> selIndexes = new ArrayList<>();
        final int mainDiff;
        final int oldItemDiff;
        final int startItem;
        final int endItem;
        final int stuckIndex;
        // Moving up walks the indexes forward, swaps each with the row above (offset -1) and pins
        // row 0. Moving down walks them backward, swaps with the row below and pins the last row.
        // In both directions the walk starts at the side nearest the blocking edge, so a pinned
        // run is met before any item that can move.
        if (up) {
            mainDiff = 1;
            oldItemDiff = -1;
            startItem = 0;
            endItem = indexes.length;
            stuckIndex = 0;
        } else {
            mainDiff = -1;
            oldItemDiff = 1;
            startItem = indexes.length - 1;
            endItem = -1;
            stuckIndex = model.size() - 1;
        }

        // Example, up on 5 rows with indexes [0,1,3]: 0 is pinned, 1 stays because 0 stayed, and 3
        // swaps with 2, giving the new selection 0,1,2 and the result true.
        for (int z = startItem; z != endItem; z += mainDiff) {
            int currIndex = indexes[z];

            // The item already sits at the edge, so it keeps its place and stays selected.
            if (currIndex == stuckIndex) {
                movable = false;
                prevIndex = currIndex;
                selIndexes.add(currIndex);
            } else if (prevIndex == currIndex + oldItemDiff && !movable) {
                prevIndex = currIndex;
                selIndexes.add(currIndex);
            } else {
                // Exchanges the item with its neighbour through two set calls, records the
                // neighbour's index as the new selected position and ends any pinned run.
                movable = true;
                ListItem oldItem = model.get(currIndex + oldItemDiff);
                ListItem currentItem = model.get(currIndex);
                model.set(currIndex, oldItem);
                model.set(currIndex + oldItemDiff, currentItem);
                selIndexes.add(currIndex + oldItemDiff);
                prevIndex = currIndex;
            }
        }

        // Only reached as false when the whole selection was pinned, since any successful swap
        // sets movable back to true.
        if (!movable) {
            return movable;
        }

        // The selection is rebuilt from scratch because the moved items now sit at different
        // indexes.
        selModel.clearSelection();

        for (int selIndex : selIndexes) {

            selModel.addSelectionInterval(selIndex, selIndex);
        }
        if (!selIndexes.isEmpty()) {
            // selIndexes follows walk order, so this scrolls to the topmost moved row when moving
            // up and to the bottommost when moving down.
            jlsPluginsList.ensureIndexIsVisible(selIndexes.get(0));
        }

        return movable;
    }

    /**
     * Serializable holder for the state kept between sessions, which is only the dialog's screen
     * rectangle.
     */
    private static class PersistenceData implements Serializable {

        java.awt.Rectangle bounds;
    }

    @Override
    public Object getPersistenceData() {

        PersistenceData pd = new PersistenceData();
        pd.bounds = getBounds();

        return pd;
    }

    @Override
    public void setPersistenceData(Object data) {

        // data must be the object made by getPersistenceData; any other type throws
        // ClassCastException, and null throws NullPointerException on pd.bounds.
        PersistenceData pd = (PersistenceData) data;
        setBounds(pd.bounds);

    }

    @Override
    public void setPersistenceDefaults() {

        // Centres the dialog, then packs it back to its preferred size.
        DialogManager.centerContainer(this);
        pack();

    }

    @Override
    public String getPersistenceId() {
        // The class name is the key, so every instance of this dialog shares one stored state.
        return this.getClass().getName();
    }

    /**
     * The model's current row order becomes the saved plugin order. Each entry is a new
     * configuration item copying class name, plugin name and countries from the original, with the
     * edited enabled flag, so the shadow items held by ListItem are left unchanged.
     */
    private void cutNewConfiguration() {
        ArrayList<PluginManager.PluginConfigurationItem> newConfigList = new ArrayList<>();
        DefaultListModel<ListItem> model = (DefaultListModel<ListItem>) jlsPluginsList.getModel();

        for (int i = 0; i < model.getSize(); i++) {
            ListItem li = model.get(i);
            PluginManager.PluginConfigurationItem vpci = li.configItem;
            PluginManager.PluginConfigurationItem pci = new PluginManager.PluginConfigurationItem(vpci.getClassName(), vpci.getPluginName(), vpci.getPluginCountries(), li.enabled);
            newConfigList.add(pci);
        }

        // A failed save is logged with its stack trace and shown to the user, and the edits in the
        // list are then lost when onOk disposes the dialog.
        try {
            Zenvavel.getInstance().getPluginManager().saveConfiguration(newConfigList);
        } catch (Exception e) {
            Zenvavel.getLog().log(Level.SEVERE, e.getMessage(), e);
            JOptionPane.showMessageDialog(this, ZenvavelUtils.getExceptionMessage(e), "Unable to save plugin configuration", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Appends one row per shadow configuration entry in the manager's order, with the entry's own
     * enabled flag as the starting state. It adds rather than replaces, so it relies on the model
     * being empty, as the constructor leaves it.
     */
    private void populateList() {
        List<PluginManager.PluginConfigurationItem> items = Zenvavel.getInstance().getPluginManager().getShadowConfiguration();
        DefaultListModel<ListItem> model = (DefaultListModel<ListItem>) jlsPluginsList.getModel();
        for (PluginManager.PluginConfigurationItem pci : items) {
            ListItem li = new ListItem(pci, pci.getEnabled());
            model.addElement(li);
        }

    }
}
