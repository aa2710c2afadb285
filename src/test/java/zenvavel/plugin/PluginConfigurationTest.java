/*
 * Builds PluginManager instances on a temporary folder to check the plugin list: the defaults on a
 * fresh folder, a saved reversed order with one plugin disabled that applies only to a manager
 * created afterwards, a saved file missing plugins, and the upper-case name built for tape
 * headers. Each test gets its own folder, so no saved file carries over between tests.
 */
package zenvavel.plugin;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zenvavel.plugin.PluginManager.PluginConfigurationItem;

/**
 * The plugin configuration: defaults, saving order and enabled state, and the next start honouring
 * them.
 */
class PluginConfigurationTest {

    @TempDir
    Path dir;

    @Test
    void savedOrderAndStatesApplyAtNextStart() throws Exception {
        // With no saved file the shadow configuration is DEFAULT_PLUGINS in order, and all six are
        // loaded.
        PluginManager first = new PluginManager(dir.toString());
        List<PluginConfigurationItem> defaults = first.getShadowConfiguration();
        assertEquals(Arrays.asList(PluginManager.DEFAULT_PLUGINS),
                defaults.stream().map(PluginConfigurationItem::getClassName).toList());
        assertEquals(6, first.getPlugins().length);

        // reverse the order and disable K-Block, as the Manage plugins dialog does
        List<PluginConfigurationItem> changed = new ArrayList<>();
        for (int i = defaults.size() - 1; i >= 0; i--) {
            PluginConfigurationItem d = defaults.get(i);
            // Only the enabled flag differs from the default entry; name and countries are copied.
            changed.add(new PluginConfigurationItem(d.getClassName(), d.getPluginName(), d.getPluginCountries(),
                    !d.getClassName().endsWith("KBlockPlugin")));
        }
        first.saveConfiguration(changed);
        // Saving changes the file only; the running manager still holds K-Block.
        assertNotNull(first.getPlugin("zenvavel.plugin.cskblock.KBlockPlugin"), "applies only at the next start");

        PluginManager next = new PluginManager(dir.toString());
        List<PluginConfigurationItem> read = next.getShadowConfiguration();
        for (int i = 0; i < changed.size(); i++) {
            assertEquals(changed.get(i).getClassName(), read.get(i).getClassName());
            assertEquals(changed.get(i).getPluginName(), read.get(i).getPluginName());
            assertArrayEquals(changed.get(i).getPluginCountries(), read.get(i).getPluginCountries());
            assertEquals(changed.get(i).getEnabled(), read.get(i).getEnabled());
        }
        assertNull(next.getPlugin("zenvavel.plugin.cskblock.KBlockPlugin"));
        Plugin[] plugins = next.getPlugins();
        // Six minus the disabled K-Block, loaded in the saved, reversed order.
        assertEquals(5, plugins.length);
        assertEquals("zenvavel.plugin.tapeimage.TapeImagePlugin", next.getPluginClassName(plugins[0]));
    }

    @Test
    void pluginMissingFromSavedFileIsAppendedEnabled() throws Exception {
        // The file names only Turbo D, as entry 0 and disabled; each key is the entry index
        // followed by class, name, countries or enabled.
        Files.writeString(dir.resolve(PluginManager.CONFIG_FILE),
                "0.class=zenvavel.plugin.skturbod.TurboDPlugin\n0.name=Turbo D\n0.countries=SK\n0.enabled=false\n");
        PluginManager pm = new PluginManager(dir.toString());
        List<PluginConfigurationItem> read = pm.getShadowConfiguration();
        // The five plugins missing from the file are appended enabled, so the list is full again
        // but only five are loaded.
        assertEquals(6, read.size());
        assertEquals("zenvavel.plugin.skturbod.TurboDPlugin", read.get(0).getClassName());
        assertFalse(read.get(0).getEnabled());
        assertEquals(5, pm.getPlugins().length);
        assertEquals("zenvavel.plugin.standardplus.StandardPlusPlugin", pm.getPluginClassName(pm.getPlugins()[0]));
    }

    @Test
    void headerNameIsUpperCaseAtasciiCutToLength() {
        AbstractPlugin p = (AbstractPlugin) new PluginManager(dir.toString()).getPlugin("zenvavel.plugin.cskblock.KBlockPlugin");
        // Letters are upper-cased and the non-ASCII é becomes _; the default cut keeps 10
        // characters of the whole name, dot and extension included, so a length of 12 gives MY
        // GAM_ V2.F.
        assertEquals("MY GAM_ V2", p.createFileName("my gamé v2.final.xex"));
        assertEquals("MY GAM_ V2.F", p.createFileName("my gamé v2.final.xex", 12));
    }
}
