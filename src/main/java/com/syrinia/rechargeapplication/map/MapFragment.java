/*
 * Shows a pageable, searchable list of nearby services and keeps it in step with the device
 * location and the signed-in user. onActivityCreated wires the buttons and pull-to-refresh, shows
 * the list cached in preferences, then calls requestServices, which waits for a location fix from
 * the shared MapLocationListener before posting a ServiceRequest. The response comes back through
 * applyServiceJson, which either replaces or extends the adapter's rows depending on appending.
 * Each trigger sets limitStart, appending and favoriteMode before calling requestServices, and the
 * visibility of AppUtils.progressBar acts as the busy flag that stops a second request while one
 * is in flight.
 */
package com.syrinia.rechargeapplication.map;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.SDKInitializer;
import com.bumptech.glide.Glide;
import com.syrinia.rechargeapplication.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

import app.helpers.AppUtils;
import app.helpers.BaseFragment;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;

public class MapFragment extends BaseFragment{

	private ImageView portraitView;

	private EditText searchInput;

	private ImageView searchButton;
	private ImageView addButton;
	private ImageView favoriteButton;

	/**
	 * Static, so the listener and its last fix outlive this fragment instance; requestServices
	 * creates it through initLocation when it is null, and onDestroy clears it.
	 */
	public static MapLocationListener locationListener;


	ServiceListAdapter adapter;
	ListView serviceList;
	SmartRefreshLayout refreshLayout;
	/**
	 * When true the next response is added after the current rows instead of replacing them; only
	 * load-more sets it to true.
	 */
	boolean appending;
	/**
	 * Row offset sent to the server: 0 for a fresh list, or the number of rows already shown when
	 * loading more.
	 */
	int limitStart;


	private HashMap<String, String> userInfo;
	


	/**
	 * When true, requests carry serviceIds so the server is asked for the saved favourites; the
	 * favourite button toggles it, and search and refresh clear it.
	 */
	boolean favoriteMode = false;
	boolean favoriteLoaded = false;
	/**
	 * Favourite ids read from the local database by readServiceIds each time the favourite button
	 * is pressed.
	 */
	private String serviceIds;



	private LocationClient locationClient;



	/**
	 * Search text of the last successful response, compared with the input to choose between the
	 * search and undo icons.
	 */
	private String lastSearchKey = "";
	/**
	 * Records which icon updateSearchIcon last chose; false means the button currently clears the
	 * search.
	 */
	private boolean showSearchIcon = true;
	

	/**
	 * Reads the serviceIds column of the first row of the system table in the private recharge.db
	 * database. Returns null when the table has no rows or the query throws, and closes the cursor
	 * and the database in every case.
	 */
	public static String readServiceIds(Context context){
		String serviceIds = null;
		SQLiteDatabase database = null;
		Cursor cursor = null;
		try {
			database = context.openOrCreateDatabase("recharge.db", Context.MODE_PRIVATE, null);
			cursor = database.rawQuery("select serviceIds from system", null);
			if (cursor.moveToNext()) {
				serviceIds = cursor.getString(0);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (database != null) {
				database.close();
			}
		}
		return serviceIds;
	}







	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Privacy consent is set before the SDK is initialised, and both happen before
		// requestServices can create a location client.
		SDKInitializer.setAgreePrivacy(getContext().getApplicationContext(), true);
		SDKInitializer.initialize(getActivity().getApplicationContext());

		appending = false;
		limitStart = 0;

		// Stored globally so ServiceRequest can hide it; its visibility is the busy flag checked
		// by the handlers below.
		AppUtils.progressBar = getView().findViewById(R.id.circleBar);

		portraitView = getView().findViewById(R.id.portrait);
		portraitView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// An empty user preference means nobody is signed in, so the portrait opens login
				// instead of the profile.
				String userInfo = AppUtils.getPreference(activity, "user");
				if (userInfo.equals("")) {
					activity.startActivity(new Intent(activity, LoginActivity.class));
				} else {
					activity.startActivity(new Intent(activity, ProfileActivity.class));
				}
			}
		});
		loadUserPortrait(activity);

		searchInput = getView().findViewById(R.id.searchKey);
		searchInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
			}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
			}

			@Override
			public void afterTextChanged(Editable editable) {
				refreshSearchIcon(MapFragment.this);
			}
		});

		searchButton = getView().findViewById(R.id.search);
		searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (AppUtils.progressBar.getVisibility() == View.VISIBLE) {
					return;
				}

				// The undo icon is showing, meaning the input still equals the last searched key;
				// clearing both makes this click reload the unfiltered list.
				if (!getShowSearchIcon(MapFragment.this)) {
					MapFragment.this.getSearchInput(MapFragment.this).setText("");
					MapFragment.this.setLastSearchKey(MapFragment.this, "");
					MapFragment.this.getSearchButton(MapFragment.this).setImageResource(R.drawable.search);
				}

				// Any search restarts from the first page and leaves favourite mode.
				limitStart = 0;
				appending = false;
				favoriteMode = false;
				favoriteLoaded = false;
				requestServices();
			}
		});

		addButton = getView().findViewById(R.id.add);
		addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String userInfo = AppUtils.getPreference(activity, "user");

				Bundle bundle = new Bundle();
				Intent intent;
				// Adding a service needs a signed-in user; otherwise login opens, with the same
				// empty bundle attached.
				if (userInfo.equals("")) {
					intent = new Intent(activity, LoginActivity.class);
				} else {
					intent = new Intent(activity, AddServiceActivity.class);
				}
				intent.putExtra("bundle", bundle);
				startActivity(intent);
			}
		});

		favoriteButton = getView().findViewById(R.id.myFavorite);
		favoriteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				serviceIds = readServiceIds(activity);
				// Each press reloads from the first page, replacing the rows.
				limitStart = 0;
				appending = false;
				// A length of 0 or 1 is treated as no favourites: a message dialog is shown and
				// favourite mode is turned off. Otherwise each press switches between the
				// favourites and the full list.
				if (serviceIds.length() <= 1) {
					AppUtils.showMessageDialog(activity, "", "没有收藏记录");
					favoriteMode = false;
				} else {
					if (!favoriteMode) {
						favoriteMode = true;
					} else {
						favoriteMode = false;
					}
				}
				favoriteLoaded = false;
				requestServices();
			}
		});
		serviceList = getView().findViewById(R.id.list_service);
		refreshLayout = getView().findViewById(R.id.refreshLayout);
		refreshLayout.setOnRefreshListener(new OnRefreshListener() {
			@Override
			public void onRefresh(RefreshLayout layout) {
				// Ignored while a request is in flight; a refresh restarts the full list from
				// offset 0.
				if (AppUtils.progressBar.getVisibility() == View.VISIBLE) {
					return;
				}
				limitStart = 0;
				appending = false;
				favoriteMode = false;
				favoriteLoaded = false;
				requestServices();
			}
		});
		refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
			@Override
			public void onLoadMore(RefreshLayout layout) {
				if (AppUtils.progressBar.getVisibility() == View.VISIBLE) {
					return;
				}
				// The next page starts after the rows already shown; with 20 rows, limitStart
				// becomes 20 and the response is appended.
				limitStart = adapter.getCount();
				appending = true;
				favoriteLoaded = false;
				requestServices();
			}
		});

		// Created before the cached list is applied, so applyServiceJson fills this adapter rather
		// than making its own.
		adapter = new ServiceListAdapter(MapFragment.this);
		// show the cached list until the server answers
		String services = AppUtils.getPreference(activity, "services");
		if (!services.equals("")) {
			applyServiceJson(services);
		}

		requestServices();
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_map, container, false);

		LinearLayout top = view.findViewById(R.id.top);
		AppUtils.setLayoutToStatusBarHeight(getContext(), top);

		return view;
	}

	@Override
	public void onResume(){
		super.onResume();

		// Reloads the portrait and redraws the rows, so a sign-in or profile change made in
		// another activity shows on return.
		loadUserPortrait(activity);
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// the next map tab registers its own listener
		if (locationClient != null) {
			locationClient.unRegisterLocationListener(locationListener);
			locationClient.stop();
			locationListener = null;
		}
	}

	/**
	 * Posts a page request for the current offset, search text and, in favourite mode, the saved
	 * ids. With no fix yet it only stops the refresh indicators and returns; the first fix
	 * received by MapLocationListener calls this method again.
	 */
	public void requestServices() {

		if(locationListener == null){
			initLocation();
		}
		if(locationListener.getLastLocation() == null){
			refreshLayout.finishRefresh(true);
			refreshLayout.finishLoadMore(true);
			return;
		}

		// Shown before sending so other triggers are ignored until ServiceRequest hides it.
		AppUtils.progressBar.setVisibility(View.VISIBLE);

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("", "getService");
		params.put("latitude", ""+locationListener.getLastLocation().latitude);
		params.put("longitude", ""+locationListener.getLastLocation().longitude);
		params.put("limitStart", ""+limitStart);
		params.put("searchKey", searchInput.getText().toString());


		// The user preference is a query string; its userId is sent only when someone is signed
		// in.
		String userInfo = AppUtils.getPreference(activity, "user");
		if (!userInfo.equals("")) {
			HashMap<String, String> userInfoMap = AppUtils.parseQueryToMap(userInfo);
			params.put("userId", userInfoMap.get("userId"));
		}
		if (favoriteMode) {
			params.put("serviceIds", serviceIds);
		}

		ServiceRequest request = new ServiceRequest(params, refreshLayout);
		request.send(activity, new ServiceCallback() {
			@Override
			public void onResponse(String result) {
				// Storing the searched text before refreshing the icon makes the button switch to
				// undo while the input stays unchanged.
				setLastSearchKey(MapFragment.this, getSearchInput(MapFragment.this).getText().toString());
				refreshSearchIcon(MapFragment.this);
				refreshFavoriteIcon(MapFragment.this);

				AppUtils.progressBar.setVisibility(View.GONE);
				getSearchInput(MapFragment.this).clearFocus();
				applyServices(MapFragment.this, result);
			}
		});
	}

	/**
	 * Shows a dialog when neither GPS nor network location is on, then creates and starts the
	 * client either way. Fixes then arrive through a new static listener bound to this fragment.
	 */
	void initLocation() {
		if (!isLocationEnabled()) {
			new AlertDialog.Builder(activity)
					.setIcon(android.R.drawable.ic_dialog_info)
					.setTitle("")
					.setMessage("资讯是按照由近及远顺序显示的，未开启定位距离计算不准")
					.setNegativeButton("", null)
					.setPositiveButton(
							"",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									Intent intent = new Intent(
											Settings.ACTION_LOCATION_SOURCE_SETTINGS);
									startActivityForResult(intent, 887);
									dialog.dismiss();
								}
							}).show();
		}

		LocationClient.setAgreePrivacy(true);
		try {
			locationClient = new LocationClient(activity.getApplicationContext());
		} catch (Exception ignored) {
		}
		locationListener = new MapLocationListener(MapFragment.this);
		locationClient.registerLocationListener(locationListener);
		setupLocationOption();
		locationClient.start();
	}
	private void setupLocationOption() {
		LocationClientOption mOption = new LocationClientOption();
		mOption.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
		mOption.setCoorType("");
		// A 5000 ms span asks for a new fix every five seconds, and each fix reaches
		// MapLocationListener.onReceiveLocation.
		mOption.setScanSpan(5000);
		mOption.setIsNeedAddress(true);
		mOption.setOpenGps(true);
		mOption.setLocationNotify(true);
		mOption.setIsNeedLocationDescribe(true);
		mOption.setIsNeedLocationPoiList(true);
		mOption.setIgnoreKillProcess(false);
		mOption.SetIgnoreCacheException(false);
		mOption.setEnableSimulateGps(false);
		locationClient.setLocOption(mOption);
	}
	/**
	 * True when either the GPS provider or the network provider is enabled.
	 */
	private boolean isLocationEnabled() {
		LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		boolean gpsProvider = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
		boolean networkProvider = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		return gpsProvider || networkProvider;
	}


	/**
	 * Shows the list icon while favourite mode is on and the plain favourite icon otherwise.
	 */
	private void updateFavoriteIcon() {
		if (favoriteMode) {
			favoriteButton.setImageResource(R.drawable.favorite_list);
		} else {
			favoriteButton.setImageResource(R.drawable.favorite);
		}
	}

	private void updateSearchIcon() {
		// Shows the search icon unless the input is non-empty and equals the last searched key.
		// For example, after searching abc the icon is undo, and typing abcd brings the search
		// icon back.
		if (searchInput.getText().toString().equals("") || lastSearchKey.equals("")
				|| !lastSearchKey.equals(searchInput.getText().toString())) {
			searchButton.setImageResource(R.drawable.search);
			showSearchIcon = true;
		} else {
			searchButton.setImageResource(R.drawable.undo);
			showSearchIcon = false;
		}
	}


	/**
	 * With a signed-in user, copies the current portrait and nickname onto every adapter row
	 * posted by that user, then loads the portrait cropped to a circle. With no user it shows the
	 * default portrait.
	 */
	private void loadUserPortrait(Context context){
		String userInfo = AppUtils.getPreference(context, "user");
		if(!userInfo.equals("")){
			HashMap<String, String> userInfoMap = AppUtils.parseQueryToMap(userInfo);
			this.userInfo = userInfoMap;
			if (adapter != null) {
				for (HashMap<String, String> map : adapter.services) {
					if (map.get("userId").equals(userInfoMap.get("userId"))) {
						map.put("portrait", userInfoMap.get("portrait"));
						map.put("nickName", userInfoMap.get("nickName"));
					}
				}
			}

			// The image folder is the first six characters of the portrait name, so the name must
			// be at least six characters long.
			Glide.with(this.getContext())
					.load("http://www.rechargeservice.example/img/"+userInfoMap.get("portrait").substring(0, 6)+"/" + userInfoMap.get("portrait"))
					.transform(new CircleCropTransformation())
					.into(portraitView);

		}else {
			portraitView.setImageResource(R.drawable.portrait);
		}
	}


	/**
	 * Turns a response holding a services array into row maps, reading every value as a string. It
	 * then either appends the rows for load-more or replaces the adapter's rows.
	 */
	private void applyServiceJson(String serviceJson) {
		if (serviceJson.equals("")) {
			return;
		}

		ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
		try {
			JSONObject json = new JSONObject(serviceJson);
			JSONArray serviceArray = json.getJSONArray("services");
			for (int i = 0; i < serviceArray.length(); i++) {
				JSONObject object = serviceArray.getJSONObject(i);
				Iterator<String> iterator = object.keys();
				HashMap<String, String> map = new HashMap<String, String>();
				while (iterator.hasNext()) {
					String key = iterator.next();
					map.put(key, object.getString(key));
				}
				list.add(map);
			}
			// Only a non-empty first page is cached, so the list shown at startup is the top of
			// the last full result and never an appended page.
			if (list.size() > 0 && !appending) {
				AppUtils.putPreference(activity, "services", serviceJson);
			}
		} catch (Exception e) {
			// On a parse error, the rows read before it are still applied below.
			e.printStackTrace();
		}
		if (appending && adapter != null) {
			adapter.addServices(list);
			adapter.notifyDataSetChanged();
		} else {
			if (adapter == null) {
				adapter = new ServiceListAdapter(MapFragment.this);
			}
			adapter.services = list;
			adapter.bindAdapter();
		}
		// Both indicators are stopped because either a refresh or a load-more may have started
		// this request.
		refreshLayout.finishRefresh(true);
		refreshLayout.finishLoadMore(true);

		// Shown only when no rows remain at all; an empty extra page on a non-empty list shows
		// nothing.
		if (adapter.services.size() == 0) {
			Toast.makeText(activity, "没有搜索到记录", Toast.LENGTH_SHORT).show();
		}
	}

	public void refreshList() {
		adapter.notifyDataSetChanged();
	}


	/**
	 * Static accessors let the anonymous listeners and callbacks above reach private state through
	 * MapFragment.this.
	 */
	static boolean getShowSearchIcon(MapFragment inst) {
		return inst.showSearchIcon;
	}

	static ImageView getSearchButton(MapFragment inst) {
		return inst.searchButton;
	}

	static EditText getSearchInput(MapFragment inst) {
		return inst.searchInput;
	}

	static void setServiceIds(MapFragment inst, String ids) {
		inst.serviceIds = ids;
	}

	static String getServiceIds(MapFragment inst) {
		return inst.serviceIds;
	}

	static void setLastSearchKey(MapFragment inst, String key) {
		inst.lastSearchKey = key;
	}

	static void refreshFavoriteIcon(MapFragment inst) {
		inst.updateFavoriteIcon();
	}

	static void refreshSearchIcon(MapFragment inst) {
		inst.updateSearchIcon();
	}

	static void applyServices(MapFragment ins, String result) {
		ins.applyServiceJson(result);
	}


}
