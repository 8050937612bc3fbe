/*
 * Converts Location values to GeoPoints in integer microdegrees and computes a bounding box over
 * many locations. It also turns a point into a readable address. For that it sends an HTTP GET to
 * the poi_decode_server resource and reads the first POI from the JSON reply. The singleton keeps
 * the first context it is given, and uses it only to look up that resource.
 */
package com.galdato.util;

import android.content.Context;
import android.location.Location;

import com.amap.api.location.core.GeoPoint;
import com.galdato.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapUtil {
	private Context context;
	private static MapUtil mapUtil;
	private MapUtil(Context context) {
		this.context = context;
	}
	
	public static GeoPoint getPointByLocation(Location location){
		// Degrees are scaled by 1E6 and truncated toward zero: a latitude of 39.9042 becomes
		// 39904200.
		return new GeoPoint((int)(location.getLatitude() * 1E6),(int)(location.getLongitude() * 1E6));
	}
	
	/**
	 * 获取单例对象
	 */
	public static MapUtil getInstance(Context context){
		// The first context is kept; later calls return the same instance whatever context they
		// pass.
		if(mapUtil == null){
			mapUtil = new MapUtil(context);
		}
		return mapUtil;
	}
	
	/**
	 * 通过http方式，对指定的经纬度进行描述信息转换
	 * @param geoPoint 经纬度信息
	 * @return 转换后的具体地址
	 */
	public String decodeGeoPointByHttp(GeoPoint geoPoint){
		String address = "无描述信息";
		String url = context.getString(R.string.poi_decode_server);
		/* Get请求 */
		HttpClient httpClient = new DefaultHttpClient();
		// Dividing by 1e6 turns microdegrees back into degrees, so 116400000 becomes 116.4.
		double latitude = geoPoint.getLatitudeE6() / 1e6;
		double longitude = geoPoint.getLongitudeE6() / 1e6;
		// x carries the longitude and y the latitude, for example "?x=116.4&y=39.9".
		url = url + "?" + "x=" + longitude + "&" + "y" + "=" + latitude;
		HttpGet httpGet = new HttpGet(url);
		try {
			HttpResponse response = httpClient.execute(httpGet);
			InputStream is = response.getEntity().getContent();
			StringBuilder sb = new StringBuilder();
			InputStreamReader inputStreamReader = new InputStreamReader(is);
			BufferedReader reader = new BufferedReader(inputStreamReader);
			String line = reader.readLine();
			while(line != null){
				sb.append(line);
				line = reader.readLine();
			}
			// The reply is expected to hold SpatialBean.poiList, and only its first element is
			// read.
			JSONObject spatialBean = new JSONObject(sb.toString()).getJSONObject("SpatialBean");
			JSONArray poiList = spatialBean.getJSONArray("poiList");
			JSONObject area = poiList.getJSONObject(0);
			String temp = area.getString("address");
			// An empty address falls back to the POI's name.
			if(temp == null || temp.length() == 0){
				address = area.getString("name");
			}else{
				address = temp;
			}
		} catch (ClientProtocolException e) {
		} catch (IOException e) {
		} catch (JSONException e) {
		}
		// The connection manager is shut down on both the success path and the caught-error path.
		httpClient.getConnectionManager().shutdown();
		return address;
	}
	
	/**
	 * 获取地图合适的显示点
	 * @param locations 各点位置
	 * @return 最小经纬度点 - 最大经纬度点
	 */
	public static List<GeoPoint> getFitPoints(List<Location> locations){
		// No locations give null rather than an empty list.
		if(locations == null || locations.size() == 0){
			return null;
		}
		List<GeoPoint> fitpoints = new ArrayList<GeoPoint>();
		Location firstLocation = locations.get(0);
		double maxLatitude,minLatitude,
				maxLongitude,minLongitude;
		
		// Seeding the extremes with the first location keeps the box valid even for a single
		// point; that point is simply visited again in the loop.
		maxLatitude = minLatitude = firstLocation.getLatitude();
		maxLongitude = minLongitude = firstLocation.getLongitude();
		for(Location location : locations){
			double latitude = location.getLatitude();
			double longitude = location.getLongitude();
			if(latitude < minLatitude){
				minLatitude = latitude;
			}
			if(latitude > maxLatitude){
				maxLatitude = latitude;
			}
			if(longitude < minLongitude){
				minLongitude = longitude;
			}
			if(longitude > maxLongitude){
				maxLongitude = longitude;
			}
		}

		// The result is always two points, [southwest, northeast]. Locations (30, 120) and (31,
		// 119) give (30000000, 119000000) and (31000000, 120000000).
		fitpoints.add(new GeoPoint((int)(minLatitude * 1E6),(int)(minLongitude * 1E6)));
		fitpoints.add(new GeoPoint((int)(maxLatitude * 1E6),(int)(maxLongitude * 1E6)));
		return fitpoints;
	}
	
}
