/*
 * Holds one conversion job's settings: input and output paths, the header name, the plugin class,
 * the transfer speed, the input type and a silence list. The stream form is three UTF strings,
 * then a pulse crate whose baud rate carries the speed, then the silence list, then the type as an
 * int, so saveToStream and loadFromStream must keep the same order. The plugin class and extra
 * properties are not part of the stream; loadFromStream receives them from its caller.
 */
package zenvavel.plugin.deturbo6000;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Properties;

import zenvavel.SilenceList;
import zenvavel.generator.FullPulseCrate;
import zenvavel.project.ProjectItem;

public class DeTurbo6000ProjectItem implements ProjectItem {

	/**
	 * Type codes equal to the panel's combo indexes, also used to index conversionTypeStrings.
	 */
	public static final int CV_COMPATIBLE_BINARY = 0;
	public static final int CV_BINARY = 1;

	/**
	 * Prefix used by toString, indexed by conversionType: a compatible item named GAME prints as
	 * [cB]GAME.
	 */
	private static final String conversionTypeStrings[] = { "[cB]", "[B]"
	};

	protected String inFile;
	protected String outFile;
	protected String atariName;
	protected String pluginClass;
	protected int speed;
	protected SilenceList silenceList;

	protected int conversionType = CV_COMPATIBLE_BINARY;  // compatible binary

	protected Properties extraProperties;

	public DeTurbo6000ProjectItem() {
	}

	public DeTurbo6000ProjectItem(String inF, String outF, String fname, String pluginClass,
			int speed, int conversionType, SilenceList silenceList) {
		inFile = inF;
		outFile = outF;
		atariName = fname;
		this.pluginClass = pluginClass;
		this.speed = speed;

		this.silenceList = silenceList;
		this.conversionType = conversionType;

		// Every item built with this constructor starts with its own empty extra properties.
		extraProperties = new Properties();
	}
	@Override
	public String toString() {
		return conversionTypeStrings[conversionType] + atariName;
	}
	/**
	 * Only a missing input path fails. A missing output path becomes empty and a missing name
	 * becomes NONAME, so validation also changes the item.
	 */
	@Override
	public boolean validate() {
		if (inFile == null) {
			return false;
		}
		if (outFile == null) {
			outFile = "";
		}
		if (atariName == null) {
			atariName = "NONAME";
		}
		return true;
	}
	/**
	 * The silence list is deep-copied so the copy can be edited on its own. Extra properties are
	 * not carried over, because the constructor creates new empty ones.
	 */
	@Override
	public ProjectItem getClonedCopy() {
		return new DeTurbo6000ProjectItem(inFile, outFile, atariName, pluginClass,
				speed, conversionType, silenceList.getDeepCopy());
	}
	@Override
	public void saveToStream(DataOutputStream dos) throws Exception {
		dos.writeUTF(inFile);
		dos.writeUTF(outFile);
		dos.writeUTF(atariName);

		// Only the baud rate of an otherwise empty crate matters here; loadFromStream reads back
		// just that field.
		FullPulseCrate fp = FullPulseCrate.getEmpty();
		fp.baudRate = speed;
		FullPulseCrate.writeToStreamFull(dos, fp);

		SilenceList.writeToStreamFull(dos, silenceList);

		dos.writeInt(conversionType);
	}
	/**
	 * The version argument is not read; fields are read in the same order saveToStream writes
	 * them.
	 */
	@Override
	public void loadFromStream(DataInputStream dis, int version, String pluginClass, Properties extraProperties) throws Exception {
		this.pluginClass = pluginClass;
		this.extraProperties = extraProperties;
		inFile = dis.readUTF();
		outFile = dis.readUTF();
		atariName = dis.readUTF();

		speed = FullPulseCrate.readFromStreamFull(dis).baudRate;

		silenceList = SilenceList.readFromStreamFull(dis);

		conversionType = dis.readInt();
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
