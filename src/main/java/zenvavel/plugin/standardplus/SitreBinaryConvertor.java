/*
 * Offers the Standard Plus SITRE conversion of a DOS 2 binary as a binary convertor. It accepts a
 * binary when the parent plugin reports it loadable as BINARY_SITRE, and only on the US_STANDARD
 * tape system. Each accepted file becomes a SITRE project item named from the input file, at the
 * chosen speed. Speeds run from 600 to 900 with a default of 760, and speed choice is required.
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
 * Binary convertor for the Standard Plus SITRE loader.
 */
public class SitreBinaryConvertor implements BinaryConvertor {
  private final StandardPlusPlugin parentPlugin;
  public SitreBinaryConvertor(StandardPlusPlugin parentPlugin) {
    this.parentPlugin = parentPlugin;
  }
  @Override
  public boolean acceptsBinary(DOS2Binary bf) {
    // Acceptance is left to the parent plugin, keyed by BINARY_SITRE.
    return parentPlugin.isBinaryLoadable(bf, StandardPlusProjectItem.ConversionType.BINARY_SITRE);
  }

  @Override
  public boolean isSystemAccepted(TapeSystem tapeSystem) {
    return tapeSystem==TapeSystem.US_STANDARD;
  }

  @Override
  public boolean isSystemAccepted(TapeSystem tapeSystem, boolean strict) {
    // The strict flag makes no difference here.
    return isSystemAccepted(tapeSystem);
  }

  @Override
  public boolean isSystemFullyExploited(TapeSystem tapeSystem) {
    // Fully exploited exactly when accepted.
    return isSystemAccepted(tapeSystem);
  }

  @Override
  public int getPilotToneCount(DOS2Binary bf) {
    // Two pilot tones for every binary, because the argument is not consulted.
    return 2;
  }

  @Override
  public int getUsabilityGrade() {
    return 2;
  }

  @Override
  public String getDescription() {
    return "Standard Plus SITRE";
  }

  @Override
  public ProjectItem getProjectItem(DOS2Binary bf, String inFile, String outFile, int speed, SilenceList silenceList)
      throws DOS2BinaryProcessingException {
    File f = new File(inFile);
    // The Atari name comes from the input file's bare name, with MAX_NAME_LENGTH as the limit. Aux
    // info is null and the binary itself is not read.
    return StandardPlusProjectItem.getSitreItem(inFile, outFile, null, parentPlugin.createFileName(f.getName(), StandardPlusPlugin.MAX_NAME_LENGTH), silenceList, speed);
  }

  @Override
  public int[] getSpeeds(TapeSystem tapeSystem) {
    ArrayList<Integer> speeds = new ArrayList<>();
    // 600 to 900 inclusive in steps of 20 gives 16 speeds, independent of the tape system.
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
  public int getDefaultSpeed(TapeSystem ts) {
    // 760 is one of the offered speeds: (760 - 600) / 20 = 8, so it sits at index 8 of the list.
    return 760;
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
