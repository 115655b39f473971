/*
 * Lists the shop's categories for a GoodsFragment. Tapping a row records that category as
 * selected, repaints the list and asks the server for that category's goods. The reply replaces
 * the adapter on the fragment's goods list with a new GoodsAdapter. The selection lives in
 * selectedCategoryId, which getView compares with each row to pick its colors. It starts null, and
 * equals(null) is false, so no row is highlighted before the first tap.
 */
package shop.goods;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.syrinia.rechargeapplication.R;
import com.syrinia.rechargeapplication.map.ServiceRequest;
import com.syrinia.rechargeapplication.map.ServiceCallback;

import app.helpers.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class CategoryAdapter extends BaseAdapter {
    private GoodsFragment fragment;
    private Activity activity;
    /**
     * Each map is one category, read through the keys categoryId and categoryName.
     */
    ArrayList<HashMap<String, String>> categories;
    String selectedCategoryId;
    private LayoutInflater inflater;

    public CategoryAdapter(GoodsFragment goodsFragment, ArrayList<HashMap<String, String>> categoryList) {
        fragment = goodsFragment;
        activity = goodsFragment.activity;
        categories = categoryList;
        inflater = LayoutInflater.from(activity);
    }

    private class CategoryViewHolder {
        TextView titleView;
    }

    @Override
    public int getCount() {
        return categories.size();
    }

    @Override
    public Object getItem(int index) {
        return null;
    }

    @Override
    public long getItemId(int index) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        CategoryViewHolder holder;
        // A new row is inflated only when none is offered for reuse. A reused row gets its holder
        // back from the view tag set below.
        if (convertView == null) {
            holder = new CategoryViewHolder();
            view = inflater.inflate(R.layout.list_shop_category, null);
            holder.titleView = view.findViewById(R.id.categoryName);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (CategoryViewHolder) convertView.getTag();
        }
        // Final so the click listener can capture this row's title and map.
        final TextView title = holder.titleView;
        final HashMap<String, String> item = categories.get(position);
        int bg, fg;
        // The selected row is white with black text, and every other row takes the navigation
        // colors from resources.
        if (item.get("categoryId").equals(selectedCategoryId)) {
            bg = Color.rgb(255, 255, 255);
            fg = Color.rgb(0, 0, 0);
        } else {
            bg = activity.getResources().getColor(R.color.navigationTop);
            fg = activity.getResources().getColor(R.color.navigationTitle);
        }
        title.setTextColor(fg);
        view.setBackgroundColor(bg);
        holder.titleView.setText(item.get("categoryName"));
        // The tapped row is repainted here; the other rows are bound again, so the row selected
        // before loses its highlight.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedCategoryId = item.get("categoryId");
                title.setTextColor(Color.rgb(0, 0, 0));
                view.setBackgroundColor(Color.rgb(255, 255, 255));
                notifyDataSetChanged();
                loadGoodsInCategory();
            }
        });
        return view;
    }

    private void loadGoodsInCategory() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("t", "getGoodsInCategory");
        params.put("categoryId", selectedCategoryId);
        // serviceId comes from the fragment's arguments. These are set in onActivityCreated before
        // the category request, and this adapter is built only in that request's callback.
        params.put("serviceId", fragment.arguments.getString("serviceId"));
        ServiceRequest apiRequest = new ServiceRequest(params);
        // The dialog is indeterminate and cannot be cancelled, since the last two arguments are
        // true and false.
        AppUtils.progressDialog = ProgressDialog.show(activity, "", "正在获取商品中...", true, false);
        apiRequest.send(activity, new ServiceCallback() {
            @Override
            public void onResponse(String result) {
                // Each reply builds a new GoodsAdapter from the goods array instead of changing
                // the old adapter's list.
                fragment.goodsList.setAdapter(new GoodsAdapter(fragment, AppUtils.parseJsonArray(result, "goods")));
            }
        });
    }
}
