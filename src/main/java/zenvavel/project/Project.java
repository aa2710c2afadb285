package zenvavel.project;

import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.Random;

import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;

/**
 * The project: the list of items shown in the main window's table, with the operations of the
 * project menu and the project file format.
 */
public class Project extends AbstractTableModel {

    /** Extra property set to "true" on an item that starts a new tape side. */
    public static final String FORCE_NEW_SIDE = "forceNewSide";
    /** First string of a project file. */
    static final String PROJECT_MAGIC = "ZENVAVEL-PROJECT";
    /** Version of the project file layout. */
    static final int PROJECT_FORMAT = 1;

    static final int COL_ITEM = 0;
    static final int COL_SPEED = 1;
    static final int COL_IN_FILE = 2;
    static final int COL_OUT_FILE = 3;
    private static final String[] COL_NAMES = {"Item", "Speed", "Input file", "Output file"};

    private final ArrayList<ProjectItem> items = new ArrayList<>();
    private final Random random = new Random();

    /**
     * @param item an item
     * @return true when the item starts a new tape side
     */
    public static boolean isForceNewSide(ProjectItem item) {
        Properties ep = item.getExtraProperties();
        return ep != null && Boolean.parseBoolean(ep.getProperty(FORCE_NEW_SIDE));
    }

    /**
     * Sets or clears the flag that makes an item start a new tape side.
     *
     * @param item an item
     * @param newSide the new state
     */
    public static void setForceNewSide(ProjectItem item, boolean newSide) {
        if (item.getExtraProperties() == null) {
            item.setExtraProperties(new Properties());
        }
        if (newSide) {
            item.getExtraProperties().setProperty(FORCE_NEW_SIDE, "true");
        } else {
            item.getExtraProperties().remove(FORCE_NEW_SIDE);
        }
    }

    @Override
    public int getRowCount() {
        return items.size();
    }

    @Override
    public int getColumnCount() {
        return COL_NAMES.length;
    }

    @Override
    public String getColumnName(int column) {
        return COL_NAMES[column];
    }

    @Override
    public Object getValueAt(int row, int column) {
        ProjectItem item = items.get(row);
        switch (column) {
            case COL_ITEM:
                return item.toString();
            case COL_SPEED:
                return item.getSpeed() == null ? "" : item.getSpeed().toString();
            case COL_IN_FILE:
                return item.getInFile();
            default:
                return item.getOutFile();
        }
    }

    /**
     * @param row row index
     * @return the item of the row
     */
    public ProjectItem getItem(int row) {
        return items.get(row);
    }

    /**
     * Appends an item.
     *
     * @param item the item
     */
    public void addItem(ProjectItem item) {
        items.add(item);
        fireTableRowsInserted(items.size() - 1, items.size() - 1);
    }

    /**
     * Replaces the item of a row (after editing).
     *
     * @param row row index
     * @param item the new item; it keeps the replaced item's force-new-side flag
     */
    public void replaceItem(int row, ProjectItem item) {
        setForceNewSide(item, isForceNewSide(items.get(row)));
        items.set(row, item);
        fireTableRowsUpdated(row, row);
    }

    /**
     * @param row row index of the item to remove
     */
    public void removeItem(int row) {
        items.remove(row);
        fireTableRowsDeleted(row, row);
    }

    /** Removes every item. */
    public void removeAllItems() {
        items.clear();
        fireTableDataChanged();
    }

    /**
     * Moves the selected rows one place up or down and keeps them selected. Nothing moves when a
     * selected row is already at the end it would move past.
     *
     * @param rows selected rows, ascending
     * @param sel the table's selection model
     * @param up true to move up
     */
    public void moveItem(int[] rows, ListSelectionModel sel, boolean up) {
        if (rows.length == 0 || (up && rows[0] == 0) || (!up && rows[rows.length - 1] == items.size() - 1)) {
            return;
        }
        int step = up ? -1 : 1;
        for (int i = 0; i < rows.length; i++) {
            // Moving up goes from the first row on, moving down from the last, so rows never cross.
            int r = up ? rows[i] : rows[rows.length - 1 - i];
            Collections.swap(items, r, r + step);
        }
        fireTableDataChanged();
        sel.clearSelection();
        for (int r : rows) {
            sel.addSelectionInterval(r + step, r + step);
        }
    }

    /** Puts the items in a random order. */
    public void randomizeProject() {
        Collections.shuffle(items, random);
        fireTableDataChanged();
    }

    /**
     * Toggles the flag that makes an item start a new tape side.
     *
     * @param item the item
     * @param row its row
     */
    public void flipForceNewSide(ProjectItem item, int row) {
        setForceNewSide(item, !isForceNewSide(item));
        fireTableRowsUpdated(row, row);
    }

    /**
     * Returns the project as CSV text (RFC 4180 quoting, one line a row).
     *
     * @param inFilesOnly true for the input files only, without a header
     * @return the text
     */
    public String getCsv(boolean inFilesOnly) {
        StringBuilder sb = new StringBuilder();
        if (!inFilesOnly) {
            sb.append(String.join(",", COL_NAMES)).append(",New side\r\n");
        }
        for (int row = 0; row < items.size(); row++) {
            if (inFilesOnly) {
                sb.append(csvField(items.get(row).getInFile()));
            } else {
                for (int col = 0; col < COL_NAMES.length; col++) {
                    sb.append(csvField((String) getValueAt(row, col))).append(',');
                }
                sb.append(isForceNewSide(items.get(row)) ? "yes" : "no");
            }
            sb.append("\r\n");
        }
        return sb.toString();
    }

    private static String csvField(String s) {
        if (s == null) {
            return "";
        }
        if (s.contains(",") || s.contains("\"") || s.contains("\n") || s.contains("\r")) {
            return '"' + s.replace("\"", "\"\"") + '"';
        }
        return s;
    }

    /**
     * Copies the project to the clipboard as CSV text.
     *
     * @param inFilesOnly true for the input files only
     */
    public void copyToClipBoardAsCsv(boolean inFilesOnly) {
        StringSelection s = new StringSelection(getCsv(inFilesOnly));
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(s, s);
    }

    /**
     * Writes the project: per item its class, plugin class, version, extra properties and then
     * the item's own stream.
     *
     * @param dos stream
     * @throws Exception if an item cannot be written
     */
    public void saveToStream(DataOutputStream dos) throws Exception {
        dos.writeUTF(PROJECT_MAGIC);
        dos.writeInt(PROJECT_FORMAT);
        dos.writeInt(items.size());
        for (ProjectItem item : items) {
            dos.writeUTF(item.getClass().getName());
            dos.writeUTF(item.getPluginClass());
            dos.writeInt(item.getVersion());
            Properties ep = item.getExtraProperties() == null ? new Properties() : item.getExtraProperties();
            dos.writeInt(ep.size());
            for (String key : ep.stringPropertyNames()) {
                dos.writeUTF(key);
                dos.writeUTF(ep.getProperty(key));
            }
            item.saveToStream(dos);
        }
    }

    /**
     * Reads the items of a stream written by {@link #saveToStream(DataOutputStream)}. No plugin is
     * needed, so items of disabled plugins load too. The project itself is not changed.
     *
     * @param dis stream
     * @return the items
     * @throws Exception if the stream is not a project or an item cannot be read
     */
    public static List<ProjectItem> readItems(DataInputStream dis) throws Exception {
        if (!PROJECT_MAGIC.equals(dis.readUTF()) || dis.readInt() != PROJECT_FORMAT) {
            throw new IOException("Not a project file of this program");
        }
        int count = dis.readInt();
        List<ProjectItem> loaded = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            String itemClass = dis.readUTF();
            String pluginClass = dis.readUTF();
            int version = dis.readInt();
            Properties ep = new Properties();
            int propCount = dis.readInt();
            for (int p = 0; p < propCount; p++) {
                ep.setProperty(dis.readUTF(), dis.readUTF());
            }
            ProjectItem item = (ProjectItem) Class.forName(itemClass).getDeclaredConstructor().newInstance();
            item.loadFromStream(dis, version, pluginClass, ep);
            loaded.add(item);
        }
        return loaded;
    }

    /**
     * Replaces all items.
     *
     * @param newItems the new items
     */
    public void setItems(List<ProjectItem> newItems) {
        items.clear();
        items.addAll(newItems);
        fireTableDataChanged();
    }
}
