package zenvavel.filefilter;

import java.io.File;
import java.util.Locale;

import javax.swing.filechooser.FileFilter;

/**
 * File chooser filter for tape images; directories pass so that the chooser can browse them.
 */
public class CasFileFilter extends FileFilter {

    private static final String[] EXTENSIONS = {".cas"};

    @Override
    public boolean accept(File f) {
        if (f.isDirectory()) {
            return true;
        }
        String name = f.getName().toLowerCase(Locale.ROOT);
        for (String ext : EXTENSIONS) {
            if (name.endsWith(ext)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String getDescription() {
        return "Tape images (.cas)";
    }
}
