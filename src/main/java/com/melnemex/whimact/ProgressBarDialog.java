package com.melnemex.whimact;

import android.app.Dialog;
import android.content.Context;
import android.widget.ProgressBar;

/**
 * A modal spinner shown while a request is in flight. It cannot be cancelled by the user; the
 * screen that shows it dismisses it when the request ends.
 */
public class ProgressBarDialog extends Dialog {

    /**
     * Uses the ProgressBarDialog style with a bare spinner as its only content. Back presses and
     * outside touches cannot close it.
     */
    public ProgressBarDialog(Context context) {
        super(context, R.style.ProgressBarDialog);
        setContentView(new ProgressBar(context));
        setCancelable(false);
    }
}
