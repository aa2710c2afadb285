/*
 * Shows the file entries of a WizardBackend as a table, where each row's convertor and speed are
 * picked from combo boxes, and turns the list into project items on OK. The backend owns all
 * state, and the table model reads backend.getEntries() on every call. So each action first stops
 * a running cell edit, then changes the backend, then fires a full table change. Each time an edit
 * starts, ChoiceEditor asks the model's options method for the cell's choices; isCellEditable uses
 * the same method, so a cell with nothing to offer cannot be edited. OK and Cancel both end in
 * close, which empties the list.
 */
package zenvavel.wizard;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

import zenvavel.DialogManager;
import zenvavel.Zenvavel;
import zenvavel.plugin.BinaryConvertor.TapeSystem;
import zenvavel.project.ProjectItem;

/**
 * Wizard for files: lists Atari binaries and tape images, offers per file the convertors of the
 * enabled plugins for the chosen tape system, and adds the chosen items to the project. The logic
 * is in {@link WizardBackend}.
 */
public class WizardDialog extends JDialog {

    /**
     * Column 0 shows the file and column 3 the note; columns 1 and 2 are the editable choice
     * columns named below.
     */
    private static final String[] COLUMNS = {"File", "Convertor", "Speed", "Note"};
    private static final int COL_CONVERTOR = 1;
    private static final int COL_SPEED = 2;

    /**
     * Package-private, not private, so code in this package can reach the backend directly.
     */
    final WizardBackend backend = new WizardBackend();
    private final FileTableModel model = new FileTableModel();
    private JComboBox<TapeSystem> jcoTapeSystem;
    private JTable tblFiles;
    private JFileChooser jfcFiles;

    /**
     * Creates the wizard.
     *
     * @param parent parent frame
     */
    public WizardDialog(JFrame parent) {
        super(parent, "Wizard for files");
        initComponents();
    }

    private void initComponents() {
        // The window's close box only hides the dialog and, unlike Cancel, leaves the listed
        // entries in place.
        setDefaultCloseOperation(HIDE_ON_CLOSE);
        getContentPane().setLayout(new BorderLayout());

        JPanel pTop = new JPanel(new FlowLayout(FlowLayout.LEFT));
        pTop.setBorder(BorderFactory.createTitledBorder("Tape system and files"));
        pTop.add(new JLabel("Tape system:"));
        jcoTapeSystem = new JComboBox<>(TapeSystem.values());
        // The initial selection is set before the listener is attached, so building the dialog
        // does not call onTapeSystem.
        jcoTapeSystem.setSelectedItem(backend.getTapeSystem());
        jcoTapeSystem.addActionListener(this::onTapeSystem);
        pTop.add(jcoTapeSystem);
        JButton jbtAdd = new JButton("Add files...");
        jbtAdd.setMnemonic('A');
        jbtAdd.addActionListener(this::onAddFiles);
        pTop.add(jbtAdd);
        JButton jbtRemove = new JButton("Remove selected");
        jbtRemove.setMnemonic('R');
        jbtRemove.addActionListener(this::onRemove);
        pTop.add(jbtRemove);
        getContentPane().add(pTop, BorderLayout.NORTH);

        tblFiles = new JTable(model) {
            @Override
            public String getToolTipText(java.awt.event.MouseEvent evt) {
                // Long names and reasons are cut in their cells: the tooltip shows them whole.
                int r = rowAtPoint(evt.getPoint());
                int c = columnAtPoint(evt.getPoint());
                // Outside any cell, rowAtPoint or columnAtPoint gives -1 and no tooltip is shown.
                // A null cell value shows as the text "null".
                return r < 0 || c < 0 ? null : String.valueOf(getValueAt(r, c));
            }
        };
        tblFiles.setRowHeight(tblFiles.getRowHeight() + 6);
        // Two separate editor instances, each holding its own combo box.
        tblFiles.getColumnModel().getColumn(COL_CONVERTOR).setCellEditor(new ChoiceEditor());
        tblFiles.getColumnModel().getColumn(COL_SPEED).setCellEditor(new ChoiceEditor());
        tblFiles.getColumnModel().getColumn(0).setPreferredWidth(220);
        tblFiles.getColumnModel().getColumn(COL_CONVERTOR).setPreferredWidth(320);
        tblFiles.getColumnModel().getColumn(COL_SPEED).setPreferredWidth(60);
        tblFiles.getColumnModel().getColumn(3).setPreferredWidth(300);
        JScrollPane jsp = new JScrollPane(tblFiles);
        jsp.setBorder(BorderFactory.createTitledBorder("Files (choose convertor and speed per file)"));
        getContentPane().add(jsp, BorderLayout.CENTER);

        JPanel pButtons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        JButton jbtOK = new JButton("OK");
        jbtOK.addActionListener(e -> onOK());
        pButtons.add(jbtOK);
        JButton jbtCancel = new JButton("Cancel");
        jbtCancel.addActionListener(e -> close());
        pButtons.add(jbtCancel);
        getContentPane().add(pButtons, BorderLayout.SOUTH);
        getRootPane().setDefaultButton(jbtOK);

        jfcFiles = new JFileChooser();
        jfcFiles.setMultiSelectionEnabled(true);
        jfcFiles.setFileFilter(new AtariWizardFileFilter());

        pack();
        // The fixed size replaces the packed size, and centering comes after it so it uses the
        // final 1100 by 400.
        setSize(1100, 400);
        DialogManager.centerContainer(this);
    }

    /**
     * Adds files to the list.
     *
     * @param files "" for none, one path, or "$LIST$ " followed by paths each ending in ";"
     */
    public void addFiles(String files) {
        // A pending edit is committed first, so its value lands in the row it was started on
        // before the entries change.
        stopEditing();
        backend.addFiles(files);
        model.fireTableDataChanged();
    }

    /**
     * stopCellEditing commits the editor's value through setValueAt. Without it, an open combo
     * could later write into a row that now holds another entry or no longer exists.
     */
    private void stopEditing() {
        if (tblFiles.isEditing()) {
            tblFiles.getCellEditor().stopCellEditing();
        }
    }

    private void onTapeSystem(ActionEvent evt) {
        stopEditing();
        backend.setTapeSystem((TapeSystem) jcoTapeSystem.getSelectedItem());
        model.fireTableDataChanged();
    }

    private void onAddFiles(ActionEvent evt) {
        // Cancelling or closing the chooser adds nothing.
        if (jfcFiles.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        // All chosen files are packed into one string in the list form addFiles parses: the
        // prefix, then each absolute path followed by the separator. Two files give prefix, path,
        // separator, path, separator.
        StringBuilder sb = new StringBuilder(WizardBackend.LIST_PREFIX);
        for (File f : jfcFiles.getSelectedFiles()) {
            sb.append(f.getAbsolutePath()).append(WizardBackend.LIST_SEPARATOR);
        }
        addFiles(sb.toString());
    }

    private void onRemove(ActionEvent evt) {
        stopEditing();
        int[] rows = tblFiles.getSelectedRows();
        // Removes from the highest index down, since getSelectedRows is ascending. With rows 1 and
        // 3 selected, removing 1 first would shift the entry at 3 to 2, and the wrong entry would
        // go.
        for (int i = rows.length - 1; i >= 0; i--) {
            backend.getEntries().remove(rows[i]);
        }
        model.fireTableDataChanged();
    }

    /**
     * Creates the items of the listed files, adds them to the project and closes the wizard.
     *
     * @return the items added
     */
    List<ProjectItem> onOK() {
        stopEditing();
        List<String> problems = new ArrayList<>();
        // problems collects messages from createItems; they are logged and shown only after the
        // wizard is hidden.
        List<ProjectItem> items = backend.createItems(problems);
        for (ProjectItem item : items) {
            // Items are added in the order createItems returns them.
            Zenvavel.getInstance().getProject().addItem(item);
        }
        // The list is cleared and the wizard hidden before the warning, so the message box belongs
        // to the owner window.
        close();
        if (!problems.isEmpty()) {
            Zenvavel.getLog().warning("Wizard: " + problems);
            // Each problem goes on its own line.
            JOptionPane.showMessageDialog(getParent(), String.join("\n", problems),
                    "Some items were not created", JOptionPane.WARNING_MESSAGE);
        }
        return items;
    }

    /** Empties the list and hides the wizard; the next use starts afresh. */
    private void close() {
        stopEditing();
        // A reopened wizard starts with no entries. The chosen tape system is not reset and stays
        // in the combo and the backend.
        backend.getEntries().clear();
        model.fireTableDataChanged();
        setVisible(false);
    }

    /** The files of the backend as table rows. */
    private class FileTableModel extends AbstractTableModel {

        @Override
        public int getRowCount() {
            return backend.getEntries().size();
        }

        @Override
        public int getColumnCount() {
            return COLUMNS.length;
        }

        @Override
        public String getColumnName(int column) {
            return COLUMNS[column];
        }

        @Override
        public Object getValueAt(int row, int col) {
            WizardBackend.Entry e = backend.getEntries().get(row);
            switch (col) {
                case 0:
                    return e.getFile();
                case COL_CONVERTOR:
                    // A null choice shows as "(none)"; the convertor cell still opens if the entry
                    // offers choices.
                    return e.getChosen() == null ? "(none)" : e.getChosen();
                case COL_SPEED:
                    // Speed 0 shows as an empty cell, for example before a convertor with speeds
                    // is picked.
                    return e.getSpeed() == 0 ? "" : e.getSpeed();
                default:
                    // The note column shows the entry's problem if it has one; otherwise it shows
                    // how many convertors were offered, such as "3 convertor(s) offered".
                    return e.getProblem() == null ? e.getChoices().size() + " convertor(s) offered" : e.getProblem();
            }
        }

        @Override
        public boolean isCellEditable(int row, int col) {
            // Only the two choice columns can return options, so the file and note columns are
            // never editable. The speed cell opens only once a convertor is chosen and offers
            // speeds.
            return options(row, col).length > 0;
        }

        @Override
        public void setValueAt(Object value, int row, int col) {
            WizardBackend.Entry e = backend.getEntries().get(row);
            // Values of any other type are ignored, but the row is still redrawn. A convertor goes
            // through backend.choose rather than being set on the entry.
            if (col == COL_CONVERTOR && value instanceof WizardBackend.Choice) {
                backend.choose(e, (WizardBackend.Choice) value);
            } else if (col == COL_SPEED && value instanceof Integer) {
                e.setSpeed((Integer) value);
            }
            fireTableRowsUpdated(row, row);
        }

        /** @return what the cell offers to choose from */
        Object[] options(int row, int col) {
            WizardBackend.Entry e = backend.getEntries().get(row);
            if (col == COL_CONVERTOR) {
                // Returns all offered choices, so an entry with none makes this cell read-only.
                return e.getChoices().toArray();
            }
            if (col == COL_SPEED && e.getChosen() != null) {
                // The chosen convertor's speeds for the current tape system, boxed to Integer so
                // the value the combo returns passes the Integer check in setValueAt.
                return java.util.Arrays.stream(e.getChosen().getSpeeds(backend.getTapeSystem())).boxed().toArray();
            }
            return new Object[0];
        }
    }

    /** A combo box editor filled with the options of the edited cell. */
    private class ChoiceEditor extends DefaultCellEditor {

        ChoiceEditor() {
            // One combo box per editor, reused for every edit.
            super(new JComboBox<Object>());
        }

        @Override
        @SuppressWarnings("unchecked")
        public Component getTableCellEditorComponent(JTable table, Object value, boolean selected, int row, int col) {
            JComboBox<Object> cb = (JComboBox<Object>) getComponent();
            // The combo model is replaced on each edit because rows offer different choices; the
            // super call then puts the cell's current value into the combo.
            cb.setModel(new DefaultComboBoxModel<>(model.options(row, col)));
            return super.getTableCellEditorComponent(table, value, selected, row, col);
        }
    }
}
