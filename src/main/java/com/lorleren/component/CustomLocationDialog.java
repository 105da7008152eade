/*
 * Shows a three-wheel province, city and area picker filled from JSON location data that FileUtils
 * reads. The constructor parses the data into a province array and two name-keyed maps, then binds
 * the province wheel and rebuilds the other two. Turning the province wheel rebuilds the city
 * wheel, and then the area wheel. Turning the city wheel rebuilds only the area wheel. Pressing OK
 * sends CLICK_OK to the caller's handler, which can then read the choice with selectedLocation;
 * both buttons dismiss the dialog.
 */
package com.lorleren.component;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lorleren.component.WheelView.ArrayWheelAdapter;
import com.lorleren.component.WheelView.OnWheelChangedListener;
import com.lorleren.component.WheelView.WheelView;
import com.lorleren.mystock.R;
import com.lorleren.tools.FileUtils;

import java.util.HashMap;
import java.util.Map;

public class CustomLocationDialog extends Dialog implements OnWheelChangedListener,android.view.View.OnClickListener{
	private String TAG = "CustomLocationDialog";
	protected CustomLocationDialog(Context context, boolean flag,
			DialogInterface.OnCancelListener cancelListener) {
		super(context, flag, cancelListener);
	}
	private Context context ;
	private WheelView wv_prov;
	private WheelView wv_city ;
	private WheelView wv_area ;
	private Handler handler;
	/**
	 * Message what value sent to the handler passed to the constructor when OK is pressed.
	 */
	public static final int CLICK_OK = 22;
	public CustomLocationDialog(Context context,Handler handler) {
		super(context, R.style.CustomProgressDialog);
		this.context = context;
		this.handler = handler;
		setContentView(R.layout.user_setting_area_menu);
		getWindow().getAttributes().gravity = Gravity.CENTER;
		setCanceledOnTouchOutside(true);
		
		// The maps must exist before getData, because getData fills them rather than creating
		// them.
		mCitisDatasMap = new HashMap<String,String[]>();
		mAreaDatasMap = new HashMap<String,String[]>();
		
		// Runs before any adapter is set, because the province wheel and updateCities both index
		// mProvData.
		getData();
		wv_prov = (WheelView) findViewById(R.id.wv_prov);
		wv_city = (WheelView) findViewById(R.id.wv_city);
		wv_area = (WheelView) findViewById(R.id.wv_area);
		//setup content
		wv_prov.setViewAdapter(new ArrayWheelAdapter<String>(context, mProvData));
		// The area wheel is registered too, but onChanged ignores its changes.
		wv_prov.addChangingListener(this);
		wv_city.addChangingListener(this);
		wv_area.addChangingListener(this);
		
		 // Sets the city wheel to its first entry, and updateCities already rebuilds the areas for
		 // that city.
		 updateCities();
		 updateAreas();
		LinearLayout ll_cancel = (LinearLayout)findViewById(R.id.ll_cancel);
		LinearLayout ll_ok = (LinearLayout)findViewById(R.id.ll_ok);
	 
		ll_cancel.setOnClickListener(this);
		ll_ok.setOnClickListener(this);
		
	}

 
 
	
	/** 设置默认的地区*/
	public void setDefaultArea(String provName,String cityName,String areaName){
		//设置省份
		int provItemCurrent = 0;
		// Stays 0 when cityName is empty or not found, and becomes -1 only when the chosen
		// province has no city list.
		int cityItemCurrent = 0;
		// An empty or unmatched province name falls back to index 0, the first province.
		if(!TextUtils.isEmpty(provName)){
			for (int i = 0; i < mProvData.length; i++) {
				if(mProvData[i].equals(provName)){
					provItemCurrent = i;
					break;
				}
			}
		}
		wv_prov.setCurrentItem(provItemCurrent);
		//设置城市
		if(!TextUtils.isEmpty(cityName)){
			String provItemName = mProvData[provItemCurrent];
			String[] mCityData = mCitisDatasMap.get(provItemName);
			if(mCityData != null){
				for (int i = 0; i < mCityData.length; i++) {
					if(cityName.equals(mCityData[i])){
						cityItemCurrent = i;
						break;
					}
				}
			} else {
				// With -1 the city and area wheels are left as they are, because the province has
				// no cities to choose from.
				cityItemCurrent = -1;
			}
		}
		if(cityItemCurrent != -1){
			wv_city.setCurrentItem(cityItemCurrent);
		}
		
		//设置地区
		if(!TextUtils.isEmpty(areaName) && cityItemCurrent != -1){
			String provItemName = mProvData[provItemCurrent];
			String[] mCitydata = mCitisDatasMap.get(provItemName);
			if(mCitydata != null){
				// If the city name was not found, this uses the first city. For example, if "Y" is
				// not in the list, the area is searched in mCitydata[0]'s list.
				String cityItemName = mCitydata[cityItemCurrent];
				String[] areadata = mAreaDatasMap.get(cityItemName);
				if(areadata != null){
					for (int i = 0; i < areadata.length; i++) {
						if(areaName.equals(areadata[i])){
							wv_area.setCurrentItem(i);
							break;
						}
					}
				}
			}
		}
		
	}
	
	
	/**
	 * Maps a province name to its city names, in the order given in the JSON.
	 */
	private Map<String,String[]> mCitisDatasMap;
	private String[] mProvData;
	/**
	 * Keyed by city name alone, so two cities with the same name share one entry, and the one
	 * parsed last wins.
	 */
	private Map<String,String[]> mAreaDatasMap;
	/**
	 * Expects {"citylist":[{"p":province,"c":[{"n":city,"a":[{"s":area}]}]}]}. When the read
	 * string is empty, nothing is filled.
	 */
	private void getData(){
		String jData = FileUtils.getInstance().readLocationDataFromFile(context);
		if(!TextUtils.isEmpty(jData)){
			JsonParser parser = new JsonParser();
			JsonElement element = parser.parse(jData);
 
			JsonObject jobject = element.getAsJsonObject();
			try {
				// Any exception from here on stops the parse, so later provinces keep null slots
				// in mProvData and have no map entries.
				JsonArray jProvinces = jobject.get("citylist").getAsJsonArray();
				mProvData = new String[jProvinces.size()];
				for (int i = 0; i < jProvinces.size(); i++) {

					JsonObject jProvince = jProvinces.get(i).getAsJsonObject();
					String mProvinceName = jProvince.get("p").getAsString();
					mProvData[i] = mProvinceName;
					JsonArray jCities = null;
					// A province without a "c" array stays in mProvData but gets no city map
					// entry, so updateCities shows one blank item for it.
					try {
						jCities = jProvince.get("c").getAsJsonArray();
 
					} catch (Exception e) {
						continue;
					}
					String[] mCitiesDatas = new String[jCities.size()];
					for (int j = 0; j < jCities.size(); j++) {
						JsonObject jCity = jCities.get(j).getAsJsonObject();
						String mCityName = jCity.get("n").getAsString();
						mCitiesDatas[j] = mCityName;
						
						JsonArray jAreas = null;
						try {
							// A city without an "a" array keeps its name in the city list but gets
							// no area entry.
							jAreas = jCity.get("a").getAsJsonArray();
						} catch (Exception e) {
							continue;
						}
						String[] mAreasDatas = new String[jAreas.size()];
						for (int k = 0; k < jAreas.size(); k++) {
							JsonObject jArea = jAreas.get(k).getAsJsonObject();
							String mAreaName = jArea.get("s").getAsString();
							mAreasDatas[k] = mAreaName;
						}
						mAreaDatasMap.put(mCityName, mAreasDatas);
					}
					mCitisDatasMap.put(mProvinceName, mCitiesDatas);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

   
	/**
	 * Call this only when the dialog is no longer used, because the wheel callbacks and
	 * selectedLocation read every field cleared here.
	 */
	public void ondestory(){
		wv_prov =null;
		wv_city =null;
		wv_area =null;
		mProvData = null;
		mCitisDatasMap.clear();
		mCitisDatasMap=null;
		mAreaDatasMap.clear();
		mAreaDatasMap = null;
	}
	/**
	 * Updates the city wheel
	 */
	private void updateCities() {
		// The one-blank-entry fallback keeps the wheel from being empty. Reset to index 0 before
		// refreshing areas, because the old city index may exceed the new province's list.
		int pCurrent = wv_prov.getCurrentItem();
		String mCurrentProviceName = mProvData[pCurrent];
		String[] cities = mCitisDatasMap.get(mCurrentProviceName);
		if (cities == null) {
			cities = new String[] { "" };
		}
		wv_city.setViewAdapter(new ArrayWheelAdapter<String>(context, cities));
		wv_city.setCurrentItem(0);
		updateAreas();
	}

	/**
	 * Updates the area wheel
	 */
	private void updateAreas() {
		int pProvCurrent = wv_prov.getCurrentItem();
		String mCurrentProviceName = mProvData[pProvCurrent];
		// Areas are found through the current province's city name. A province or city with no
		// list shows one blank item.
		String[] cities = mCitisDatasMap.get(mCurrentProviceName);
		String areas[] = null;
		if (cities != null) {
			int pCityCurrent = wv_city.getCurrentItem();
			areas = mAreaDatasMap.get(cities[pCityCurrent]);
		}

		if (areas == null) {
			areas = new String[] { "" };
		}
		wv_area.setViewAdapter(new ArrayWheelAdapter<String>(context, areas));
		wv_area.setCurrentItem(0);
	}



	@Override
	public void onChanged(WheelView wheel, int oldValue, int newValue) {
		// Area changes need no follow-up, because no wheel depends on them.
		if (wheel == wv_prov) {
			updateCities();
		} else if (wheel == wv_city) {
			updateAreas();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Cancel does nothing beyond the dismiss below.
		case R.id.ll_cancel:
 
			break;
		case R.id.ll_ok:
			handler.sendEmptyMessage(CLICK_OK);
			break;
		default:
			break;
		}
		
		// Reached for every click, so OK also closes the dialog after notifying the handler.
		dismiss();
	}
	
	/**
	 * Returns {province, city, area}. City is null when the province has no city list, and area is
	 * null when the city has no area list.
	 */
	public String[] selectedLocation(){
		String province = mProvData[wv_prov.getCurrentItem()]; // 获取选择的省份
		
		String city =null;
		if (mCitisDatasMap.get(province) != null) {
			city = mCitisDatasMap.get(province)[wv_city.getCurrentItem()];
		}
		
		String area = null; // 获取选择的区域
		// HashMap.get(null) returns null, so a null city also yields a null area.
		if (mAreaDatasMap.get(city) != null) {
			area = mAreaDatasMap.get(city)[wv_area.getCurrentItem()];
		}
		String results[] = new String[]{province, city, area};
		return results;
	}
}
