package zenvavel.plugin.tapeimage;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.util.Properties;

import zenvavel.ZenvavelUtils;
import zenvavel.project.ProjectItem;

/**
 * A tape image (.cas) to be played back as the signal it holds. The image keeps its own baud
 * rates and pulse lengths, so the item has no speed.
 */
public class TapeImageProjectItem implements ProjectItem {

    private String inFile;
    private String outFile;
    private String pluginClass;
    private Properties extraProperties;

    /**
     * Used before {@link #loadFromStream}.
     */
    public TapeImageProjectItem() {
    }

    /**
     * @param inFile the tape image
     * @param outFile the output file
     * @param pluginClass class name of the plugin
     */
    public TapeImageProjectItem(String inFile, String outFile, String pluginClass) {
        this.inFile = inFile;
        this.outFile = outFile;
        this.pluginClass = pluginClass;
        this.extraProperties = new Properties();
    }

    @Override
    public String toString() {
        return "[CAS] " + getAtariName();
    }

    /** @return the image's file name without its extension */
    @Override
    public String getAtariName() {
        return ZenvavelUtils.stripFileExtension(new File(inFile).getName());
    }

    @Override
    public ProjectItem getClonedCopy() {
        return new TapeImageProjectItem(inFile, outFile, pluginClass);
    }

    @Override
    public Properties getExtraProperties() {
        return extraProperties;
    }

    @Override
    public void setExtraProperties(Properties ep) {
        extraProperties = ep;
    }

    @Override
    public String getInFile() {
        return inFile;
    }

    @Override
    public String getOutFile() {
        return outFile;
    }

    @Override
    public String getPluginClass() {
        return pluginClass;
    }

    /** @return null: the image holds its own speeds */
    @Override
    public Integer getSpeed() {
        return null;
    }

    /** The speed is ignored: the image holds its own baud rates and pulse lengths. */
    @Override
    public void setSpeed(int speed) {
        // nothing to set, see the javadoc
    }

    @Override
    public int getVersion() {
        return 0;
    }

    @Override
    public void loadFromStream(DataInputStream dis, int version, String pluginClass, Properties extraProperties)
            throws Exception {
        this.pluginClass = pluginClass;
        this.extraProperties = extraProperties;
        inFile = dis.readUTF();
        outFile = dis.readUTF();
    }

    @Override
    public void saveToStream(DataOutputStream dos) throws Exception {
        dos.writeUTF(inFile);
        dos.writeUTF(outFile);
    }

    @Override
    public boolean validate() {
        if (inFile == null) {
            return false;
        }
        if (outFile == null) {
            outFile = "";
        }
        return true;
    }
}
