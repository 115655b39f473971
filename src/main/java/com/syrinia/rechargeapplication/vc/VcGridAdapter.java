/*
 * Shows one grid cell per face value, each with a count field and plus and minus buttons. It keeps
 * the shared counts map, keyed by face value, in step with what the user enters. It calls
 * fragment.updateTotalAmount after each stored count.
 */
package com.syrinia.rechargeapplication.vc;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.syrinia.rechargeapplication.R;

import app.country.RechargeForm;

import java.util.HashMap;

public class VcGridAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private VcRechargeFragment fragment;
	private String[] faceValues;
	private HashMap<String,String> counts;
	private String unitText;
	
	private class VcGridHolder {
		TextView faceValueText;
		TextView unitText;
	    EditText countEdit;
	    TextWatcher countWatcher;
	    ImageView addButton;
	    ImageView subButton;
	}
	
	/**
	 * Resets the fragment's payment display to 0 and reads the unit label once, from the credit
	 * name of the country selected in the fragment's spinner, so every cell shows the same unit.
	 */
	public VcGridAdapter(VcRechargeFragment fragment, String[] faceValues, HashMap<String,String> counts) {
		this.counts = counts;
		this.faceValues = faceValues;
		this.fragment = fragment;
		this.fragment.paymentView.setText("0");
		inflater = LayoutInflater.from(fragment.activity);
		unitText = RechargeForm.queryCreditName(fragment.activity, fragment.countrySpinner.getSelectedItem().toString());
	}
	
	@Override
	public int getCount() {
		return faceValues.length;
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		VcGridHolder holder;
		View v;
		if (convertView == null) {
			holder = new VcGridHolder();
			v = inflater.inflate(R.layout.grid_vc, null);
			holder.faceValueText = v.findViewById(R.id.faceValue);
			holder.unitText = v.findViewById(R.id.unit);
			holder.subButton = v.findViewById(R.id.sub);
			holder.addButton = v.findViewById(R.id.add);
	        holder.countEdit = v.findViewById(R.id.count);
			v.setTag(holder);
		} else {
			holder = (VcGridHolder)convertView.getTag();
			v = convertView;
		}
		final EditText countEdit = holder.countEdit;
		
		holder.unitText.setText(unitText);
		holder.faceValueText.setText(faceValues[position]);
		// A face value with no entry in counts shows 0.
		String countText = "0";
		if (counts.get(faceValues[position])==null) {
			countText = "0";
		}else {
			countText = counts.get(faceValues[position]);
		}
		// A recycled view's watcher still writes its former face value, so it is removed before
		// the setText below; the text is only set when it actually differs.
		countEdit.removeTextChangedListener(holder.countWatcher);
		if (!countText.equals(countEdit.getText().toString())) {
			countEdit.setText(countText);
		}

		holder.countEdit.addTextChangedListener(holder.countWatcher = new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				String countText = s.toString();
				if (countText.length()==0) {
					countText = "0";
				}else if (countText.length()==2 && countText.startsWith("0")) {
					countText = countText.substring(1);
				}
				if (!countText.equals(s.toString()) && !countText.equals("0") || s.toString().equals("00")) {
					final String finalCountText = countText;
					fragment.activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							countEdit.setText(finalCountText);
							countEdit.setSelection(countEdit.getText().toString().length());
						}
					});
					return ;
				}
				counts.put(faceValues[position], countText);
				fragment.updateTotalAmount();
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
		});
		
		holder.addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The count is capped at 99 here; an empty field is set to 0 instead of being
				// incremented.
				String countText = countEdit.getText().toString();
				if (countText.equals("99")) {
					return;
				}
				if (countText.length()==0) {
					countEdit.setText("0");
				}else {
					countEdit.setText(""+(Integer.parseInt(countText)+1));
					countEdit.requestFocus();
					countEdit.setSelection(countEdit.getText().toString().length());
				}
			}
		});
		holder.subButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Nothing happens at 0 or on an empty field, so this button never takes the count
				// below 0.
				String countText = countEdit.getText().toString();
				if (countText.equals("0") || countText.length()==0) {
					return ;
				}
				countEdit.setText(""+(Integer.parseInt(countText)-1));
				countEdit.requestFocus();
				countEdit.setSelection(countEdit.getText().toString().length());
			}
		});
		return v;
	}
}
