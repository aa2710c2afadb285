/*
 * Holds one Standard Plus conversion job, made of shared fields (input and output paths, plugin
 * class name, extra properties, aux info) and a per-loader sub-item carrying the Atari name,
 * silence list and baud rate. A factory method per ConversionType fills every field and picks the
 * matching sub-item class. saveToStream writes the input path, the output path, the type's ordinal
 * and then the sub-item's fields. loadFromStream reads them back in that order and uses the
 * ordinal to choose which sub-item class to fill. Speed and Atari name queries go to the sub-item,
 * so every instance needs one before use.
 */
package zenvavel.plugin.standardplus;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Properties;

import zenvavel.SilenceList;
import zenvavel.project.ProjectItem;

public class StandardPlusProjectItem implements ProjectItem {
  /**
   * Looked up by ConversionType ordinal in toString, so the entries must stay in enum order: NHP,
   * SITRE, Tennis, T2K6.
   */
  private static final String[] CONVERSION_METHOD_STRINGS ={
      "[NHP 3.6]","[SITRE]","[Tennis]","[T2K6]"
  };

  /**
   * The ordinal of these constants is what saveToStream stores, so reordering or inserting
   * constants changes how saved projects load and which label toString shows.
   */
  public enum ConversionType {
    BINARY_NHP, BINARY_SITRE, BINARY_TURBO_TENNIS, BINARY_TURBO2600
  }

  /**
   * Its fields are final, so the clone sharing one instance cannot let either copy alter the
   * other's values. It is not written by saveToStream, so it is not restored by loadFromStream.
   */
  static public class AuxInfo {
    final int leaderDurationSeconds;
    final String fujiText;
    final int defaultSilenceSeconds;
    public AuxInfo(int leaderDuration, String fujiText, int defaultSilence) {
      this.leaderDurationSeconds = leaderDuration;
      this.fujiText = fujiText;
      this.defaultSilenceSeconds = defaultSilence;
    }
  }

  /**
   * outFile may be replaced by "" in validate, because saveToStream cannot write a null string.
   */
  protected String inFile,outFile;
  protected Properties extraProperties;
  protected String pluginClass;
  protected ConversionType conversionType;

  /**
   * Every convertor shown passes null here.
   */
  protected AuxInfo auxInfo;

  //Per-conversion-type data and its persistence
  abstract static class AbstractSubItem {
    /**
     * Save and load must handle the same fields in the same order, because the outer item's stream
     * carries nothing after the sub-item to resynchronise on.
     */
    protected abstract void saveToStream(DataOutputStream dos) throws Exception;
    protected abstract void loadFromStream(DataInputStream dis) throws Exception;
    protected abstract String getAtariName();
    /**
     * Implementations deep-copy the silence list so that a cloned item can be edited
     * independently.
     */
    protected abstract AbstractSubItem getClonedCopy();
    protected abstract int getSpeed();
    protected abstract void setSpeed(int speed);
  }

  /**
   * Fields are written as a UTF Atari name, the full silence list and an int baud rate. atariName
   * must be non-null for writeUTF, which throws a NullPointerException on null.
   */
  static class NHPSubItem extends AbstractSubItem {
    protected String atariName;
    protected SilenceList silenceList;
    protected int baudRate;

    protected NHPSubItem(String atariName, SilenceList silenceList, int baudRate) {
      this.atariName = atariName;
      this.silenceList = silenceList;
      this.baudRate = baudRate;
    }

    /**
     * Used by loadFromStream, and it leaves every field unset until loadFromStream fills them.
     */
    public NHPSubItem() {}

    @Override
    protected void saveToStream(DataOutputStream dos) throws Exception {
      dos.writeUTF(atariName);
      SilenceList.writeToStreamFull(dos, silenceList);
      dos.writeInt(baudRate);
    }

    @Override
    protected void loadFromStream(DataInputStream dis) throws Exception {
      atariName = dis.readUTF();
      silenceList = SilenceList.readFromStreamFull(dis);
      baudRate = dis.readInt();
    }

    @Override
    protected String getAtariName() {
      return atariName;
    }

    @Override
    protected AbstractSubItem getClonedCopy() {
      // The silence list is the only mutable part, so it alone is deep-copied. The name is an
      // immutable String and the rate is a primitive.
      return new NHPSubItem(atariName, silenceList.getDeepCopy(), baudRate);
    }

    @Override
    protected int getSpeed() {
      return baudRate;
    }

    @Override
    protected void setSpeed(int speed) {
      baudRate = speed;
    }
  }

  // Exactly the same as NHP for now.

  static class SitreSubItem extends AbstractSubItem {
    /**
     * Same fields and stream layout as NHPSubItem. The separate class lets loadFromStream rebuild
     * the type that matches the stored ordinal.
     */
    protected String atariName;
    protected SilenceList silenceList;
    protected int baudRate;

    protected SitreSubItem(String atariName, SilenceList silenceList, int baudRate) {
      this.atariName = atariName;
      this.silenceList = silenceList;
      this.baudRate = baudRate;
    }

    public SitreSubItem() {}

    @Override
    protected void saveToStream(DataOutputStream dos) throws Exception {
      dos.writeUTF(atariName);
      SilenceList.writeToStreamFull(dos, silenceList);
      dos.writeInt(baudRate);
    }

    @Override
    protected void loadFromStream(DataInputStream dis) throws Exception {
      atariName = dis.readUTF();
      silenceList = SilenceList.readFromStreamFull(dis);
      baudRate = dis.readInt();
    }

    @Override
    protected String getAtariName() {
      return atariName;
    }

    @Override
    protected AbstractSubItem getClonedCopy() {
      // Deep-copies the silence list, so a cloned item's silences can be edited apart from the
      // original's.
      return new SitreSubItem(atariName, silenceList.getDeepCopy(), baudRate);
    }

    @Override
    protected int getSpeed() {
      return baudRate;
    }

    @Override
    protected void setSpeed(int speed) {
      baudRate = speed;
    }
  }

  // Same as above, really.
  static class TurboTennisSubItem extends AbstractSubItem {
    /**
     * Same layout as the other sub-items. TurboTennisBinaryConvertor fills atariName with "",
     * which writeUTF stores as an empty string.
     */
    protected String atariName;
    protected SilenceList silenceList;
    protected int baudRate;

    protected TurboTennisSubItem(String atariName, SilenceList silenceList, int baudRate) {
      this.atariName = atariName;
      this.silenceList = silenceList;
      this.baudRate = baudRate;
    }

    public TurboTennisSubItem() {}

    @Override
    protected void saveToStream(DataOutputStream dos) throws Exception {
      dos.writeUTF(atariName);
      SilenceList.writeToStreamFull(dos, silenceList);
      dos.writeInt(baudRate);
    }

    @Override
    protected void loadFromStream(DataInputStream dis) throws Exception {
      atariName = dis.readUTF();
      silenceList = SilenceList.readFromStreamFull(dis);
      baudRate = dis.readInt();
    }

    @Override
    protected String getAtariName() {
      return atariName;
    }

    @Override
    protected AbstractSubItem getClonedCopy() {
      // Deep-copies the silence list, as the other sub-items do.
      return new TurboTennisSubItem(atariName, silenceList.getDeepCopy(), baudRate);
    }

    @Override
    protected int getSpeed() {
      return baudRate;
    }

    @Override
    protected void setSpeed(int speed) {
      baudRate = speed;
    }
  }
  /**
   * Same fields and stream layout as the other sub-items, selected for BINARY_TURBO2600.
   */
  static class Turbo2600SubItem extends AbstractSubItem {
    protected String atariName;
    protected SilenceList silenceList;
    protected int baudRate;

    protected Turbo2600SubItem(String atariName, SilenceList silenceList, int baudRate) {
      this.atariName = atariName;
      this.silenceList = silenceList;
      this.baudRate = baudRate;
    }

    public Turbo2600SubItem() {}

    @Override
    protected void saveToStream(DataOutputStream dos) throws Exception {
      dos.writeUTF(atariName);
      SilenceList.writeToStreamFull(dos, silenceList);
      dos.writeInt(baudRate);
    }

    @Override
    protected void loadFromStream(DataInputStream dis) throws Exception {
      atariName = dis.readUTF();
      silenceList = SilenceList.readFromStreamFull(dis);
      baudRate = dis.readInt();
    }

    @Override
    protected String getAtariName() {
      return atariName;
    }

    @Override
    protected AbstractSubItem getClonedCopy() {
      // Deep-copies the silence list, as the other sub-items do.
      return new Turbo2600SubItem(atariName, silenceList.getDeepCopy(), baudRate);
    }

    @Override
    protected int getSpeed() {
      return baudRate;
    }

    @Override
    protected void setSpeed(int speed) {
      baudRate = speed;
    }
  }

  /**
   * Set only by a factory method, loadFromStream or getClonedCopy. The implicit constructor leaves
   * it null, so toString, getSpeed, getAtariName and cloning need one of those first.
   */
  private AbstractSubItem subItem;

  AbstractSubItem getSubItem() {
    return subItem;
  }

  /**
   * Every factory stores silenceList by reference and gives the item a fresh empty Properties, so
   * only later clones get their own silence list.
   */
  public static StandardPlusProjectItem getNHPItem(String inFile, String outFile, AuxInfo auxInfo, String atariName, SilenceList silenceList, int baudRate) {
    StandardPlusProjectItem item = new StandardPlusProjectItem();
    item.conversionType = ConversionType.BINARY_NHP;
    item.inFile = inFile;
    item.outFile = outFile;
    item.auxInfo = auxInfo;
    // The canonical name of StandardPlusPlugin is what getPluginClass reports, and it is what
    // comes back as the pluginClass argument of loadFromStream.
    item.pluginClass = StandardPlusPlugin.class.getCanonicalName();
    item.extraProperties = new Properties();
    item.subItem = new NHPSubItem(atariName, silenceList, baudRate);
    return item;
  }

  public static StandardPlusProjectItem getSitreItem(String inFile, String outFile, AuxInfo auxInfo, String atariName, SilenceList silenceList, int baudRate) {
    StandardPlusProjectItem item = new StandardPlusProjectItem();
    item.conversionType = ConversionType.BINARY_SITRE;
    item.inFile = inFile;
    item.outFile = outFile;
    item.auxInfo = auxInfo;
    item.pluginClass = StandardPlusPlugin.class.getCanonicalName();
    item.extraProperties = new Properties();
    item.subItem = new SitreSubItem(atariName, silenceList, baudRate);
    return item;
  }

  /**
   * Builds a BINARY_TURBO_TENNIS item, the one the Tennis convertor creates with an empty Atari
   * name.
   */
  public static StandardPlusProjectItem getTurboTennisItem(String inFile, String outFile, AuxInfo auxInfo, String atariName, SilenceList silenceList, int baudRate) {
    StandardPlusProjectItem item = new StandardPlusProjectItem();
    item.conversionType = ConversionType.BINARY_TURBO_TENNIS;
    item.inFile = inFile;
    item.outFile = outFile;
    item.auxInfo = auxInfo;
    item.pluginClass = StandardPlusPlugin.class.getCanonicalName();
    item.extraProperties = new Properties();
    item.subItem = new TurboTennisSubItem(atariName, silenceList, baudRate);
    return item;
  }

  /**
   * Builds a BINARY_TURBO2600 item.
   */
  public static StandardPlusProjectItem getTurbo2600Item(String inFile, String outFile, AuxInfo auxInfo, String atariName, SilenceList silenceList, int baudRate) {
    StandardPlusProjectItem item = new StandardPlusProjectItem();
    item.conversionType = ConversionType.BINARY_TURBO2600;
    item.inFile = inFile;
    item.outFile = outFile;
    item.auxInfo = auxInfo;
    item.pluginClass = StandardPlusPlugin.class.getCanonicalName();
    item.extraProperties = new Properties();
    item.subItem = new Turbo2600SubItem(atariName, silenceList, baudRate);
    return item;
  }

  @Override
  public int getVersion() {
    // Reported as the version when an item is saved. loadFromStream receives it but never reads
    // it, because there is only one layout.
    return 0;
  }

  /**
   * Returns a String giving details about this object.
   *
   * @return the string
   */
  @Override
  public String toString() {
    // For example, an NHP item named "pac.xex" prints as "[NHP 3.6] pac.xex", and a Tennis item
    // with its blank name prints as "[Tennis] ".
    return CONVERSION_METHOD_STRINGS[conversionType.ordinal()] + " " + getAtariName();
  }

  /**
   * Verifies that this object can be used. A missing input file makes
   * it unusable; a missing output file is replaced by an empty one.
   *
   * @return true if the object can be used, false if not
   */
  @Override
  public boolean validate() {
    if (inFile==null) {
      return false;
    }
    if (outFile==null) {
      // Substituting "" keeps saveToStream's writeUTF from failing on a null output path.
      outFile="";
    }
    return true;
  }

  /**
   * Returns a cloned copy of this ProjectItem.
   *
   * @return a clone of this ProjectItem
   */
  @Override
  public ProjectItem getClonedCopy() {
    StandardPlusProjectItem copy = new StandardPlusProjectItem();
    copy.inFile = inFile;
    copy.outFile = outFile;
    // Shared rather than copied, which is harmless because AuxInfo's fields are final.
    copy.auxInfo = auxInfo;
    copy.conversionType = conversionType;
    copy.pluginClass = pluginClass;
    // The copy holds its own entries, so later changes to either item stay apart.
    copy.extraProperties = extraProperties == null ? new Properties() : (Properties) extraProperties.clone();
    // The sub-item's own clone gives the copy a separate silence list.
    copy.subItem = subItem.getClonedCopy();
    return copy;
  }

  /**
   * Saves this project item to a stream.
   *
   * @param dos the stream to write to
   */
  @Override
  public void saveToStream(DataOutputStream dos) throws Exception {
    //Caution: extraProperties not saved
    dos.writeUTF(inFile);
    // Needs a non-null outFile, which validate supplies by replacing null with "".
    dos.writeUTF(outFile);

    // The ordinal goes before the sub-item so loadFromStream knows which sub-item class to create
    // before reading its fields.
    dos.writeInt(conversionType.ordinal());
    subItem.saveToStream(dos);

    // Aux info is not saved
  }

  /**
   * Loads this project item from a stream.
   *
   * @param dis the stream to read from
   * @param version the version as returned by getVersion() when saved
   * @param pluginClass the result of getPluginClass() when saved
   * @param extraProperties the extra properties as returned by
   * getExtraProperties() when saved
   * @throws Exception if this fails
   */
  @Override
  public void loadFromStream(DataInputStream dis, int version, String pluginClass, Properties extraProperties)
      throws Exception {
    // Plugin class and extra properties come from the caller rather than the stream, because
    // saveToStream writes neither.
    this.pluginClass = pluginClass;
    this.extraProperties = extraProperties;

    inFile = dis.readUTF();
    outFile = dis.readUTF();

    // An ordinal outside the four constants makes values() throw ArrayIndexOutOfBoundsException
    // before any sub-item is read.
    conversionType = ConversionType.values()[dis.readInt()];
    // Each branch creates an empty sub-item of the class that matches the stored type and fills it
    // from the stream.
    switch (conversionType) {
      case BINARY_NHP: {
        AbstractSubItem sub = new NHPSubItem();
        sub.loadFromStream(dis);
        subItem = sub;
        break; }
      case BINARY_SITRE: {
        AbstractSubItem sub = new SitreSubItem();
        sub.loadFromStream(dis);
        subItem = sub;
        break; }
      case BINARY_TURBO_TENNIS: {
        AbstractSubItem sub = new TurboTennisSubItem();
        sub.loadFromStream(dis);
        subItem = sub;
        break; }
      case BINARY_TURBO2600: {
        AbstractSubItem sub = new Turbo2600SubItem();
        sub.loadFromStream(dis);
        subItem = sub;
        break; }
    }
  }

  @Override
  public String getInFile() {
    return inFile;
  }

  @Override
  public String getOutFile() {
    return outFile;
  }

  /**
   * Returns the plugin class corresponding to this item
   *
   * @return the plugin class
   */
  @Override
  public String getPluginClass() {
    return pluginClass;
  }

  @Override
  public Integer getSpeed() {
    // The sub-item's int baud rate is boxed, so the result is never null once a sub-item exists.
    return subItem.getSpeed();
  }

  @Override
  public void setSpeed(int speed) {
    // Changes only the rate. The Atari name and silence list are kept.
    subItem.setSpeed(speed);
  }

  @Override
  public String getAtariName() {
    return subItem.getAtariName();
  }

  /**
   * Returns extra properties to be saved along with the item.
   *
   * @return the extra properties
   */
  @Override
  public Properties getExtraProperties() {
    // Returns the stored reference, so a caller's changes to it alter this item directly.
    return extraProperties;
  }

  /**
   * Sets the extra properties.
   *
   * @param extraProperties the extra properties
   */
  @Override
  public void setExtraProperties(Properties extraProperties) {
    // Kept as given and may be null. getClonedCopy turns a null into an empty Properties for the
    // copy.
    this.extraProperties = extraProperties;
  }
}
