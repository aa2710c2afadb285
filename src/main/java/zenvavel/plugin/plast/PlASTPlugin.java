/*
 * Connects the framework's plugin hooks to a PlASTPluginPanel and to PlASTTapeBuilder for the four
 * PWM variants. Settings hold the speed and the conversion type's ordinal, and reading them back
 * maps the ordinal through PlASTConversionType.values(), so reordering the enum changes what saved
 * settings mean. Conversion analyses the input file, then passes it and the cached pulse lengths
 * to the tape builder.
 */
package zenvavel.plugin.plast;

import java.util.Properties;

import javax.swing.JPanel;

import zenvavel.Zenvavel;
import zenvavel.dtb.DOS2Binary;
import zenvavel.plugin.AbstractPlugin;
import zenvavel.plugin.BinaryConvertor;
import zenvavel.plugin.ConversionCrate;
import zenvavel.project.ProjectItem;

/**
 * Polish PWM turbo systems: AST, BUT, Unerring Master and ATT.
 */
public class PlASTPlugin extends AbstractPlugin {

    /**
     * Creates the plugin; the panel comes with the first {@link #getItemPanel()}.
     */
    public PlASTPlugin() {
        // The framework gets AST's name length, while the tape builder pads names to the chosen
        // type's own length.
        super("PlAST (AST, BUT, UM, ATT)", PlASTConversionType.AST_AST.getMaxNameLength(), "PL");
    }

    private PlASTPluginPanel panel() {
        return (PlASTPluginPanel) getItemPanel();
    }

    @Override
    protected JPanel createItemPanel() {
        PlASTPluginPanel p = new PlASTPluginPanel(this, this);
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
        PlASTProjectItem i = panel().getRecord();
        // The ordinal is stored rather than the id, so it must match the index used in
        // applySettings.
        return settings(i.getSpeed(), i.getConversionType().ordinal());
    }

    @Override
    protected void applySettings(Properties p) {
        // A stored index outside the enum's range throws ArrayIndexOutOfBoundsException here.
        panel().fill(new PlASTProjectItem("", "", "", getClass().getName(), intProp(p, PROP_SPEED),
                PlASTConversionType.values()[intProp(p, PROP_TYPE)], null));
    }

    @Override
    public BinaryConvertor[] getBinaryConvertors(int version) {
        // Each convertor is fixed to one conversion type.
        return new BinaryConvertor[] {
            new PlASTBinaryConvertor(this, "PlAST AST", PlASTConversionType.AST_AST),
            new PlASTBinaryConvertor(this, "PlAST BUT (AST hardware)", PlASTConversionType.AST_BUT),
            new PlASTBinaryConvertor(this, "PlAST Unerring Master", PlASTConversionType.UM),
            new PlASTBinaryConvertor(this, "PlAST ATT", PlASTConversionType.ATT)
        };
    }

    @Override
    public ProjectItem getItemFromPanel() {
        return panel().getRecord();
    }

    @Override
    public void fillPanel(ProjectItem item) {
        panel().fill((PlASTProjectItem) item);
    }

    @Override
    public ConversionCrate convertItem(ProjectItem item, int sampleRate) throws Exception {
        DOS2Binary bf = new DOS2Binary(item.getInFile());
        bf.analyzeFromFile();
        // The cache may return null for a speed; convert then throws DOS2BinaryProcessingException
        // instead of building a tape.
        return PlASTTapeBuilder.convert((PlASTProjectItem) item, bf,
                Zenvavel.getInstance().getPulseCache().getCrate(getClass().getName(), item.getSpeed()), sampleRate);
    }
}
