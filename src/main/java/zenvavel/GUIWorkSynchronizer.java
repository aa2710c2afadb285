/*
 * Tracks background jobs as rows of a Swing table and draws each job's progress. Worker threads
 * report through the WorkSynchronizer callbacks, which update a shared item list under this
 * object's monitor. Each callback then posts a table event to the event dispatch thread, where the
 * row index is looked up again under the same lock. The same object is the table model, the cell
 * renderer and the listener for the resume and stop buttons. A running count of unfinished jobs
 * switches the progress tick and the stop button on and off.
 */
package zenvavel;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JProgressBar;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

import zenvavel.generator.WorkSource;

/**
 * Model, renderer and listener in one object, so the table, its painting and the buttons all read
 * the same item list and lock on the same monitor.
 */
public class GUIWorkSynchronizer extends AbstractTableModel
        implements WorkSynchronizer, TableCellRenderer, ActionListener {

    /**
     * These indexes pick entries of colNames and cases in getValueAt, so COL_COUNT must stay equal
     * to the four names.
     */
    public static final int COL_INDEX_INPUT_FILE = 0;
    public static final int COL_INDEX_OUTPUT_FILE = 1;
    public static final int COL_INDEX_STATUS = 2;
    public static final int COL_INDEX_DURATION = 3;
    public static final int COL_COUNT = 4;

    /**
     * Row order of the table. A row stays after its source is dereferenced, until clearCompleted
     * removes it once it is finished.
     */
    private final transient ArrayList<WorkItem> workItems;
    /**
     * Finds a source's row. Callbacks for a source must come between initializeWork and
     * dereferenceWork, because dereferenceWork removes the entry.
     */
    private final HashMap<WorkSource,WorkItem> progress2ItemMap;

    private final String[] colNames = {"Input file","Output file","Status","Duration"};

    /**
     * Only one paused source is held, so a second pauseWork before a resume replaces the first.
     */
    private WorkSource pausedProgress;

    /**
     * Number of items that were initialized but not yet terminated. Going from 0 to 1 starts the
     * progress tick, and returning to 0 stops it.
     */
    private int activeCounter;

    private JProgressBar jpbProgress;
    private DefaultTableCellRenderer dtcR;

    /**
     * The button listeners are added only once, because adding them on every job would make
     * actionPerformed run several times per click.
     */
    private boolean firstTime;

    /**
     * The renderers are built here, so getTableCellRendererComponent never finds them unset.
     */
    public GUIWorkSynchronizer() {
        workItems = new ArrayList<>(8);
        progress2ItemMap = new HashMap<>(8);
        activeCounter = 0;
        pausedProgress = null;
        this.firstTime = true;
        this.initCellRenderers();
    }

    /**
     * Registers a new row and counts it as active. The item is added to the list before the insert
     * event is posted. The posted task finds the index again because clearCompleted may shift or
     * remove rows before it runs, and it returns if the item is gone. Example: starting two jobs
     * gives rows 0 and 1, and the counter reaches 2.
     */
    @Override
    public synchronized void initializeWork(final WorkSource source, final boolean preview) {

        if (this.firstTime) {
            this.firstTime = false;
            Zenvavel.getInstance().getDlm().frmZenvavel.getResumeWorkButton().addActionListener(this);
            Zenvavel.getInstance().getDlm().frmZenvavel.getStopWorkButton().addActionListener(this);
        }

        // Only the first job of a batch starts the tick and enables stop.
        if (this.activeCounter == 0) {
            Zenvavel.getInstance().getProgressUpdater().setUpdateTick(true);
            ParallelGUIUpdater.setComponentsEnabledLater(new JComponent[] {Zenvavel.getInstance().getDlm().frmZenvavel.getStopWorkButton()},true);
        }

        final WorkItem item = new WorkItem();
        item.outputFullFile = source.getOutputFile();
        // The table shows only the file name. The full output path is kept for getOutputFileAt.
        item.inputFile = new File(source.getInputFile()).getName();
        item.source = source;
        item.state = ItemState.INITIALIZED;
        item.preview = preview;

        item.outputFile = new File(item.outputFullFile).getName();

        this.progress2ItemMap.put(source,item);
        this.workItems.add(item);
        this.activeCounter++;
        try {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {

                    // The lock is needed because the list is read here on the dispatch thread
                    // while worker threads change it.
                    synchronized (GUIWorkSynchronizer.this) {
                        int i = GUIWorkSynchronizer.this.workItems.indexOf(item);
                        if (i == -1)
                            return;

                        GUIWorkSynchronizer.this.fireTableRowsInserted(i,i);
                    }
                }
            });
        } catch (Exception ex) {
            Zenvavel.getLog().log(Level.SEVERE,ex.getMessage(),ex);
        }
    }

    /**
     * After this call, getValueAt returns the source's own percentage for the status cell instead
     * of a state label.
     */
    @Override
    public synchronized void signalMainLoop(WorkSource source) {

        final WorkItem item = this.progress2ItemMap.get(source);
        item.state = ItemState.IN_PROGRESS;

        try {

            SwingUtilities.invokeLater(new Runnable() {
                public void run() {

                    synchronized (GUIWorkSynchronizer.this) {
                        int i = GUIWorkSynchronizer.this.workItems.indexOf(item);
                        if (i == -1)
                            return;
                        GUIWorkSynchronizer.this.fireTableRowsUpdated(i,i);
                    }
                }
            });
        } catch (Exception ex) {
            Zenvavel.getLog().log(Level.SEVERE,ex.getMessage(),ex);
        }
    }

    /**
     * Maps the end code to a final state. Any other code leaves the state unchanged. The counter
     * still drops, and at zero the tick stops and the stop button is disabled. Example: three jobs
     * give a count of 3, and only the third termination turns the tick off.
     */
    @Override
    public synchronized void terminateWork(WorkSource source, int endType) {

        final WorkItem item = this.progress2ItemMap.get(source);

        switch (endType) {
            case END_COMPLETED:
                item.state = ItemState.COMPLETED;
                break;
            case END_FAILED:
                item.state = ItemState.FAILED;
                break;
            case END_CANCELLED:
                item.state = ItemState.CANCELLED;
                break;
        }

        try {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {

                    synchronized (GUIWorkSynchronizer.this) {
                        int i = GUIWorkSynchronizer.this.workItems.indexOf(item);
                        if (i == -1)
                            return;

                        GUIWorkSynchronizer.this.fireTableRowsUpdated(i,i);
                    }
                }
            });
        } catch (Exception ex) {
            Zenvavel.getLog().log(Level.SEVERE,ex.getMessage(),ex);
        }

        this.activeCounter--;
        if (this.activeCounter == 0) {
            Zenvavel.getInstance().getProgressUpdater().setUpdateTick(false);
            ParallelGUIUpdater.setComponentsEnabledLater(new JComponent[] {Zenvavel.getInstance().getDlm().frmZenvavel.getStopWorkButton()},false);
        }
    }

    /**
     * Remembers the source that waits and enables resume. The source stays paused until
     * actionPerformed or stopAll calls unPause.
     */
    @Override
    public synchronized void pauseWork(WorkSource source) {
        this.pausedProgress = source;
        ParallelGUIUpdater.setComponentsEnabledLater(new JComponent[] {Zenvavel.getInstance().getDlm().frmZenvavel.getResumeWorkButton()},true);
    }

    /**
     * Repaints every row so that in-progress percentages refresh. An empty list has no range to
     * report, so nothing is fired.
     */
    @Override
    public synchronized void updateDisplay() {
        try {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {

                    synchronized (GUIWorkSynchronizer.this) {
                        int i = GUIWorkSynchronizer.this.workItems.size() - 1;
                        if (i >= 0)
                            GUIWorkSynchronizer.this.fireTableRowsUpdated(0,i);
                    }
                }
            });
        } catch (Exception ex) {
            Zenvavel.getLog().log(Level.SEVERE,ex.getMessage(),ex);
        }
    }

    @Override
    public synchronized int getRowCount() {
        return this.workItems.size();
    }

    @Override
    public synchronized int getColumnCount() {
        return this.COL_COUNT;
    }

    @Override
    public synchronized String getColumnName(int index) {
        return this.colNames[index];
    }

    @Override
    public synchronized Object getValueAt(int row, int column) {

        // An empty list yields an empty cell instead of an index error.
        if (this.workItems.isEmpty())
            return "";

        WorkItem item = this.workItems.get(row);

        switch (column) {
            case COL_INDEX_INPUT_FILE:
                return (item.inputFile != null) ? item.inputFile : "-";
            case COL_INDEX_OUTPUT_FILE:
                return (item.outputFile != null) ? item.outputFile : "-";
            case COL_INDEX_STATUS:
                // In progress, the status cell holds the value from getStatusPercent. When that
                // value is an Integer, the renderer draws a bar.
                if (item.state == ItemState.IN_PROGRESS)
                    return item.source.getStatusPercent();
                else if (item.preview == true) {
                    switch (item.state) {
                        case INITIALIZED:
                            return "Preview initialized";
                        case COMPLETED:
                            return "Preview completed";
                        case FAILED:
                            return "Preview failed";
                        case CANCELLED:
                            return "Preview cancelled";
                        default:
                            return "?";
                    }
                } else {
                    switch (item.state) {
                        case INITIALIZED:
                            return "Initialized";
                        case COMPLETED:
                            return "Completed";
                        case FAILED:
                            return "Failed";
                        case CANCELLED:
                            return "Cancelled";
                        default:
                            return "?";
                    }
                }
            // Joins the item time and the total time, for example "00:05" and "01:20" give "00:05
            // (01:20)". Either part may be missing, and with neither the cell is empty.
            case COL_INDEX_DURATION:
                StringBuilder sb = new StringBuilder(16);

                if (item.itemTime != null)
                    sb.append(item.itemTime);

                if (item.totalTime != null) {
                    sb.append(" (");
                    sb.append(item.totalTime);
                    sb.append(')');
                }

                return sb.toString();
        }

        return "?";
    }

    /**
     * An Integer in the status column is drawn with the single shared progress bar, set to that
     * value with its number as text. Reusing one component works because JTable paints with the
     * returned component at once. Every other cell goes to the default renderer.
     */
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        if (column == COL_INDEX_STATUS && value instanceof Integer) {
            this.jpbProgress.setValue((Integer)value);
            this.jpbProgress.setString(((Integer)value).toString());
            return this.jpbProgress;
        }
        return dtcR.getTableCellRendererComponent(table,value, isSelected, hasFocus, row, column);
    }

    /**
     * The bar range of 0 to 100 lets a percentage be passed straight to setValue. The empty border
     * leaves 2 pixels of padding inside the cell.
     */
    private void initCellRenderers() {
        jpbProgress = new JProgressBar(JProgressBar.HORIZONTAL, 0, 100);
        jpbProgress.setStringPainted(true);
        jpbProgress.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));

        dtcR = new DefaultTableCellRenderer();
    }

    /**
     * The resume button is disabled before the paused source is released, under the lock. Any
     * other event source is treated as the stop button.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == Zenvavel.getInstance().getDlm().frmZenvavel.getResumeWorkButton()) {
            JButton button = (JButton)e.getSource();
            button.setEnabled(false);
            synchronized (this) {
                this.pausedProgress.unPause();
                this.pausedProgress = null;
            }
        } else {
            this.stopAll();
        }
    }

    /**
     * First releases a paused source and disables resume. Then it cancels, with END_CANCELLED,
     * each item that is initialized or in progress and still has a source. Items that are finished
     * or dereferenced are skipped.
     */
    public synchronized void stopAll() {

        if (this.pausedProgress != null) {
            this.pausedProgress.unPause();
            Zenvavel.getInstance().getDlm().frmZenvavel.getResumeWorkButton().setEnabled(false);
            this.pausedProgress = null;
        }

        for (WorkItem item : this.workItems) {
            if (item.isCancellable() && item.source != null) {
                item.source.cancelOperation(END_CANCELLED);
            }
        }
    }

    /**
     * Returns the full path only for a completed item that is not a preview and has a non-empty
     * path. Otherwise it returns null, including for an index out of range, which the catch turns
     * into null.
     */
    public synchronized String getOutputFileAt(int index) {
        try {
            WorkItem wi = this.workItems.get(index);
            if (wi.state != ItemState.COMPLETED ||
                    wi.preview ||
                    wi.outputFullFile.isEmpty())
                return null;
            else
                return wi.outputFullFile;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Finished items are collected first and removed afterwards, because removing during the
     * for-each would throw ConcurrentModificationException. A full data-changed event follows
     * because the remaining rows may have shifted.
     */
    synchronized void clearCompleted() {

        ArrayList<WorkItem> tempList = new ArrayList<WorkItem>();
        for (WorkItem item : this.workItems) {
            if (item.isClearable())
                tempList.add(item);
        }

        this.workItems.removeAll(tempList);
        fireTableDataChanged();
    }

    /**
     * No table event is posted here, so the new name appears at the next update of that row.
     */
    @Override
    public synchronized void setWorkOutputFile(WorkSource source, String fname) {
        WorkItem wi = this.progress2ItemMap.get(source);
        wi.outputFullFile = fname;
        wi.outputFile = new File(fname).getName();
    }

    /**
     * Stores the time for the duration column and repaints only that item's row, found again by
     * identity on the dispatch thread.
     */
    @Override
    public synchronized void setItemTime(WorkSource source, final String time) {
        final WorkItem wi = this.progress2ItemMap.get(source);
        wi.itemTime = time;
        try {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {

                    synchronized (GUIWorkSynchronizer.this) {
                        int i = GUIWorkSynchronizer.this.workItems.indexOf(wi);
                        if (i == -1)
                            return;
                        GUIWorkSynchronizer.this.fireTableRowsUpdated(i,i);
                    }
                }
            });
        } catch (Exception ex) {
            Zenvavel.getLog().log(Level.SEVERE,ex.getMessage(),ex);
        }
    }

    /**
     * Same as setItemTime, but fills the part of the duration cell shown in brackets.
     */
    @Override
    public synchronized void setTotalTime(WorkSource source, final String time) {
        final WorkItem wi = this.progress2ItemMap.get(source);
        wi.totalTime = time;
        try {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {

                    synchronized (GUIWorkSynchronizer.this) {
                        int i = GUIWorkSynchronizer.this.workItems.indexOf(wi);
                        if (i == -1)
                            return;
                        GUIWorkSynchronizer.this.fireTableRowsUpdated(i,i);
                    }
                }
            });
        } catch (Exception ex) {
            Zenvavel.getLog().log(Level.SEVERE,ex.getMessage(),ex);
        }
    }

    /**
     * Unlinks the source from its row and from the map. The row keeps its final state for display,
     * and stopAll no longer reaches it because its source is null.
     */
    @Override
    public synchronized void dereferenceWork(WorkSource source) {
        final WorkItem wi = this.progress2ItemMap.get(source);
        wi.source = null;
        this.progress2ItemMap.remove(source);
    }

    /**
     * Data for one row. Its fields are read and written only while the synchronizer's monitor is
     * held.
     */
    private static class WorkItem {
        String outputFullFile;
        String outputFile;
        String inputFile;
        WorkSource source;
        ItemState state;
        boolean preview;
        String itemTime;
        String totalTime;

        /**
         * True before an end state is reached, so stopAll cancels only jobs that are not finished.
         */
        boolean isCancellable() {
            return (this.state == ItemState.INITIALIZED || this.state == ItemState.IN_PROGRESS);
        }

        /**
         * True for the three end states, which are exactly the states where isCancellable is
         * false.
         */
        boolean isClearable() {
            return (this.state == ItemState.COMPLETED || this.state == ItemState.FAILED || this.state == ItemState.CANCELLED);
        }
    }

    /**
     * Lifecycle: INITIALIZED, then IN_PROGRESS, then one end state. terminateWork may also move an
     * item straight from INITIALIZED to an end state.
     */
    private enum ItemState {INITIALIZED,IN_PROGRESS,COMPLETED,FAILED,CANCELLED}
}
