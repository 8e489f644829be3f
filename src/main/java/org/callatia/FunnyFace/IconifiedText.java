package org.callatia.FunnyFace;

import android.graphics.Bitmap;

/**
 * IconifiedText: one entry of the FileBrowser's grid, a file or folder
 * with its name and thumbnail
 */
public class IconifiedText {
	private String mPath;
	private String mText;
	private Bitmap mIcon;

	public IconifiedText(String path, String text, Bitmap icon) {
		mPath = path;
		mText = text;
		mIcon = icon;
	}

	public String getPath() {
		return mPath;
	}

	public String getText() {
		return mText;
	}

	public Bitmap getIcon() {
		return mIcon;
	}
}
