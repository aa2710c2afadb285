/*
 * Modal preferences dialog with one list row for each configuration class on the left and a card
 * panel of editors on the right. Selecting a row shows that class's card and puts the class name
 * in the title. Configuration fills the dialog by calling addConfigClass for each class and then
 * resetClassSelection. OK applies and saves the edits, and stays open with an error dialog if
 * verification fails. Cancel only hides the dialog, and Defaults resets the editors of the
 * selected class. Window bounds and a flag for whether defaults were used are kept through the
 * UIPersistor methods.
 */
package zenvavel.config;

import java.awt.CardLayout;
import java.awt.Rectangle;
import java.io.Serializable;
import java.util.ArrayList;

import javax.swing.AbstractListModel;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import zenvavel.DialogManager;
import zenvavel.UIPersistor;

/**
 * Zenvavel (modular) configuration dialog
 *
 */
public class ConfigDialog extends JDialog implements UIPersistor {

    /**
     * Set by setPersistenceDefaults or restored by setPersistenceData, and cleared each time
     * werePersistenceDefaultsUsed() reads it.
     */
    private boolean werePersistenceDefaultsUsed;
    private final ConfigClassListModel<ConfigClass> classListModel = new ConfigClassListModel<>();

    /**
     * Creates new form ConfigDialog
     *
     * @param f owner frame
     */
    public ConfigDialog(JFrame f) {
        super(f);
        initComponents();
        // Lets Enter trigger OK through the root pane's default button.
        getRootPane().setDefaultButton(jbtOk);
        werePersistenceDefaultsUsed = false;

        // Register listener.
        jlsClasses.addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                onSelectedClassChanged(e);
            }
        });
    }

    /**
     * For testing.
     */
    public ConfigDialog() {
        // Builds the components only. No selection listener is registered here, so choosing a
        // class in this test dialog does not switch cards or change the title.
        initComponents();
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    private void initComponents() {

        pControls = new javax.swing.JPanel();
        jbtOk = new javax.swing.JButton();
        btnCancel = new javax.swing.JButton();
        jSeparator1 = new javax.swing.JSeparator();
        jbtDefaults = new javax.swing.JButton();
        pMain = new javax.swing.JPanel();
        jspClasses = new javax.swing.JScrollPane();
        jlsClasses = new javax.swing.JList<ConfigClass>();
        pOptionCards = new javax.swing.JPanel();

        setTitle("Preferences");
        setModal(true);
        pControls.setLayout(new java.awt.GridBagLayout());

        jbtOk.setMnemonic('O');
        jbtOk.setText("OK");
        jbtOk.setDefaultCapable(false);
        jbtOk.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jbtOkActionPerformed(evt);
            }
        });
        java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 0);
        pControls.add(jbtOk, gridBagConstraints);

        btnCancel.setMnemonic('C');
        btnCancel.setText("Cancel");
        btnCancel.setToolTipText("Cancel changes");
        btnCancel.setDefaultCapable(false);
        btnCancel.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnCancelActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 0);
        pControls.add(btnCancel, gridBagConstraints);

        jSeparator1.setOrientation(javax.swing.SwingConstants.VERTICAL);
        jSeparator1.setPreferredSize(new java.awt.Dimension(2, 2));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.VERTICAL;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 0);
        pControls.add(jSeparator1, gridBagConstraints);

        jbtDefaults.setMnemonic('D');
        jbtDefaults.setText("Defaults");
        jbtDefaults.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onDefaults(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 0);
        pControls.add(jbtDefaults, gridBagConstraints);

        getContentPane().add(pControls, java.awt.BorderLayout.SOUTH);

        pMain.setLayout(new java.awt.BorderLayout(2, 0));

        jlsClasses.setModel(classListModel);
        jlsClasses.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
        jspClasses.setViewportView(jlsClasses);

        pMain.add(jspClasses, java.awt.BorderLayout.WEST);

        // Cards are named by the id strings passed to addConfigClass, and onSelectedClassChanged
        // looks them up again through ConfigClass.getId.
        pOptionCards.setLayout(new java.awt.CardLayout());
        pMain.add(pOptionCards, java.awt.BorderLayout.CENTER);

        getContentPane().add(pMain, java.awt.BorderLayout.CENTER);

        // Packs before any class panel exists; setPersistenceDefaults packs again once the cards
        // have been added.
        pack();
    }

    private void btnCancelActionPerformed(java.awt.event.ActionEvent evt) {
        // Leaves entry values untouched. The edited editors keep their text until
        // Configuration.createUI refills them the next time the dialog is prepared.
        setVisible(false);
    }

    /**
     * A verification error leaves the dialog open and nothing applied. A save error after a
     * successful apply still closes the dialog, with the new values active in memory but not
     * written to the file.
     */
    private void jbtOkActionPerformed(java.awt.event.ActionEvent evt) {
        String errMsg = Configuration.applyChanges();
        if (errMsg != null) {
            // Exit after showing error message.
            JOptionPane.showMessageDialog(this, errMsg, "Errors in configuration", JOptionPane.ERROR_MESSAGE);
            return;
        }

        // Write the applied values to the config file.
        errMsg = Configuration.saveOptions();
        if (errMsg != null) {
            // Issue the message but let the user continue using Zenvavel.
            JOptionPane.showMessageDialog(this, errMsg, "Error when saving configuration", JOptionPane.ERROR_MESSAGE);
        }
        
        setVisible(false);
    }

    /**
     * Changes only the editors of the selected class; the entries get those values only if the
     * user then presses OK.
     */
    private void onDefaults(java.awt.event.ActionEvent evt) {
        int selectedIndex = jlsClasses.getSelectedIndex();
        if (selectedIndex == -1) {
            return;
        }

        ConfigClass c = jlsClasses.getSelectedValue();
        Configuration.resetCurrentClassToDefaults(c);
    }

    /**
     * The main() method is only for testing.
     *
     * @param args the command line arguments
     */
    public static void main(String args[]) {
        java.awt.EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                new ConfigDialog().setVisible(true);
            }
        });
    }

    /**
     * Adds configurable class to configuration dialog. Note that it may be necessary to call 'resetClassSelection' after
     * all calls of this method has happened.
     *
     * @param c configuration class
     * @param name class name
     * @param id card id of the class panel
     * @param classPanel panel with the class entries
     */
    public void addConfigClass(ConfigClass c, String name, String id, JPanel classPanel) {
        classListModel.addClass(c);
        // Each new card is shown as soon as it is added, so the last added class stays visible
        // until resetClassSelection selects the first row.
        pOptionCards.add(classPanel, id);
        CardLayout cl = (CardLayout) (pOptionCards.getLayout());
        cl.show(pOptionCards, id);
    }

    /**
     * Method for resetting selection of the class list. Note: this must be done after adding configurable entries.
     */
    void resetClassSelection() {
        // Fires onSelectedClassChanged through the list listener, which shows the first card and
        // sets the title. JList ignores this index when the list is empty.
        jlsClasses.setSelectedIndex(0);
    }

    /**
     * Serializable snapshot handed to the persistor. Its field names and types make up the saved
     * form, so changing them can stop earlier saved data from being restored.
     */
    private static class PersistentData implements Serializable {

        Rectangle dialogBounds;
        boolean wasPersistentUsed;
    }

    @Override
    public Object getPersistenceData() {
        PersistentData pd = new PersistentData();
        pd.dialogBounds = getBounds();
        pd.wasPersistentUsed = werePersistenceDefaultsUsed;
        return pd;
    }

    @Override
    public void setPersistenceData(Object pData) throws Exception {
        // Data of any other type raises ClassCastException, which the throws clause passes on to
        // the caller.
        PersistentData pd = (PersistentData) pData;
        setBounds(pd.dialogBounds);
        werePersistenceDefaultsUsed = pd.wasPersistentUsed;
    }

    @Override
    public String getPersistenceId() {
        // The fully qualified class name is the persistence key, so moving or renaming the class
        // changes which saved data it finds.
        return getClass().getName();
    }

    @Override
    public void setPersistenceDefaults() {
        // Packs to the preferred size, centers the dialog and records that defaults were used.
        pack();
        DialogManager.centerContainer(this);
        werePersistenceDefaultsUsed = true;
    }

    /**
     * Gets information of defaults usage.
     *
     * @return true if defaults have been set
     */
    public boolean werePersistenceDefaultsUsed() {
        // One-shot read. The first call returns the flag and clears it, so a second call returns
        // false until defaults are applied again.
        boolean wasUsed = werePersistenceDefaultsUsed;
        werePersistenceDefaultsUsed = false;
        return wasUsed;
    }

    /**
     * Append-only list model. The type bound lets the JList be typed to ConfigClass.
     */
    private class ConfigClassListModel<T extends ConfigClass> extends AbstractListModel<T> {

        private final ArrayList<T> classList;

        public ConfigClassListModel() {
            classList = new ArrayList<>(24);
        }

        @Override
        public int getSize() {
            return classList.size();
        }

        @Override
        public T getElementAt(int index) {
            return classList.get(index);
        }

        public void addClass(T c) {
            classList.add(c);
            // Index of the new row; adding a third class, for example, gives 2. It is reported as
            // a one-row interval so the JList updates.
            int lastIndex = classList.size() - 1;

            // Notify JList about the added row.
            fireIntervalAdded(this, lastIndex, lastIndex);
        }
    }

    /**
     * Runs for every selection event, including adjusting ones. A cleared selection is ignored, so
     * the previous card and title stay.
     */
    private void onSelectedClassChanged(ListSelectionEvent e) {
        int selIndex = jlsClasses.getSelectedIndex();
        if (selIndex < 0) {
            // Nothing is selected.
            return;
        }

        // Display control for newly selected item.
        CardLayout cl = (CardLayout) (pOptionCards.getLayout());
        // The id must equal the card name given to addConfigClass, or CardLayout shows nothing
        // new.
        cl.show(pOptionCards, jlsClasses.getSelectedValue().getId());

        // Change title of the dialog to reflect better which selection is in progress.
        setTitle("Preferences - " + jlsClasses.getSelectedValue().getName());
    }

    /**
     * All of these are created in initComponents before any listener can use them.
     */
    private javax.swing.JButton btnCancel;
    private javax.swing.JSeparator jSeparator1;
    private javax.swing.JButton jbtDefaults;
    private javax.swing.JButton jbtOk;
    private javax.swing.JList<ConfigClass> jlsClasses;
    private javax.swing.JScrollPane jspClasses;
    private javax.swing.JPanel pControls;
    private javax.swing.JPanel pMain;
    private javax.swing.JPanel pOptionCards;
}
