/*
 * Drives each kind of configuration entry through the Swing editor it creates: createEntryEditor
 * shows the stored value, verifyEntry returns null or an error text, and flushValueFromEditor
 * copies the editor back into the entry. Stored text that is not allowed never reaches the typed
 * getters, which return the default instead. The last two tests register classes with the static
 * Configuration, whose saveOptions, loadOptions, createUI and applyChanges then act on these
 * entries.
 */
package zenvavel.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.util.Properties;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JSpinner;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

import zenvavel.Zenvavel;

/**
 * Configuration entries: editors verified and flushed into values, bad stored values falling back
 * to defaults, and zenvavel.properties written and read back.
 */
class ConfigEntriesTest {

    @Test
    void integerEntriesFlushTheirEditorAndIgnoreDisallowedValues() {
        // Choice list with default index 1, so the entry starts at 44100 and the combo box shows
        // it.
        IntegerConfigEntry rate = new IntegerConfigEntry("rate", "Rate", new int[] {22050, 44100, 48000}, 1);
        assertEquals(44100, rate.getAsInt());
        JComboBox<?> combo = (JComboBox<?>) rate.createEntryEditor();
        assertEquals(44100, combo.getSelectedItem());
        combo.setSelectedIndex(2);
        assertNull(rate.verifyEntry(combo));
        rate.flushValueFromEditor(combo);
        assertEquals("48000", rate.getEntryValue());
        assertEquals(48000, rate.getAsInt());
        // Index -1 leaves nothing selected, which verifyEntry reports as not a whole number.
        combo.setSelectedIndex(-1);
        assertEquals("Not a whole number", rate.verifyEntry(combo));
        // 11025 is not in the list, so getAsInt falls back to the default 44100, not to the last
        // good value 48000.
        rate.setEntryValue("11025");
        assertEquals(44100, rate.getAsInt());

        // Range form: default 75, allowed 0 to 100, so both 150 and the non-number below read back
        // as 75.
        IntegerConfigEntry amp = new IntegerConfigEntry("amp", "Amplitude", 75, 0, 100);
        amp.setEntryValue("150");
        assertEquals(75, amp.getAsInt());
        amp.setEntryValue("x");
        assertEquals(75, amp.getAsInt());
        amp.setEntryValue("20");
        JSpinner spin = (JSpinner) amp.createEntryEditor();
        assertEquals(20, spin.getValue());
        // Only the spinner is reset; the entry keeps 20 until the flush below stores 75.
        amp.resetEditorToDefault(spin);
        assertNull(amp.verifyEntry(spin));
        amp.flushValueFromEditor(spin);
        assertEquals(75, amp.getAsInt());
    }

    @Test
    void stringAndBooleanEntriesFlushTheirEditors() {
        // The stored Quad is outside the allowed values, so getAsString gives the default Stereo.
        StringConfigEntry channels = new StringConfigEntry("ch", "Channels", "Stereo", new String[] {"Stereo", "Mono"});
        channels.setEntryValue("Quad");
        assertEquals("Stereo", channels.getAsString());
        JComboBox<?> combo = (JComboBox<?>) channels.createEntryEditor();
        combo.setSelectedItem("Mono");
        channels.flushValueFromEditor(combo);
        assertEquals("Mono", channels.getAsString());

        // With a null default the entry counts as blank and its text field starts empty.
        StringConfigEntry dir = new StringConfigEntry("dir", "Folder", null);
        assertTrue(dir.isBlank());
        JTextField tf = (JTextField) dir.createEntryEditor();
        assertEquals("", tf.getText());
        tf.setText("/music");
        assertNull(dir.verifyEntry(tf));
        dir.flushValueFromEditor(tf);
        assertFalse(dir.isBlank());
        assertEquals("/music", dir.getAsString());

        BooleanConfigEntry rename = new BooleanConfigEntry("rename", "Rename", true);
        // Text that is not a boolean reads back as the default true.
        rename.setEntryValue("maybe");
        assertTrue(rename.getAsBoolean());
        JCheckBox cb = (JCheckBox) rename.createEntryEditor();
        cb.setSelected(false);
        rename.flushValueFromEditor(cb);
        assertEquals("false", rename.getEntryValue());
        assertFalse(rename.getAsBoolean());
    }

    @Test
    void propertiesFileIsWrittenAndReadBack() throws Exception {
        // The start loads zenvavel.properties into every registered entry, so it comes first
        String file = Zenvavel.getInstance().getConfigDir() + "zenvavel.properties";
        // The class name prefixes each key, giving ConfigEntriesTest.rate and
        // ConfigEntriesTest.cmd in the file.
        ConfigClass c = new ConfigClass("ConfigEntriesTest", "Test class");
        IntegerConfigEntry rate = new IntegerConfigEntry("rate", "Rate", new int[] {22050, 44100, 48000}, 1);
        StringConfigEntry cmd = new StringConfigEntry("cmd", "Command", "");
        c.addEntry(rate);
        c.addEntry(cmd);
        Configuration.registerClass(c);

        JComboBox<?> combo = (JComboBox<?>) rate.createEntryEditor();
        combo.setSelectedItem(48000);
        rate.flushValueFromEditor(combo);
        cmd.setEntryValue("sox %s");
        // saveOptions returns null when it succeeds; the file is then read directly to check the
        // written keys.
        assertNull(Configuration.saveOptions());

        Properties written = new Properties();
        try (FileInputStream in = new FileInputStream(file)) {
            written.load(in);
        }
        assertEquals("48000", written.getProperty("ConfigEntriesTest.rate"));
        assertEquals("sox %s", written.getProperty("ConfigEntriesTest.cmd"));

        // Changing both values in memory and reloading must bring back what was written, 48000 and
        // the command.
        rate.setEntryValue("22050");
        cmd.setEntryValue(null);
        assertFalse(Configuration.loadOptions(null));
        assertEquals(48000, rate.getAsInt());
        assertEquals("sox %s", cmd.getAsString());
    }

    @Test
    void preferencesReopenedAfterCancelShowTheAppliedValues() {
        // Models Defaults followed by Cancel: the flag is applied as true, the editors are reset
        // to the default false, and the reopened dialog must show true again so that OK keeps it.
        ConfigClass c = new ConfigClass("CancelTest", "Cancel test");
        BooleanConfigEntry flag = new BooleanConfigEntry("flag", "Flag", false);
        c.addEntry(flag);
        Configuration.registerClass(c);
        flag.setEntryValue("true");
        ConfigDialog dlg = new ConfigDialog();
        Configuration.createUI(dlg);
        Configuration.resetCurrentClassToDefaults(c); // Defaults, then Cancel
        Configuration.createUI(dlg); // reopened, then OK
        assertNull(Configuration.applyChanges());
        assertTrue(flag.getAsBoolean());
        dlg.dispose();
    }
}
