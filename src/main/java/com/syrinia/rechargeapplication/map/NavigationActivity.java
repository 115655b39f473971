/*
 * Shows one service location on a Baidu map and starts directions to it. onCreate reads "title",
 * "latitude" and "longitude" from the intent, marks the point with a blue marker and centers the
 * map on it at zoom 14. The navigate button hands the destination to Google Maps when that package
 * is installed. Otherwise it starts Baidu walking navigation from the location kept by the static
 * MapFragment.locationListener.
 */
package com.syrinia.rechargeapplication.map;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ZoomControls;

import androidx.appcompat.app.AppCompatActivity;

import app.helpers.AppUtils;
import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.navi.BaiduMapNavigation;
import com.baidu.mapapi.navi.NaviParaOption;
import com.syrinia.rechargeapplication.R;

import java.util.ArrayList;
import java.util.List;

public class NavigationActivity extends AppCompatActivity {
    private MapView mapView;
    private BaiduMap baiduMap;
    private ImageView backBtn;
    private TextView title;
    private TextView navigate;

    /**
     * 判断某个应用是否安装了,//传包名
     */
    public static boolean isAppInstalled(Context context, String packageName) {
        // Collects the name of every package the PackageManager lists and checks for an exact,
        // case-sensitive match; a null list gives false. On Android 11 and later, only packages
        // visible to this app are listed.
        PackageManager pm = context.getPackageManager();
        boolean installed = false;
        List<PackageInfo> pinfo = pm.getInstalledPackages(0);
        List<String> packageNames = new ArrayList<>();
        if (pinfo != null) {
            for (int i = 0; i < pinfo.size(); i++) {
                String pn = pinfo.get(i).packageName;
                packageNames.add(pn);
            }
        }
        installed = packageNames.contains(packageName);
        return installed;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The SDK is initialized before setContentView, so the MapView inflated from the layout
        // finds it ready.
        SDKInitializer.initialize(getApplicationContext());
        setContentView(R.layout.activity_navigation);

        AppUtils.setStatusBarColor(this, R.color.backgroundTopBar);

        // 返回按钮
        backBtn = findViewById(R.id.back);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        title = findViewById(R.id.title);
        Intent intent = getIntent();
        final String serviceTitle = intent.getStringExtra("title");
        title.setText(serviceTitle);

        // Both coordinates arrive as strings; a missing or non-numeric extra makes parseDouble
        // throw, so callers must always supply both.
        final double latitude = Double.parseDouble(intent.getStringExtra("latitude"));
        final double longitude = Double.parseDouble(intent.getStringExtra("longitude"));
        final LatLng point = new LatLng(latitude, longitude);
        navigate = findViewById(R.id.navigate);
        navigate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Google Maps turn-by-turn navigation is preferred. Otherwise Baidu walking
                // navigation starts from the last location held by MapFragment.locationListener.
                if (isAppInstalled(NavigationActivity.this, "com.google.android.apps.maps")) {
                    // Latitude 39.9 and longitude 116.4 give "google.navigation:q=39.9,116.4";
                    // setPackage makes Google Maps, and no other app, handle it.
                    Uri navigation = Uri.parse("google.navigation:q="+latitude+","+longitude);
                    Intent navigationIntent = new Intent(Intent.ACTION_VIEW, navigation);
                    navigationIntent.setPackage("com.google.android.apps.maps");
                    startActivity(navigationIntent);
                } else {
                    LatLng myLocation = MapFragment.locationListener.getLastLocation();
                    // Null until MapFragment's listener has received a fix, so navigation cannot
                    // start without a known origin.
                    if (myLocation == null) {
                        AppUtils.showMessageDialog(NavigationActivity.this, "", "没有获取到您当前位置无法开始导航");
                        return;
                    }
                    boolean isSuccess = BaiduMapNavigation.openBaiduMapWalkNavi(new NaviParaOption().startPoint(myLocation).endPoint(point).
                    startName("您当前位置").endName(serviceTitle), NavigationActivity.this);
                    // False means the Baidu navigation could not be launched, so the message asks
                    // for either map app.
                    if (!isSuccess) {
                        AppUtils.showMessageDialog(NavigationActivity.this, "", "请安装谷歌地图或者百度地图");
                    }
                }
            }
        });


        // 设置地图
        mapView = findViewById(R.id.bmapView);
        baiduMap = mapView.getMap();
        // 设置中心点
        MarkerOptions option = new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_map_mark_blue));
        option.position(point);
        baiduMap.addOverlay(option);

        MapStatus.Builder builder = new MapStatus.Builder();
        builder.target(point).zoom(14.0f);
        baiduMap.animateMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));

        // Turns on the my-location layer, but no location data is fed to it in this activity.
        baiduMap.setMyLocationEnabled(true);

        // 隐藏缩放按钮
        View zoom = mapView.getChildAt(1);
        if (null != zoom && (zoom instanceof ImageView || zoom instanceof ZoomControls)) {
            zoom.setVisibility(View.INVISIBLE);
        }
    }
}
