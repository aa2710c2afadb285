/*
 * Builds projects from NamedItem, a minimal ProjectItem whose stream holds its name, input file
 * and speed. Tests read the row order back as one string of names, so each expected order is a
 * short literal such as "CAED". Moves are checked together with the selection model they update.
 * The force-new-side flag is checked through both the item and the table renderer, and the saved
 * stream by reading it back with Project.readItems.
 */
package zenvavel.project;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.DefaultListSelectionModel;
import javax.swing.JLabel;
import javax.swing.JTable;

import org.junit.jupiter.api.Test;

/**
 * The project table model: remove, move with selection, randomize, the force-new-side flag, the
 * CSV text and the project stream with extra properties.
 */
class ProjectOperationsTest {

    /** A plain item whose own stream is its names and speed. */
    public static class NamedItem implements ProjectItem {
        String name;
        String in;
        int speed;
        String pluginClass;
        Properties extra;

        /** Used by the project reader. */
        public NamedItem() {
        }

        /**
         * Items made here start with the plugin class test.Plugin and null extra properties.
         */
        NamedItem(String name, String in, int speed) {
            this.name = name;
            this.in = in;
            this.speed = speed;
            pluginClass = "test.Plugin";
        }

        @Override public String getAtariName() { return name; }
        /**
         * The copy keeps the name, input file and speed but starts without extra properties.
         */
        @Override public ProjectItem getClonedCopy() { return new NamedItem(name, in, speed); }
        @Override public Properties getExtraProperties() { return extra; }
        @Override public String getInFile() { return in; }
        @Override public String getOutFile() { return in + ".wav"; }
        @Override public String getPluginClass() { return pluginClass; }
        @Override public Integer getSpeed() { return speed; }
        @Override public int getVersion() { return 7; }
        @Override public void setExtraProperties(Properties ep) { extra = ep; }
        @Override public void setSpeed(int s) { speed = s; }
        @Override public boolean validate() { return true; }
        @Override public String toString() { return name; }

        @Override
        public void loadFromStream(DataInputStream dis, int version, String pc, Properties ep) throws Exception {
            // The fields must be read in the order saveToStream writes them, and the version
            // passed in must match getVersion.
            assertEquals(7, version);
            pluginClass = pc;
            extra = ep;
            name = dis.readUTF();
            in = dis.readUTF();
            speed = dis.readInt();
        }

        @Override
        public void saveToStream(DataOutputStream dos) throws Exception {
            dos.writeUTF(name);
            dos.writeUTF(in);
            dos.writeInt(speed);
        }
    }

    private static Project project(String... names) {
        Project p = new Project();
        for (String n : names) {
            p.addItem(new NamedItem(n, "/in/" + n + ".xex", 600));
        }
        return p;
    }

    /**
     * Joins the names in row order, one letter each in these tests, so an order reads as a string.
     */
    private static String order(Project p) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < p.getRowCount(); i++) {
            sb.append(p.getItem(i).getAtariName());
        }
        return sb.toString();
    }

    @Test
    void removeAndMoveKeepTheSelectionOnTheMovedItems() {
        Project p = project("A", "B", "C", "D", "E");
        // Removing B at row 1 turns ABCDE into ACDE.
        p.removeItem(1);
        assertEquals("ACDE", order(p));

        DefaultListSelectionModel sel = new DefaultListSelectionModel();
        // Moving up, rows 1 (C) and 3 (E) each swap with the row above: ACDE becomes CADE, then
        // CAED, and the selection follows to rows 0 and 2.
        p.moveItem(new int[] {1, 3}, sel, true);
        assertEquals("CAED", order(p));
        assertTrue(sel.isSelectedIndex(0) && sel.isSelectedIndex(2));
        assertFalse(sel.isSelectedIndex(1) || sel.isSelectedIndex(3));

        // The first row cannot move up: nothing moves, not even the other selected rows
        p.moveItem(new int[] {0, 2}, sel, true);
        assertEquals("CAED", order(p));

        // Moving down, A at row 1 swaps with E, then C at row 0 swaps with E. This gives ECAD with
        // rows 1 and 2 selected.
        p.moveItem(new int[] {0, 1}, sel, false);
        assertEquals("ECAD", order(p));
        assertArrayEquals(new int[] {1, 2}, sel.getSelectedIndices());
        // D is on the last row, so moving it down changes nothing.
        p.moveItem(new int[] {3}, sel, false);
        assertEquals("ECAD", order(p));
    }

    @Test
    void randomizeKeepsEveryItem() {
        Project p = project("A", "B", "C", "D", "E", "F", "G", "H");
        List<String> seen = new ArrayList<>();
        // Sorting the letters of each order must give ABCDEFGH, so no item is lost or duplicated.
        // Over 20 rounds, at least two of the orders must differ.
        for (int round = 0; round < 20; round++) {
            p.randomizeProject();
            char[] c = order(p).toCharArray();
            seen.add(new String(c));
            java.util.Arrays.sort(c);
            assertEquals("ABCDEFGH", new String(c));
        }
        assertTrue(seen.stream().distinct().count() > 1, "the order never changed");
    }

    @Test
    void forceNewSideFlipsIsShownAndSurvivesEditing() {
        Project p = project("A", "B");
        p.flipForceNewSide(p.getItem(1), 1);
        assertTrue(Project.isForceNewSide(p.getItem(1)));
        assertFalse(Project.isForceNewSide(p.getItem(0)));

        JTable table = new JTable(p);
        table.setDefaultRenderer(Object.class, new ProjectTableCellRenderer());
        // One renderer component serves every cell, so each text is read right after rendering
        assertEquals(ProjectTableCellRenderer.NEW_SIDE_MARKER + "B",
                ((JLabel) table.prepareRenderer(table.getCellRenderer(1, 0), 1, 0)).getText());
        assertEquals("A", ((JLabel) table.prepareRenderer(table.getCellRenderer(0, 0), 0, 0)).getText());

        // The flag stays on the row when its item is replaced, and a second flip clears it.
        p.replaceItem(1, new NamedItem("B2", "/in/b2.xex", 600));
        assertTrue(Project.isForceNewSide(p.getItem(1)));
        p.flipForceNewSide(p.getItem(1), 1);
        assertFalse(Project.isForceNewSide(p.getItem(1)));
    }

    @Test
    void csvQuotesFieldsAndListsInputFilesOnlyOnRequest() {
        Project p = new Project();
        p.addItem(new NamedItem("GAME", "/in/a,b.xex", 600));
        p.addItem(new NamedItem("SAY \"HI\"", "/in/c.xex", 800));
        p.flipForceNewSide(p.getItem(1), 1);
        // Rows end in CR LF. A field with a comma or a quote is wrapped in quotes, and inner
        // quotes are doubled, as in SAY "HI".
        assertEquals("Item,Speed,Input file,Output file,New side\r\n"
                + "GAME,600,\"/in/a,b.xex\",\"/in/a,b.xex.wav\",no\r\n"
                + "\"SAY \"\"HI\"\"\",800,/in/c.xex,/in/c.xex.wav,yes\r\n", p.getCsv(false));
        assertEquals("\"/in/a,b.xex\"\r\n/in/c.xex\r\n", p.getCsv(true));
    }

    @Test
    void streamKeepsItemsAndExtraPropertiesAndRefusesOtherData() throws Exception {
        Project p = project("A", "B");
        // Flipping item 0 is what gives it non-null extra properties (a NamedItem starts with
        // null) before a note is added to them.
        p.flipForceNewSide(p.getItem(0), 0);
        p.getItem(0).getExtraProperties().setProperty("note", "x=1");
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        p.saveToStream(new DataOutputStream(bos));

        List<ProjectItem> back = Project.readItems(new DataInputStream(new ByteArrayInputStream(bos.toByteArray())));
        assertEquals(2, back.size());
        assertEquals(p.getItem(0).getExtraProperties(), back.get(0).getExtraProperties());
        // An item saved without extra properties reads back with an empty Properties, not null.
        assertEquals(new Properties(), back.get(1).getExtraProperties());
        assertEquals("test.Plugin", back.get(1).getPluginClass());
        assertEquals("/in/B.xex", back.get(1).getInFile());

        // These bytes begin like a binary load file rather than a saved project, so reading them
        // must throw IOException.
        byte[] notAProject = {(byte) 0xFF, (byte) 0xFF, 0, 6, 0, 6, 0x60};
        assertThrows(IOException.class,
                () -> Project.readItems(new DataInputStream(new ByteArrayInputStream(notAProject))));
    }
}
