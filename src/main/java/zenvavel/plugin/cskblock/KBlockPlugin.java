package zenvavel.plugin.cskblock;

import java.util.Properties;

import javax.swing.JPanel;

import zenvavel.plugin.AbstractPlugin;
import zenvavel.plugin.ConversionCrate;
import zenvavel.project.ProjectItem;

/**
 * Czechoslovak Turbo 2000 in kilobyte blocks (K-Block): PWM blocks with an optional binary loader
 * (None, MiniTBL, NanoTBL, NanoTBL[UR], NanoTBL[U2]) in front.
 */
public class KBlockPlugin extends AbstractPlugin {

    /** Longest header name: the 10 name characters of a Turbo 2000 header (FORMATS.md 4.1) */
    static final int MAX_NAME_LENGTH = 10;

    /**
     * Creates the plugin; the panel comes with the first {@link #getItemPanel()}.
     */
    public KBlockPlugin() {
        super("Turbo 2000 - kilobyte blocks", MAX_NAME_LENGTH, "CS");
    }

    private KBlockPluginPanel panel() {
        return (KBlockPluginPanel) getItemPanel();
    }

    @Override
    protected JPanel createItemPanel() {
        KBlockPluginPanel p = new KBlockPluginPanel(this, this);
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
        KBlockProjectItem i = panel().getRecord();
        return settings(i.getSpeed(), i.getLoader());
    }

    @Override
    protected void applySettings(Properties p) {
        panel().fill(new KBlockProjectItem("", "", "", getClass().getName(), intProp(p, PROP_SPEED), null,
                intProp(p, PROP_TYPE)));
    }

    @Override
    public ProjectItem getItemFromPanel() {
        return panel().getRecord();
    }

    @Override
    public void fillPanel(ProjectItem item) {
        panel().fill((KBlockProjectItem) item);
    }

    @Override
    public ConversionCrate convertItem(ProjectItem item, int sampleRate) throws Exception {
        // Interim: issue 7 writes the K-Block conversion.
        throw new UnsupportedOperationException("The K-Block conversion is not written yet (issue 7).");
    }
}
