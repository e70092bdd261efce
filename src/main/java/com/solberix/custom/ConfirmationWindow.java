/*
 * Builds a yes/no AlertDialog once, in the constructor, and routes its two buttons to overridable
 * hooks. Call show afterwards to display it.
 */
package com.solberix.custom;

import android.app.AlertDialog;
import android.content.Context;

/**
 * A yes/no question in a dialog. Subclasses act on the answer in setPositiveResponse and
 * setNegativeResponse and call super, which closes the dialog.
 */
public class ConfirmationWindow {

	private final AlertDialog dialog;

	public ConfirmationWindow(Context context, String title, String text) {
		// The lambdas run only on a click, after construction, so overrides see fully set-up
		// subclass fields.
		dialog = new AlertDialog.Builder(context).setTitle(title).setMessage(text)
				.setPositiveButton(android.R.string.yes, (window, which) -> setPositiveResponse())
				.setNegativeButton(android.R.string.no, (window, which) -> setNegativeResponse()).create();
	}

	public void show() {
		dialog.show();
	}

	protected void setPositiveResponse() {
		// Overrides must call super, or the dialog stays open.
		dialog.dismiss();
	}

	protected void setNegativeResponse() {
		dialog.dismiss();
	}
}
