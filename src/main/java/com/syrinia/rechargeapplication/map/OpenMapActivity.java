/*
 * Lets the user pick a point on a Baidu map and returns it to the caller as the activity result. A
 * LocationClient polls the position every 5 seconds into a MapLocationListener, and the "myself"
 * button reads it to jump to the current position. Tapping the map drops a red marker instead.
 * selectedPoint holds the latest choice from either path. Confirm returns that point, or else the
 * last known location, as a latitude/longitude double array under "position" with result code 1.
 * The client starts in onCreate and is stopped in onDestroy.
 */
package com.syrinia.rechargeapplication.map;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ZoomControls;

import androidx.appcompat.app.AppCompatActivity;

import app.helpers.AppUtils;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.model.LatLng;
import com.syrinia.rechargeapplication.R;

public class OpenMapActivity extends AppCompatActivity {
    private ImageView backBtn;
    private ImageView myself;
    private MapView mapView;
    private BaiduMap baiduMap;
    private TextView confirm;
    private LocationClient locationClient;
    /**
     * Built around baiduMap and the only source of the device position here; getLastLocation
     * returns null until the first fix.
     */
    private MapLocationListener locationListener;
    /**
     * Null until the map is tapped or "myself" is pressed; confirm then falls back to the last
     * known location.
     */
    private LatLng selectedPoint;

    /**
     * Must run after locationClient is created. The bd09ll coordinates match the Baidu map, so
     * fixes can be placed on it without conversion.
     */
    private void setLocationOption(){
        LocationClientOption option = new LocationClientOption();
        // 设置定位模式：高精度
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);

        // 设置返回经纬度坐标类型：bd09ll 百度经纬度坐标
        option.setCoorType("bd09ll");

        // 设置发起定位请求的间隔，单位ms
        option.setScanSpan(5000);

        // 使用gps
        option.setOpenGps(true);

        // GPS有效时输出GPS结果
        option.setLocationNotify(true);

        // 设置是否在stop的时候杀死定位进程
        option.setIgnoreKillProcess(false);

        // 不忽略缓存异常
        option.SetIgnoreCacheException(false);

        // 过滤GPS仿真结果
        option.setEnableSimulateGps(false);

        // 需要地址信息
        option.setIsNeedAddress(true);
        // 需要地址描述
        option.setIsNeedLocationDescribe(true);
        // 需要周边POI信息
        option.setIsNeedLocationPoiList(true);


        locationClient.setLocOption(option);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SDKInitializer.initialize(getApplicationContext());
        setContentView(R.layout.activity_open_map);

        AppUtils.setStatusBarColor(this, R.color.backgroundTopBar);

        // 返回按钮
        backBtn = findViewById(R.id.back);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // 回到自己点击监听
        myself = findViewById(R.id.myself);
        myself.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LatLng cur = locationListener.getLastLocation();
                if (cur == null) {
                    AppUtils.showMessageDialog(OpenMapActivity.this, "", "还没有定位到您当前位置");
                    return;
                }
                // clear removes every overlay, including an earlier red tap marker, so only the
                // blue current-position marker remains.
                baiduMap.clear();
                MarkerOptions option = new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_map_mark_blue));
                option.position(cur);
                baiduMap.addOverlay(option);

                MapStatus.Builder builder = new MapStatus.Builder();
                builder.target(cur).zoom(14.0f);
                baiduMap.animateMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));

                selectedPoint = cur;
            }
        });

        // 确认选定按钮
        confirm = findViewById(R.id.confirm);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The returned value is unused; the checks below call getLastLocation again.
                locationListener.getLastLocation();
                // No selection and no fix shows a dialog; with no selection but a fix, the fix is
                // used; otherwise the selection is kept.
                if (selectedPoint == null && locationListener.getLastLocation() == null) {
                    AppUtils.showMessageDialog(OpenMapActivity.this, "", "还没有选取位置");
                    return;
                }
                if (selectedPoint == null && locationListener.getLastLocation() != null) {
                    selectedPoint = locationListener.getLastLocation();
                }
                Intent intent = new Intent(OpenMapActivity.this, AddServiceActivity.class);
                // pos[0] is the latitude and pos[1] the longitude, so a point at 31.2, 121.5 is
                // sent as {31.2, 121.5}, and the caller must read it in that order.
                double[] pos = new double[2];
                pos[0] = selectedPoint.latitude;
                pos[1] = selectedPoint.longitude;
                intent.putExtra("position", pos);

                // Result code 1, not RESULT_OK (-1), is what the caller has to compare against.
                setResult(1, intent);
                finish();
            }
        });

        // 设置地图
        mapView = findViewById(R.id.bmapView);
        baiduMap = mapView.getMap();
        MapStatus.Builder builder = new MapStatus.Builder();
        // The initial camera sits at LatLng(18, 23) with a wide zoom of 4, until the user chooses
        // a point.
        builder.target(new LatLng(18, 23)).zoom(4.0f);
        baiduMap.animateMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));

        baiduMap.setMyLocationEnabled(true);
        // 隐藏缩放按钮
        View zoom = mapView.getChildAt(1);
        if (null != zoom && (zoom instanceof ImageView || zoom instanceof ZoomControls)) {
            zoom.setVisibility(View.INVISIBLE);
        }

        // Privacy consent is set before the LocationClient is constructed, which the location SDK
        // requires.
        LocationClient.setAgreePrivacy(true);
        // 定位初始化
        try {
            // The constructor can throw, so it is wrapped; the application context keeps the
            // client from holding this activity.
            locationClient = new LocationClient(getApplicationContext());
        } catch (Exception e) {
        }

        // Order matters: the listener is registered and the options are set before start begins
        // delivering fixes.
        locationListener = new MapLocationListener(baiduMap);
        // 注册定位监听
        locationClient.registerLocationListener(locationListener);
        // 设置定位选项
        setLocationOption();

        // 开始实现定位
        locationClient.start();

        baiduMap.setOnMapClickListener(new BaiduMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng point) {
                // Same steps as the "myself" path, but with a red marker that marks a tapped point
                // rather than the device position.
                baiduMap.clear();
                MarkerOptions option = new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_map_mark_red));
                option.position(point);
                baiduMap.addOverlay(option);

                MapStatus.Builder builder = new MapStatus.Builder();
                builder.target(point).zoom(14.0f);
                baiduMap.animateMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));
                selectedPoint = point;
            }

            @Override
            public void onMapPoiClick(MapPoi mapPoi) {
                // 点击兴趣点不做处理
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Unregistering first stops further fixes from reaching the listener before the client is
        // stopped.
        super.onDestroy();
        // 停止定位服务
        locationClient.unRegisterLocationListener(locationListener);
        locationClient.stop();
    }
}
