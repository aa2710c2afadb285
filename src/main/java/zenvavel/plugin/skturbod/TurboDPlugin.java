package zenvavel.plugin.skturbod;

import java.util.Properties;

import javax.swing.JPanel;

import zenvavel.ZenvavelUtils;
import zenvavel.dtb.MemoryRange;
import zenvavel.plugin.AbstractPlugin;
import zenvavel.plugin.ConversionCrate;
import zenvavel.project.ProjectItem;

/**
 * Slovak Turbo D: records in tape mode N, or written twice in mode D, at 3200-9000 bit/s.
 */
public class TurboDPlugin extends AbstractPlugin {

    /** Longest header name; this program's choice, FORMATS.md has no Turbo D header layout */
    static final int MAX_NAME_LENGTH = 10;

    /**
     * Creates the plugin; the panel comes with the first {@link #getItemPanel()}.
     */
    public TurboDPlugin() {
        super("Turbo D", MAX_NAME_LENGTH, "SK");
    }

    private TurboDPluginPanel panel() {
        return (TurboDPluginPanel) getItemPanel();
    }

    @Override
    protected JPanel createItemPanel() {
        TurboDPluginPanel p = new TurboDPluginPanel(this, this);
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
        TurboDProjectItem i = panel().getRecord();
        return settings(i.speed, i.tapeMode);
    }

    @Override
    protected void applySettings(Properties p) {
        panel().fill(new TurboDProjectItem("", "", "", getClass().getName(), intProp(p, PROP_SPEED), null,
                intProp(p, PROP_TYPE)));
    }

    /**
     * Checks whether a binary can be loaded behind the Turbo D loader.
     *
     * @param inFile the binary
     * @return the report shown by "Check Loaders"
     */
    String getLoaderCheck(String inFile) {
        // Interim: segment count, INIT and compression are checked; the memory the Turbo D loader
        // occupies is added by issue 7 with the loader itself (issue 3 writes the analysis).
        return ZenvavelUtils.checkForBinaryLoader(inFile, new MemoryRange[0], Integer.MAX_VALUE);
    }

    @Override
    public ProjectItem getItemFromPanel() {
        return panel().getRecord();
    }

    @Override
    public void fillPanel(ProjectItem item) {
        panel().fill((TurboDProjectItem) item);
    }

    @Override
    public ConversionCrate convertItem(ProjectItem item, int sampleRate) throws Exception {
        // Interim: issue 7 writes the Turbo D conversion.
        throw new UnsupportedOperationException("The Turbo D conversion is not written yet (issue 7).");
    }
}
