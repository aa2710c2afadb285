/*
 * Builds one item of each of six plugin types over small files in a temporary folder, and checks
 * that each survives two round trips. The first saves and loads a project file; the second fills
 * the item dialog's plugin panel through prepareEdit and rebuilds the item from it. Two items
 * count as equal when class, plugin class, text, speed and the bytes written by saveToStream all
 * match. A third test clicks the dialog's output label and checks the derived path. All tests use
 * the shared Zenvavel instance.
 */
package zenvavel;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import java.awt.event.MouseEvent;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zenvavel.plugin.Plugin;
import zenvavel.plugin.cskblock.KBlockPlugin;
import zenvavel.plugin.cskblock.KBlockProjectItem;
import zenvavel.plugin.deturbo6000.DeTurbo6000Plugin;
import zenvavel.plugin.deturbo6000.DeTurbo6000ProjectItem;
import zenvavel.plugin.plast.PlASTPlugin;
import zenvavel.plugin.plast.PlASTProjectItem;
import zenvavel.plugin.skturbod.TurboDPlugin;
import zenvavel.plugin.skturbod.TurboDProjectItem;
import zenvavel.plugin.standardplus.StandardPlusProjectItem;
import zenvavel.plugin.tapeimage.TapeImagePlugin;
import zenvavel.plugin.tapeimage.TapeImageProjectItem;
import zenvavel.project.Project;
import zenvavel.project.ProjectItem;

/**
 * Items of all six plugins: through a project file and back, and through the item dialog's
 * plugin panels (Edit fills the panel, OK builds the same item).
 */
class PluginItemsRoundTripTest {

    @TempDir
    Path dir;

    private List<ProjectItem> sixItems() throws Exception {
        String in = dir.resolve("game.xex").toString();
        String cas = dir.resolve("game.cas").toString();
        // A minimal binary: a header, then one segment whose start and end are both $0600, holding
        // one data byte.
        Files.write(dir.resolve("game.xex"), new byte[] {(byte) 0xFF, (byte) 0xFF, 0, 6, 0, 6, 0x60});
        Files.write(dir.resolve("game.cas"), new byte[] {'F', 'U', 'J', 'I', 0, 0, 0, 0});
        String out = dir.resolve("game.wav").toString();
        List<ProjectItem> items = List.of(
                StandardPlusProjectItem.getSitreItem(in, out, null, "SITRE GAME", SilenceList.createFromString("3,2.5P"), 760),
                new PlASTProjectItem(in, out, "UM GAME", PlASTPlugin.class.getName(), 2500,
                        zenvavel.plugin.plast.PlASTConversionType.UM, SilenceList.createFromString("1")),
                new KBlockProjectItem(in, out, "KBLOCK", KBlockPlugin.class.getName(), 2700,
                        SilenceList.createFromString("4P"), 3),
                new DeTurbo6000ProjectItem(in, out, "T6000", DeTurbo6000Plugin.class.getName(), 6600,
                        DeTurbo6000ProjectItem.CV_BINARY, SilenceList.createFromString("2")),
                // tape mode 1 is D
                new TurboDProjectItem(in, out, "TURBOD", TurboDPlugin.class.getName(), 5000, new SilenceList(), 1),
                new TapeImageProjectItem(cas, out, TapeImagePlugin.class.getName()));
        for (int i = 0; i < items.size(); i++) {
            // A different note per item, so the extra properties are checked along with the
            // fields.
            items.get(i).getExtraProperties().setProperty("note", "item " + i);
        }
        return items;
    }

    private static byte[] stream(ProjectItem item) throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // The serialized bytes catch fields that toString and getSpeed do not show.
        item.saveToStream(new DataOutputStream(bos));
        return bos.toByteArray();
    }

    private static void assertSameItem(ProjectItem expected, ProjectItem actual) throws Exception {
        assertEquals(expected.getClass(), actual.getClass());
        assertEquals(expected.getPluginClass(), actual.getPluginClass());
        assertEquals(expected.toString(), actual.toString());
        assertEquals(expected.getSpeed(), actual.getSpeed());
        assertArrayEquals(stream(expected), stream(actual), expected.toString());
    }

    @Test
    void projectWithEveryPluginSavesAndLoadsBackEqual() throws Exception {
        Zenvavel z = Zenvavel.getInstance();
        Project project = z.getProject();
        // The shared project is emptied before and after the test, so items from other tests
        // neither count nor remain.
        project.removeAllItems();
        List<ProjectItem> items = sixItems();
        items.forEach(project::addItem);
        String file = dir.resolve("six.zvp").toString();
        z.saveProject(file);
        project.removeAllItems();
        // The project is emptied between save and load, so every item found afterwards came from
        // the file.
        z.loadProject(file);

        assertEquals(items.size(), project.getRowCount());
        for (int i = 0; i < items.size(); i++) {
            // Order matters: item i of the loaded project is compared with item i built here.
            assertSameItem(items.get(i), project.getItem(i));
            assertEquals(items.get(i).getExtraProperties(), project.getItem(i).getExtraProperties());
        }
        project.removeAllItems();
    }

    @Test
    void itemDialogEditFillsAndOkBuildsTheSameItem() throws Exception {
        List<ProjectItem> items = sixItems();
        // The Swing work runs on the event thread. Any exception there is wrapped in
        // AssertionError, and invokeAndWait passes it back so the test fails.
        SwingUtilities.invokeAndWait(() -> {
            try {
                new ZenvavelFrame();
                ProjectItemDialog dlg = Zenvavel.getInstance().getDlm().dlgRecord;
                assertEquals(6, dlg.jcoPlugins.getItemCount());
                for (ProjectItem item : items) {
                    // After prepareEdit, the selected plugin must match the item's plugin class,
                    // and its panel must validate and rebuild an equal item.
                    assertTrue(dlg.prepareEdit(item));
                    Plugin p = (Plugin) dlg.jcoPlugins.getSelectedItem();
                    assertEquals(item.getPluginClass(), Zenvavel.getInstance().getPluginManager().getPluginClassName(p));
                    assertNull(p.validateItemOnPanel(), item.toString());
                    assertSameItem(item, p.getItemFromPanel());
                    // Add: the panel is cleared for a new item but keeps the speed and type
                    dlg.clear(true, true);
                    assertEquals("No input file is given.", p.validateItemOnPanel());
                    ProjectItem fresh = p.getItemFromPanel();
                    assertEquals("", fresh.getAtariName());
                    assertEquals(item.getSpeed(), fresh.getSpeed());
                    // The cleared item's text equals the original's with the Atari name removed.
                    assertEquals(item.toString().replace(item.getAtariName(), ""), fresh.toString());
                }
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    void outputLabelClickKeepsADottedFolderOfAnInputWithoutExtension() throws Exception {
        Path folder = Files.createDirectories(dir.resolve("a.b"));
        // The input has no extension and sits in a folder whose name contains a dot.
        String in = Files.write(folder.resolve("game"), new byte[] {(byte) 0xFF, (byte) 0xFF, 0, 6, 0, 6, 0x60}).toString();
        SwingUtilities.invokeAndWait(() -> {
            new ZenvavelFrame();
            ProjectItemDialog dlg = Zenvavel.getInstance().getDlm().dlgRecord;
            assertTrue(dlg.prepareEdit(new TurboDProjectItem(in, "", "GAME", TurboDPlugin.class.getName(), 5000,
                    new SilenceList(), 0)));
            JLabel label = find(dlg.getContentPane(), "Output file:");
            // A single click at 0,0, dispatched straight to the label rather than through the
            // event queue.
            label.dispatchEvent(new MouseEvent(label, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false));
            // The output is the input path plus .wav, so a.b/game gives a.b/game.wav; the dot in
            // the folder name must not be read as the start of an extension.
            assertEquals(folder.resolve("game.wav").toString(), dlg.getOutFile());
        });
    }

    private static JLabel find(java.awt.Container c, String text) {
        // Depth-first search for a JLabel with exactly this text. It returns null when none is
        // found, and the dispatchEvent call above then fails with an exception.
        for (java.awt.Component child : c.getComponents()) {
            JLabel l = child instanceof JLabel && text.equals(((JLabel) child).getText()) ? (JLabel) child
                    : child instanceof java.awt.Container ? find((java.awt.Container) child, text) : null;
            if (l != null) {
                return l;
            }
        }
        return null;
    }
}
