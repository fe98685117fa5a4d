/*
 * Wraps one ProgressDialog whose visibility is the only state; setLoading changes it only when it
 * differs from the request.
 */
package com.norrilia.ui.customviews;

import android.app.ProgressDialog;
import android.content.Context;

import com.norrilia.R;

/**
 * A progress dialog that can't be cancelled, shown while a request runs.
 */
public class LoadingDialog {
    private final ProgressDialog dialog;

    public LoadingDialog(Context context) {
        dialog = new ProgressDialog(context);
        dialog.setMessage(context.getString(R.string.processing));
        dialog.setCancelable(false);
    }

    public void setLoading(boolean loading) {
        // Repeated calls do nothing, and a single false hides the dialog however many trues came
        // before.
        if (loading && !dialog.isShowing()) {
            dialog.show();
        } else if (!loading && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    public boolean isLoading() {
        return dialog.isShowing();
    }

    public boolean getLoading() {
        return isLoading();
    }
}
