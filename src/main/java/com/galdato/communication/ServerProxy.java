/*
 * Acts as the one client between the app and a remote server. Each request method builds a GET
 * query from serverUrl and MessageConst parameters, sends it through getServerAckString on one
 * shared HttpClient, and turns the JSON reply into data objects. The instance is created only from
 * MonitorService through getInstance and stays in a static field until destroy. login must succeed
 * first, because it stores the session id that every other request puts in its query, and logout
 * resets it. Every reply carries a result code where 1 means success; otherwise an error code of 1
 * becomes SessionObsoleteException, which callers can answer with sessionObsolete to log in again
 * with the stored credentials.
 */
package com.galdato.communication;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.galdato.R;
import com.galdato.activity.IndexActivity;
import com.galdato.activity.LoginActivity;
import com.galdato.data.CarDetailInfo;
import com.galdato.data.CarItemData;
import com.galdato.data.ExtendTrackItem;
import com.galdato.data.InspectData;
import com.galdato.data.InspectHistoryData;
import com.galdato.data.MonitorItemData;
import com.galdato.data.OverviewData;
import com.galdato.data.StatItemData;
import com.galdato.data.UserInfo;
import com.galdato.data.statistic.MileageData;
import com.galdato.data.statistic.MileageSingleData;
import com.galdato.data.statistic.OverspeedData;
import com.galdato.data.statistic.OverspeedDetailData;
import com.galdato.data.statistic.OverspeedSingleData;
import com.galdato.data.statistic.RuntimeData;
import com.galdato.data.statistic.RuntimeSingleData;
import com.galdato.exception.InvalidCarNumException;
import com.galdato.exception.SessionObsoleteException;
import com.galdato.exception.UnknowErrException;
import com.galdato.service.MonitorService;
import com.galdato.util.CityTransCode;
import com.galdato.util.LogUtil;
import com.galdato.util.ShiftingUtil;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONObject;

public class ServerProxy {
	/**
	 * Session id held before any login and after logout; hasLogin compares the sessionId field
	 * against this constant.
	 */
	public static final String DEFAULT_SESSION_ID = "-1";

	/**
	 * Shared instance, set only by getInstance when called with a MonitorService and cleared by
	 * destroy.
	 */
	private static ServerProxy serverProxy = null;

	/**
	 * Context given at creation, which getInstance only allows to be a MonitorService; init reads
	 * the version and server URL resources through it.
	 */
	private Context context;
	/**
	 * One client for every request, with timeouts set in init; getServerAckString is synchronized,
	 * so requests through this instance run one at a time.
	 */
	private HttpClient httpClient;
	/**
	 * Base URL picked in init; every request appends "?" and its parameters to it.
	 */
	private String serverUrl;

	/**
	 * Sent as the session parameter in every request except login; only a successful login
	 * replaces it with the id from the server reply.
	 */
	private String sessionId = DEFAULT_SESSION_ID;
	/**
	 * Credentials of the last successful login, stored so that relogin and sessionObsolete can log
	 * in again without asking the user; logout sets both to null.
	 */
	private String userName;
	private String userPassword;
	/**
	 * Rebuilt on each successful login from the reply's name and company fields; logout does not
	 * clear it, so getUserInfo still returns the last user afterwards.
	 */
	private UserInfo userInfo;

	/**
	 * Wall-clock milliseconds of the last successful login, zero until one succeeds.
	 */
	private long loginTime;

	/**
	 * Logs in again with the stored credentials, but only while a session exists; after logout it
	 * does nothing. Network and JSON errors from login pass to the caller, and login's error code
	 * is dropped.
	 */
	public void relogin() throws Exception {
		if (hasLogin()) {
			login(userName, userPassword);
		}
	}

	/**
	 * True once login has stored a server session id, false at start and after logout, which puts
	 * the constant itself back.
	 */
	public boolean hasLogin() {
		return sessionId != DEFAULT_SESSION_ID;
	}

	/**
	 * Chooses the server from the software_version resource, which must parse as an integer or
	 * parseInt throws. For example "2" selects server_url_jiaoyun, and 4 or any unmatched value
	 * selects server_url_tengwei.
	 */
	private void init() {
		int type = Integer.parseInt(context
				.getString(R.string.software_version));
		int serverResid;
		if (type == 1) {
			serverResid = R.string.server_url_341;
		} else if (type == 2) {
			serverResid = R.string.server_url_jiaoyun;
		} else if (type == 3) {
			serverResid = R.string.server_url_huoyun;
		} else if (type == 4) {
			serverResid = R.string.server_url_tengwei;
		} else {
			serverResid = R.string.server_url_tengwei;
		}

		serverUrl = context.getString(serverResid);

		httpClient = new DefaultHttpClient();
		HttpParams httpParams = httpClient.getParams();
		// Connecting may take up to 15 seconds, and waiting for data on the socket up to 32
		// seconds; past these limits execute throws and the request method fails.
		HttpConnectionParams.setConnectionTimeout(httpParams, 15 * 1000);
		HttpConnectionParams.setSoTimeout(httpParams, 32 * 1000);
	}

	/**
	 * Private, so getInstance is the only way to get an instance; init runs here, before any
	 * request can be made.
	 */
	private ServerProxy(Context context) {
		this.context = context;
		init();
	}

	/**
	 * Returns null for a null context. When no instance exists, only a MonitorService may create
	 * one; any other context instead starts IndexActivity, finishes itself if it is an Activity,
	 * and gets null. Once created, the instance is returned to any context, so callers outside the
	 * service must handle null.
	 */
	public static ServerProxy getInstance(Context context) {
		if (context != null) {
			if (serverProxy == null) {
				if (context instanceof MonitorService) {
					serverProxy = new ServerProxy(context);
				} else {
					launchIndexActivity(context);
					if (context instanceof Activity) {
						((Activity) context).finish();
					}
					return null;
				}
			}
		} else {
			return null;
		}

		return serverProxy;
	}

	/**
	 * Starts IndexActivity from the given context; getInstance and sessionObsolete use it when
	 * they cannot go on.
	 */
	private static void launchIndexActivity(Context c) {
		if (c != null) {
			Intent intent = new Intent(c, IndexActivity.class);
			c.startActivity(intent);
		}
	}

	/**
	 * Only drops the static reference. This object keeps its session, and the next getInstance
	 * call must come from MonitorService again to build a fresh, logged-out instance.
	 */
	public void destroy() {
		serverProxy = null;
	}

	public long getLoginTime() {
		return loginTime;
	}

	public UserInfo getUserInfo() {
		return userInfo;
	}

	/**
	 * True when the active network is connected or connecting; false for a null context or when no
	 * network is active.
	 */
	public static boolean isNetworkConnect(Context context) {
		boolean isSuccess = false;
		if (context != null) {
			ConnectivityManager cm = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = cm.getActiveNetworkInfo();
			if (networkInfo != null) {
				isSuccess = networkInfo.isConnectedOrConnecting();
			}
		}
		return isSuccess;

	}

	/**
	 * Sends one GET and returns the whole reply body as text. Timeouts and IO errors are thrown
	 * unchanged, and callers parse the text with JSONObject, which throws if the body is not JSON.
	 */
	synchronized private String getServerAckString(String reqUrl)
			throws Exception {
		String reqString = new String(reqUrl.getBytes("utf8"));
		HttpGet httpGet = new HttpGet(reqString);

		// The regex hides the value of a query segment starting "password=" up to the next "&", so
		// "...&password=abc&x=1" is logged as "...&password=***&x=1".
		LogUtil.serviceLog("req: "
				+ reqString.replaceAll("password=[^&]*", "password=***"));

		HttpResponse response = null;
		response = httpClient.execute(httpGet);
		InputStream resultStream = response.getEntity().getContent();

		StringBuilder builder = new StringBuilder();

		// closing the stream gives the connection back, so a failed read does not hold it
		try {
			InputStreamReader inputStreamReader = new InputStreamReader(resultStream,
					"utf8");
			BufferedReader bufferedReader = new BufferedReader(inputStreamReader);

			// readLine drops line terminators, so the lines are joined with nothing between them;
			// a body of "{\"a\":" and "1}" on two lines becomes "{\"a\":1}", which is harmless for
			// JSON.
			String str = bufferedReader.readLine();

			while (str != null) {
				builder.append(str);
				str = bufferedReader.readLine();
			}
		} finally {
			resultStream.close();
		}

		String resultString = builder.toString();

		// The reply is logged in full, with no masking.
		LogUtil.serviceLog("resp: " + resultString);

		return resultString;
	}

	/**
	 * After this, hasLogin is false, and sessionObsolete can no longer log in again because the
	 * credentials are gone.
	 */
	public void logout() {
		userName = null;
		userPassword = null;
		sessionId = DEFAULT_SESSION_ID;
	}

	/**
	 * Tries to restore an expired session with the stored credentials and returns login's code: 0
	 * on success; 1 or 2 after sending the user to LoginActivity; -1 for a null context, missing
	 * credentials (IndexActivity is started instead) or a throw on the last attempt. Any other
	 * nonzero code causes another try, so up to three requests can be sent.
	 */
	public int sessionObsolete(Context c) {
		int res = -1;
		LogUtil.serviceLog("server proxy: sessionObsolete, try login");
		if (c != null) {

			LogUtil.serviceLog("server proxy: username=" + userName);

			if (userName != null && userPassword != null) {
				res = 0;
				// retry the login up to three times
				for (int i = 0; i < 3; i++) {
					try {
						res = login(userName, userPassword);
						if (res == 0) {
							break;
						}
						// Codes 1 and 2 stop the retries because sending the same credentials
						// again would not help; the user is asked to log in anew instead.
						if (res == 1 || res == 2) {
							handleAccountProblem(c);
							break;
						}
					} catch (Exception e) {
						// Any throw, for example a timeout, counts as -1 for that attempt; the
						// loop goes on, so -1 is returned only if the last attempt also threw.
						res = -1;
					}
				}
			} else {
				launchIndexActivity(c);
			}
		}
		return res;
	}

	/**
	 * Finishes the calling Activity, if it is one, and opens LoginActivity with the change-user
	 * action.
	 */
	private void handleAccountProblem(Context c) {
		if (c != null) {

			if (c instanceof Activity) {
				((Activity) c).finish();
			}

			Intent intent = new Intent(c, LoginActivity.class);
			intent.setAction(LoginActivity.INTENT_ACTION_CHANGE_USER);
			c.startActivity(intent);

		}

	}

	/**
	 * Returns 0 and stores session id, credentials, user info and login time when the result code
	 * is 1; otherwise returns the server's error code and leaves the state as it was. The param
	 * object is read before the result check, so the reply must carry it in both cases or
	 * JSONException is thrown.
	 */
	public int login(String userName, String userPassword) throws Exception {
		int errcode = 0;
		// Only the name and password are URL-encoded here, so characters such as "&" in a password
		// cannot cut the query short.
		String reqUrl = new StringBuilder(serverUrl).append("?")
				.append(MessageConst.PARAM_ACTION).append(MessageConst.ACTION_LOGIN)
				.append("&").append(MessageConst.PARAM_USERNAME)
				.append(URLEncoder.encode(userName, "UTF-8")).append("&")
				.append(MessageConst.PARAM_PASSWORD)
				.append(URLEncoder.encode(userPassword, "UTF-8")).toString();

		String resultString = getServerAckString(reqUrl);

		JSONObject mainObject = new JSONObject(resultString);
		JSONObject paramObject = mainObject.getJSONObject(MessageConst.FIELD_PARAM);
		int result = mainObject.getInt(MessageConst.FIELD_RESULT_CODE);
		if (result == 1) {
			errcode = 0;
			sessionId = paramObject.getString(MessageConst.FIELD_SESSION_ID);
			this.userName = userName;
			this.userPassword = userPassword;

			userInfo = new UserInfo();
			userInfo.setName(paramObject.getString(MessageConst.FIELD_NAME));
			userInfo.setCompany(paramObject.getString(MessageConst.FIELD_COMPANY));

			loginTime = System.currentTimeMillis();
		} else {
			errcode = paramObject.getInt(MessageConst.FIELD_ERROR_CODE);
		}
		return errcode;
	}

	/**
	 * Sends the given state as the type value with subaction 2 of the overview action and returns
	 * one StatItemData per element of the reply array; an empty array gives an empty list. Error
	 * code 1 throws SessionObsoleteException and any other code throws UnknowErrException.
	 */
	public ArrayList<StatItemData> getStatCarList(int state) throws Exception {

		ArrayList<StatItemData> carList = new ArrayList<StatItemData>();

		String reqUrl = new StringBuilder(serverUrl).append("?")
				.append(MessageConst.PARAM_SESSION_ID).append(sessionId).append("&")
				.append(MessageConst.PARAM_ACTION).append(MessageConst.ACTION_GET_OVERVIEW_DATA)
				.append("&").append(MessageConst.PARAM_SUBACTION)
				.append(2).append("&")
				.append(MessageConst.PARAM_TYPE).append(state).toString();

		String resultString = getServerAckString(reqUrl);

		JSONObject mainObject = new JSONObject(resultString);
		int result = mainObject.getInt(MessageConst.FIELD_RESULT_CODE);
		if (result == 1) {
			JSONArray carArray = mainObject.getJSONArray(MessageConst.FIELD_PARAM);
			for (int i = 0; i < carArray.length(); i++) {
				JSONObject itemObject = carArray.getJSONObject(i);
				StatItemData itemData = new StatItemData();
				itemData.inflateFromJson(itemObject);
				carList.add(itemData);
			}
		} else {
			JSONObject object = mainObject.getJSONObject(MessageConst.FIELD_PARAM);
			if (object.getInt(MessageConst.FIELD_ERROR_CODE) == 1) {
				throw new SessionObsoleteException("Session obsolete");
			} else {
				throw new UnknowErrException("unknow exception");
			}
		}

		return carList;
	}

	/**
	 * Returns one CarItemData per element of the reply array. On failure the error message field
	 * is also read into the exception text, so it must be present unless the error code is 1.
	 */
	public ArrayList<CarItemData> getCarList() throws Exception {
		ArrayList<CarItemData> itemDataList;
		String reqUrl = new StringBuilder(serverUrl).append("?")
				.append(MessageConst.PARAM_SESSION_ID).append(sessionId).append("&")
				.append(MessageConst.PARAM_ACTION).append(MessageConst.ACTION_GET_CAR_LIST)
				.toString();

		String resultString = getServerAckString(reqUrl);

		JSONObject mainObject = new JSONObject(resultString);

		int result = mainObject.getInt(MessageConst.FIELD_RESULT_CODE);

		if (result == 1) {
			JSONArray carJsonArray = mainObject.getJSONArray(MessageConst.FIELD_PARAM);

			itemDataList = new ArrayList<CarItemData>();
			for (int i = 0; i < carJsonArray.length(); i++) {
				CarItemData itemData = new CarItemData();
				JSONObject jsonObject = carJsonArray.getJSONObject(i);
				itemData.inflateFromJson(jsonObject);
				itemDataList.add(itemData);
			}
		} else {
			JSONObject object = mainObject.getJSONObject(MessageConst.FIELD_PARAM);
			if (object.getInt(MessageConst.FIELD_ERROR_CODE) == 1) {
				throw new SessionObsoleteException("Session obsolete");
			} else {
				throw new UnknowErrException("unknow exception "
						+ object.getString(MessageConst.FIELD_ERROR_MESSAGE));
			}
		}

		return itemDataList;

	}

	/**
	 * Uses subaction 1 with type 3 of the statistic action for one record of one vehicle. The
	 * plate passes through CityTransCode.cookedToRaw, and the record id is appended as given, so
	 * it must already be safe for a URL. Error code 2 throws InvalidCarNumException.
	 */
	public OverspeedDetailData getOverspeedDetailData(String plateNumber,
			String recordId) throws Exception {
		OverspeedDetailData detailData;

		String reqUrl = new StringBuilder(serverUrl)
				.append("?")
				.append(MessageConst.PARAM_SESSION_ID)
				.append(sessionId)
				.append("&")
				.append(MessageConst.PARAM_ACTION)
				.append(MessageConst.ACTION_GET_STATISTIC_DATA)
				.append("&")
				.append(MessageConst.PARAM_SUBACTION)
				.append(1)
				.append("&")
				.append(MessageConst.PARAM_TYPE)
				.append(3)
				.append("&")
				.append(MessageConst.PARAM_VEHICLE)
				.append(CityTransCode.cookedToRaw(plateNumber))
				.append("&")
				.append(MessageConst.PARAM_RECORD_ID)
				.append(recordId).toString();

		String resultString = getServerAckString(reqUrl);

		// The param object is fetched before the result check, so error replies must also carry
		// it.
		JSONObject mainObject = new JSONObject(resultString);

		JSONObject paramObject = mainObject.getJSONObject(MessageConst.FIELD_PARAM);

		int result = mainObject.getInt(MessageConst.FIELD_RESULT_CODE);
		if (result == 1) {
			detailData = new OverspeedDetailData();
			detailData.inflateFromJson(paramObject);
		} else {
			int errCode = paramObject.getInt(MessageConst.FIELD_ERROR_CODE);
			if (errCode == 1) {
				throw new SessionObsoleteException("Session obsolete");
			} else if (errCode == 2) {
				throw new InvalidCarNumException("car doesn't exist");
			} else {
				throw new UnknowErrException("unknow exception");
			}
		}

		return detailData;
	}

	/**
	 * Subaction 1 of the car-info action for one plate. Error codes map as elsewhere: 1 gives
	 * SessionObsoleteException, 2 gives InvalidCarNumException, and any other gives
	 * UnknowErrException. On success the param object fills a new CarDetailInfo.
	 */
	public CarDetailInfo getCarDetailInfo(String plateNumber) throws Exception {
		CarDetailInfo detailInfo = null;
		String reqUrl = new StringBuilder(serverUrl).append("?")
				.append(MessageConst.PARAM_SESSION_ID).append(sessionId).append("&")
				.append(MessageConst.PARAM_ACTION).append(MessageConst.ACTION_GET_CAR_INFO)
				.append("&").append(MessageConst.PARAM_SUBACTION)
				.append(1)
				.append("&").append(MessageConst.PARAM_VEHICLE)
				.append(CityTransCode.cookedToRaw(plateNumber)).toString();

		String resultString = getServerAckString(reqUrl);

		JSONObject mainObject = new JSONObject(resultString);
		JSONObject paramObject = mainObject.getJSONObject(MessageConst.FIELD_PARAM);
		int result = mainObject.getInt(MessageConst.FIELD_RESULT_CODE);
		if (result == 1) {
			detailInfo = new CarDetailInfo();
			detailInfo.inflateFromJson(paramObject);
		} else {
			int errCode = paramObject.getInt(MessageConst.FIELD_ERROR_CODE);
			if (errCode == 1) {
				throw new SessionObsoleteException("Session obsolete");
			} else if (errCode == 2) {
				throw new InvalidCarNumException("car doesn't exist");
			} else {
				throw new UnknowErrException("unknow exception");
			}
		}

		return detailInfo;
	}

	/**
	 * Sends a reply text for one message through subaction 2 of the inspect action. The reply text
	 * is URL-encoded but the message id is not. Nothing is returned, so success is just the
	 * absence of an exception.
	 */
	public void ackInspection(String msgId, String ackString) throws Exception {
		String reqUrl = new StringBuilder(serverUrl).append("?")
				.append(MessageConst.PARAM_SESSION_ID).append(sessionId).append("&")
				.append(MessageConst.PARAM_ACTION).append(MessageConst.ACTION_GET_INSPECT_INFO)
				.append("&").append(MessageConst.PARAM_SUBACTION)
				.append(2).append("&")
				.append(MessageConst.PARAM_MSG_ID).append(msgId).append("&").append(MessageConst.PARAM_REPLY)
				.append(URLEncoder.encode(ackString, "UTF-8")).toString();

		String resultString = getServerAckString(reqUrl);

		JSONObject mainObject = new JSONObject(resultString);
		int result = mainObject.getInt(MessageConst.FIELD_RESULT_CODE);
		if (result != 1) {
			JSONObject object = mainObject.getJSONObject(MessageConst.FIELD_PARAM);
			if (object.getInt(MessageConst.FIELD_ERROR_CODE) == 1) {
				throw new SessionObsoleteException("Session obsolete");
			} else {
				throw new UnknowErrException("unknow exception");
			}
		}
	}

	/**
	 * Subaction 3 of the inspect action; each element of the reply array becomes an
	 * InspectHistoryData, in server order.
	 */
	public ArrayList<InspectHistoryData> getInspectHistory() throws Exception {
		ArrayList<InspectHistoryData> dataList;
		String reqUrl = new StringBuilder(serverUrl).append("?")
				.append(MessageConst.PARAM_SESSION_ID).append(sessionId).append("&")
				.append(MessageConst.PARAM_ACTION).append(MessageConst.ACTION_GET_INSPECT_INFO)
				.append("&").append(MessageConst.PARAM_SUBACTION)
				.append(3)
				.toString();

		String resultString = getServerAckString(reqUrl);

		JSONObject mainObject = new JSONObject(resultString);
		int result = mainObject.getInt(MessageConst.FIELD_RESULT_CODE);
		if (result == 1) {
			dataList = new ArrayList<InspectHistoryData>();
			JSONArray objectArray = mainObject.getJSONArray(MessageConst.FIELD_PARAM);

			for (int i = 0; i < objectArray.length(); i++) {
				InspectHistoryData data = new InspectHistoryData();
				data.inflateFromJson(objectArray.getJSONObject(i));
				dataList.add(data);
			}
		} else {
			JSONObject object = mainObject.getJSONObject(MessageConst.FIELD_PARAM);
			if (object.getInt(MessageConst.FIELD_ERROR_CODE) == 1) {
				throw new SessionObsoleteException("Session obsolete");
			} else {
				throw new UnknowErrException("unknow exception");
			}
		}

		return dataList;
	}

	/**
	 * Per-vehicle statistics use type 2 with the plate. This method, getMileageSingleData and
	 * getRuntimeSingleData differ only in subaction 1, 2 and 3 and in the item class the array is
	 * read into.
	 */
	public List<OverspeedSingleData> getOverspeedSingleData(String plateNumber)
			throws Exception {
		List<OverspeedSingleData> dataList;

		String reqUrl = new StringBuilder(serverUrl)
				.append("?")
				.append(MessageConst.PARAM_SESSION_ID)
				.append(sessionId)
				.append("&")
				.append(MessageConst.PARAM_ACTION)
				.append(MessageConst.ACTION_GET_STATISTIC_DATA)
				.append("&")
				.append(MessageConst.PARAM_SUBACTION)
				.append(1)
				.append("&")
				.append(MessageConst.PARAM_TYPE)
				.append(2)
				.append("&")
				.append(MessageConst.PARAM_VEHICLE)
				.append(CityTransCode.cookedToRaw(plateNumber))
				.toString();

		String resultString = getServerAckString(reqUrl);

		JSONObject mainObject = new JSONObject(resultString);

		int result = mainObject.getInt(MessageConst.FIELD_RESULT_CODE);
		if (result == 1) {
			dataList = new ArrayList<OverspeedSingleData>();
			JSONArray objectArray = mainObject.getJSONArray(MessageConst.FIELD_PARAM);
			for (int i = 0; i < objectArray.length(); i++) {
				JSONObject object = objectArray.getJSONObject(i);
				OverspeedSingleData data = new OverspeedSingleData();
				data.inflateFromJson(object);
				dataList.add(data);
			}
		} else {
			JSONObject object = mainObject.getJSONObject(MessageConst.FIELD_PARAM);
			if (object.getInt(MessageConst.FIELD_ERROR_CODE) == 1) {
				throw new SessionObsoleteException("Session obsolete");
			} else {
				throw new UnknowErrException("unknow exception");
			}
		}

		return dataList;
	}

	/**
	 * Same request shape as getOverspeedSingleData, but with subaction 2.
	 */
	public List<MileageSingleData> getMileageSingleData(String plateNumber)
			throws Exception {
		List<MileageSingleData> dataList;

		String reqUrl = new StringBuilder(serverUrl)
				.append("?")
				.append(MessageConst.PARAM_SESSION_ID)
				.append(sessionId)
				.append("&")
				.append(MessageConst.PARAM_ACTION)
				.append(MessageConst.ACTION_GET_STATISTIC_DATA)
				.append("&")
				.append(MessageConst.PARAM_SUBACTION)
				.append(2)
				.append("&")
				.append(MessageConst.PARAM_TYPE)
				.append(2)
				.append("&")
				.append(MessageConst.PARAM_VEHICLE)
				.append(CityTransCode.cookedToRaw(plateNumber))
				.toString();

		String resultString = getServerAckString(reqUrl);

		JSONObject mainObject = new JSONObject(resultString);

		int result = mainObject.getInt(MessageConst.FIELD_RESULT_CODE);
		if (result == 1) {
			dataList = new ArrayList<MileageSingleData>();
			JSONArray objectArray = mainObject.getJSONArray(MessageConst.FIELD_PARAM);
			for (int i = 0; i < objectArray.length(); i++) {
				JSONObject object = objectArray.getJSONObject(i);
				MileageSingleData data = new MileageSingleData();
				data.inflateFromJson(object);
				dataList.add(data);
			}
		} else {
			JSONObject object = mainObject.getJSONObject(MessageConst.FIELD_PARAM);
			if (object.getInt(MessageConst.FIELD_ERROR_CODE) == 1) {
				throw new SessionObsoleteException("Session obsolete");
			} else {
				throw new UnknowErrException("unknow exception");
			}
		}

		return dataList;
	}

	/**
	 * Same request shape as getOverspeedSingleData, but with subaction 3.
	 */
	public List<RuntimeSingleData> getRuntimeSingleData(String plateNumber)
			throws Exception {
		List<RuntimeSingleData> dataList;

		String reqUrl = new StringBuilder(serverUrl)
				.append("?")
				.append(MessageConst.PARAM_SESSION_ID)
				.append(sessionId)
				.append("&")
				.append(MessageConst.PARAM_ACTION)
				.append(MessageConst.ACTION_GET_STATISTIC_DATA)
				.append("&")
				.append(MessageConst.PARAM_SUBACTION)
				.append(3)
				.append("&")
				.append(MessageConst.PARAM_TYPE)
				.append(2)
				.append("&")
				.append(MessageConst.PARAM_VEHICLE)
				.append(CityTransCode.cookedToRaw(plateNumber))
				.toString();

		String resultString = getServerAckString(reqUrl);

		JSONObject mainObject = new JSONObject(resultString);

		int result = mainObject.getInt(MessageConst.FIELD_RESULT_CODE);
		if (result == 1) {
			dataList = new ArrayList<RuntimeSingleData>();
			JSONArray objectArray = mainObject.getJSONArray(MessageConst.FIELD_PARAM);
			for (int i = 0; i < objectArray.length(); i++) {
				JSONObject object = objectArray.getJSONObject(i);
				RuntimeSingleData data = new RuntimeSingleData();
				data.inflateFromJson(object);
				dataList.add(data);
			}
		} else {
			JSONObject object = mainObject.getJSONObject(MessageConst.FIELD_PARAM);
			if (object.getInt(MessageConst.FIELD_ERROR_CODE) == 1) {
				throw new SessionObsoleteException("Session obsolete");
			} else {
				throw new UnknowErrException("unknow exception");
			}
		}

		return dataList;
	}

	/**
	 * Summary statistics use type 1 with no vehicle. This method, getMileageData and
	 * getRuntimeData match the per-vehicle methods' subactions 1, 2 and 3.
	 */
	public List<OverspeedData> getOverspeedData() throws Exception {
		List<OverspeedData> dataList;
		String reqUrl = new StringBuilder(serverUrl).append("?")
				.append(MessageConst.PARAM_SESSION_ID).append(sessionId).append("&")
				.append(MessageConst.PARAM_ACTION).append(MessageConst.ACTION_GET_STATISTIC_DATA)
				.append("&").append(MessageConst.PARAM_SUBACTION)
				.append(1).append("&")
				.append(MessageConst.PARAM_TYPE)
				.append(1).toString();

		String resultString = getServerAckString(reqUrl);

		JSONObject mainObject = new JSONObject(resultString);

		int result = mainObject.getInt(MessageConst.FIELD_RESULT_CODE);
		if (result == 1) {
			dataList = new ArrayList<OverspeedData>();
			JSONArray objectArray = mainObject.getJSONArray(MessageConst.FIELD_PARAM);
			for (int i = 0; i < objectArray.length(); i++) {
				JSONObject object = objectArray.getJSONObject(i);
				OverspeedData data = new OverspeedData();
				data.inflateFromJson(object);
				dataList.add(data);
			}
		} else {
			JSONObject object = mainObject.getJSONObject(MessageConst.FIELD_PARAM);
			if (object.getInt(MessageConst.FIELD_ERROR_CODE) == 1) {
				throw new SessionObsoleteException("Session obsolete");
			} else {
				throw new UnknowErrException("unknow exception");
			}
		}

		return dataList;
	}

	/**
	 * Subaction 2 with type 1; each reply element becomes a MileageData.
	 */
	public List<MileageData> getMileageData() throws Exception {
		List<MileageData> dataList;
		String reqUrl = new StringBuilder(serverUrl).append("?")
				.append(MessageConst.PARAM_SESSION_ID).append(sessionId).append("&")
				.append(MessageConst.PARAM_ACTION).append(MessageConst.ACTION_GET_STATISTIC_DATA)
				.append("&").append(MessageConst.PARAM_SUBACTION)
				.append(2).append("&")
				.append(MessageConst.PARAM_TYPE).append(1)
				.toString();

		String resultString = getServerAckString(reqUrl);

		JSONObject mainObject = new JSONObject(resultString);

		int result = mainObject.getInt(MessageConst.FIELD_RESULT_CODE);
		if (result == 1) {
			dataList = new ArrayList<MileageData>();
			JSONArray objectArray = mainObject.getJSONArray(MessageConst.FIELD_PARAM);
			for (int i = 0; i < objectArray.length(); i++) {
				JSONObject object = objectArray.getJSONObject(i);
				MileageData data = new MileageData();
				data.inflateFromJson(object);
				dataList.add(data);
			}
		} else {
			JSONObject object = mainObject.getJSONObject(MessageConst.FIELD_PARAM);
			if (object.getInt(MessageConst.FIELD_ERROR_CODE) == 1) {
				throw new SessionObsoleteException("Session obsolete");
			} else {
				throw new UnknowErrException("unknow exception");
			}
		}

		return dataList;
	}

	/**
	 * Subaction 3 with type 1; each reply element becomes a RuntimeData.
	 */
	public List<RuntimeData> getRuntimeData() throws Exception {
		List<RuntimeData> dataList;
		String reqUrl = new StringBuilder(serverUrl).append("?")
				.append(MessageConst.PARAM_SESSION_ID).append(sessionId).append("&")
				.append(MessageConst.PARAM_ACTION).append(MessageConst.ACTION_GET_STATISTIC_DATA)
				.append("&").append(MessageConst.PARAM_SUBACTION)
				.append(3).append("&")
				.append(MessageConst.PARAM_TYPE).append(1)
				.toString();

		String resultString = getServerAckString(reqUrl);

		JSONObject mainObject = new JSONObject(resultString);

		int result = mainObject.getInt(MessageConst.FIELD_RESULT_CODE);
		if (result == 1) {
			dataList = new ArrayList<RuntimeData>();
			JSONArray objectArray = mainObject.getJSONArray(MessageConst.FIELD_PARAM);
			for (int i = 0; i < objectArray.length(); i++) {
				JSONObject object = objectArray.getJSONObject(i);
				RuntimeData data = new RuntimeData();
				data.inflateFromJson(object);
				dataList.add(data);
			}
		} else {
			JSONObject object = mainObject.getJSONObject(MessageConst.FIELD_PARAM);
			if (object.getInt(MessageConst.FIELD_ERROR_CODE) == 1) {
				throw new SessionObsoleteException("Session obsolete");
			} else {
				throw new UnknowErrException("unknow exception");
			}
		}

		return dataList;
	}

	/**
	 * Subaction 2 of the car-info action; the reply's coordinates, direction, speed and time are
	 * put into an android Location, and the reply's state goes into a MonitorItemData. Both
	 * direction and speed arrive as strings and are parsed with Float.valueOf, which throws
	 * NumberFormatException on non-numeric text.
	 */
	public MonitorItemData getCarLocation(String plateNumber) throws Exception {
		MonitorItemData itemData = null;
		String reqUrl = new StringBuilder(serverUrl).append("?")
				.append(MessageConst.PARAM_SESSION_ID).append(sessionId).append("&")
				.append(MessageConst.PARAM_ACTION).append(MessageConst.ACTION_GET_CAR_INFO)
				.append("&").append(MessageConst.PARAM_SUBACTION)
				.append(2).append("&")
				.append(MessageConst.PARAM_VEHICLE).append(CityTransCode.cookedToRaw(plateNumber))
				.toString();
		
		String resultString = getServerAckString(reqUrl);

		JSONObject mainObject = new JSONObject(resultString);
		JSONObject paramObject = mainObject.getJSONObject(MessageConst.FIELD_PARAM);
		int result = mainObject.getInt(MessageConst.FIELD_RESULT_CODE);
		if (result == 1) {
			itemData = new MonitorItemData();
			// "server" is only the provider name stored in the Location.
			Location location = new Location("server");
			location.setLatitude(paramObject.getDouble(MessageConst.FIELD_LATITUDE));
			location.setLongitude(paramObject.getDouble(MessageConst.FIELD_LONGITUDE));
			// The direction is negated, so a reply direction of "90" becomes bearing -90.
			location
					.setBearing(-1
							* Float.valueOf(paramObject.getString(MessageConst.FIELD_DIRECTION)));
			location.setSpeed(Float.valueOf(paramObject.getString(MessageConst.FIELD_SPEED)));
			location.setTime(paramObject.getLong(MessageConst.FIELD_TIME));

			// The Location passes through ShiftingUtil.adjustGpsLocation before it is stored in
			// the item.
			ShiftingUtil.adjustGpsLocation(location);
			itemData.setLocation(location);
			itemData.setState(paramObject.getInt(MessageConst.FIELD_STATE));
		} else {
			int errCode = paramObject.getInt(MessageConst.FIELD_ERROR_CODE);
			// The error message is read before the code is checked, so every error reply must
			// carry it, even for codes 1 and 2, or JSONException is thrown in place of the mapped
			// exception.
			String errMessage = paramObject.getString(MessageConst.FIELD_ERROR_MESSAGE);
			if (errCode == 1) {
				throw new SessionObsoleteException("Session obsolete");
			} else if (errCode == 2) {
				throw new InvalidCarNumException("car doesn't exist");
			} else {
				throw new UnknowErrException(errMessage);
			}
		}

		return itemData;
	}

	/**
	 * Subaction 1 with type 4 of the statistic action returns the track points of one overspeed
	 * record. Each point becomes an ExtendTrackItem built the same way as in getCarTrackHistory.
	 */
	public List<ExtendTrackItem> getOverspeedTrackHistory(String plateNumber,
			String recordId) throws Exception {
		List<ExtendTrackItem> trackList;

		// The subaction is appended as the string "1", which gives the same query text as the
		// integer 1 used elsewhere.
		String reqUrl = new StringBuilder(serverUrl)
				.append("?")
				.append(MessageConst.PARAM_SESSION_ID)
				.append(sessionId)
				.append("&")
				.append(MessageConst.PARAM_ACTION)
				.append(MessageConst.ACTION_GET_STATISTIC_DATA)
				.append("&")
				.append(MessageConst.PARAM_SUBACTION)
				.append("1")
				.append("&")
				.append(MessageConst.PARAM_TYPE)
				.append(4)
				.append("&")
				.append(MessageConst.PARAM_VEHICLE)
				.append(CityTransCode.cookedToRaw(plateNumber))
				.append("&")
				.append(MessageConst.PARAM_RECORD_ID)
				.append(recordId)
				.toString();

		String resultString = getServerAckString(reqUrl);

		JSONObject mainObject = new JSONObject(resultString);

		int result = mainObject.getInt(MessageConst.FIELD_RESULT_CODE);
		if (result == 1) {
			trackList = new ArrayList<ExtendTrackItem>();
			JSONArray locationArray = mainObject.getJSONArray(MessageConst.FIELD_PARAM);

			for (int i = 0; i < locationArray.length(); i++) {
				ExtendTrackItem itemData = new ExtendTrackItem();
				JSONObject itemObject = locationArray.getJSONObject(i);

				double longitude = itemObject.getDouble(MessageConst.FIELD_LONGITUDE);
				double latitude = itemObject.getDouble(MessageConst.FIELD_LATITUDE);
				// The returned array is read as [longitude, latitude], the same order as the
				// arguments.
				double[] temp = ShiftingUtil
						.adjustGpsLocation(longitude, latitude);

				itemData.setLongitude(temp[0]);
				itemData.setLatitude(temp[1]);

				// The direction is negated as in getCarLocation, so "45" is stored as -45.
				itemData.setDirection(-1
						* Float.valueOf(itemObject.getString(MessageConst.FIELD_DIRECTION)));
				itemData.setSpeed(Float.valueOf(itemObject.getString(MessageConst.FIELD_SPEED)));
				// The reply time is stored as read, with no conversion.
				itemData.setUtctime(itemObject.getLong(MessageConst.FIELD_TIME));
				itemData.setState(itemObject.getInt(MessageConst.FIELD_STATE));
				trackList.add(itemData);
			}
		} else {
			JSONObject object = mainObject.getJSONObject(MessageConst.FIELD_PARAM);
			int errCode = object.getInt(MessageConst.FIELD_ERROR_CODE);
			if (errCode == 1) {
				throw new SessionObsoleteException("Session obsolete");
			} else if (errCode == 2) {
				throw new InvalidCarNumException("car doesn't exist");
			} else {
				throw new UnknowErrException("unknow exception");
			}
		}

		return trackList;
	}

	/**
	 * Subaction 3 of the car-info action returns the points between startTime and endTime. Both
	 * times are appended as given, so their format must already be what the server expects and
	 * safe for a URL.
	 */
	public List<ExtendTrackItem> getCarTrackHistory(String plateNumber,
			String startTime, String endTime) throws Exception {
		List<ExtendTrackItem> trackList;

		String reqUrl = new StringBuilder(serverUrl).append("?")
				.append(MessageConst.PARAM_SESSION_ID).append(sessionId).append("&")
				.append(MessageConst.PARAM_ACTION).append(MessageConst.ACTION_GET_CAR_INFO)
				.append("&").append(MessageConst.PARAM_SUBACTION)
				.append(3).append("&")
				.append(MessageConst.PARAM_VEHICLE).append(CityTransCode.cookedToRaw(plateNumber)).append("&")
				.append(MessageConst.PARAM_START_TIME).append(startTime).append("&")
				.append(MessageConst.PARAM_END_TIME).append(endTime).toString();

		String resultString = getServerAckString(reqUrl);

		JSONObject mainObject = new JSONObject(resultString);

		int result = mainObject.getInt(MessageConst.FIELD_RESULT_CODE);
		if (result == 1) {
			trackList = new ArrayList<ExtendTrackItem>();
			JSONArray locationArray = mainObject.getJSONArray(MessageConst.FIELD_PARAM);

			// Logs how many points arrived, before any of them is converted.
			LogUtil.serviceLog("length = " + locationArray.length());

			for (int i = 0; i < locationArray.length(); i++) {
				ExtendTrackItem itemData = new ExtendTrackItem();
				JSONObject itemObject = locationArray.getJSONObject(i);

				double longitude = itemObject.getDouble(MessageConst.FIELD_LONGITUDE);
				double latitude = itemObject.getDouble(MessageConst.FIELD_LATITUDE);
				double[] temp = ShiftingUtil
						.adjustGpsLocation(longitude, latitude);

				itemData.setLongitude(temp[0]);
				itemData.setLatitude(temp[1]);

				itemData.setDirection(-1
						* Float.valueOf(itemObject.getString(MessageConst.FIELD_DIRECTION)));
				itemData.setSpeed(Float.valueOf(itemObject.getString(MessageConst.FIELD_SPEED)));
				itemData.setUtctime(itemObject.getLong(MessageConst.FIELD_TIME));
				itemData.setState(itemObject.getInt(MessageConst.FIELD_STATE));
				trackList.add(itemData);
			}
		} else {
			JSONObject object = mainObject.getJSONObject(MessageConst.FIELD_PARAM);
			int errCode = object.getInt(MessageConst.FIELD_ERROR_CODE);
			if (errCode == 1) {
				throw new SessionObsoleteException("Session obsolete");
			} else if (errCode == 2) {
				throw new InvalidCarNumException("car doesn't exist");
			} else {
				throw new UnknowErrException("unknow exception");
			}
		}

		return trackList;
	}

	/**
	 * Subaction 1 of the inspect action; each element of the reply array becomes an InspectData,
	 * and an empty array gives an empty list.
	 */
	public List<InspectData> getInspectDataList() throws Exception {
		List<InspectData> dataList;
		String reqUrl = new StringBuilder(serverUrl).append("?")
				.append(MessageConst.PARAM_SESSION_ID).append(sessionId).append("&")
				.append(MessageConst.PARAM_ACTION).append(MessageConst.ACTION_GET_INSPECT_INFO)
				.append("&").append(MessageConst.PARAM_SUBACTION)
				.append(1).toString();

		String resultString = getServerAckString(reqUrl);

		JSONObject mainObject = new JSONObject(resultString);
		int result = mainObject.getInt(MessageConst.FIELD_RESULT_CODE);
		if (result == 1) {
			dataList = new ArrayList<InspectData>();
			JSONArray objectArray = mainObject.getJSONArray(MessageConst.FIELD_PARAM);

			if (objectArray != null) {
				for (int i = 0; i < objectArray.length(); i++) {
					JSONObject object = objectArray.getJSONObject(i);
					InspectData data = new InspectData();
					data.inflateFromJson(object);
					dataList.add(data);
				}
			}
		} else {
			// The param object is read only here, on failure, so success replies need no object
			// under that key.
			if (mainObject.getJSONObject(MessageConst.FIELD_PARAM).getInt(MessageConst.FIELD_ERROR_CODE) == 1) {
				throw new SessionObsoleteException("Session obsolete");
			} else {
				throw new UnknowErrException("unknow exception");
			}
		}

		return dataList;
	}

	/**
	 * Subaction 1 of the overview action; the param object fills one OverviewData. The param
	 * object is read before the result check, so error replies must also carry it.
	 */
	public OverviewData getOverviewData() throws Exception {
		OverviewData overviewData;

		String reqUrl = new StringBuilder(serverUrl).append("?")
				.append(MessageConst.PARAM_SESSION_ID).append(sessionId).append("&")
				.append(MessageConst.PARAM_ACTION).append(MessageConst.ACTION_GET_OVERVIEW_DATA)
				.append("&").append(MessageConst.PARAM_SUBACTION)
				.append(1).toString();

		String resultString = getServerAckString(reqUrl);

		JSONObject mainObject = new JSONObject(resultString);
		JSONObject paramObject = mainObject.getJSONObject(MessageConst.FIELD_PARAM);

		int result = mainObject.getInt(MessageConst.FIELD_RESULT_CODE);
		if (result == 1) {
			overviewData = new OverviewData();
			overviewData.inflateFromJson(paramObject);
		} else {
			if (paramObject.getInt(MessageConst.FIELD_ERROR_CODE) == 1) {
				throw new SessionObsoleteException("Session obsolete");
			} else {
				throw new UnknowErrException("unknow exception");
			}
		}

		return overviewData;
	}
}
