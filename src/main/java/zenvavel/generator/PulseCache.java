package zenvavel.generator;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import zenvavel.plugin.Plugin;

/**
 * Holds the pulse lengths ({@link FullPulseCrate}s) of every PWM plugin, one crate per speed. The
 * timings are this program's choice where the format descriptions give none; each plugin's table
 * says where its values come from.
 */
public class PulseCache {

    private final LinkedHashMap<String, List<FullPulseCrate>> crates = new LinkedHashMap<>();

    /**
     * Builds the tables of all plugins.
     */
    public PulseCache() {
        // The tables of the PWM plugins are added here by their issues (6: PlAST, 7: K-Block and
        // DeTurbo 6000).
    }

    private void add(String pluginClass, FullPulseCrate c) {
        crates.computeIfAbsent(pluginClass, k -> new ArrayList<>()).add(c);
    }

    /**
     * @param p a plugin
     * @return the speeds of the plugin's crates, empty when it has none
     */
    public int[] getSpeedsForPlugin(Plugin p) {
        List<FullPulseCrate> l = crates.get(p.getClass().getName());
        if (l == null) {
            return new int[0];
        }
        int[] speeds = new int[l.size()];
        for (int i = 0; i < speeds.length; i++) {
            speeds[i] = l.get(i).baudRate;
        }
        return speeds;
    }

    /**
     * @param pluginClass class name of a plugin
     * @param speed one of its speeds
     * @return the crate for the speed, or null when there is none
     */
    public FullPulseCrate getCrate(String pluginClass, int speed) {
        List<FullPulseCrate> l = crates.get(pluginClass);
        if (l != null) {
            for (FullPulseCrate c : l) {
                if (c.baudRate == speed) {
                    return c;
                }
            }
        }
        return null;
    }
}
