/*
 * Offers the Standard Plus Turbo 2600 conversion of a DOS 2 binary as a binary convertor. The
 * parent plugin decides whether a binary is loadable as BINARY_TURBO2600, and only the US_STANDARD
 * tape system is accepted. Accepted files become Turbo 2600 project items named from the input
 * file, with a speed chosen from the widest range among these convertors.
 */
package zenvavel.plugin.standardplus;

import java.io.File;
import java.util.ArrayList;

import zenvavel.SilenceList;
import zenvavel.dtb.DOS2Binary;
import zenvavel.dtb.DOS2BinaryProcessingException;
import zenvavel.plugin.BinaryConvertor;
import zenvavel.plugin.Plugin;
import zenvavel.project.ProjectItem;

/**
 * Binary convertor for the Standard Plus Turbo 2600 loader.
 */
public class Turbo2600BinaryConvertor implements BinaryConvertor {
  private final StandardPlusPlugin parentPlugin;
  public Turbo2600BinaryConvertor(StandardPlusPlugin parentPlugin) {
    this.parentPlugin = parentPlugin;
  }
  @Override
  public boolean acceptsBinary(DOS2Binary bf) {
    // Acceptance is left to the parent plugin, keyed by BINARY_TURBO2600.
    return parentPlugin.isBinaryLoadable(bf, StandardPlusProjectItem.ConversionType.BINARY_TURBO2600);
  }

  @Override
  public boolean isSystemAccepted(TapeSystem tapeSystem) {
    return tapeSystem==TapeSystem.US_STANDARD;
  }

  @Override
  public boolean isSystemAccepted(TapeSystem tapeSystem, boolean strict) {
    // Ignores strict, so it gives the same answer as the one-argument form.
    return isSystemAccepted(tapeSystem);
  }

  @Override
  public boolean isSystemFullyExploited(TapeSystem tapeSystem) {
    // Fully exploited exactly when accepted.
    return isSystemAccepted(tapeSystem);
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
    return "Standard Plus Turbo 2600";
  }

  @Override
  public ProjectItem getProjectItem(DOS2Binary bf, String inFile, String outFile, int speed, SilenceList silenceList)
      throws DOS2BinaryProcessingException {
    // Uses the literal 30 as the name limit instead of MAX_NAME_LENGTH, and passes only the bare
    // file name, so "/games/pac.xex" becomes "pac.xex" before createFileName.
    return StandardPlusProjectItem.getTurbo2600Item(inFile, outFile, null, parentPlugin.createFileName(new File(inFile).getName(), 30), silenceList, speed);
  }

  @Override
  public int[] getSpeeds(TapeSystem tapeSystem) {
    ArrayList<Integer> speedList = new ArrayList<>();
    // 600 to 2600 inclusive in steps of 20 gives (2600 - 600) / 20 + 1 = 101 speeds for any tape
    // system.
    for (int i=600;i<=2600;i+=20) {
      speedList.add(i);
    }
    int[] speedArray = new int[speedList.size()];
    // Copies by index into a primitive array sized to the list, unboxing each value.
    for (int i=0;i<speedList.size();i++) {
      speedArray[i] = speedList.get(i);
    }
    return speedArray;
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
}
