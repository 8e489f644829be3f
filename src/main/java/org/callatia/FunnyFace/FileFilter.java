package org.callatia.FunnyFace;

import java.io.File;

/**
 * FileFilter: lets the FileBrowser list folders and picture files only
 */
public class FileFilter implements java.io.FileFilter {
	private static final String[] PICTURES = { ".jpg", ".jpeg", ".png", ".gif", ".bmp" };

	public boolean accept(File file) {
		if (file.isDirectory()) {
			return true;
		}
		String name = file.getName().toLowerCase();
		for (String ext : PICTURES) {
			if (name.endsWith(ext)) {
				return true;
			}
		}
		return false;
	}
}
