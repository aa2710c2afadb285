/*
 * Holds one Turbo D project entry: input and output paths, a name, a speed, an optional silence
 * list and an N or D tape mode, plus a plugin class name and extra properties. saveToStream and
 * loadFromStream must keep the same order: three UTF strings, a pulse crate carrying the speed,
 * the silence list, then the tape mode as an int. The plugin class and extra properties are never
 * written; the loader gets them as arguments.
 */
package zenvavel.plugin.skturbod;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Properties;

import zenvavel.SilenceList;
import zenvavel.generator.FullPulseCrate;
import zenvavel.project.ProjectItem;

public class TurboDProjectItem implements ProjectItem {

    // fields

    protected String inFile;
    protected String outFile;
    protected String atariName;
    protected int speed;
    protected SilenceList silenceList; // silence list info
    /**
     * Only TAPEMODE_N is tested, so toString shows any value other than 0 as D.
     */
    protected int tapeMode;
    protected String pluginClass;
    protected Properties extraProperties;

    // CONSTANTS

    static final int TAPEMODE_N = 0;
    static final int TAPEMODE_D = 1;

    // METHODS

    public TurboDProjectItem() {
    }

    public TurboDProjectItem(String inF, String outF, String fname,
            String pluginClass, int speed, SilenceList sList, int tapeMode) {
        this.inFile = inF;
        this.outFile = outF;
        this.atariName = fname;
        this.pluginClass = pluginClass;
        this.speed = speed;
        this.silenceList = sList;
        this.tapeMode = tapeMode;
        this.extraProperties = new Properties();
    }

    @Override
    public String toString() {
        return atariName + "[" + (tapeMode == TAPEMODE_N ? "N" : "D") + "]";
    }

    @Override
    public ProjectItem getClonedCopy() {
        // The silence list is deep-copied so changes to the clone's list do not reach this item;
        // extraProperties are not carried over, as the constructor gives the clone a fresh empty
        // set.
        SilenceList silenceListCopy = null;
        if (silenceList != null) {
            silenceListCopy = silenceList.getDeepCopy();
        }
        return new TurboDProjectItem(inFile, outFile, atariName, pluginClass, speed,
                silenceListCopy, tapeMode);
    }

    @Override
    public void saveToStream(DataOutputStream dos) throws Exception {
        dos.writeUTF(inFile);
        dos.writeUTF(outFile);
        dos.writeUTF(atariName);

        // Only baudRate is set on an empty crate, and loadFromStream keeps only that field when
        // reading it back.
        FullPulseCrate fp = FullPulseCrate.getEmpty();
        fp.baudRate = speed;
        FullPulseCrate.writeToStreamFull(dos, fp);

        SilenceList.writeToStreamFull(dos, silenceList);
        dos.writeInt(tapeMode);
    }

    @Override
    public void loadFromStream(DataInputStream dis, int version, String pluginClass, Properties extraProperties)
            throws Exception {
        this.pluginClass = pluginClass;
        this.extraProperties = extraProperties;

        inFile = dis.readUTF();
        outFile = dis.readUTF();
        atariName = dis.readUTF();

        FullPulseCrate fp = FullPulseCrate.readFromStreamFull(dis);
        speed = fp.baudRate;

        silenceList = SilenceList.readFromStreamFull(dis);

        tapeMode = dis.readInt();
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
        // The int is autoboxed, so the result is never null.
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
    public boolean validate() {
        return true;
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
}
