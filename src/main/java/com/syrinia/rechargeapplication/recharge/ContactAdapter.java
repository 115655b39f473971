/*
 * Binds each contact map (phone, remark, isHide) to a list row and writes row edits back to the
 * request table in recharge.db. getView sets up each row for the activity's mode. Single mode
 * shows a select button that returns one number through openMain. Batch mode shows a checkbox
 * whose state is mirrored in selectedRemarks, which ContactActivity's submit button reads. A
 * remark is saved when its field loses focus. The hide button flips isHide in the database,
 * reloads the list shared with the activity and redraws.
 */
package com.syrinia.rechargeapplication.recharge;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.syrinia.rechargeapplication.R;

import java.util.ArrayList;
import java.util.HashMap;

public class ContactAdapter extends BaseAdapter{

    private LayoutInflater inflater;
    /**
     * Same list object that the activity's loadPhones refills, so a reload here changes what the
     * adapter shows.
     */
    private ArrayList<HashMap<String, String>> contacts;
    private ContactActivity activity;

    /**
     * With "1", every non-hidden row is checked; with any other value, including null, rows not
     * locked by phones are unchecked.
     */
    private String selectState;
    /**
     * Phone → remark map of the checked rows, with an empty string in place of a null remark; the
     * activity reads it on submit.
     */
    HashMap<String, String> selectedRemarks = new HashMap<>();
    public ContactAdapter(ContactActivity activity, ArrayList<HashMap<String,String>> list, String selectState){


        this.activity = activity;
        contacts = list;
        inflater = LayoutInflater.from(activity);
        this.selectState = selectState;
    }
    //将备注写入数据库。
    private void updateRemark(String country, String phone, String remark){
		SQLiteDatabase db = null;
		try{
			db = activity.openOrCreateDatabase("recharge.db", Context.MODE_PRIVATE, null);
			db.execSQL("update request set remark=? where country=? and phone=?", new String[]{remark, String.valueOf(country), String.valueOf(phone)});
		}catch (Exception e){
			e.printStackTrace();
		}finally {
			if (null != db)
				db.close();
		}
	}
    //隐藏/显示
    private void toggleHidden(HashMap<String, String> map){
		SQLiteDatabase db = null;
		try{
			String newState;
			// "1" becomes "0" and any other value becomes "1". Because newState can only be one of
			// those two literals, it is written into the SQL text, while country and phone stay
			// bound arguments.
			if ("1".equals(map.get("isHide"))){
                newState = "0";
            }else{
                newState = "1";
            }
			db = activity.openOrCreateDatabase("recharge.db", Context.MODE_PRIVATE, null);
			db.execSQL("update request set isHide="+newState+" where country=? and phone=?", new String[]{String.valueOf(activity.countryCode), String.valueOf(map.get("phone"))});
			// The shared list is refilled before notifyDataSetChanged, so the redraw shows the
			// flipped isHide.
			activity.loadPhones(activity.countryCode);
			notifyDataSetChanged();

		}catch (Exception e){
			e.printStackTrace();
		}finally {
			if (null != db)
				db.close();
		}
	}

    @Override
    public int getCount() {
        return contacts.size();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    private class ViewHolder {
        TextView phoneView;
        EditText remarkEdit;
		Button hideButton;
		CheckBox checkBox;
		Button selectButton;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        ContactAdapter.ViewHolder holder;
        // A row is inflated once and its child views are cached in the ViewHolder tag. Recycled
        // rows reuse those views, so each call below must set every visibility, check state and
        // listener again.
        if (view == null) {
            holder = new ContactAdapter.ViewHolder();
            view = inflater.inflate(R.layout.list_phone,null);
            holder.phoneView = view.findViewById(R.id.phone);
            holder.remarkEdit = view.findViewById(R.id.remark);
            holder.hideButton = view.findViewById(R.id.hide);
			holder.selectButton = view.findViewById(R.id.select);
			holder.checkBox = view.findViewById(R.id.checkBox);
            view.setTag(holder);
        } else{
            holder = (ContactAdapter.ViewHolder)view.getTag();
        }
        final HashMap<String, String> item = contacts.get(position);
		if ("1".equals(item.get("isHide"))){
			holder.hideButton.setText("显 示");
		} else{
			holder.hideButton.setText("隐 藏");
		}
        if (activity.batchFlag.equals("0")){
			holder.checkBox.setVisibility(View.GONE);
			// Hidden numbers get no select button, so they cannot be picked in single mode.
			if ( "1".equals(item.get("isHide"))){
				holder.selectButton.setVisibility(View.GONE);
			}else {
				holder.selectButton.setVisibility(View.VISIBLE);
			}

			holder.selectButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					View v = activity.getCurrentFocus();
					if (v != null)
						v.clearFocus();
					activity.openMain(item.get("phone"));
				}
			});
		}else {
			if ("1".equals(item.get("isHide"))){
				holder.checkBox.setVisibility(View.GONE);
			}else {
				holder.checkBox.setVisibility(View.VISIBLE);
			}
			holder.selectButton.setVisibility(View.GONE);
			// A recycled row's listener still holds its former item, so it is dropped before
			// setChecked below.
			holder.checkBox.setOnCheckedChangeListener(null);
			// A match needs a comma on each side: with phones ",111,222,", 111 and 222 are checked
			// and locked. A locked row's checkbox cannot be changed.
			if(activity.phones.contains(","+item.get("phone")+",")){
				holder.checkBox.setChecked(true);
				holder.checkBox.setEnabled(false);
			}else{
				holder.checkBox.setEnabled(true);
				// Under select-all, each bound non-hidden row is checked and recorded. Under any
				// other state the row is unchecked and dropped from the map.
				if ("1".equals(selectState)) {
					if (!"1".equals(item.get("isHide"))) {
						holder.checkBox.setChecked(true);
						selectedRemarks.put(item.get("phone"), item.get("remark")==null?"":item.get("remark"));
					}
				}else {
					holder.checkBox.setChecked(false);
					selectedRemarks.remove(item.get("phone"));
				}
			}
			holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
					if ( isChecked ){
						selectedRemarks.put(item.get("phone"), item.get("remark")==null?"":item.get("remark"));
					}else {
						selectedRemarks.remove(item.get("phone"));
					}
				}
			});
		}
        holder.phoneView.setText(item.get("phone"));
        holder.remarkEdit.setText(item.get("remark"));
        // This listener is replaced on each bind so that a recycled field saves to its current
        // item. The trimmed text is saved to the map and to the database only when it differs from
        // the cached remark.
        holder.remarkEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    return;
                }
                String remark = ((EditText)v).getText().toString().trim();
                if (remark.equals(item.get("remark"))){
                    return;
                }
                item.put("remark", remark);
                updateRemark(activity.countryCode,item.get("phone"), remark);
            }
        });
		holder.hideButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				toggleHidden(item);
			}
		});
		return view;
    }
}
