/*
 * Shows a full-screen dialog anchored to the bottom that lists countries and lets the user filter
 * them by name. Each search builds a fresh CountryAdapter and swaps it in only when it found rows.
 * Otherwise the previous list stays and a message is shown. A tapped country is delivered through
 * the public listener field, which the host must set before the user taps a row.
 */
package com.syrinia.rechargeapplication;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import app.helpers.AppUtils;

public class CountrySelectDialog extends DialogFragment {
    public OnCountrySelectedListener listener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_select_country, container);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final EditText countryNameEdit = getView().findViewById(R.id.countryName);
        final ListView listView = getView().findViewById(R.id.listView);
        // Starts with an empty filter, which lists all countries.
        listView.setAdapter(new CountryAdapter(this, ""));
        TextView search = getView().findViewById(R.id.search);
        search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The trimmed text is the filter, so blank input rebuilds the full list.
                String countryName = countryNameEdit.getText().toString().trim();
                CountryAdapter countryAdapter = new CountryAdapter(CountrySelectDialog.this, countryName);
                if (countryAdapter.getCount() == 0) {
                    AppUtils.showMessageDialog(getActivity(), "", "未搜索到此国家");
                } else {
                    listView.setAdapter(countryAdapter);
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.fragment_dialog);
    }

    @Override
    public void onStart() {
        super.onStart();
        Window window = getDialog().getWindow();
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

        WindowManager.LayoutParams params = window.getAttributes();
        // MATCH_PARENT in both directions makes the dialog fill the window, and bottom gravity
        // anchors it there.
        params.gravity = Gravity.BOTTOM;
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;

        window.setAttributes(params);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // If the stored country preference is still empty when the dialog is destroyed, the host
        // activity is finished as well, so it does not stay open without a chosen country.
        if (AppUtils.getPreference(this.getContext(), "country").equals("")) {
            getActivity().finish();
        }
    }

    public interface OnCountrySelectedListener {
        public void onCountrySelected(String item);
    }
}
