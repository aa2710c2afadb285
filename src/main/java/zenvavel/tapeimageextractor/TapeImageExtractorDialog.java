/*
 * Lets the user open a CAS tape image, see its records in a table, edit the extraction hints of
 * the selected rows, and write the extracted bytes of all records to one file. The records list is
 * the only store of record data: openImage replaces its contents, onSetHints changes the hints of
 * records in it, and the inner table model reads it directly, so every change is followed by
 * fireTableDataChanged. onSave passes the whole list, not the selection, to CasRecord.extract, so
 * each record's own hints decide what goes out. Bounds and both chooser folders are kept across
 * runs through the persistence methods.
 */
package zenvavel.tapeimageextractor;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.WindowConstants;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.AbstractTableModel;

import zenvavel.DialogManager;
import zenvavel.UIPersistor;
import zenvavel.Zenvavel;

/**
 * Tape image extractor: opens a CAS image, lists its records, lets the user set extraction hints
 * for the selected records and saves the extracted bytes to one file.
 */
public class TapeImageExtractorDialog extends JDialog implements UIPersistor {

    /** Number of leading bytes shown per record */
    private static final int FIRST_BYTES_SHOWN = 8;

    /**
     * Records of the open image in the order readCasFile returns them. The table row index is the
     * list index, and row i is shown as number i + 1.
     */
    private final List<CasRecord> records = new ArrayList<>();
    private final RecordTableModel model = new RecordTableModel();
    /**
     * There are two choosers, so the image folder and the output folder are remembered separately;
     * getPersistenceData saves both.
     */
    private final JFileChooser jfcImage = new JFileChooser();
    private final JFileChooser jfcOutput = new JFileChooser();
    private final JLabel jlbFile = new JLabel("No tape image opened");
    /**
     * Built on the model field, which must already exist. Field initializers run in declaration
     * order, so model is set before this line runs.
     */
    private final JTable tblRecords = new JTable(model);

    /**
     * @param parent parent frame
     */
    public TapeImageExtractorDialog(Frame parent) {
        super(parent);
        initComponents();
    }

    private void initComponents() {
        setTitle("Tape Image Extractor");
        // Modal, so the caller's setVisible blocks until this dialog is closed.
        setModal(true);
        // Closing disposes the window, but the records list stays in this object, so showing the
        // same instance again shows the last image.
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        jfcImage.setFileFilter(new FileNameExtensionFilter("CAS tape images (*.cas)", "cas"));

        JPanel pFile = new JPanel(new BorderLayout(4, 4));
        JButton jbtOpen = new JButton("Open tape image...");
        jbtOpen.setMnemonic('O');
        jbtOpen.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                onOpen();
            }
        });
        pFile.add(jbtOpen, BorderLayout.WEST);
        pFile.add(jlbFile, BorderLayout.CENTER);
        getContentPane().add(pFile, BorderLayout.NORTH);

        // the first bytes column gets the room of 8 hex bytes
        tblRecords.getColumnModel().getColumn(5).setPreferredWidth(200);
        JScrollPane jspRecords = new JScrollPane(tblRecords);
        jspRecords.setPreferredSize(new Dimension(820, 360));
        getContentPane().add(jspRecords, BorderLayout.CENTER);

        JPanel pButtons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        JButton jbtHints = new JButton("Set hints...");
        jbtHints.setMnemonic('H');
        jbtHints.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                onSetHints();
            }
        });
        JButton jbtSave = new JButton("Save extracted data...");
        jbtSave.setMnemonic('S');
        jbtSave.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                onSave();
            }
        });
        JButton jbtClose = new JButton("Close");
        jbtClose.setMnemonic('C');
        jbtClose.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                dispose();
            }
        });
        pButtons.add(jbtHints);
        pButtons.add(jbtSave);
        pButtons.add(jbtClose);
        getContentPane().add(pButtons, BorderLayout.SOUTH);
        pack();
    }

    private void onOpen() {
        // Returns without any change when the user cancels or no file is selected.
        if (jfcImage.showOpenDialog(this) != JFileChooser.APPROVE_OPTION || jfcImage.getSelectedFile() == null) {
            return;
        }
        openImage(jfcImage.getSelectedFile());
    }

    /**
     * Lists the records of an image; a file that is not a CAS image gives a message.
     *
     * @param f the file
     */
    void openImage(File f) {
        try {
            // The file is read in full before the list is touched. If readCasFile throws, the
            // records and label shown before stay as they were.
            List<CasRecord> read = CasRecord.readCasFile(f);
            records.clear();
            records.addAll(read);
            // For an image with 12 records, the label reads the absolute path followed by " (12
            // records)".
            jlbFile.setText(f.getAbsolutePath() + " (" + read.size() + " records)");
            // The row count may have grown or shrunk, so the whole table is redrawn rather than
            // single rows.
            model.fireTableDataChanged();
        } catch (IOException e) {
            // The message is both logged with its stack trace and shown to the user. The dialog
            // stays open for another try.
            Zenvavel.getLog().log(Level.WARNING, e.getMessage(), e);
            JOptionPane.showMessageDialog(this, e.getMessage(), "Tape Image Extractor", JOptionPane.ERROR_MESSAGE);
        }
    }

    private List<CasRecord> getSelectedRecords() {
        List<CasRecord> sel = new ArrayList<>();
        // getSelectedRows gives view indices. With no row sorter set they equal model indices, and
        // the conversion keeps the mapping right if a sorter is set.
        for (int row : tblRecords.getSelectedRows()) {
            sel.add(records.get(tblRecords.convertRowIndexToModel(row)));
        }
        // The list is empty when nothing is selected; onSetHints checks for this before using it.
        return sel;
    }

    private void onSetHints() {
        List<CasRecord> sel = getSelectedRecords();
        if (sel.isEmpty()) {
            JOptionPane.showMessageDialog(this, "Select one or more records first.", "Tape Image Extractor",
                                          JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        // The map starts with all four fields set and is passed to commonHints along with the
        // selection. The resulting crate and map then fill the hint dialog.
        HintsCrate.Map map = new HintsCrate.Map(true);
        HintsCrate common = CasRecord.commonHints(sel, map);
        SetHintDialog d = new SetHintDialog();
        d.fillValues(common, map);
        d.pack();
        d.setLocationRelativeTo(this);
        d.setVisible(true);
        // A null crate means the hint dialog produced no hints, and the selected records keep
        // theirs. Otherwise the dialog's map tells applyHints which fields to write.
        if (d.getHintsCrate() != null) {
            CasRecord.applyHints(sel, d.getHintsCrate(), d.getHintsMap());
            // Columns 6 to 9 read the hints live from each record, so the redraw shows the new
            // values.
            model.fireTableDataChanged();
        }
    }

    private void onSave() {
        // The output is built before any chooser opens, so the user is never asked for a file when
        // there is nothing to write.
        byte[] out = CasRecord.extract(records);
        // When extract gives zero bytes, the method stops here with a message, and no file is
        // created or truncated.
        if (out.length == 0) {
            JOptionPane.showMessageDialog(this, "No data to save: no record marked for extraction gives any bytes.",
                                          "Tape Image Extractor", JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        if (jfcOutput.showSaveDialog(this) != JFileChooser.APPROVE_OPTION || jfcOutput.getSelectedFile() == null) {
            return;
        }
        File f = jfcOutput.getSelectedFile();
        try {
            // Files.write with no open options creates the file or truncates an existing one, so a
            // chosen existing file is overwritten without asking.
            Files.write(f.toPath(), out);
            JOptionPane.showMessageDialog(this, out.length + " bytes saved to " + f.getAbsolutePath(),
                                          "Tape Image Extractor", JOptionPane.INFORMATION_MESSAGE);
        } catch (IOException e) {
            Zenvavel.getLog().log(Level.SEVERE, e.getMessage(), e);
            JOptionPane.showMessageDialog(this, e.getMessage(), "Tape Image Extractor", JOptionPane.ERROR_MESSAGE);
        }
    }

    /** Saved layout: bounds and the folders of both choosers. */
    private static class PersistentData implements Serializable {
        private static final long serialVersionUID = 1L;
        /**
         * All fields are serializable types, so the object can be written as is.
         */
        Rectangle bounds;
        String imageDirectory;
        String outputDirectory;
    }

    @Override
    public Object getPersistenceData() {
        PersistentData pd = new PersistentData();
        pd.bounds = getBounds();
        // Only the chooser folders are kept, not any selected file.
        pd.imageDirectory = jfcImage.getCurrentDirectory().getAbsolutePath();
        pd.outputDirectory = jfcOutput.getCurrentDirectory().getAbsolutePath();
        return pd;
    }

    @Override
    public void setPersistenceData(Object data) throws Exception {
        // The cast fails with ClassCastException for any other object; the method declares
        // Exception and leaves the handling to its caller.
        PersistentData pd = (PersistentData) data;
        setBounds(pd.bounds);
        // Folders are restored from the saved paths; a path that no longer exists leaves the
        // choice of folder to JFileChooser.
        jfcImage.setCurrentDirectory(new File(pd.imageDirectory));
        jfcOutput.setCurrentDirectory(new File(pd.outputDirectory));
    }

    @Override
    public String getPersistenceId() {
        // The class name is the key, so every instance of this dialog shares one saved layout.
        return getClass().getName();
    }

    @Override
    public void setPersistenceDefaults() {
        // Used when no saved layout applies: pack sizes the dialog around the 820 by 360 table
        // area, and the dialog is then centered.
        pack();
        DialogManager.centerContainer(this);
    }

    /** The record list: chunk facts, then the hints. */
    private class RecordTableModel extends AbstractTableModel {
        /**
         * There are ten columns; getValueAt handles indices 0 to 8 by case and sends 9 to default.
         */
        private final String[] cols = {"#", "Type", "Baud/rate", "Gap [ms]", "Length", "First bytes",
                                       "Skip head", "Skip tail", "Take", "Extract"};

        @Override
        public int getRowCount() {
            return records.size();
        }

        @Override
        public int getColumnCount() {
            return cols.length;
        }

        @Override
        public String getColumnName(int c) {
            return cols[c];
        }

        @Override
        public Object getValueAt(int row, int col) {
            CasRecord r = records.get(row);
            switch (col) {
                case 0:
                    return row + 1;
                case 1:
                    return r.type;
                case 2:
                    return r.rate;
                case 3:
                    // pwmd's aux holds pulse lengths, not a gap
                    return r.type.equals("pwmd") ? "-" : Integer.toString(r.aux);
                case 4:
                    // The full data length of the record, before any hint is applied.
                    return r.data.length;
                case 5:
                    StringBuilder sb = new StringBuilder();
                    // Shows at most 8 bytes: shorter records show all their bytes, and an empty
                    // record shows an empty cell.
                    for (int i = 0; i < Math.min(FIRST_BYTES_SHOWN, r.data.length); i++) {
                        // %02X on a byte prints its unsigned value in two digits, so byte -1 shows
                        // as FF and 10 as 0A.
                        sb.append(String.format("%02X ", r.data[i]));
                    }
                    // trim drops the space left after the last byte.
                    return sb.toString().trim();
                case 6:
                    return r.hints.skipHead;
                case 7:
                    return r.hints.skipTail;
                case 8:
                    // A length hint of 0 takes everything up to the tail and is shown as "all"; a
                    // hint of 16 shows as 16.
                    return r.hints.length == 0 ? "all" : Integer.toString(r.hints.length);
                default:
                    // Column 9 shows the extract flag.
                    return r.hints.extractData ? "Yes" : "No";
            }
        }
    }
}
