/*
 * Finishes the activity given at construction when a dialog is clicked on any button or is
 * cancelled, so one object can serve as both listeners.
 */
package app.goods;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * Listener that finishes an activity when a dialog is clicked or cancelled.
 */
public final class FinishActivityListener implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {

    private final Activity activity;

    public FinishActivityListener(Activity activity) {
        this.activity = activity;
    }

    private void finish() {
        activity.finish();
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        finish();
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        finish();
    }
}
