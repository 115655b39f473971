/*
 * Fills a ListView with service rows held in a static list of string maps. Each map is one
 * service, keyed by fields such as serviceId, title, latitude, longitude and cover. addServices
 * merges new maps into that list by serviceId, and bindAdapter records the fragment's context and
 * sets this adapter on fragment.serviceList. getView binds each row, computing the distance to the
 * service from the fragment's last known location. It wires clicks to dial the phone, open
 * NavigationActivity or open DetailServiceActivity. The navigation and detail clicks use the
 * context captured in bindAdapter, so that call must come before those rows are clicked.
 */
package com.syrinia.rechargeapplication.map;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.DistanceUtil;
import com.bumptech.glide.Glide;
import com.syrinia.rechargeapplication.R;

import app.helpers.AppUtils;
import app.helpers.DecimalMath;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public class ServiceListAdapter extends BaseAdapter {

    /**
     * Static, so every adapter instance shares one list and its contents outlive any single
     * adapter or fragment.
     */
    public static ArrayList<HashMap<String, String>> services = new ArrayList<HashMap<String, String>>();
    private LayoutInflater inflater;
    private MapFragment fragment;
    private Context context;

    public ServiceListAdapter(MapFragment fragment) {
        this.fragment = fragment;
        inflater = LayoutInflater.from(fragment.getContext());
    }

    /*
     addServices  用于添加数据
     */
    public void addServices(ArrayList<HashMap<String, String>> newServices) {
        // Each incoming map is compared by serviceId against everything already in the list,
        // including maps added earlier in the same call. A repeat within one batch is therefore
        // kept only once. The first map seen wins and is never replaced by a later one.
        for (HashMap<String, String> newService : newServices) {
            boolean existId = false;
            for (HashMap<String, String> service : services) {
                if (service.get("serviceId").equals(newService.get("serviceId"))) {
                    existId = true;
                    break;
                }
            }
            if (!existId) {
                services.add(newService);
            }
        }
    }

    @Override
    public int getCount() {
        return services.size();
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
        ViewHolder holder;
        final View rowView;
        // A new row is inflated only when ListView offers none to recycle; the ViewHolder kept in
        // the tag saves repeating findViewById on recycled rows.
        if (convertView == null) {
            holder = new ViewHolder();
            rowView = inflater.inflate(R.layout.list_service, null);

            holder.cover = rowView.findViewById(R.id.cover);
            holder.title = rowView.findViewById(R.id.title);
            holder.introduce = rowView.findViewById(R.id.introduce);
            holder.topped = rowView.findViewById(R.id.topped);
            holder.shop = rowView.findViewById(R.id.shop);
            holder.comment = rowView.findViewById(R.id.comment);
            holder.phone = rowView.findViewById(R.id.phone);
            holder.distance = rowView.findViewById(R.id.distance);

            rowView.setTag(holder);
        } else {
            rowView = convertView;
            holder = (ViewHolder) convertView.getTag();
        }

        // A position past the end of the list returns the row without binding any data to it.
        if (position > services.size() - 1){
            return rowView;
        }
        final HashMap<String, String> service = services.get(position);

        final String latitude = service.get("latitude");
        final String longitude = service.get("longitude");

        // latitude and longitude must parse as doubles here; the original strings are passed on
        // unchanged to NavigationActivity.
        String distance = " " + formatDistance(Double.parseDouble(latitude), Double.parseDouble(longitude));
        String cover = service.get("cover");

        cover = ServiceRequest.buildImageUrl(cover);


        // Glide is tied to the application context, and dontAnimate drops the transition so the
        // cover appears without a fade.
        Glide.with(fragment.activity.getApplicationContext())
                .load(cover)
                .placeholder(R.drawable.loading_holder)
                .transform(new RoundedCornersTransform())
                .dontAnimate()
                .into(holder.cover);


        holder.title.setText(service.get("title"));
        holder.introduce.setText(service.get("introduce"));
        // The topped badge shows only when isTop is exactly "1"; a missing key or any other value
        // hides it, which also resets recycled rows.
        if (service.get("isTop") != null && service.get("isTop").equals("1")) {
            holder.topped.setVisibility(View.VISIBLE);
        } else {
            holder.topped.setVisibility(View.GONE);
        }
        // The shop view is hidden on every row.
        holder.shop.setVisibility(View.GONE);

        setIconDrawable(holder.comment, R.drawable.comment);
        String commentCount = service.get("commentCount");
        // A missing commentCount is shown as 0.
        holder.comment.setText(" " + (commentCount == null ? "0" : commentCount));


        setIconDrawable(holder.distance, R.drawable.pilot);
        holder.distance.setText(distance);

        holder.phone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String phone = service.get("phone");
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
                // Failures to start the dialer, such as no app handling ACTION_DIAL, are caught
                // and only printed.
                try {
                    fragment.startActivity(intent);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            }
        });

        holder.distance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent navigationActivity = new Intent(fragment.getContext(), NavigationActivity.class);
                navigationActivity.putExtra("latitude", latitude);
                navigationActivity.putExtra("longitude", longitude);
                navigationActivity.putExtra("title", service.get("title"));
                context.startActivity(navigationActivity);
            }
        });

        // One listener serves both the comment count and the whole row, so either opens the detail
        // screen for this service.
        View.OnClickListener openDetail = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startDetailActivity(service);
            }
        };

        holder.comment.setOnClickListener(openDetail);
        rowView.setOnClickListener(openDetail);
        return rowView;
    }

    /**
     * Returns the distance from the fragment's last location to the given point as a short label.
     * If no location listener exists yet, it calls initLocation first. While no fix is known, it
     * returns "...".
     */
    private String formatDistance(double latitude, double longitude) {
        if (fragment.locationListener == null) {
            fragment.initLocation();
        }
        if (fragment.locationListener.getLastLocation() == null) {
            return "...";
        }
        double distanceMeters = DistanceUtil.getDistance(fragment.locationListener.getLastLocation(), new LatLng(latitude, longitude));
        String distanceText = "0";
        // The unit steps up with the range. Under 1000 m it shows whole 米; under 10,000 m, one
        // decimal of 公里; under 1,000,000 m, whole 公里. Under 10,000,000 m it shows one decimal of
        // 千公里 (thousands of km), and whole 千公里 beyond that. For example, 2345 m becomes "2.345",
        // passed with scale 1 before 公里 is added.
        if (distanceMeters < 1000) {
            distanceText = "" + distanceMeters;
            return DecimalMath.roundHalfUpToScale(distanceText, 0) + "米";
        } else if (distanceMeters < 10000) {
            distanceText = "" + distanceMeters / 1000;
            return DecimalMath.roundHalfUpToScale(distanceText, 1) + "公里";
        } else if (distanceMeters < 1000000) {
            distanceText = "" + distanceMeters / 1000;
            return DecimalMath.roundHalfUpToScale(distanceText, 0) + "公里";
        } else if (distanceMeters < 10000000) {
            // Dividing by 1,000,000 gives thousands of kilometres, so 3,500,000 m becomes "3.5",
            // passed with scale 1.
            distanceText = "" + distanceMeters / 1000000;
            return DecimalMath.roundHalfUpToScale(distanceText, 1) + "千公里";
        } else {
            distanceText = "" + distanceMeters / 1000000;
            return DecimalMath.roundHalfUpToScale(distanceText, 0) + "千公里";
        }

    }

    /**
     * setCompoundDrawables uses the drawable's bounds as given, so they are set to a 12dp square
     * from AppUtils.density before the icon is placed left of the text. The text colour is also
     * switched to backgroundTopBar.
     */
    private void setIconDrawable(TextView targetView, int rid) {
        Drawable iconDrawable = null;
        iconDrawable = fragment.getResources().getDrawable(rid);
        iconDrawable.setBounds(0, 0, (int) (12 * AppUtils.density), (int) (12 * AppUtils.density));
        targetView.setCompoundDrawables(iconDrawable, null, null, null);
        targetView.setTextColor(fragment.getResources().getColor(R.color.backgroundTopBar));
    }

    private class ViewHolder {
        ImageView cover;
        TextView title;
        TextView introduce;
        TextView topped;
        TextView shop;
        TextView comment;
        ImageView phone;
        TextView distance;
    }

    /**
     * This is the only place context is assigned, so it must run before a distance or detail
     * click.
     */
    public void bindAdapter() {
        context = fragment.getContext();
        fragment.serviceList.setAdapter(this);
    }

    /**
     * Copies every key of the service map into a Bundle as a string and sends it as the "bundle"
     * extra, so the detail screen receives all the fields the row had.
     */
    private void startDetailActivity(HashMap<String, String> service) {
        Intent detailActivity = new Intent(fragment.getContext(), DetailServiceActivity.class);

        Bundle bundle = new Bundle();
        Set<String> keys = service.keySet();
        for (String key : keys) {
            bundle.putString(key, service.get(key));
        }
        detailActivity.putExtra("bundle", bundle);

        context.startActivity(detailActivity);
    }

}
