/*
 * Inflates the cart page as the tab's whole view and adds no behaviour of its own.
 */
package cart;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.syrinia.rechargeapplication.R;

import app.helpers.BaseFragment;

/**
 * The shop's cart tab. The shop keeps no cart yet, so the tab shows only its own page.
 */
public class CartFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the view to the container
        // itself.
        return inflater.inflate(R.layout.fragment_cart, container, false);
    }
}
