package zenvavel.project;

import java.awt.Component;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableModel;

/**
 * Renders the project table: the row of an item that starts a new tape side has a line above it,
 * and its first column is bold with a side marker.
 */
public class ProjectTableCellRenderer extends DefaultTableCellRenderer {

    /** Text put before the first column of an item that starts a new tape side. */
    static final String NEW_SIDE_MARKER = "\u25B6 ";

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
            boolean hasFocus, int row, int column) {
        Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        TableModel m = table.getModel();
        boolean newSide = m instanceof Project
                && Project.isForceNewSide(((Project) m).getItem(table.convertRowIndexToModel(row)));
        if (newSide) {
            ((JComponent) c).setBorder(BorderFactory.createMatteBorder(2, 0, 0, 0, table.getForeground()));
            if (table.convertColumnIndexToModel(column) == Project.COL_ITEM) {
                setText(NEW_SIDE_MARKER + getText());
                setFont(getFont().deriveFont(Font.BOLD));
            }
            setToolTipText("Starts a new tape side");
        } else {
            setToolTipText(null);
        }
        return c;
    }
}
