/*
 * Gives payment tasks the current Activity and a way to redraw its order view.
 */
package app.recharge.request;

import android.app.Activity;

public interface PayHost {
    public Activity getActivity();
    public void refreshView();
}
