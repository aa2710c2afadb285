/*
 * Decides whether an analyzed DOS2Binary can be converted with one PlAST conversion type, and
 * builds the project item for that conversion. The PlASTConversionType given to the constructor
 * picks the branch in each switch: the binary limits in acceptsBinary, the tape system in
 * isSystemAccepted and the pilot tone count. getProjectItem and getSpeeds work through the parent
 * plugin, which getProjectItem casts to NameCreationProvider. They also use the Zenvavel
 * singleton's plugin manager and pulse cache.
 */
package zenvavel.plugin.plast;

import java.io.File;

import zenvavel.SilenceList;
import zenvavel.Zenvavel;
import zenvavel.dtb.DOS2Binary;
import zenvavel.plugin.BinaryConvertor;
import zenvavel.plugin.NameCreationProvider;
import zenvavel.plugin.Plugin;
import zenvavel.project.ProjectItem;

public class PlASTBinaryConvertor implements BinaryConvertor {

    private final Plugin plugin;
    private final String description;
    /**
     * Selects the branch taken in acceptsBinary, isSystemAccepted and getPilotToneCount, and
     * supplies the name length limit and the type stored in created project items.
     */
    private final PlASTConversionType convertorType;

    public PlASTBinaryConvertor(Plugin p, String description, PlASTConversionType convType) {
        this.description = description;
        this.plugin = p;
        this.convertorType = convType;
    }

    @Override
    public boolean acceptsBinary(DOS2Binary bf) {
        // A binary with a compressed segment is refused for all four types, before any
        // type-specific check.
        if (bf.hasCompressedSegment()) {
            return false;
        }
        switch (convertorType) {
            case AST_AST:
                // Same rule as PlASTPluginPanel.verifyASTCompatible: at most 44 segments and no
                // INIT vector.
                if ((bf.getTotalSegmentCount() > 44) || (bf.hasInitVector())) {
                    return false;
                }
                return true;
            case AST_BUT:
                // AST_BUT refuses binaries that cover memory 0x786 to 0x889 or have more than 254
                // segments; the panel's loader check passes these same values.
                if (bf.coversMemory(0x786, 0x889)) {
                    return false;
                }
                if (bf.getTotalSegmentCount() > 254) {
                    return false;
                }
                return true;
            case UM:
                // UM checks only the memory range 0x794 to 0x8EC and sets no segment limit.
                if (bf.coversMemory(0x794, 0x8EC)) {
                    return false;
                }
                return true;
            case ATT:
                if (bf.getTotalSegmentCount() > 53) {
                    return false;
                }
                return true;
            default:
                break;
        }
        // Reached only through the default branch, so a type without a case is refused.
        return false;
    }

    @Override
    public boolean isSystemAccepted(TapeSystem tapeSystem) {
        switch (convertorType) {
            case AST_AST:
            case AST_BUT:
                // Both AST variants accept the same PL_AST tape system.
                if (tapeSystem == TapeSystem.PL_AST) {
                    return true;
                }
                break;
            case UM:
                if (tapeSystem == TapeSystem.PL_UNERRING_MASTER) {
                    return true;
                }
                break;
            case ATT:
                if (tapeSystem == TapeSystem.PL_ATT) {
                    return true;
                }
                break;
            default:
                break;
        }

        return false;
    }

    /**
     * An accepted system is always fully exploited.
     *
     * @param tapeSystem Selected tape system
     * @return true if the tape system is accepted
     */
    @Override
    public boolean isSystemFullyExploited(TapeSystem tapeSystem) {
        return isSystemAccepted(tapeSystem);
    }

    @Override
    public int getPilotToneCount(DOS2Binary bf) {
        switch (convertorType) {
            case AST_AST:
                // Worked numbers for a 10-segment binary: AST_AST and ATT give 11, and AST_BUT
                // gives 10*2+2 = 22. UM ignores segments and counts INIT locations, so 3 of them
                // give 5.
                return bf.getTotalSegmentCount() + 1;
            case AST_BUT:
                return (bf.getTotalSegmentCount() * 2) + 2;
            case UM:
                return bf.getInitLocations().length + 2;
            case ATT:
                return bf.getTotalSegmentCount() + 1;
            default:
                return 0;
        }
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public boolean hasLoader() {
        return true; // PlAST conversions do have a loader
    }

    @Override
    public ProjectItem getProjectItem(DOS2Binary bf, String inFile, String outFile, int speed, SilenceList silenceList) {
        File f = new File(inFile);
        // The parent plugin must implement NameCreationProvider, or this cast throws
        // ClassCastException. The name is built from the input file name without its directory,
        // using the type's length limit (20 for AST_AST, 40 for ATT).
        String sName = ((NameCreationProvider) plugin).createFileName(f.getName(), convertorType.getMaxNameLength());
        String pluginClass = Zenvavel.getInstance().getPluginManager().getPluginClassName(plugin);

        //
        // Prepare the project item
        //
        return new PlASTProjectItem(inFile, outFile, sName, pluginClass, speed, 
                                                    convertorType, silenceList);
    }

    @Override
    public int[] getSpeeds(TapeSystem tapeSystem) {
        // The tape system argument is not used, so the pulse cache returns the plugin's speed list
        // whichever system is selected.
        return Zenvavel.getInstance().getPulseCache().getSpeedsForPlugin(plugin);
    }

    @Override
    public boolean requiresSpeed() {
        return true;
    }

    @Override
    public Plugin getParentPlugin() {
        return plugin;
    }
}
