/*
 * Binds a list of goods maps to rows that show the first photo and the name. The image URL is
 * built by ServiceRequest and loaded into the row with Glide. Rows are recycled through a view
 * holder kept as the view tag, so findViewById runs only when a row is first inflated.
 */
package shop.goods;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.syrinia.rechargeapplication.R;
import com.syrinia.rechargeapplication.map.ServiceRequest;

import java.util.ArrayList;
import java.util.HashMap;

public class GoodsAdapter extends BaseAdapter {
    private GoodsFragment fragment;
    private LayoutInflater inflater;
    private Activity activity;
    /**
     * Each map is one product, read through the keys photos and goodsName.
     */
    ArrayList<HashMap<String, String>> goods;

    public GoodsAdapter(GoodsFragment goodsFragment, ArrayList<HashMap<String, String>> goodsList) {
        fragment = goodsFragment;
        activity = goodsFragment.activity;
        goods = goodsList;
        inflater = LayoutInflater.from(activity);
    }

    private class GoodsViewHolder {
        ImageView cover;
        TextView nameView;
    }

    @Override
    public int getCount() {
        return goods.size();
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
        View view;
        GoodsViewHolder holder;
        if (convertView == null) {
            holder = new GoodsViewHolder();
            view = inflater.inflate(R.layout.list_goods, null);
            holder.cover = view.findViewById(R.id.cover);
            holder.nameView = view.findViewById(R.id.goodsName);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (GoodsViewHolder) convertView.getTag();
        }
        HashMap<String, String> item = goods.get(position);
        // photos is a comma-separated list, and only its first entry is shown. For example,
        // "a.jpg,b.jpg" gives "a.jpg", and an empty photos string gives an empty first entry.
        String url = item.get("photos").split(",")[0];
        url = ServiceRequest.buildImageUrl(url);
        // The placeholder stays until the image loads, and dontAnimate turns off Glide's
        // transition. Passing the recycled holder's ImageView makes Glide handle a row that is
        // reused while loading.
        Glide.with(activity).load(url).placeholder(R.drawable.loading_holder).dontAnimate().into(holder.cover);
        holder.nameView.setText(item.get("goodsName"));
        return view;
    }
}
