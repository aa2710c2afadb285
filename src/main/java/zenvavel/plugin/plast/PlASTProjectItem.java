/*
 * Holds one PlAST conversion job: input and output paths, atariName, speed, silence list,
 * conversion type, plugin class name and extra properties. saveToStream and loadFromStream write
 * and read the fields in the same order. The speed travels inside a FullPulseCrate and the
 * conversion type as its enum ordinal. validate fills a null outFile or atariName with a default
 * and rejects a null inFile.
 */
package zenvavel.plugin.plast;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Properties;

import zenvavel.SilenceList;
import zenvavel.generator.FullPulseCrate;
import zenvavel.project.ProjectItem;

/**
 * Project item for the {@link PlASTPlugin}.
 */
public class PlASTProjectItem implements ProjectItem {

    private String inFile;
    private String outFile;
    private String atariName;
    private int speed;
    private SilenceList silenceList;
    private PlASTConversionType conversionType;
    private String pluginClass;
    private Properties extraProperties;

    /**
     * Fields stay null until loadFromStream fills them.
     */
    public PlASTProjectItem() {
    }

    /**
     * Constructor.
     */
    public PlASTProjectItem(String inF, String outF, String fname, String pluginClass, 
                            int speed, PlASTConversionType conversionType, SilenceList silenceList) {

        this.inFile = inF;
        this.outFile = outF;
        this.speed = speed;
        this.atariName = fname;
        this.conversionType = conversionType;
        this.silenceList = silenceList;
        this.pluginClass = pluginClass;
        // Extra properties start empty here; loadFromStream and setExtraProperties replace the
        // whole object.
        this.extraProperties = new Properties();
    }

    public SilenceList getSilenceList() {
        return silenceList;
    }

    public PlASTConversionType getConversionType() {
        return conversionType;
    }

    @Override
    public String toString() {
        // For example, AST_BUT with the name GAME gives "[BUT] GAME".
        return conversionType.getId() + " " + atariName;
    }

    @Override
    public boolean validate() {
        if (inFile == null) {
            return false;    // invalid
        }
        // Nulls are replaced because saveToStream writes these fields with writeUTF, which throws
        // NullPointerException on null.
        if (outFile == null) {
            outFile = "";
        }
        if (atariName == null) {
            atariName = "NONAME";
        }
        return true;
    }

    @Override
    public ProjectItem getClonedCopy() {
        // The silence list is deep-copied so that edits to the copy do not reach this item. The
        // copy gets new, empty extra properties from the constructor.
        SilenceList silenceListCopy = silenceList.getDeepCopy();

        return new PlASTProjectItem(inFile, outFile, atariName, pluginClass, speed, conversionType, silenceListCopy);
    }

    @Override
    public String getPluginClass() {
        return pluginClass;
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
    public Integer getSpeed() {
        return speed;
    }

    @Override
    public void setSpeed(int speed) {
        this.speed = speed;
    }

    @Override
    public String getAtariName() {
        return atariName;
    }

    @Override
    public void saveToStream(DataOutputStream dos) throws Exception {
        dos.writeUTF(inFile);
        dos.writeUTF(outFile);
        dos.writeUTF(atariName);
        // Only baudRate is set, in an otherwise empty crate.
        FullPulseCrate fp = FullPulseCrate.getEmpty();
        fp.baudRate = speed;

        FullPulseCrate.writeToStreamFull(dos, fp);
        SilenceList.writeToStreamFull(dos, silenceList);

        // Stored as an ordinal, so reordering PlASTConversionType changes what saved projects
        // mean.
        dos.writeInt(conversionType.ordinal());
    }

    @Override
    public void loadFromStream(DataInputStream dis, int version, String pluginClass, Properties extraProperties) throws Exception {
        this.pluginClass = pluginClass;
        this.extraProperties = extraProperties;

        inFile = dis.readUTF();
        outFile = dis.readUTF();
        atariName = dis.readUTF();
        FullPulseCrate fp = FullPulseCrate.readFromStreamFull(dis);
        speed = fp.baudRate;

        silenceList = SilenceList.readFromStreamFull(dis);

        // An ordinal outside values() throws ArrayIndexOutOfBoundsException.
        conversionType = PlASTConversionType.values()[dis.readInt()];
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
    public int getVersion() {
        return 0;
    }

    public String getShortId () {
        return conversionType.getShortId();
    }
}
