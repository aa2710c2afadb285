package zenvavel.plugin.deturbo6000;

import java.util.Properties;

import javax.swing.JPanel;

import zenvavel.dtb.DOS2Binary;
import zenvavel.plugin.AbstractPlugin;
import zenvavel.plugin.ConversionCrate;
import zenvavel.project.ProjectItem;

/**
 * East German Turbo 6000: a Turbo 6000 compatible binary or any binary behind a loader, as PWM at
 * about 6000 bit/s.
 */
public class DeTurbo6000Plugin extends AbstractPlugin {

    /** Longest header name; this program's choice, FORMATS.md has no Turbo 6000 header layout */
    static final int MAX_NAME_LENGTH = 16;

    /**
     * Tells whether a binary is a Turbo 6000 compatible binary, by the criteria the panel's
     * message lists.
     */
    public static class Turbo6000CompatibilityCheck {

        /** Largest compatible file in bytes */
        static final int MAX_FILE_SIZE = 46592;

        /**
         * @param db analysed binary
         * @return true if it is at most 46592 bytes, has exactly one RUN segment, at most one INIT
         * segment and its segments are ordered by their first address
         */
        public boolean isCompatible(DOS2Binary db) {
            return db.getFileData().length <= MAX_FILE_SIZE && db.getRunSegmentCount() == 1
                    && db.getInitLocations().length <= 1 && db.isOrderedByAddress();
        }
    }

    private final Turbo6000CompatibilityCheck compatibilityCheck = new Turbo6000CompatibilityCheck();

    /**
     * Creates the plugin; the panel comes with the first {@link #getItemPanel()}.
     */
    public DeTurbo6000Plugin() {
        super("Turbo 6000", MAX_NAME_LENGTH, "GDR");
    }

    /**
     * @return the compatibility check
     */
    public Turbo6000CompatibilityCheck getTurbo6000CompatibilityCheck() {
        return compatibilityCheck;
    }

    private DeTurbo6000PluginPanel panel() {
        return (DeTurbo6000PluginPanel) getItemPanel();
    }

    @Override
    protected JPanel createItemPanel() {
        DeTurbo6000PluginPanel p = new DeTurbo6000PluginPanel(this);
        p.setIOProvider(ioProvider);
        return p;
    }

    @Override
    protected void clearPanel() {
        panel().clear();
    }

    @Override
    protected String verifyPanel() {
        return panel().verify();
    }

    @Override
    protected Properties getSettings() {
        DeTurbo6000ProjectItem i = panel().getRecord();
        return settings(i.speed, i.conversionType);
    }

    @Override
    protected void applySettings(Properties p) {
        panel().fill(new DeTurbo6000ProjectItem("", "", "", getClass().getName(), intProp(p, PROP_SPEED),
                intProp(p, PROP_TYPE), null));
    }

    @Override
    public ProjectItem getItemFromPanel() {
        return panel().getRecord();
    }

    @Override
    public void fillPanel(ProjectItem item) {
        panel().fill((DeTurbo6000ProjectItem) item);
    }

    @Override
    public ConversionCrate convertItem(ProjectItem item, int sampleRate) throws Exception {
        // Interim: issue 7 writes the Turbo 6000 conversion.
        throw new UnsupportedOperationException("The Turbo 6000 conversion is not written yet (issue 7).");
    }
}
