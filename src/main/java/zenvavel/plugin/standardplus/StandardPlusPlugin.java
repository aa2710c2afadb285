package zenvavel.plugin.standardplus;

import java.util.Properties;

import javax.swing.JPanel;

import zenvavel.dtb.DOS2Binary;
import zenvavel.plugin.AbstractPlugin;
import zenvavel.plugin.BinaryConvertor;
import zenvavel.plugin.ConversionCrate;
import zenvavel.project.ProjectItem;

/**
 * FSK loaders at raised baud rates behind a standard boot loader: NHP 3.6, SITRE, Tennis and
 * Turbo 2600.
 */
public class StandardPlusPlugin extends AbstractPlugin {

    /** Longest header name of NHP 3.6 and SITRE, as their convertors use */
    static final int MAX_NAME_LENGTH = 20;

    private final BinaryConvertor[] convertors = {
        new NHP36BinaryConvertor(this), new SitreBinaryConvertor(this), new TurboTennisBinaryConvertor(this),
        new Turbo2600BinaryConvertor(this)
    };

    /**
     * Creates the plugin; the panel comes with the first {@link #getItemPanel()}.
     */
    public StandardPlusPlugin() {
        super("Standard Plus", MAX_NAME_LENGTH, "US");
    }

    /**
     * @param type a conversion type
     * @return its convertor, which gives the type's speeds
     */
    BinaryConvertor getConvertor(StandardPlusProjectItem.ConversionType type) {
        return convertors[type.ordinal()];
    }

    /**
     * Tells whether a conversion type can load a binary.
     *
     * @param bf analysed binary
     * @param type conversion type
     * @return true if the binary can be loaded
     */
    boolean isBinaryLoadable(DOS2Binary bf, StandardPlusProjectItem.ConversionType type) {
        return StandardPlusTapeBuilder.checkBinary(bf, type) == null;
    }

    private StandardPlusPluginPanel panel() {
        return (StandardPlusPluginPanel) getItemPanel();
    }

    @Override
    protected JPanel createItemPanel() {
        return new StandardPlusPluginPanel(this, ioProvider);
    }

    @Override
    protected void clearPanel() {
        panel().clear();
    }

    @Override
    protected String verifyPanel() {
        return null;
    }

    @Override
    protected Properties getSettings() {
        return settings(panel().getSpeed(), panel().getType().ordinal());
    }

    @Override
    protected void applySettings(Properties p) {
        panel().setTypeAndSpeed(StandardPlusProjectItem.ConversionType.values()[intProp(p, PROP_TYPE)],
                intProp(p, PROP_SPEED));
    }

    @Override
    public BinaryConvertor[] getBinaryConvertors(int version) {
        return convertors.clone();
    }

    @Override
    public ProjectItem getItemFromPanel() {
        return panel().getRecord();
    }

    @Override
    public void fillPanel(ProjectItem item) {
        panel().fill((StandardPlusProjectItem) item);
    }

    @Override
    public ConversionCrate convertItem(ProjectItem item, int sampleRate) throws Exception {
        DOS2Binary bf = new DOS2Binary(item.getInFile());
        bf.analyzeFromFile();
        return StandardPlusTapeBuilder.convert((StandardPlusProjectItem) item, bf);
    }
}
