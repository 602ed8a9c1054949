/*
 * Builds a plain Dialog whose content is a vertical layout with a message line above one button.
 * Builder collects the title, message, button text and listener through chained setters. create()
 * reads them all once, so setter calls made after create() leave the built dialog unchanged. A
 * click on the button forwards to the stored listener with that dialog and BUTTON_POSITIVE.
 */
package com.pictosoft.webtest;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A dialog with a title, a message and one button, built through its Builder.
 */
public class CustomDialog extends Dialog {

	public CustomDialog(Context context) {
		super(context);
	}

	public static class Builder {
		private final Context context;
		private String title;
		private String message;
		private String positiveButtonText;
		private DialogInterface.OnClickListener positiveButtonClickListener;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		public Builder setMessage(String message) {
			this.message = message;
			return this;
		}

		public Builder setPositiveButton(String positiveButtonText,
				DialogInterface.OnClickListener listener) {
			this.positiveButtonText = positiveButtonText;
			this.positiveButtonClickListener = listener;
			return this;
		}

		/**
		 * The message above the button; pressing the button calls its listener with BUTTON_POSITIVE.
		 */
		public CustomDialog create() {
			// Declared final so the anonymous click listener can hand this same dialog to the
			// stored listener.
			final CustomDialog dialog = new CustomDialog(context);
			dialog.setTitle(title);

			LinearLayout layout = new LinearLayout(context);
			layout.setOrientation(LinearLayout.VERTICAL);

			TextView messageView = new TextView(context);
			messageView.setText(message);
			layout.addView(messageView);

			Button positiveButton = new Button(context);
			positiveButton.setText(positiveButtonText);
			positiveButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					positiveButtonClickListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
				}
			});
			layout.addView(positiveButton);

			// The content is in place before the dialog is returned, so the caller only has to
			// show it.
			dialog.setContentView(layout);
			return dialog;
		}
	}
}
