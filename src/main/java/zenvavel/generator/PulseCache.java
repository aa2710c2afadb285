package zenvavel.generator;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import zenvavel.plugin.Plugin;
import zenvavel.plugin.cskblock.KBlockPlugin;
import zenvavel.plugin.deturbo6000.DeTurbo6000Plugin;
import zenvavel.plugin.plast.PlASTPlugin;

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
        for (int speed : PLAST_SPEEDS) {
            add(PlASTPlugin.class.getName(), pwm(speed));
        }
        for (int speed : KBLOCK_SPEEDS) {
            add(KBlockPlugin.class.getName(), pwm(speed));
        }
        for (int speed : TURBO6000_SPEEDS) {
            add(DeTurbo6000Plugin.class.getName(), pwm(speed));
        }
    }

    /*
     * FORMATS.md gives no pulse lengths for these systems (4.1, 4.5, 4.6), so the speeds and the
     * pulse shapes below are this program's choice. Each crate is built from its nominal speed:
     * a 0 pulse and a 1 pulse together last two bit times, with 1 twice as long as 0; the pilot is
     * wider than a 1 and the sync pulses narrower than a 0, as Turbo 2000 describes (4.1).
     */
    /** PlAST speeds in bit/s; the first is the panel's default */
    static final int[] PLAST_SPEEDS = {2000, 2500, 3000, 3500};
    /** K-Block speeds in bit/s: Turbo 2000's documented 2270 bit/s, then faster variants */
    static final int[] KBLOCK_SPEEDS = {2270, 2700, 3400, 4200, 5000};
    /** Turbo 6000 speeds in bit/s: the documented 6000, then faster ones */
    static final int[] TURBO6000_SPEEDS = {6000, 6600, 7200};
    /** 0 pulse in thirds of a bit time */
    static final int ZERO_THIRDS = 2;
    /** 1 pulse in thirds of a bit time */
    static final int ONE_THIRDS = 4;
    /** Pilot pulse in thirds of a bit time */
    static final int PILOT_THIRDS = 6;
    /** Sync pulses in thirds of a bit time */
    static final int SYNC_THIRDS = 1;

    private static FullPulseCrate pwm(int speed) {
        int third = 1_000_000 / speed / 3;
        return FullPulseCrate.of(speed, PILOT_THIRDS * third, SYNC_THIRDS * third, SYNC_THIRDS * third,
                ZERO_THIRDS * third, ONE_THIRDS * third);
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
