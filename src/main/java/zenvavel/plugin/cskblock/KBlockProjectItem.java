/*
 * Holds one project entry: input and output paths, a display name, the owning plugin class, speed,
 * silence list and loader number, and writes it to and reads it from a data stream. saveToStream
 * and loadFromStream use the same field order: three UTF strings, a pulse crate that carries only
 * the speed, the silence list and the loader int. validate fills defaults so that the later
 * serialization and cloning have non-null values.
 */
package zenvavel.plugin.cskblock;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Properties;

import zenvavel.SilenceList;
import zenvavel.generator.FullPulseCrate;
import zenvavel.project.ProjectItem;

public class KBlockProjectItem implements ProjectItem {

    private String inFile;
    private String outFile;
    private String atariName;
    private String pluginClass;
    private int speed;
    private SilenceList silenceList;
    private int loader;
    /**
     * Left null by the no-argument constructor until loadFromStream or setExtraProperties assigns
     * it.
     */
    private java.util.Properties extraProperties;

    public KBlockProjectItem() {
    }

    public KBlockProjectItem(String inF, String outF, String fname,
	    String pluginClass, int speed, SilenceList sList,
	    int loader) {
	this.inFile = inF;
	this.outFile = outF;
	this.atariName = fname;
	this.pluginClass = pluginClass;
	this.speed = speed;
	this.silenceList = sList;
	this.loader = loader;

	extraProperties = new Properties();
    }

    /**
     * For example, loader 2 with name "GAME" gives "BL + GAME", and loader 0 gives just "GAME".
     */
    public String toString() {
	// prefix name with "BL" if BinaryLoad is strapped
	String ldr = "BL + ";
	if (this.loader == 0) {
	    ldr = "";
	}

	return ldr + this.getAtariName();
    }

    @Override
    public boolean validate() {
	// A missing input file is the only case that makes the item invalid. Every other gap is
	// repaired in place.
	if (inFile == null) {
	    return false;
	}

	if (outFile == null) {
	    outFile = "";
	}

	if (atariName == null) {
	    atariName = "NONAME";
	}

	if (silenceList == null) {
	    silenceList = new SilenceList();
	}

	// Loader numbers outside 0 to 4, such as 7 or -1, fall back to 0.
	if (loader < 0 || loader > 4) {
	    loader = 0;
	}
	return true;
    }

    @Override
    public zenvavel.project.ProjectItem getClonedCopy() {
	// Only the silence list is deep-copied; the strings are shared. The constructor gives the copy
	// a new empty Properties object rather than this item's extra properties.
	SilenceList silenceListCopy = silenceList.getDeepCopy();
	return new KBlockProjectItem(inFile,
		outFile, atariName, pluginClass, speed, silenceListCopy, loader);
    }

    @Override
    public String getInFile() {
	return this.inFile;
    }

    @Override
    public String getOutFile() {
	return this.outFile;
    }

    @Override
    public String getPluginClass() {
	return this.pluginClass;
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
	return this.atariName;
    }

    @Override
    public void saveToStream(DataOutputStream dos) throws Exception {
	// writeUTF throws NullPointerException on a null string, so validate should have replaced null
	// output and name values first.
	dos.writeUTF(inFile);
	dos.writeUTF(outFile);
	dos.writeUTF(atariName);

	// Speed is stored inside an otherwise empty pulse crate, so only its baudRate field carries
	// data on reload.
	FullPulseCrate fullPulse = FullPulseCrate.getEmpty();
	fullPulse.baudRate = speed;
	FullPulseCrate.writeToStreamFull(dos, fullPulse);

	SilenceList.writeToStreamFull(dos, silenceList);
	dos.writeInt(loader);
    }

    @Override
    public void loadFromStream(DataInputStream dis, int version, String pluginClass,
	    Properties extraProperties) throws Exception {
	// The reads must mirror saveToStream's write order exactly. The version argument does not
	// change the layout read here.
	inFile = dis.readUTF();
	outFile = dis.readUTF();
	atariName = dis.readUTF();

	FullPulseCrate fullPulse = FullPulseCrate.readFromStreamFull(dis);
	speed = fullPulse.baudRate;

	silenceList = SilenceList.readFromStreamFull(dis);
	loader = dis.readInt();
	this.pluginClass = pluginClass;
	this.extraProperties = extraProperties;
    }

    @Override
    public int getVersion() {
	return 0;
    }

    @Override
    public Properties getExtraProperties() {
	return extraProperties;
    }

    @Override
    public void setExtraProperties(Properties properties) {
	this.extraProperties = properties;
    }

    public int getLoader() {
	return this.loader;
    }

    public SilenceList getSilenceList() {
	return silenceList;
    }
}
