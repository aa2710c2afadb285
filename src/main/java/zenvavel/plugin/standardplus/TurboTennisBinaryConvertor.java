/*
 * Offers the Standard Plus Tennis conversion of a DOS 2 binary as a binary convertor. It accepts a
 * binary when the parent plugin reports it loadable as BINARY_TURBO_TENNIS, and only on the
 * US_STANDARD tape system. It produces Tennis project items with an empty Atari name at the chosen
 * speed. Speeds go in finer steps of 10 than the other convertors', and the default is 790.
 */
package zenvavel.plugin.standardplus;

import java.util.ArrayList;

import zenvavel.SilenceList;
import zenvavel.dtb.DOS2Binary;
import zenvavel.dtb.DOS2BinaryProcessingException;
import zenvavel.plugin.BinaryConvertor;
import zenvavel.plugin.Plugin;
import zenvavel.project.ProjectItem;

public class TurboTennisBinaryConvertor implements BinaryConvertor {
  /**
   * Set only by the constructor at the end of the class. acceptsBinary dereferences it, so it must
   * not be null.
   */
  private final StandardPlusPlugin parentPlugin;
  @Override
  public boolean acceptsBinary(DOS2Binary bf) {
    // Acceptance is left to the parent plugin, keyed by BINARY_TURBO_TENNIS.
    return parentPlugin.isBinaryLoadable(bf, StandardPlusProjectItem.ConversionType.BINARY_TURBO_TENNIS);
  }

  @Override
  public boolean isSystemAccepted(TapeSystem tapeSystem) {
    // US_STANDARD is the only tape system accepted.
    return tapeSystem==TapeSystem.US_STANDARD;
  }

  @Override
  public int getPilotToneCount(DOS2Binary bf) {
    return 2;
  }

  @Override
  public int getUsabilityGrade() {
    return 2;
  }

  @Override
  public String getDescription() {
    return "Standard Plus Tennis (TURBO Software)";
  }

  /**
   * Neither the binary nor the file name is used to build the name, so the item's toString reads
   * "[Tennis] ".
   */
  @Override
  public ProjectItem getProjectItem(DOS2Binary bf, String inFile, String outFile, int speed, SilenceList silenceList)
      throws DOS2BinaryProcessingException {
    //The Atari name is left blank
    return StandardPlusProjectItem.getTurboTennisItem(inFile, outFile, null, "", silenceList, speed);
  }

  @Override
  public int[] getSpeeds(TapeSystem tapeSystem) {
    ArrayList<Integer> speeds = new ArrayList<>();
    // 600 to 890 inclusive in steps of 10 gives 30 speeds, whatever the tape system.
    for (int i=600;i<=890;i+=10) {
      speeds.add(i);
    }
    int[] speedArray = new int[speeds.size()];
    int i = 0;
    for (Integer k : speeds) {
      speedArray[i++] = k;
    }
    return speedArray;
  }

  @Override
  public int getDefaultSpeed(TapeSystem ts) {
    // 790 is in the list: (790 - 600) / 10 = 19, so it sits at index 19.
    return 790;
  }

  @Override
  public boolean hasLoader() {
    return true;
  }

  @Override
  public boolean requiresSpeed() {
    return true;
  }

  @Override
  public Plugin getParentPlugin() {
    return parentPlugin;
  }

  public TurboTennisBinaryConvertor(StandardPlusPlugin parentPlugin) {
    this.parentPlugin = parentPlugin;
  }
}
