package zenvavel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Rectangle;
import java.io.File;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * The start: settings folder, title, the frame handed to the dialog manager, and the window
 * layout saved at exit and restored at the next start.
 */
class ZenvavelStartTest {

    @Test
    void startBuildsTheApplicationInTheSettingsFolder() {
        Zenvavel z = Zenvavel.getInstance();
        assertEquals(System.getProperty("user.home") + File.separator + ".zenvavel" + File.separator, z.getConfigDir());
        assertTrue(new File(z.getConfigDir()).isDirectory());
        assertEquals("Zenvavel 9.0.0", z.getVersionString());
        assertTrue(z.getProgramInfoString().contains("Zenvavel 9.0.0"));
        assertTrue(z.getDirPrefix().endsWith(File.separator));
        assertTrue(z.getSync() instanceof GUIWorkSynchronizer);
    }

    @Test
    void windowLayoutComesBackAtTheNextStart() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            ZenvavelFrame frame = new ZenvavelFrame();
            DialogManager dlm = Zenvavel.getInstance().getDlm();
            assertEquals(frame, dlm.frmZenvavel);
            assertTrue(frame.getStatusObject() instanceof DummyStatusDisplay);
            // Disposed windows keep the bounds they are given; a displayed one may take a late
            // position from the X server.
            frame.dispose();
            dlm.dlgRecord.dispose();
            Rectangle saved = new Rectangle(31, 42, 777, 555);
            frame.setBounds(saved);
            dlm.dlgRecord.setBounds(new Rectangle(5, 6, 600, 500));
            dlm.saveBounds();
            assertTrue(new File(Zenvavel.getInstance().getConfigDir() + DialogManager.LAYOUT_FILE).isFile());

            // The next start: a new dialog manager reads the file, a new frame gets its layout
            DialogManager next = new DialogManager();
            ZenvavelFrame again = new ZenvavelFrame();
            again.dispose();
            again.setBounds(0, 0, 100, 100);
            next.restore(again);
            assertEquals(saved, again.getBounds());
            ProjectItemDialog dlg = new ProjectItemDialog(again);
            dlg.dispose();
            next.restore(dlg);
            assertFalse(dlg.werePersistenceDefaultsUsed());
            assertEquals(new Rectangle(5, 6, 600, 500), dlg.getBounds());

            // A window with no saved layout gets its defaults
            PluginManagerDialog pm = new PluginManagerDialog(again, true);
            next.restore(pm);
            assertNotEquals(0, pm.getWidth());
            again.dispose();
            frame.dispose();
        });
    }
}
