/*
 * Runs a form screen that creates or edits a service listing: title, introduction, cover image,
 * photo grid, expiry date, phone and a map position, all posted to the server with ServiceRequest.
 * onCreate either runs init or first launches PermissionsActivity, whose result (request 0) leads
 * to finish or init. init reads the "bundle" extra, which in edit mode carries the existing
 * service's fields, then builds the map, the views, the photo grid, the pickers and the phone
 * helper in that order. Tapping the map opens OpenMapActivity, and its result (request 1) becomes
 * selectedLatLng. On submit the form is checked, a request is built from the text fields, the
 * names of photos already on the server and the newly picked files, and the response updates the
 * shared ServiceListAdapter.services list before moving to another screen.
 */
package com.syrinia.rechargeapplication.map;

import android.Manifest;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ZoomControls;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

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
import com.bumptech.glide.Glide;
import com.luck.picture.lib.entity.LocalMedia;
import com.syrinia.rechargeapplication.MainActivity;
import com.syrinia.rechargeapplication.PermissionsActivity;
import com.syrinia.rechargeapplication.R;

import app.country.RechargeForm;
import app.helpers.AppUtils;
import app.helpers.DecimalMath;
import app.helpers.PermissionChecker;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public class AddServiceActivity extends AppCompatActivity implements PhotoPicker.PickResultListener {
    /**
     * Checked in onCreate; if any is missing, PermissionsActivity is launched and init waits for
     * its result.
     */
    static final String[] requiredPermissions = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private PermissionChecker permissionHelper;
    private EditText titleView;
    private EditText introduceView;
    private ImageView coverView;
    private ImageView backButton;
    private Button submitButton;
    private TextView expireDateView;
    /**
     * Expiry date parts; the month is 0-based as Calendar and DatePickerDialog use it, and is
     * shown plus one.
     */
    private int expireYear;
    private int expireMonth;
    private int expireDay;
    private ConstraintLayout expireLayout;
    private RechargeForm phoneHelper;
    private HashMap<String, String> userInfo;
    private MapView mapView;
    private BaiduMap baiduMap;
    private LocationClient locationClient;
    private MapLocationListener locationListener;
    /**
     * Stays null until the bundle supplies coordinates or OpenMapActivity returns a position;
     * submitService then falls back to the last location fix.
     */
    private LatLng selectedLatLng;
    GridView photoGrid;
    private PhotoPicker photoPicker;
    private PhotoPicker coverPicker;
    /**
     * Its imagePaths list keeps server URLs first and local picks after them, an order
     * submitService relies on when numbering photos.
     */
    private PhotoGridAdapter photoAdapter;
    /**
     * init and the methods it calls read this without null checks, so the launching intent is
     * expected to carry the "bundle" extra.
     */
    private Bundle extrasBundle;

    private void initViews() {

        titleView = findViewById(R.id.title);
        introduceView = findViewById(R.id.introduce);
        coverView = findViewById(R.id.cover);
        expireLayout = findViewById(R.id.layout_expire);

        // The expiry row is hidden only for a non-admin user editing an existing service (the
        // bundle has a title); in every other case it is shown.
        if ("0".equals(userInfo.get("isAdmin")) && extrasBundle.getString("title") != null) {
            expireLayout.setVisibility(View.GONE);
        } else {
            expireLayout.setVisibility(View.VISIBLE);
        }

        coverView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                coverPicker.openPicker();
            }
        });

        submitButton = findViewById(R.id.submit);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isFormValid()) {
                    return;
                }
                submitService();
            }
        });

        expireDateView = (EditText) findViewById(R.id.expireDate);
        final Calendar c = Calendar.getInstance();
        // Defaults the expiry to the same day a hundred years ahead; for example, with today's
        // month 0 (January) and day 7, the text reads (year+100)-01-07.
        expireYear = c.get(Calendar.YEAR) + 100;
        expireMonth = c.get(Calendar.MONTH);
        expireDay = c.get(Calendar.DAY_OF_MONTH);
        expireDateView.setText(expireYear + "-" + padTwoDigits(expireMonth + 1) + "-" + padTwoDigits(expireDay));

        final DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                Calendar newDate = Calendar.getInstance();
                // monthOfYear is 0-based, so subtracting one builds a date one month before the
                // chosen one; c.after then rejects any date less than a month after the moment
                // initViews ran, e.g. picking the 5th of next month from the 10th of this month
                // yields a date before today.
                newDate.set(year, monthOfYear - 1, dayOfMonth);

                if (c.after(newDate)) {
                    AppUtils.showMessageDialog(AddServiceActivity.this, "", "到期日至少一个月后");
                } else {
                    expireYear = year;
                    // Kept 0-based so the dialog reopens on the accepted date.
                    expireMonth = monthOfYear;
                    expireDay = dayOfMonth;
                    expireDateView.setText(year + "-" + padTwoDigits(monthOfYear + 1) + "-" + padTwoDigits(dayOfMonth));
                }
            }
        };
        expireDateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new DatePickerDialog(AddServiceActivity.this, dateListener, expireYear, expireMonth, expireDay).show();
            }
        });
    }

    private void submitService() {
        // 没有选定坐标时使用最后定位的坐标
        if (selectedLatLng == null) {
            // In edit mode selectedLatLng was already set from the bundle, so locationListener,
            // which exists only in add mode, is reached only when it was created.
            selectedLatLng = locationListener.getLastLocation();
        }
        if (selectedLatLng == null) {
            AppUtils.showMessageDialog(this, "", "还未获取到位置信息，等稍后提交");
            return;
        }
        // A latitude whose text ends in the E-324 exponent is treated as no usable coordinate yet,
        // and the user is asked to wait or pick a point.
        if (("" + selectedLatLng.latitude).endsWith("E-324")) {
            AppUtils.showMessageDialog(this, "", "还未获取到坐标地址，请稍后或者选择地址获取坐标,官方客服微信:support-team");
            return;
        }

        // Indeterminate and not cancelable, so the user cannot leave the form while the upload
        // runs.
        AppUtils.progressDialog = ProgressDialog.show(this, "", "上传多张图片比较耗时，有时需要几分钟，请耐心等待...", true, false);

        final HashMap<String, String> params = new HashMap<>();
        params.put("t", "addService");
        // serviceId is sent only when the bundle has one, i.e. when an existing service is being
        // edited.
        if (extrasBundle.get("serviceId") != null) {
            params.put("serviceId", extrasBundle.getString("serviceId"));
        }
        params.put("title", titleView.getText().toString());
        params.put("categoryName", "");
        params.put("introduce", introduceView.getText().toString());
        params.put("expireDate", expireDateView.getText().toString());
        params.put("latitude", selectedLatLng.latitude + "");
        params.put("longitude", selectedLatLng.longitude + "");
        // The spinner shows a country name; RechargeForm.queryCode turns that text into the code
        // sent.
        params.put("countryCode", RechargeForm.queryCode(this, phoneHelper.countrySpinner.getSelectedItem().toString()));
        params.put("phone", phoneHelper.phoneInput.getText().toString());
        params.put("userId", userInfo.get("userId"));

        // 先保存服务器的图片，再加上选择的图片
        // Picks deleted from the grid are dropped from the selection first, as before reopening
        // the picker, so they are neither counted nor uploaded.
        ArrayList<LocalMedia> keptMedia = new ArrayList<>();
        for (LocalMedia media : photoPicker.getSelectedMedia()) {
            if (containsPhoto(media.getPath())) {
                keptMedia.add(media);
            }
        }
        photoPicker.setSelectedMedia(keptMedia);
        // Server entries come first in imagePaths, so what is left after the local picks is the
        // server count; e.g. 3 server photos plus 2 picks give 5 paths and onlinePhotoCount 3.
        int onlinePhotoCount = photoAdapter.imagePaths.size() - photoPicker.getSelectedMedia().size();

        for (int i = 0; i < onlinePhotoCount; i++) {
            String path = photoAdapter.imagePaths.get(i);
            // Only the file name after the last slash is sent for server photos, e.g.
            // ".../x/a.jpg" becomes "a.jpg", as photo1 to photoN.
            String fileName = path.substring(path.lastIndexOf("/") + 1, path.length());
            params.put("photo" + (i + 1), fileName);
        }

        final ServiceRequest request = new ServiceRequest(params);
        // No cover file is sent without a new pick; isFormValid allows that only when the bundle
        // already has a cover.
        if (coverPicker.getSelectedMedia().size() == 1) {
            request.addFile("cover", coverPicker.getPhotoPath(0));
        }

        // 获取没有上传到服务器的， 相当于多选框的选择
        for (int i = 0; i < photoPicker.getSelectedMedia().size(); i++) {
            // New files continue the numbering after the server photos; with 3 server photos the
            // first pick is sent as photo4.
            request.addFile("photo" + (i + onlinePhotoCount + 1), photoPicker.getPhotoPath(i));
        }

        request.send(this, new ServiceCallback() {
            @Override
            public void onResponse(String response) {
                Intent intent;
                // The response is a query-style string parsed into key/value pairs.
                HashMap<String, String> result = AppUtils.parseQueryToMap(response);
                // A bundle title marks edit mode, matching the checks in init and initViews.
                if (extrasBundle!=null && extrasBundle.get("title") != null) {
                    Toast.makeText(AddServiceActivity.this, "修改成功", Toast.LENGTH_SHORT).show();
                    intent = new Intent(AddServiceActivity.this, DetailServiceActivity.class);
                    for (HashMap<String, String> member : ServiceListAdapter.services) {
                        if (member.get("serviceId").equals(result.get("serviceId"))) {
                            for (String key : member.keySet()) {
                                // Each key of the cached entry is overwritten from the response
                                // and copied into the bundle passed to DetailServiceActivity; a
                                // key missing from the response is stored as null.
                                member.put(key, result.get(key));
                                extrasBundle.putString(key, result.get(key));
                            }
                            break;
                        }
                    }
                    intent.putExtra("bundle", extrasBundle);

                } else {
                    Toast.makeText(AddServiceActivity.this, "添加成功", Toast.LENGTH_SHORT).show();
                    intent = new Intent(AddServiceActivity.this, MainActivity.class);
                    intent.putExtra("serviceOperation", "add");
                    // A new service is put at the head of the shared list so it appears first.
                    ServiceListAdapter.services.add(0, result);
                }
                // Resets the stored "services" preference to an empty string after either outcome.
                AppUtils.putPreference(AddServiceActivity.this, "services", "");
                startActivity(intent);
                // Finishing removes the form from the back stack, so returning from the next
                // screen does not show it again.
                finish();
            }
        });
    }

    /**
     * Pads single digits for date text; 3 gives "03", 12 gives "12".
     */
    private String padTwoDigits(int value) {
        if (value >= 10) {
            return value + "";
        } else {
            return "0" + value;
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View mCurrentFocus = getCurrentFocus();
            // Hides the keyboard when a press starts outside the focused edit text; the event is
            // still passed to super so the touched view receives it.
            if (AppUtils.isTouchOutsideEditText(mCurrentFocus, ev)) {
                AppUtils.hideKeyboard(this, mCurrentFocus.getWindowToken());
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Checks run in order and only the first failing one is reported; a valid form returns true
     * without any dialog.
     */
    private boolean isFormValid() {
        String msg = "";
        if (titleView.length() < 2) {
            msg = "标题长度不能少于2个字";
        } else if (introduceView.length() < 10) {
            msg = "介绍长度不能少于10个字";
        } else if (extrasBundle.getString("cover") == null && coverPicker.getSelectedMedia().size() == 0) {
            msg = "请选择封面";
        } else if (selectedLatLng == null && locationListener.getLastLocation() == null) {
            msg = "还没有地图坐标";
            // Restarts location so a fix may arrive before the next submit attempt.
            locationClient.restart();
        } else if (phoneHelper.phoneInput.getText().length() != phoneHelper.phoneLength) {
            msg = "电话长度为" + phoneHelper.phoneLength;
        } else {
            return true;
        }

        AppUtils.showMessageDialog(this, "", msg);
        return false;
    }

    private void initMap() {
        mapView = findViewById(R.id.bmapView);
        baiduMap = mapView.getMap();
        // 设置初始地图中心和缩放级别
        LatLng point = new LatLng(18f, 23f);
        MapStatus.Builder builder = new MapStatus.Builder();
        builder.target(point).zoom(4f);
        baiduMap.animateMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));

        baiduMap.setOnMapClickListener(new BaiduMap.OnMapClickListener() {
            /**
             * 地图单击事件回调函数
             * @param point 点击的地理坐标
             */
            public void onMapClick(LatLng point) {
                // Any tap on the map opens OpenMapActivity with request code 1; its returned
                // position is handled in onActivityResult.
                Intent intent = new Intent(AddServiceActivity.this, OpenMapActivity.class);
                startActivityForResult(intent, 1);
            }

            /**
             * 地图内 Poi 单击事件回调函数
             * @param poi 点击的 poi 信息
             */
            public void onMapPoiClick(MapPoi poi) {
            }
        });
        // 开启定位图层
        baiduMap.setMyLocationEnabled(true);

        // 隐藏第二个子控件(图片或缩放控件)
        View child = mapView.getChildAt(1);
        // Hides the map's second child view only when it is an image or zoom control.
        if (child != null && (child instanceof ImageView || child instanceof ZoomControls)) {
            child.setVisibility(View.INVISIBLE);
        }
        // 隐藏比例尺
        mapView.showScaleControl(false);
        // 隐藏缩放控件
        mapView.showZoomControls(false);

        // 如果是编辑带有地图信息，就给一个定位,否则获取
        if (extrasBundle.getString("latitude") != null) {
            // Edit mode shows the stored coordinates and never creates a location client, which is
            // why onDestroy and the lifecycle code check for null.
            selectedLatLng = new LatLng(Double.parseDouble(extrasBundle.getString("latitude")), Double.parseDouble(extrasBundle.getString("longitude")));
            showMapMarker();
        } else {
            // 同意隐私政策
            LocationClient.setAgreePrivacy(true);
            try {
                locationClient = new LocationClient(getApplicationContext());
            } catch (Exception e) {
            }
            locationListener = new MapLocationListener(baiduMap);

            // The listener is registered and the options set before start, so the first fix is
            // delivered with this configuration.
            locationClient.registerLocationListener(locationListener);
            configureLocation();
            locationClient.start();
        }
    }

    private void configureLocation() {
        LocationClientOption option = new LocationClientOption();
        // 设置定位模式为高精度
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
        // 返回百度经纬度坐标
        option.setCoorType("bd09ll");
        option.setScanSpan(0);
        option.setIsNeedAddress(true);
        option.setOpenGps(true);
        option.setLocationNotify(true);
        option.setIsNeedLocationDescribe(true);
        option.setIsNeedLocationPoiList(true);
        option.setIgnoreKillProcess(false);
        option.SetIgnoreCacheException(false);
        option.setEnableSimulateGps(false);
        // Must be applied before locationClient.start in initMap for these options to affect the
        // request.
        locationClient.setLocOption(option);

    }

    private void showMapMarker() {
        // Clearing first leaves exactly one marker on the map after each selection.
        baiduMap.clear();
        MarkerOptions option = new MarkerOptions()
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_map_mark_red));
        //将marker添加到地图上
        option.position(selectedLatLng);
        baiduMap.addOverlay(option);

        // 移动到当前位置,并缩放14级别
        MapStatus.Builder builder = new MapStatus.Builder();
        builder.target(selectedLatLng).zoom(14f);
        baiduMap.animateMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // mapView is null until init runs, which may wait for the permission result, and again
        // after onDestroy.
        if (mapView != null) {
            mapView.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mapView != null) {
            mapView.onPause();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // 停止定位服务
        if (locationClient != null) {
            // The listener is removed before the client stops so no fix arrives after the activity
            // is torn down.
            locationClient.unRegisterLocationListener(locationListener);
            locationClient.stop();
        }

        // 退出时销毁定位
        if (baiduMap != null) {
            baiduMap.setMyLocationEnabled(false);
        }
        if (mapView != null) {
            mapView.onDestroy();
            // Nulled so later lifecycle calls skip the destroyed map.
            mapView = null;
        }
    }

    private void init() {
        extrasBundle = getIntent().getBundleExtra("bundle");
        // The map SDK is initialized before setContentView inflates the layout that holds
        // bmapView.
        SDKInitializer.initialize(getApplicationContext());
        setContentView(R.layout.activity_add_service);
        AppUtils.setTransparentStatusBar(this);

        backButton = findViewById(R.id.back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        userInfo = AppUtils.parseQueryToMap(AppUtils.getPreference(this, "user"));

        // initMap runs before initViews, and initViews before the edit-mode block below, so the
        // bundle's expiry text overrides the default set in initViews.
        initMap();
        initViews();
        initPhotoGrid();

        // 选择封面
        coverPicker = new PhotoPicker(this, 1, 0);
        coverPicker.cropTitle = "封面";
        coverPicker.cropRatio = 0.618f;

        int margin = 16;
        DisplayMetrics dm = getResources().getDisplayMetrics();
        float density = dm.density;
        // The map height is the screen width minus a 16dp margin, floored to a whole pixel; for
        // example 1080 px wide at density 3 gives 1080 - 48 = 1032.
        int mapHeight = Integer.parseInt(DecimalMath.floorToScale(DecimalMath.subtract(dm.widthPixels + "", margin * density + ""), 0));
        mapView.getLayoutParams().height = mapHeight;

        titleView.setFocusable(true);
        titleView.requestFocus();

        if (extrasBundle.getString("title") != null) {
            titleView.setText(extrasBundle.getString("title"));
            introduceView.setText(extrasBundle.getString("introduce"));
            String url = ServiceRequest.buildImageUrl(extrasBundle.getString("cover"));
            Glide.with(this).load(url).into(coverView);
            // The stored country code is mapped to a country and written to the "country"
            // preference before the phone helper is built.
            AppUtils.putPreference(this, "country", RechargeForm.queryCountryByCode(this, extrasBundle.getString("countryCode")));
            phoneHelper = new RechargeForm(this, false, null, true, null);
            String phone = extrasBundle.getString("phone");
            // Keeps only the last phoneLength characters of the stored phone; e.g. a 13-character
            // number with phoneLength 11 keeps its final 11 digits.
            AppUtils.putPreference(this, "phone", phone.substring(phone.length() - phoneHelper.phoneLength, phone.length()));
            expireDateView.setText(extrasBundle.getString("expireDate"));
        } else {
            phoneHelper = new RechargeForm(this, false, null, true, null);
        }
        titleView.setFocusable(true);
        titleView.requestFocus();
    }

    private void initPhotoGrid() {
        photoGrid = findViewById(R.id.gridView);
        photoAdapter = new PhotoGridAdapter(this, photoGrid, true, null, true);
        // The bundle's "photos" value is a comma-separated list of server file names, each turned
        // into a full image URL.
        if (extrasBundle.getString("photos") != null && !extrasBundle.getString("photos").equals("")) {
            ArrayList<String> imagePaths = new ArrayList<>();
            String[] paths = extrasBundle.getString("photos").split(",");
            for (String path : paths) {
                imagePaths.add(ServiceRequest.buildImageUrl(path));
            }
            photoAdapter.imagePaths = imagePaths;
        }
        photoAdapter.refresh();

        // 选择手机里的图片上传: 数量是9减当前已存在的图片
        photoPicker = new PhotoPicker(this, 9 - photoAdapter.imagePaths.size(), 1);

        // 重新选择前, 只保留仍在列表中的已选图片
        photoGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Picks the user removed from the grid are dropped from the picker's selection, so
                // the picker reopens showing only photos still listed.
                ArrayList<LocalMedia> keptMedia = new ArrayList<>();
                for (LocalMedia media : photoPicker.getSelectedMedia()) {
                    if (containsPhoto(media.getPath())) {
                        keptMedia.add(media);
                    }
                }
                photoPicker.setSelectedMedia(keptMedia);

                photoPicker.openPicker();
            }
        });
    }

    /**
     * Exact string match against every grid path; an empty grid returns false.
     */
    private boolean containsPhoto(String path) {
        for (String p : photoAdapter.imagePaths) {
            if (p.equals(path)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onMediaPicked(List<LocalMedia> result, int tag) {
        // Tag 0 comes from coverPicker, any other tag from photoPicker.
        if (tag == 0) {
            // The compressed file is shown in the cover view; the upload later uses
            // coverPicker.getPhotoPath.
            coverView.setImageURI(Uri.fromFile(new File(result.get(0).getCompressPath())));
        } else {
            // 保存已有的图片(在服务器上的)
            ArrayList<String> newPaths = new ArrayList<>();
            for (String path : photoAdapter.imagePaths) {
                // Server photos are recognized by their http prefix and kept; earlier local picks
                // are dropped and replaced by this result, so they are not duplicated.
                if (path.startsWith("http")) {
                    newPaths.add(path);
                }
            }
            // 合并新选择的图片路径
            for (LocalMedia media : result) {
                newPaths.add(media.getPath());
            }
            // Server paths stay ahead of local ones, which the count in submitService depends on.
            photoAdapter.imagePaths = newPaths;
            photoAdapter.notifyDataSetChanged();
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 0) {
            // Request 0 is the permission screen; result code 1 closes this screen, any other
            // result builds it.
            if (resultCode == 1) {
                finish();
            } else {
                init();
            }
        }

        if (requestCode == 1 && resultCode == 1) {
            // The returned array holds latitude at index 0 and longitude at index 1.
            double[] position = data.getDoubleArrayExtra("position");
            selectedLatLng = new com.baidu.mapapi.model.LatLng(position[0], position[1]);
            showMapMarker();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    // 检查权限
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        permissionHelper = new PermissionChecker(this);
        // init runs only once the permissions are granted, either here or from the request 0
        // result.
        if (permissionHelper.anyMissing(requiredPermissions)) {
            PermissionsActivity.launchForResult(this, 0, requiredPermissions);
        } else {
            init();
        }
    }
}
