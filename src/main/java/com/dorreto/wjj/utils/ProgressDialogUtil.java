/*
 * Keeps one shared progress dialog in a static field: show first dismisses any earlier one, and
 * dis dismisses it and clears the field.
 */
package com.dorreto.wjj.utils;

import android.app.ProgressDialog;
import android.content.Context;

public class ProgressDialogUtil {
	private static ProgressDialog dialog;

	public static void show(Context context, String message) {
		dis();
		dialog = ProgressDialog.show(context, null, message);
	}

	public static void dis() {
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}
}
