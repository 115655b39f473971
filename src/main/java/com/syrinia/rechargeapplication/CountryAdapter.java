/*
 * Lists country names from the app's local recharge.db database for the country picker dialog. The
 * constructor runs one query, filtered by a name substring when one is given, and keeps the names
 * in memory. getView shows each name in a recycled row and reports a tap to the owning dialog's
 * listener as the chosen country.
 */
package com.syrinia.rechargeapplication;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class CountryAdapter extends BaseAdapter {
    private CountrySelectDialog fragment;
    private LayoutInflater inflater;
    private ArrayList<String> countries = new ArrayList<>();

    /**
     * Rows are loaded synchronously here, so getCount is fixed once the constructor returns. The
     * dialog relies on this to see right away whether a search found anything.
     */
    public CountryAdapter(CountrySelectDialog fragment, String countryName) {
        this.fragment = fragment;
        loadCountries(fragment.getActivity(), countryName);
        this.inflater = LayoutInflater.from(fragment.getContext());
    }

    private class ViewHolder {
        TextView countryName;
    }

    private void loadCountries(Activity activity, String countryName) {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = activity.openOrCreateDatabase("recharge.db", Context.MODE_PRIVATE, null);
            String queryString;
            String[] queryArgs = null;
            // countryName must be non-null. An empty filter returns every row except one fixed
            // name. Otherwise the text is bound as a query parameter inside % wildcards, so "an"
            // matches any name containing "an".
            if (countryName.length() > 0) {
                queryString = "select country from country where country!='中国' " + " and country like ?";
                queryArgs = new String[]{"%" + countryName + "%"};
            } else {
                queryString = "select country from country where country!='中国' ";
            }
            cursor = db.rawQuery(queryString, queryArgs);

            while (cursor.moveToNext()) {
                countries.add(cursor.getString(0));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }
    }

    @Override
    public int getCount() {
        return countries.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.list_select_country, null);
            holder.countryName = convertView.findViewById(R.id.countryName);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        final String country = countries.get(position);
        holder.countryName.setText(country);
        // A new listener is set on every bind, so a recycled row always reports the country at its
        // current position.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fragment.listener.onCountrySelected(country);
            }
        });
        return convertView;
    }
}
