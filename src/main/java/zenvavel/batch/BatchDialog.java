/*
 * Runs a modal Swing dialog that lets the user choose a batch file, hands it to BatchProcessor,
 * adds the returned ProjectItems to the application's project and shows the processor's messages
 * in a read-only log area. Each button's anonymous listener calls a private handler, and the
 * handlers call processBatchFile or listAssets, which write their output to jtaLog. listAssets
 * prints every plugin with its binary and tape-image convertors. Through UIPersistor, the dialog's
 * bounds, the chooser's directory, both checkbox states and the typed file path are copied into a
 * serializable PersistentData and restored from it.
 */
package zenvavel.batch;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import zenvavel.DialogManager;
import zenvavel.Zenvavel;
import zenvavel.UIPersistor;
import zenvavel.plugin.BinaryConvertor;
import zenvavel.plugin.Plugin;
import zenvavel.plugin.PluginManager;
import zenvavel.plugin.tapeimage.TapeImageConvertor;
import zenvavel.project.ProjectItem;

/**
 * Dialog for processing batch files
 */
public class BatchDialog
        extends JDialog
        implements UIPersistor {

    /**
     * Dialog constructor.
     *
     * @param parent parent frame
     */
    public BatchDialog(JFrame parent) {
        // The parent may be null, as main passes it. Every field that the handlers and persistence
        // methods read is created in initComponents, so those methods work only after this
        // constructor has run.
        super(parent);
        initComponents();
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    private void initComponents() {//GEN-BEGIN:initComponents
        jfcBatchFile = new JFileChooser();
        pControlsLog = new JPanel();
        pControls = new JPanel();
        pControlButtons = new JPanel();
        jbtProcess = new JButton();
        jbtClose = new JButton();
        jbtList = new JButton();
        jbtClearMessages = new JButton();
        pSettings = new JPanel();
        jcbReplaceProject = new JCheckBox();
        jcbNumberWaveFiles = new JCheckBox();
        pLog = new JPanel();
        jspLog = new JScrollPane();
        jtaLog = new JTextArea();
        pFileSelect = new JPanel();
        jLabel1 = new JLabel();
        jtfBatchFile = new JTextField();
        jbtBrowse = new JButton();

        // Because the dialog is modal, setVisible(true) blocks its caller until the dialog is
        // hidden. DISPOSE_ON_CLOSE gives the window's close box the same effect as the Close
        // button.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Batch File");
        setModal(true);
        getContentPane().setLayout(new GridBagLayout());

        pControlsLog.setLayout(new BorderLayout());

        pControls.setLayout(new GridBagLayout());

        pControlButtons.setBorder(BorderFactory.createTitledBorder("Actions"));
        pControlButtons.setLayout(new GridBagLayout());

        jbtProcess.setMnemonic('P');
        jbtProcess.setText("Process batch file");
        jbtProcess.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jbtProcessActionPerformed(evt);
            }
        });

        // The button row uses columns 0, 1, 3 and 4, leaving column 2 empty. Spare width is shared
        // between Clear messages (weight 0.1) and Process (weight 1.0, anchored east), so Process
        // and Close sit at the right while List and Clear stay at the left.
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 3;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(2, 0, 2, 0);
        pControlButtons.add(jbtProcess, gridBagConstraints);

        jbtClose.setMnemonic('C');
        jbtClose.setText("Close");
        jbtClose.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jbtCloseActionPerformed(evt);
            }
        });

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 4;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.insets = new Insets(2, 4, 2, 4);
        pControlButtons.add(jbtClose, gridBagConstraints);

        jbtList.setMnemonic('L');
        jbtList.setText("List assets");
        jbtList.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jbtListActionPerformed(evt);
            }
        });

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(2, 4, 2, 0);
        pControlButtons.add(jbtList, gridBagConstraints);

        jbtClearMessages.setMnemonic('r');
        jbtClearMessages.setText("Clear messages");
        jbtClearMessages.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                onClearMessages(evt);
            }
        });

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 0.1;
        gridBagConstraints.insets = new Insets(2, 4, 2, 0);
        pControlButtons.add(jbtClearMessages, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.FIRST_LINE_START;
        pControls.add(pControlButtons, gridBagConstraints);

        pSettings.setBorder(BorderFactory.createTitledBorder("Settings"));
        pSettings.setLayout(new GridBagLayout());

        jcbReplaceProject.setMnemonic('E');
        jcbReplaceProject.setText("Replace project");
        jcbReplaceProject.setToolTipText("");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(2, 4, 2, 0);
        pSettings.add(jcbReplaceProject, gridBagConstraints);

        jcbNumberWaveFiles.setMnemonic('u');
        // Numbering is on by default. Its state is read once, when processBatchFile builds the
        // BatchProcessor.
        jcbNumberWaveFiles.setSelected(true);
        jcbNumberWaveFiles.setText("Number output files");
        jcbNumberWaveFiles.setToolTipText(
                "Prefix output file names with ascending numbers ");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(2, 4, 2, 0);
        pSettings.add(jcbNumberWaveFiles, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.FIRST_LINE_START;
        gridBagConstraints.weightx = 1.0;
        pControls.add(pSettings, gridBagConstraints);

        pControlsLog.add(pControls, BorderLayout.NORTH);

        pLog.setBorder(BorderFactory.createTitledBorder("Messages"));
        pLog.setLayout(new BorderLayout());

        // The log is for output only, so the user cannot edit it. Its 80 columns and 10 rows of
        // fixed-width text set the preferred size that pack uses.
        jtaLog.setEditable(false);
        jtaLog.setColumns(80);
        jtaLog.setFont(new Font("Monospaced", 0, 12));
        jtaLog.setRows(10);
        jspLog.setViewportView(jtaLog);

        pLog.add(jspLog, BorderLayout.CENTER);

        pControlsLog.add(pLog, BorderLayout.CENTER);

        // This panel is the only content-pane child with a vertical weight, so it takes all the
        // extra height when the dialog is resized. The file-select panel keeps its preferred
        // height.
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.anchor = GridBagConstraints.NORTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 0.6;
        gridBagConstraints.insets = new Insets(4, 0, 0, 0);
        getContentPane().add(pControlsLog, gridBagConstraints);

        pFileSelect.setBorder(BorderFactory.createTitledBorder("Batch file"));
        pFileSelect.setLayout(new GridBagLayout());

        jLabel1.setText("Batch file:");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        // The 16-pixel top and bottom insets on the label set the height of the file-select row.
        gridBagConstraints.insets = new Insets(16, 4, 16, 0);
        pFileSelect.add(jLabel1, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(0, 4, 0, 0);
        pFileSelect.add(jtfBatchFile, gridBagConstraints);

        jbtBrowse.setMnemonic('B');
        jbtBrowse.setText("Browse...");
        jbtBrowse.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                onBrowse(evt);
            }
        });

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.insets = new Insets(0, 4, 0, 4);
        pFileSelect.add(jbtBrowse, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        getContentPane().add(pFileSelect, gridBagConstraints);

        // This sizes the dialog to its preferred size. setPersistenceDefaults packs again before
        // centring when no saved data is applied.
        pack();
    }//GEN-END:initComponents

    private void jbtCloseActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jbtCloseActionPerformed
        // The dialog is hidden first and then disposed, which releases its native window
        // resources.
        setVisible(false);
        dispose();
    }//GEN-LAST:event_jbtCloseActionPerformed

    private void jbtProcessActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jbtProcessActionPerformed
        // The text is used exactly as typed. A missing path or a directory fails isFile, and the
        // handler then returns without writing anything to the log.
        File f = new File(jtfBatchFile.getText());
        if (!f.isFile()) {
            /*
             * The file name can be entered by hand, so it may not name an
             * existing file.
             */
            return;
        }
        processBatchFile(f);
    }//GEN-LAST:event_jbtProcessActionPerformed

    private void jbtListActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jbtListActionPerformed
        listAssets();
    }//GEN-LAST:event_jbtListActionPerformed

    private void onClearMessages(ActionEvent evt) {//GEN-FIRST:event_onClearMessages
        // This clears only the display. The messages from the last batch are not kept anywhere
        // else by this class.
        jtaLog.setText("");
    }//GEN-LAST:event_onClearMessages

    private void onBrowse(ActionEvent evt) {//GEN-FIRST:event_onBrowse
        // The call blocks until the chooser closes. Cancel or an error returns a value other than
        // APPROVE_OPTION, which leaves the text field unchanged.
        int result = jfcBatchFile.showOpenDialog(this);
        if (result != JFileChooser.APPROVE_OPTION) {
            return;
        }
        File f = jfcBatchFile.getSelectedFile();
        if (f == null) {
            return;
        }
        // Storing the absolute path means the later new File(text) in jbtProcessActionPerformed
        // does not depend on the working directory.
        jtfBatchFile.setText(f.getAbsolutePath());
    }//GEN-LAST:event_onBrowse

    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) {
        // This launches the dialog on its own. It switches to Nimbus only if that look and feel is
        // installed. If switching fails, the error is logged and startup continues with the
        // default look and feel.
        try {
            for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
                if ("Nimbus".equals(info.getName())) {
                    UIManager.setLookAndFeel(info.getClassName());
                    break;
                }
            }
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException | UnsupportedLookAndFeelException ex) {
            java.util.logging.Logger.getLogger(BatchDialog.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        }

        /* Create and display the dialog */
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                new BatchDialog(null).setVisible(true);
            }
        });
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JLabel jLabel1;
    private javax.swing.JButton jbtBrowse;
    private javax.swing.JButton jbtClearMessages;
    private javax.swing.JButton jbtClose;
    private javax.swing.JButton jbtList;
    private javax.swing.JButton jbtProcess;
    private javax.swing.JCheckBox jcbNumberWaveFiles;
    private javax.swing.JCheckBox jcbReplaceProject;
    private javax.swing.JFileChooser jfcBatchFile;
    private javax.swing.JScrollPane jspLog;
    private javax.swing.JTextArea jtaLog;
    private javax.swing.JTextField jtfBatchFile;
    private javax.swing.JPanel pControlButtons;
    private javax.swing.JPanel pControls;
    private javax.swing.JPanel pControlsLog;
    private javax.swing.JPanel pFileSelect;
    private javax.swing.JPanel pLog;
    private javax.swing.JPanel pSettings;
    // End of variables declaration//GEN-END:variables

    private static class PersistentData implements Serializable {

        /**
         * These fields hold what getPersistenceData captures. The chooser directory is stored as
         * an absolute path string, and selectedFile is the raw text field contents, which may not
         * name an existing file.
         */
        Rectangle dialogBounds;
        String fcBatchDirectory;
        boolean replaceProject;
        boolean numberWaveFiles;
        String selectedFile;
    }

    /**
     * Gets the bounds, settings from the file dialog and selected batch file.
     *
     * @return data to persist between sessions
     */
    @Override
    public Object getPersistenceData() {
        PersistentData pd = new PersistentData();
        pd.dialogBounds = this.getBounds();
        // The chooser keeps its last directory even when the dialog is closed without choosing, so
        // that directory is what gets saved.
        pd.fcBatchDirectory = jfcBatchFile.getCurrentDirectory().getAbsolutePath();
        pd.replaceProject = jcbReplaceProject.isSelected();
        pd.numberWaveFiles = jcbNumberWaveFiles.isSelected();
        pd.selectedFile = jtfBatchFile.getText();

        return pd;
    }

    /**
     * Sets the bounds, settings from the file dialog and selected batch file.
     *
     * @param data persisted data
     * @throws Exception if data could not be applied.
     */
    @Override
    public void setPersistenceData(Object data) throws Exception {
        // Data of another type throws ClassCastException and null data throws
        // NullPointerException. The method declares Exception so the caller can deal with such
        // failures.
        PersistentData pd = (PersistentData) data;
        setBounds(pd.dialogBounds);
        // If the saved directory no longer exists, JFileChooser moves up the parent chain to the
        // nearest traversable directory instead of failing.
        jfcBatchFile.setCurrentDirectory(new File(pd.fcBatchDirectory));
        jcbReplaceProject.setSelected(pd.replaceProject);
        jcbNumberWaveFiles.setSelected(pd.numberWaveFiles);
        jtfBatchFile.setText(pd.selectedFile);
    }

    @Override
    public String getPersistenceId() {
        // The fully qualified class name is the key, so there is one saved entry per dialog class.
        // Moving or renaming the class leaves the old saved data unused.
        return this.getClass().getName();
    }

    @Override
    public void setPersistenceDefaults() {
        // This runs when no saved data is applied: the dialog is packed to its preferred size and
        // then centred.
        pack();
        DialogManager.centerContainer(this);
    }

    /**
     * Update file dialog look and feel.
     */
    public void updateFileDialogUI() {
        // The chooser is never added to the dialog's component tree, so a look-and-feel change
        // applied to the dialog does not reach it. Callers must call this method separately after
        // such a change.
        jfcBatchFile.updateUI();
    }

    /**
     * The log is emptied first, then each message is appended followed by the platform line
     * separator. Any earlier log text, including a previous asset listing, is lost.
     */
    private void flushMessages(List<String> messages) {
        //TODO: flush in the background
        jtaLog.setText("");
        String nl = System.getProperty("line.separator");
        for (String line : messages) {
            jtaLog.append(line + nl);
        }
    }

    private void processBatchFile(File f) {
        // The numbering checkbox is read once here, so changing it during processing has no effect
        // on this run.
        BatchProcessor bp = new BatchProcessor(f, jcbNumberWaveFiles.isSelected());
        try {
            // The batch is processed before the project is touched. If processBatch throws, the
            // project is left as it was and Replace project does not clear it.
            List<ProjectItem> items = bp.processBatch();
            if (jcbReplaceProject.isSelected()) {
                // The project is cleared only after processing succeeds. The new items are then
                // appended in the order the processor returned them.
                Zenvavel.getInstance().getProject().removeAllItems();
            }
            for (ProjectItem plItem : items) {
                Zenvavel.getInstance().getProject().addItem(plItem);
            }
            flushMessages(bp.getMessages());
        } catch (BatchException be) {
            // The messages gathered before the failure are shown first. The exception text is then
            // appended, prefixed with "S ", with no trailing line separator.
            flushMessages(bp.getMessages());
            jtaLog.append("S " + be.getMessage());
        } catch (Exception e) {
            flushMessages(bp.getMessages());
            // A null message is replaced by an empty string. For example, an exception of class X
            // with no message appends "S X ".
            jtaLog.append("S " + e.getClass().getName() + " " + (e.getMessage() == null ? "" : e.getMessage()));
        }
    }

    private void listAssets() {
        jtaLog.setText("");
        String sp = System.getProperty("line.separator");
        PluginManager pm = Zenvavel.getInstance().getPluginManager();
        Plugin[] plugins = pm.getPlugins();
        // String.compareTo compares UTF-16 code units and is case-sensitive, so a plugin named
        // "Zeta" is listed before one named "alpha".
        Arrays.sort(plugins, new Comparator<Plugin>() {
            @Override
            public int compare(Plugin o1, Plugin o2) {
                return o1.getName().compareTo(o2.getName());
            }
        });
        for (Plugin p : plugins) {
            jtaLog.append("Plugin: '" + p.getName() + "'");
            jtaLog.append(sp);
            BinaryConvertor[] convertors = p.getBinaryConvertors(1);
            // A plugin may return null here, and then only its tape-image convertors are listed.
            if (convertors != null) {
                Arrays.sort(convertors, new Comparator<BinaryConvertor>() {
                    @Override
                    public int compare(BinaryConvertor o1, BinaryConvertor o2) {
                        return o1.getDescription().compareTo(o2.getDescription());
                    }
                });
                for (BinaryConvertor bc : convertors) {
                    jtaLog.append("'");
                    jtaLog.append(bc.getDescription());
                    jtaLog.append("'");
                    jtaLog.append(": ");
                    // Every speed is followed by a comma, including the last. For example, speeds
                    // 1200 and 2400 give the line "'desc': 1200,2400,".
                    for (int speed : bc.getSpeeds(BinaryConvertor.TapeSystem.ANY)) {
                        jtaLog.append(Integer.toString(speed));
                        jtaLog.append(",");
                    }
                    jtaLog.append(sp);
                }
            }
            TapeImageConvertor[] tiConvertors = p.getTapeImageConvertors();
            // Tape-image convertors are not sorted. Each is printed by description only, in the
            // order the plugin returns them.
            if (tiConvertors != null && tiConvertors.length > 0) {
                for (TapeImageConvertor ic : tiConvertors) {
                    jtaLog.append(ic.getDescription());
                    jtaLog.append(sp);
                }
            }
            // A blank line separates each plugin's block from the next one.
            jtaLog.append(sp);
        }
    }
}
