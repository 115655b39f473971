/*
 * Base fragment that keeps the host activity from onAttach in a public field for subclasses.
 */
package app.helpers;

import android.app.Activity;

import androidx.fragment.app.Fragment;

public class BaseFragment extends Fragment {
    public Activity activity;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }
}
