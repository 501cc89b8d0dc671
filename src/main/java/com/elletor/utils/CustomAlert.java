/*
 * Builds platform alert dialogs from two parallel arrays: the label at each index goes with the
 * callback at the same index. showErrorMessage is the case with one button and no callback.
 */
package com.elletor.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class CustomAlert {

	/**
	 * Shows a dialog with up to three buttons, the first positive, the second negative and the
	 * third neutral. A button whose Callback is null only closes the dialog.
	 */
	public static AlertDialog showMessage(Context context, String title, String message, String[] buttons, final Callback[] callbacks) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(message);

		// Labels after the third are ignored. A null callbacks array, or one shorter than buttons,
		// leaves the extra buttons without a callback.
		for (int i = 0; i < buttons.length && i < 3; i++) {
			final Callback callback = (callbacks != null && i < callbacks.length) ? callbacks[i] : null;
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// The callback gets the platform's which value, boxed as an Integer; for the
					// first button this is BUTTON_POSITIVE.
					if (callback != null)
						callback.run(which);
				}
			};

			if (i == 0)
				builder.setPositiveButton(buttons[i], listener);
			else if (i == 1)
				builder.setNegativeButton(buttons[i], listener);
			else
				builder.setNeutralButton(buttons[i], listener);
		}

		return builder.show();
	}

	public static AlertDialog showErrorMessage(Context context, String title, String message) {
		return showMessage(context, title, message, new String[] { "OK" }, null);
	}
}
