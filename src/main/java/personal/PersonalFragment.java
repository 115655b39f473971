/*
 * Inflates a fixed layout and adds no behaviour of its own.
 */
package personal;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.syrinia.rechargeapplication.R;

import app.helpers.BaseFragment;

/**
 * The shop's personal ("我的") tab. The shop keeps no profile of its own, so the tab shows only its
 * own page.
 */
public class PersonalFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passing false leaves attaching the view to the container to the fragment system.
        return inflater.inflate(R.layout.fragment_personal, container, false);
    }
}
