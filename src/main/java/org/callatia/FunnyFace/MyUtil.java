package org.callatia.FunnyFace;

import android.app.AlertDialog;
import android.content.Context;

public class MyUtil {
	/*
	 * Shows a simple alert dialog with a single positive button.
	 */
	public static void showAlert(final Context cxt, String title,
			int iconID, String msg, String bText,
			boolean cancelOptionFlag) {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(cxt);
			
		builder.setTitle(title).setMessage(msg)
								.setPositiveButton(bText, null) 
								.show();
	}
}
