/*
 * Fills the dial list from the local shortcut table for the country chosen in the fragment's
 * spinner, grouping the rows by operator. refresh clears the rows list it shares with
 * DialFragment, reloads it from the database and rebinds itself to the fragment's list view.
 * Tapping a row with a code dials or copies that code, and tapping its action copies the action
 * text.
 */
package app.contact;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.syrinia.rechargeapplication.R;

import app.helpers.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Pattern;

public class DialShortcutAdapter extends BaseAdapter {
    private DialFragment fragment;
    private Activity activity;
    private ArrayList<HashMap<String, String>> rows;
    private LayoutInflater inflater = null;

    public DialShortcutAdapter(DialFragment fm, ArrayList<HashMap<String, String>> items) {
        fragment = fm;
        activity = fm.activity;
        rows = items;
        inflater = LayoutInflater.from(activity);
    }

    /**
     * Codes made only of digits, commas, '*' and '#' go to the dialer; anything else is copied and
     * shown. For example, *100# opens tel:*100%23, since a raw '#' would begin the URI fragment.
     */
    public static void dialOrCopy(Context activity, String code) {
        // 是拨号代码才拨打电话
        if (Pattern.matches("^[0-9,*,#]{1,}$", code)) {
            Uri uri = Uri.parse("tel:"
                    + code.replaceAll("#", Uri.encode("#")));
            Intent it = new Intent(Intent.ACTION_DIAL, uri);
            try {
                // A failure to start the dialer is logged and otherwise ignored.
                activity.startActivity(it);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("text", code));
            AppUtils.showMessageDialog(activity, "", code);
        }
    }

    private void loadShortcuts() {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = activity.openOrCreateDatabase("recharge.db", Activity.MODE_PRIVATE, null);
            // Joins shortcut to country by code, matches the spinner's country name, and leaves
            // out the buyBalance and buyData actions.
            cursor = db.rawQuery("select t1.operatorName,t1.action,t1.ussd from shortcut t1,country t2 where t1.action not in ('buyBalance','buyData') and t1.countryCode=t2.code and t2.country=?", new String[]{fragment.countrySelector.countrySpinner.getSelectedItem().toString()});
            HashMap<String, String> map;
            String lastOperatorName = "";
            while (cursor.moveToNext()) {
                map = new HashMap<>();

                // a header row precedes the shortcuts of each operator
                if (!lastOperatorName.equals(cursor.getString(0))) {
                    lastOperatorName = cursor.getString(0);

                    HashMap<String, String> header = new HashMap<>();
                    header.put("operatorName", cursor.getString(0));
                    header.put("action", "");
                    header.put("code", "");
                    rows.add(header);
                }
                map.put("operatorName", cursor.getString(0));
                // A colon is appended for display, and the action click copies this text including
                // the colon.
                map.put("action", cursor.getString(1) + ":");
                map.put("code", cursor.getString(2));

                rows.add(map);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
            if (db != null)
                db.close();
        }
    }

    public void refresh() {
        rows.clear();
        loadShortcuts();

        // Setting the adapter again makes the list redraw with the refilled rows.
        fragment.dialList.setAdapter(this);
    }

    public int getCount() {
        return rows.size();
    }

    public Object getItem(int position) {
        // getView reads rows directly, so items and ids are not used.
        return null;
    }

    public long getItemId(int position) {
        return 0;
    }

    public View getView(int position, View view, ViewGroup parent) {
        final HashMap<String, String> item;
        ViewHolder holder;

        if (view == null) {
            holder = new ViewHolder();

            view = inflater.inflate(R.layout.list_dial, null);


            holder.operatorView = view.findViewById(R.id.operatorName);
            holder.actionView = view.findViewById(R.id.action);
            holder.codeView = view.findViewById(R.id.code);

            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        item = rows.get(position);

        holder.operatorView.setText(item.get("operatorName"));
        // A header row shows the operator name, and the following rows of the same operator hide
        // it with INVISIBLE, which keeps its space in the layout.
        if (position != 0 && item.get("operatorName").equals(rows.get(position - 1).get("operatorName"))) {
            holder.operatorView.setVisibility(View.INVISIBLE);
        } else {
            holder.operatorView.setVisibility(View.VISIBLE);
        }

        holder.actionView.setText(item.get("action"));
        // Header rows have an empty action, so they get no copy listener.
        if (!item.get("action").equals("")) {
            holder.actionView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    ((ClipboardManager) getFragment(DialShortcutAdapter.this).activity.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("text", item.get("action")));
                    AppUtils.showMessageDialog(getFragment(DialShortcutAdapter.this).activity, "", item.get("action") + "\n已复制到剪切板");
                }
            });
        } else {
            // The listener is cleared because a recycled view may still carry one from an earlier
            // row.
            holder.actionView.setOnClickListener(null);
        }

        holder.codeView.setText(item.get("code"));
        if (!item.get("code").equals("")) {
            view.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dialOrCopy(getActivity(DialShortcutAdapter.this), item.get("code"));
                }
            });
        } else {
            view.setOnClickListener(null);
        }
        return view;
    }

    /**
     * Static accessors used by the anonymous listeners in getView.
     */
    static Activity getActivity(DialShortcutAdapter adapter) {
        return adapter.activity;
    }

    static DialFragment getFragment(DialShortcutAdapter adapter) {
        return adapter.fragment;
    }

    /**
     * Stored in the view's tag so reused views skip the findViewById lookups.
     */
    private class ViewHolder {

        TextView operatorView, actionView, codeView;

    }
}
