/*
 * Offers the Standard Plus NHP 3.6 conversion of a DOS 2 binary as one of the program's binary
 * convertors. The parent plugin decides whether a binary can be loaded this way. Only the
 * US_STANDARD tape system is accepted. An accepted file becomes an NHP project item whose Atari
 * name is derived from the input file's name. Every other answer is a constant or depends only on
 * the tape system, so one instance can serve any number of files.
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
 * Binary convertor for the Standard Plus NHP 3.6 loader.
 */
public class NHP36BinaryConvertor implements BinaryConvertor {
  /**
   * Shared with the sibling convertors. It answers loadability, builds Atari names and is handed
   * back as the owning plugin.
   */
  private final StandardPlusPlugin parentPlugin;
  public NHP36BinaryConvertor(StandardPlusPlugin parentPlugin) {
    this.parentPlugin = parentPlugin;
  }
  @Override
  public boolean acceptsBinary(DOS2Binary bf) {
    // Passes BINARY_NHP so the parent plugin can apply this loader's own acceptance check.
    return parentPlugin.isBinaryLoadable(bf, StandardPlusProjectItem.ConversionType.BINARY_NHP);
  }
   
  @Override
  public boolean isSystemAccepted(TapeSystem tapeSystem) {
    return tapeSystem==TapeSystem.US_STANDARD;
  }

  @Override
  public boolean isSystemAccepted(TapeSystem tapeSystem, boolean strict) {
    // The strict flag is ignored, so strict and lenient checks give the same answer.
    return isSystemAccepted(tapeSystem);
  }

  @Override
  public boolean isSystemFullyExploited(TapeSystem tapeSystem) {
    // Fully exploited exactly when accepted, that is, only for US_STANDARD.
    return isSystemAccepted(tapeSystem);
  }

  @Override
  public int getPilotToneCount(DOS2Binary bf) {
  //Always two tones; identical to SITRE in this regard
    return 2;
  }

  @Override
  public int getUsabilityGrade() {
    return 2;
  }

  @Override
  public String getDescription() {
    return "Standard Plus NHP 3.6 (Rainbow)";
  }

  @Override
  public ProjectItem getProjectItem(DOS2Binary bf, String inFile, String outFile, int speed, SilenceList silenceList)
      throws DOS2BinaryProcessingException {
    File f = new File(inFile);
    // Only the bare file name reaches createFileName, so "/games/pac.xex" yields "pac.xex", with
    // MAX_NAME_LENGTH as the limit. The binary argument is not used, and aux info is left null.
    return StandardPlusProjectItem.getNHPItem(inFile, outFile, null, parentPlugin.createFileName(f.getName(), StandardPlusPlugin.MAX_NAME_LENGTH), silenceList, speed);
  }

  @Override
  public int[] getSpeeds(TapeSystem tapeSystem) {
    ArrayList<Integer> speeds = new ArrayList<>();
    // 600 to 900 inclusive in steps of 20 gives 16 speeds, and the list is the same whatever tape
    // system is passed.
    for (int i=600;i<=900;i+=20) {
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
