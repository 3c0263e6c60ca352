/*
 * Builds and shows a full-width, titleless, cancelable dialog from the custom_dialog layout. The
 * dialog holds a message, a cancel button that dismisses it, and an optional confirm button wired
 * to the caller's listener. showDialog keeps the newest dialog in a field so that dismissDialog
 * can close it later, for example from the confirm listener, since the confirm button does not
 * dismiss it by itself.
 */
package com.rennelix.gripper.ui.views;

import android.app.Activity;
import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.rennelix.gripper.R;

public class WarningAlert {

    /**
     * Null until showDialog runs, so dismissDialog needs a prior showDialog call; each showDialog
     * call replaces it.
     */
    private Dialog dialog = null;

    public void showDialog(Activity contextActivity, String alertMessage, String confirmText,
                           View.OnClickListener onConfirmListener) {

        LayoutInflater li = LayoutInflater.from(contextActivity);
        View dialogAlertView = li.inflate(R.layout.custom_dialog, null);

        this.dialog = new Dialog(contextActivity);
        this.dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.dialog.setCancelable(true);
        this.dialog.setContentView(dialogAlertView);

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = dialog.getWindow();
        lp.copyFrom(window.getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

        TextView textView = dialog.findViewById(R.id.dialog_text);
        textView.setText(alertMessage);

        // The final copy lets the anonymous listener capture it, and keeps cancel bound to this
        // dialog even if a later call replaces the field.
        final Dialog shownDialog = this.dialog;
        Button cancelButton = dialog.findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shownDialog.dismiss();
            }
        });

        Button confirmButton = dialog.findViewById(R.id.confirm_button);
        // An empty confirm text means a single-button dialog
        if (confirmText.equals("")) {
            confirmButton.setVisibility(View.GONE);
            View buttonDivider = dialog.findViewById(R.id.button_divider);
            buttonDivider.setVisibility(View.GONE);
            cancelButton.setTextColor(contextActivity.getResources().getColor(R.color.colorAccent));
        } else {
            confirmButton.setText(confirmText);
            confirmButton.setOnClickListener(onConfirmListener);
        }

        dialog.show();
        // The copied attributes, with full width and wrapped height, are applied only after show.
        dialog.getWindow().setAttributes(lp);
    }

    public void dismissDialog() {
        this.dialog.dismiss();
    }
}
