/*
 * Filters a Swing file chooser to Atari program and tape files by extension, ignoring case.
 */
package zenvavel.wizard;

import java.io.File;

import javax.swing.filechooser.FileFilter;

public class AtariWizardFileFilter extends FileFilter {

	@Override
	public boolean accept(File f) {
		// Anything not a regular file, such as a directory, passes so the chooser can still browse
		// into folders.
		if (!f.isFile()) {
			return true;
		}
		String nameLower = f.getName().toLowerCase();
		if (nameLower.endsWith(".xex") || nameLower.endsWith(".com") || nameLower.endsWith(".obj") || nameLower.endsWith(".cas")) {
			return true;			
		}
		return false;
	}

	@Override
	public String getDescription() {
		return "Atari files (.xex,.com,.obj,.cas)";
	}

}
