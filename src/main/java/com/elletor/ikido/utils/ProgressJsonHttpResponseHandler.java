/*
 * Adds to the JSON response handler a progress dialog that spans the request's start and finish,
 * and a cancelled flag for subclasses to check. Showing an error dialog dismisses the progress
 * dialog first, so the two never stack.
 */
package com.elletor.ikido.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.elletor.utils.CustomAlert;
import com.loopj.android.http.JsonHttpResponseHandler;

/**
 * Shows a cancelable progress dialog while its request runs. Cancelling the dialog calls
 * cancelRequests, after which the callers ignore the answer.
 */
public class ProgressJsonHttpResponseHandler extends JsonHttpResponseHandler {

	protected Context context;
	protected ProgressDialog progressDialog;
	protected boolean cancelled = false;

	public ProgressJsonHttpResponseHandler(Context context) {
		this.context = context;
	}

	@Override
	public void onStart() {
		super.onStart();
		// The dialog is indeterminate and cancelable. A back press or an outside touch runs the
		// listener, which calls cancelRequests, and here that only sets the flag.
		progressDialog = ProgressDialog.show(context, "Veuillez patienter", "Chargement en cours ...", true, true,
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						cancelRequests();
					}
				});
	}

	@Override
	public void onFinish() {
		super.onFinish();
		dismissProgressDialog();
	}

	protected void cancelRequests() {
		cancelled = true;
	}

	public boolean isCancelled() {
		return cancelled;
	}

	public void showErrorDialog() {
		showErrorDialog("Erreur", "Une erreur est survenue. Veuillez réessayer.");
	}

	public void showErrorDialog(String title, String message) {
		dismissProgressDialog();
		CustomAlert.showErrorMessage(context, title, message);
	}

	private void dismissProgressDialog() {
		// Handles an error shown before onStart, and a second dismiss when onFinish runs after
		// showErrorDialog.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}
}
