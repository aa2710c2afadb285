package zenvavel;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListSelectionModel;
import javax.swing.JList;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * Manage plugins: moving a selection of plugins up or down the list, with the items stuck at an
 * end keeping their place.
 */
class PluginOrderMovesTest {

    private static JList<?> findList(Container c) {
        for (Component child : c.getComponents()) {
            if (child instanceof JList) {
                return (JList<?>) child;
            }
            if (child instanceof Container) {
                JList<?> l = findList((Container) child);
                if (l != null) {
                    return l;
                }
            }
        }
        return null;
    }

    private static List<String> order(JList<?> list) {
        ListModel<?> m = list.getModel();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < m.getSize(); i++) {
            names.add(m.getElementAt(i).toString());
        }
        return names;
    }

    @Test
    void selectionMovesPastItsNeighboursAndStopsAtTheEnds() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            PluginManagerDialog dlg = new PluginManagerDialog(null, false);
            JList<?> list = findList(dlg.getContentPane());
            List<String> start = order(list);
            int n = start.size();
            assertEquals(6, n);
            DefaultListSelectionModel sel = new DefaultListSelectionModel();

            // Up with {0, 1, 3}: the first two are stuck at the top, the third passes its neighbour
            assertTrue(dlg.moveItems(new int[] {0, 1, 3}, sel, true));
            List<String> expected = new ArrayList<>(start);
            expected.set(2, start.get(3));
            expected.set(3, start.get(2));
            assertEquals(expected, order(list));
            assertArrayEquals(new int[] {0, 1, 2}, sel.getSelectedIndices());

            // Down with {1, 2}: both move one place, the one below them goes up above them
            assertTrue(dlg.moveItems(new int[] {1, 2}, sel, false));
            List<String> after = order(list);
            assertEquals(List.of(expected.get(0), expected.get(3), expected.get(1), expected.get(2)), after.subList(0, 4));
            assertArrayEquals(new int[] {2, 3}, sel.getSelectedIndices());

            // A selection stuck at the bottom moves nothing and keeps the selection
            assertFalse(dlg.moveItems(new int[] {n - 2, n - 1}, sel, false));
            assertEquals(after, order(list));
            assertArrayEquals(new int[] {2, 3}, sel.getSelectedIndices());
            dlg.dispose();
        });
    }
}
